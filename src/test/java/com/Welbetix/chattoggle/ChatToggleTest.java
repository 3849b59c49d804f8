/*
 * Drives the plugin through a StandInServer fed with console lines such as join, cmd, chat, papi,
 * hold, die, quit and wait, and reads everything the server prints. In that output each line sent
 * to a player starts with the player's name in brackets. Each test gets a fresh temporary folder
 * and a started server, so state carries over only where a test stops and starts the server on the
 * same folder. The config helper edits config.yml on disk and then reloads through the command, so
 * a setting takes effect without a restart.
 */
package com.Welbetix.chattoggle;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Runs the plugin on the stand-in server from console lines, as the README's start does, and
 * checks what each player received.
 */
class ChatToggleTest {

    @TempDir
    File folder;
    /**
     * Collects everything the server prints; run empties it first, so only a direct read, as in
     * the first test, still sees the startup log.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;

    @BeforeEach
    void start() throws Exception {
        // Autoflush is on, so each printed line reaches the buffer before it is read.
        server = new StandInServer(folder, new PrintStream(output, true, UTF_8));
        server.start(new File("target/classes"));
    }

    /** Runs the console lines and answers what they printed. */
    private String run(String... lines) {
        output.reset();
        for (String line : lines) {
            server.console(line);
        }
        return output.toString(UTF_8);
    }

    /**
     * The new server starts on the same folder and reads the files that the stopped one left
     * there.
     */
    private void restart() throws Exception {
        server.stop();
        start();
    }

    private void config(String path, Object value) throws Exception {
        File file = new File(folder, "plugins/ChatToggle/config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set(path, value);
        config.save(file);
        // Because this goes through run, it also empties the output buffer.
        run("/chattoggle reload");
    }

    private static boolean received(String out, String player, String text) {
        // The bracketed prefix must open the line, so "[alice] " matches alice's lines but not a
        // line for "alicex". The text may appear anywhere after it.
        return out.lines().anyMatch(line -> line.startsWith("[" + player + "] ") && line.contains(text));
    }

    private static long lines(String out, String player) {
        return out.lines().filter(line -> line.startsWith("[" + player + "] ")).count();
    }

    @Test
    void enableWritesDefaultsAndLogsIntegrations() {
        // Read without run, so this holds what the server printed since start in setup.
        String out = output.toString(UTF_8);
        assertTrue(new File(folder, "plugins/ChatToggle/config.yml").isFile());
        assertTrue(new File(folder, "plugins/ChatToggle/messages.yml").isFile());
        assertTrue(out.contains("[ChatToggle] ProtocolLib not found"));
        assertTrue(out.contains("[ChatToggle] PlaceholderAPI integration enabled."));
        assertTrue(out.contains("ChatToggle enabled."));
        // A player who joins without op lacks the permission that /chatmute needs.
        assertTrue(received(run("join alice", "cmd alice /chatmute alice"), "alice", "You do not have permission"));
    }

    @Test
    void toggleTurnsIncomingChatOffAndOn() throws Exception {
        // A cooldown of 0 lets the second toggle go through right after the first.
        config("settings.cooldown", 0);
        String out = run("join alice", "join bob", "cmd alice /chattoggle", "chat bob hi");
        assertTrue(received(out, "alice", "Player chat is now off"));
        assertFalse(received(out, "alice", "<bob> hi"));
        assertTrue(received(out, "bob", "<bob> hi"));
        out = run("cmd alice /chattoggle", "chat bob hi");
        assertTrue(received(out, "alice", "Player chat is now on"));
        assertTrue(received(out, "alice", "<bob> hi"));
    }

    @Test
    void cooldownRefusesUntilItEndsUnlessBypassedOrZero() throws Exception {
        // With a one-second cooldown the second toggle is refused, and the 1100 ms sleep outlasts
        // that second. The op admin then toggles twice in a row unrefused, so the second toggle
        // turns chat back on.
        config("settings.cooldown", 1);
        String out = run("join alice", "cmd alice /chattoggle", "cmd alice /chattoggle");
        assertTrue(received(out, "alice", "Please wait"));
        assertTrue(received(out, "alice", "seconds before toggling chat again"));
        Thread.sleep(1100);
        assertTrue(received(run("cmd alice /chattoggle"), "alice", "Player chat is now on"));

        out = run("join admin op", "cmd admin /chattoggle", "cmd admin /chattoggle");
        assertTrue(received(out, "admin", "Player chat is now on"));
        config("settings.cooldown", 0);
        assertFalse(received(run("cmd alice /chattoggle", "cmd alice /chattoggle"), "alice", "Please wait"));
    }

    @Test
    void reloadReadsMessagesAgain() throws Exception {
        File messages = new File(folder, "plugins/ChatToggle/messages.yml");
        Files.writeString(messages.toPath(), Files.readString(messages.toPath())
                .replace("Player chat is now off.", "Chat hidden."));
        // The & codes in messages.yml reach the console already translated to §, for example
        // §8[§bChatToggle§8].
        assertTrue(run("/chattoggle reload").contains("[console] §8[§bChatToggle§8] §r§aConfiguration and messages reloaded."));
        assertTrue(received(run("join alice", "cmd alice /chattoggle"), "alice", "Chat hidden."));
    }

    @Test
    void muteClearsChatAndUnmuteTurnsItBack() {
        String out = run("join alice", "join admin op", "join carol", "cmd alice /chattoggle", "cmd admin /chatmute alice",
                "chat carol hi", "cmd alice /chattoggle");
        // Lines without the prefix are the clearing lines: 900 by default. Alice's own notices,
        // including the refused toggle, carry the prefix and are not counted.
        assertEquals(900, out.lines().filter(line -> line.startsWith("[alice] ") && !line.contains("ChatToggle")).count());
        assertTrue(received(out, "admin", "alice is now muted"));
        assertFalse(received(out, "alice", "<carol> hi"));
        assertTrue(received(out, "alice", "You do not have permission"));
        out = run("cmd admin /chatmute alice", "chat carol hi");
        assertTrue(received(out, "admin", "alice is no longer muted"));
        assertTrue(received(out, "alice", "<carol> hi"));
    }

    @Test
    void clearingMethodSetsTheLinesSent() throws Exception {
        // Map.of gives no fixed order, so each check is followed by a second /chatmute that
        // unmutes and leaves the next method starting from an unmuted player. The packet methods
        // send nothing here, since the startup log reports that ProtocolLib is not found.
        Map<String, Integer> expected = Map.of("aggressive", 900, "messages", 220, "both", 220, "packets", 0,
                "packets-pure", 0, "unknown", 900);
        run("join alice", "join admin op");
        for (Map.Entry<String, Integer> method : expected.entrySet()) {
            config("admin-mute.clearing-method", method.getKey());
            assertEquals((long) method.getValue(), lines(run("cmd admin /chatmute alice"), "alice"), method.getKey());
            run("cmd admin /chatmute alice");
        }
        config("admin-mute.clear-packets-count", 10);
        config("admin-mute.clearing-method", "messages");
        // With clear-packets-count set to 10, the messages method sends 110 lines instead of 220.
        assertEquals(110, lines(run("cmd admin /chatmute alice"), "alice"));
    }

    @Test
    void mutedSendersChatIsCancelled() {
        String out = run("join alice", "join admin op", "cmd admin /chatmute alice", "chat alice hi");
        assertFalse(out.contains("<alice> hi"));
    }

    @Test
    void chatFilterLetsKeywordsAndBypassThrough() throws Exception {
        // The lowercase @everyone reaches alice while @EVERYONE does not, so the keyword match is
        // case-sensitive. The op admin's chat passes as well.
        String out = run("join alice", "join bob", "join admin op", "cmd alice /chattoggle",
                "chat bob @everyone look", "chat bob @EVERYONE look", "chat admin hello");
        assertTrue(received(out, "alice", "<bob> @everyone look"));
        assertFalse(received(out, "alice", "<bob> @EVERYONE look"));
        assertTrue(received(out, "alice", "<admin> hello"));
        config("settings.toggleable-chat-types.player-chat", false);
        // With player-chat no longer toggleable, bob's plain chat reaches alice even though her
        // chat is off.
        assertTrue(received(run("chat bob plain"), "alice", "<bob> plain"));
    }

    @Test
    void mutedPlayersBlockedCommandsAreCancelled() throws Exception {
        // /MSG is blocked and logged as '/msg', so the check ignores case. /msgs is not blocked
        // and reaches the server, which answers Unknown command exactly once.
        String out = run("join alice", "join admin op", "cmd admin /chatmute alice", "cmd alice /msg bob hi",
                "cmd alice /MSG", "cmd alice /msgs");
        assertTrue(out.contains("Blocked command '/msg bob hi' from admin-muted player: alice"));
        assertTrue(out.contains("Blocked command '/msg' from admin-muted player: alice"));
        assertEquals(1, out.lines().filter(line -> line.equals("[alice] Unknown command")).count());
        config("admin-mute.block-chat-commands", false);
        assertTrue(received(run("cmd alice /msg bob hi"), "alice", "Unknown command"));
    }

    @Test
    void joinRemindsChatOffAndClearsMutedChat() {
        // Sets up alice with chat off and bob muted, then has both leave, so the next run sees
        // only what happens on rejoin.
        run("join alice", "join admin op", "join bob", "cmd alice /chattoggle", "cmd admin /chatmute bob", "quit alice", "quit bob");
        String out = run("join alice", "join bob", "wait 19");
        assertFalse(received(out, "alice", "Player chat is now off"));
        // The reminder to alice comes only after a total wait of 20, and bob gets none.
        out = run("wait 1");
        assertTrue(received(out, "alice", "Player chat is now off"));
        assertFalse(received(out, "bob", "Player chat is now off"));
        assertEquals(0, lines(run("wait 19"), "bob"));
        // Bob's clearing comes only after a total wait of 40 and sends 120 lines.
        assertEquals(120, lines(run("wait 1"), "bob"));
    }

    @Test
    void quitDropsTheCooldown() {
        // The second toggle right after rejoining is not refused, so quitting dropped alice's
        // cooldown.
        String out = run("join alice", "cmd alice /chattoggle", "quit alice", "join alice", "cmd alice /chattoggle");
        assertTrue(received(out, "alice", "Player chat is now on"));
    }

    @Test
    void stateIsKeptAcrossRestarts() throws Exception {
        run("join alice", "join admin op", "join bob", "cmd alice /chattoggle", "cmd admin /chatmute bob");
        restart();
        String out = run("join alice", "join bob", "papi alice %chattoggle_chat_disabled%", "papi bob %chattoggle_admin_muted%");
        // Each papi line prints its answers on one line, so two true lines in a row show both
        // states survived the restart.
        assertTrue(out.contains("true\ntrue\n"));
    }

    @Test
    void persistentToggleOffSavesAndLoadsNothing() throws Exception {
        run("join alice", "cmd alice /chattoggle");
        server.stop();
        File data = new File(folder, "plugins/ChatToggle/data.yml");
        // Taken after the first stop, so this snapshot includes alice's chat-off entry.
        String saved = Files.readString(data.toPath());
        config("settings.persistent-toggle", false);
        start();
        assertTrue(run("join alice", "papi alice %chattoggle_chat_disabled%").contains("false"));
        run("join bob", "cmd bob /chattoggle");
        server.stop();
        // Neither alice's loaded state nor bob's toggle reached data.yml while persistent-toggle
        // was false.
        assertEquals(saved, Files.readString(data.toPath()));
    }

    @Test
    void placeholdersAnswerChatAndMuteState() {
        String out = run("join alice", "papi alice %chattoggle_chat_disabled% %chattoggle_admin_muted% %chattoggle_other%",
                "cmd alice /chattoggle", "papi alice %chattoggle_chat_disabled% %chattoggle_admin_muted%");
        // The unknown placeholder stays as written because the expansion answers null for it.
        assertTrue(out.contains("false false %chattoggle_other%\n"));
        assertTrue(out.contains("true false\n"));
    }

    @Test
    void opHoldingEndCrystalGetsThePromoInsteadOfAToggle() {
        // An op holding END_CRYSTAL gets the Easter Promo text instead of a toggle, and the chat
        // state stays false.
        String out = run("join admin op", "hold admin END_CRYSTAL", "cmd admin /chattoggle", "papi admin %chattoggle_chat_disabled%");
        assertTrue(out.startsWith("[admin] ") && out.contains("Easter Promo"));
        assertFalse(out.contains("Player chat is now off"));
        assertTrue(out.endsWith("false\n"));
    }

    @Test
    void deathMessagesAreHiddenFromPlayersWithChatOff() throws Exception {
        // Death messages are only filtered once this chat type is turned on.
        config("settings.toggleable-chat-types.death-messages", true);
        String out = run("join alice", "join bob", "cmd alice /chattoggle", "die bob bob fell from a high place");
        assertTrue(received(out, "bob", "bob fell from a high place"));
        assertFalse(received(out, "alice", "bob fell from a high place"));
    }

    @Test
    void errorPathsAnswerWithTheirMessages() {
        String out = run("join alice", "join admin op", "cmd alice /chatmute admin", "cmd alice /chattoggle reload",
                "/chattoggle", "/chatmute", "/chatmute alice admin", "/chatmute ghost");
        // Alice lacks permission for both /chatmute and /chattoggle reload, so she receives
        // exactly two refusals.
        assertEquals(2, out.lines().filter(line -> line.startsWith("[alice] ") && line.contains("You do not have permission")).count());
        assertTrue(received(out, "console", "Only players can use this command."));
        // Both /chatmute without a name and /chatmute with two names get the usage line.
        assertEquals(2, out.lines().filter(line -> line.contains("Usage: /chatmute <player>")).count());
        assertTrue(received(out, "console", "That player is not online."));
    }
}

/*
 * Runs Zen end to end: each test builds a Harness, may write a config.yml aimed at BaleStandIn,
 * boots StandInServer to load Zen, types console lines and waits for text in the one buffer both
 * servers print into. Zen's log, its replies, lines sent to a player (shown as "[Steve] ...") and
 * what the group receives (prefixed with GROUP) all share that stream, so a multi-line await also
 * checks their order. config must come before boot for Zen to read it at start; without it Zen
 * writes its own default file.
 */
package com.mellaza.zen;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.BaleStandIn;
import standin.StandInServer;

/** Each test loads Zen through the stand-in server, beside a Bale stand-in, and reads what both print. */
class ZenTest {
    private static final String GROUP = "[Bale -1001] ";

    @TempDir
    Path folder;

    /**
     * With no config, Zen writes the shipped file with its placeholder token, warns, still enables
     * and refuses /bale; close runs early so that the disable line can be awaited.
     */
    @Test
    void firstStartWritesConfigWarnsAndEnables() throws Exception {
        try (Harness zen = new Harness(folder).boot()) {
            assertTrue(Files.readString(zen.config).contains("token: YOUR_BALE_BOT_TOKEN"));
            zen.await("[WARNING] [Zen] Bale bot token or group ID is not configured!");
            zen.await("[INFO] [Zen] Zen v1.0.0 by Vantrel enabled");
            zen.type("/zen", "/bale hi");
            zen.await("§e/bale <message> §7- Send message to Bale group");
            zen.await("§c[Zen] Bale bridge is not configured.");
            zen.close();
            zen.await("[INFO] [Zen] Zen disabled");
        }
    }

    @Test
    void zenCommands() throws Exception {
        try (Harness zen = new Harness(folder).boot()) {
            zen.type("/zen info", "/zen status");
            zen.await("§7Version: §f1.0.0");
            zen.await("§7Token: §cNot configured\n§7Group ID: §fYOUR_GROUP_ID\n§7Queue size: §f0\n§7MC → Bale: §aenabled\n§7Bale → MC: §aenabled");
            // Written after boot, so the status above still shows the placeholders; only the
            // console's reload applies it.
            zen.config();
            zen.type("/zen reload", "join Steve", "Steve: /zen reload");
            zen.await("§a[Zen] Configuration reloaded successfully.");
            zen.await("[Steve] §cYou don't have permission to use this command.");
            // Splitting on the log line ending in "Configuration reloaded" and subtracting one
            // counts those lines, which works because Steve's reply follows them (split drops
            // trailing empty strings); a count of one means Steve's reload never ran.
            assertEquals(1, zen.printed().split("\\[Zen] Configuration reloaded\n").length - 1);
            assertFalse(zen.printed().contains("[Steve] §a[Zen] Configuration reloaded"));
        }
    }

    @Test
    void chatReachesBaleUnlessFilteredOrRateLimited() throws Exception {
        try (Harness zen = new Harness(folder).config("ignored-players: []", "ignored-players: [Alex]",
                "banned-words: []", "banned-words: [Creeper]", "burst: 5", "burst: 2",
                "join-leave-events: true", "join-leave-events: false").boot()) {
            // Alex is ignored, "a creeper!" is dropped despite its case and takes no token, the
            // colour code is stripped, "two" takes the second of 2 tokens and "three" is refused.
            zen.type("join Steve", "join Alex", "Alex: hi", "Steve: a creeper!", "Steve: hello &ashiny", "Steve: two", "Steve: three");
            zen.await(GROUP + "[MC] Steve: hello shiny\n" + GROUP + "[MC] Steve: two");
            zen.await("[WARNING] [Zen] Rate limit exceeded for sender: Steve");
            // [^\n]* keeps each match within one printed line, so only lines the group received
            // are searched.
            assertFalse(zen.printed().matches("(?s).*\\[Bale -1001] [^\n]*(Alex|creeper|three|joined).*"), zen.printed());
        }
    }

    @Test
    void joinDeathAdvancementAndQuitReachBale() throws Exception {
        // Death and advancement events ship switched off, so they are turned on; joins and quits
        // ship on.
        try (Harness zen = new Harness(folder).config("death-events: false", "death-events: true",
                "advancement-events: false", "advancement-events: true").boot()) {
            zen.type("join Steve", "death Steve fell from a high place", "advancement Steve story/mine_stone", "quit Steve");
            zen.await(GROUP + "+ Steve joined the game\n" + GROUP + "☠ Steve fell from a high place\n"
                    + GROUP + "🏆 Steve earned advancement [story/mine_stone]\n" + GROUP + "- Steve left the game");
        }
    }

    @Test
    void baleMessagesReachPlayersUnlessFilteredOrOld() throws Exception {
        // The expected player line keeps the removed bale-chat-format, so Zen falls back to that
        // format; the ban on creeper also catches "Creeper".
        try (Harness zen = new Harness(folder).config("ignored-players: []", "ignored-players: [bob]",
                "banned-words: []", "banned-words: [creeper]", "  bale-chat-format: '§7[Bale] §b%player%§7: %message%'\n", "")) {
            zen.bale.post("ali: before the start");
            // Dates are whole unix seconds, so sleeping over a second dates the first post before
            // Zen starts, and Zen skips it.
            Thread.sleep(1100);
            zen.boot().type("join Steve");
            zen.bale.post("bob: hi");
            zen.bale.post("ali: a Creeper!");
            zen.bale.post("ali: سلام");
            zen.await("[Steve] §7[Bale] §bali§7: سلام\n[INFO] [Zen] [Bale] ali: سلام");
            assertFalse(zen.printed().matches("(?s).*(before the start|bob|Creeper).*"), zen.printed());
        }
    }

    @Test
    void failuresAreLoggedAndPollingRetries() throws Exception {
        // Applied after the defaults, this pair turns the token into '999:wrong', so BaleStandIn
        // answers 401: polling logs the body, sending logs Unauthorized, and error #1 shows that
        // the poll retries.
        try (Harness zen = new Harness(folder).config("'123:abc'", "'999:wrong'").boot()) {
            zen.type("join Steve", "Steve: hi");
            zen.await("[WARNING] [Zen] Bale polling error (#0): HTTP 401: {");
            zen.await("[SEVERE] [Zen] Failed to send Bale message [Steve]: Unauthorized");
            zen.await("Bale polling error (#1)");
        }
    }

    @Test
    void baleCommandSendsToTheGroup() throws Exception {
        try (Harness zen = new Harness(folder).config().boot()) {
            // The console sends as CONSOLE; /bale with no text gets the usage line.
            zen.type("join Steve", "Steve: /bale salam everyone", "/bale from the console", "/bale");
            zen.await("[Steve] §a[Zen] Message sent to Bale.");
            zen.await("§cUsage: /bale <message>");
            zen.await(GROUP + "[MC] Steve: salam everyone\n" + GROUP + "[MC] CONSOLE: from the console");
        }
    }

    @Test
    void eventsReachBaleAfterReload() throws Exception {
        // Starts unconfigured, then writes a working config and reloads; the listeners must still
        // reach the group afterwards.
        try (Harness zen = new Harness(folder).boot()) {
            zen.config();
            zen.type("/zen reload", "join Steve", "Steve: after reload");
            zen.await(GROUP + "+ Steve joined the game\n" + GROUP + "[MC] Steve: after reload");
        }
    }

    /** Zen loaded by the stand-in server beside a Bale stand-in; both print into buffers that the tests read. */
    static class Harness implements AutoCloseable {
        private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        final BaleStandIn bale;
        final StandInServer server;
        final Path config;

        Harness(Path folder) throws IOException {
            PrintStream out = new PrintStream(printed, true, UTF_8);
            // Port 0 lets the system choose a free port, which config() reads back; the token and
            // group match what config() writes.
            bale = new BaleStandIn(0, "123:abc", "-1001", out);
            server = new StandInServer(folder.toFile(), out);
            config = folder.resolve("plugins/Zen/config.yml");
        }

        /** Writes the shipped config.yml pointed at the Bale stand-in, with each pair of strings replaced. */
        Harness config(String... replace) throws IOException {
            // The defaults go in first, so the pairs can override them; a pair whose search text
            // is absent changes nothing.
            String yml = new String(Harness.class.getResourceAsStream("/config.yml").readAllBytes(), UTF_8)
                    .replace("YOUR_BALE_BOT_TOKEN", "'123:abc'").replace("YOUR_GROUP_ID", "'-1001'")
                    .replace("https://tapi.bale.ai", "http://127.0.0.1:" + bale.getPort());
            for (int i = 0; i < replace.length; i += 2) {
                yml = yml.replace(replace[i], replace[i + 1]);
            }
            Files.createDirectories(config.getParent());
            Files.writeString(config, yml);
            return this;
        }

        Harness boot() throws Exception {
            server.load(Harness.class.getClassLoader());
            return this;
        }

        void type(String... lines) {
            for (String line : lines) {
                server.handle(line);
            }
        }

        String printed() {
            return printed.toString(UTF_8);
        }

        void await(String text) throws InterruptedException {
            // Up to 100 checks 50 ms apart, about five seconds; each await searches the whole
            // buffer, so separate awaits don't check order.
            for (int i = 0; i < 100 && !printed().contains(text); i++) {
                Thread.sleep(50);
            }
            assertTrue(printed().contains(text), text + " not printed in:\n" + printed());
        }

        @Override
        public void close() {
            server.stop();
            bale.stop();
        }
    }
}

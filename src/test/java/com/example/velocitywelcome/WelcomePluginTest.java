/*
 * Tests drive WelcomePlugin through StandInProxy, whose constructor builds a new plug-in instance
 * and fires ProxyInitializeEvent, so a second proxy built over the same directory acts as a proxy
 * restart. Each test writes or reads config.json and player_ranks.properties in the plug-in's data
 * directory. It then inspects what the proxy recorded: broadcast components, registered channel
 * ids and the plugin messages each backend received. A broadcast is a "[Welcome] " text component
 * whose first child holds the welcome message.
 */
package com.example.velocitywelcome;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.proxy.Player;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInProxy;

class WelcomePluginTest {

    /**
     * Offline-mode players, so their UUIDs depend only on the names and stay the same across tests
     * and restarts.
     */
    private static final Player ALICE = StandInProxy.player("Alice");
    private static final Player BOB = StandInProxy.player("Bob");

    /**
     * JUnit gives each test a new empty directory here, so ranks and config never carry over from
     * one test to the next.
     */
    @TempDir
    Path plugins;

    private Path dataFile(String name, String content) throws IOException {
        Path data = Files.createDirectories(plugins.resolve("velocitywelcome"));
        return Files.writeString(data.resolve(name), content);
    }

    /**
     * The payload is in writeUTF form: a two-byte length, then the 36 ASCII characters of the UUID
     * string, so 2 + 36 = 38 bytes; readUTF reads it back.
     */
    private static String uuidIn(byte[] payload) throws IOException {
        assertEquals(38, payload.length);
        return new DataInputStream(new ByteArrayInputStream(payload)).readUTF();
    }

    /**
     * The welcome text is the first child; the root component holds only the prefix.
     */
    private static String messageText(Component broadcast) {
        return ((TextComponent) broadcast.children().get(0)).content();
    }

    @Test
    void startWritesDefaultsRegistersChannelAndContinuesSavedRanks() throws Exception {
        // The "empty" directory does not exist yet, so the plug-in must create it along with the
        // default config.
        StandInProxy proxy = new StandInProxy(plugins.resolve("empty"));
        String config = Files.readString(plugins.resolve("empty/velocitywelcome/config.json"));
        assertTrue(config.contains("\"Let's welcome <playername>! (#<numberofjoin>)\""));
        assertTrue(config.contains("\"primaryColor\": \"#AAAAFF\""));
        assertTrue(config.contains("\"secondaryColor\": \"#FFAA00\""));
        assertEquals(List.of("velocitywelcome:suppress_join"), proxy.channels);

        // Saved ranks are 3 and 7, plus a malformed line: Carol gets #8, one past the highest rank
        // rather than #3 from counting the valid entries, and the bad line does not stop startup.
        dataFile("player_ranks.properties", ALICE.getUniqueId() + "=3\nnot-a-uuid=5\n"
                + BOB.getUniqueId() + "=7\n");
        StandInProxy restarted = new StandInProxy(plugins);
        restarted.join(StandInProxy.player("Carol"));
        assertTrue(messageText(restarted.broadcasts.get(0)).endsWith("(#8)"));

        Path ranks = plugins.resolve("velocitywelcome/player_ranks.properties");
        // The byte for the umlaut in ISO-8859-1 is not valid UTF-8. Bob is new to this file, yet
        // the file must stay byte for byte the same, so a ranks file that cannot be read is not
        // rewritten.
        byte[] unreadable = ("# R\u00e4nge\n" + ALICE.getUniqueId() + "=3\n").getBytes(StandardCharsets.ISO_8859_1);
        Files.write(ranks, unreadable);
        new StandInProxy(plugins).join(BOB);
        assertArrayEquals(unreadable, Files.readAllBytes(ranks));
    }

    @Test
    void newPlayersAreWelcomedOnceWithLastingNumbers() throws Exception {
        StandInProxy proxy = new StandInProxy(plugins);
        proxy.join(ALICE);
        proxy.join(BOB);
        // A second PostLoginEvent for Bob while he is still online brings no second broadcast,
        // hence size 2.
        proxy.fire(new PostLoginEvent(BOB));

        assertEquals(2, proxy.broadcasts.size());
        for (int i = 0; i < 2; i++) {
            Component broadcast = proxy.broadcasts.get(i);
            assertEquals("[Welcome] ", ((TextComponent) broadcast).content());
            // #FFAA00, the default secondary color, is the RGB value of NamedTextColor.GOLD, which
            // is why the prefix color is checked against GOLD.
            assertEquals(NamedTextColor.GOLD, broadcast.color());
            assertEquals(TextColor.fromHexString("#AAAAFF"), broadcast.children().get(0).color());
            String text = messageText(broadcast);
            assertTrue(text.contains(i == 0 ? "Alice" : "Bob") && text.endsWith("(#" + (i + 1) + ")"), text);
            assertTrue(!text.contains("<"), text);
        }
        String ranks = Files.readString(plugins.resolve("velocitywelcome/player_ranks.properties"));
        assertTrue(ranks.contains(ALICE.getUniqueId() + "=1") && ranks.contains(BOB.getUniqueId() + "=2"), ranks);
    }

    @Test
    void suppressionGoesToInitialServerOnceAndOnEveryConnection() throws Exception {
        StandInProxy proxy = new StandInProxy(plugins);
        // Two initial-server events for Alice still send only one suppression message to the
        // lobby.
        proxy.fire(new PlayerChooseInitialServerEvent(ALICE, proxy.lobby));
        proxy.fire(new PlayerChooseInitialServerEvent(ALICE, proxy.lobby));
        assertEquals(1, proxy.lobby.received.size());
        assertEquals(ALICE.getUniqueId().toString(), uuidIn(proxy.lobby.received.get(0)));

        // With no initial server chosen, nothing is sent and the lobby count stays at 1.
        proxy.fire(new PlayerChooseInitialServerEvent(BOB, null));
        assertEquals(1, proxy.lobby.received.size());

        StandInProxy.Backend survival = new StandInProxy.Backend("survival");
        proxy.fire(new ServerConnectedEvent(ALICE, proxy.lobby));
        proxy.fire(new ServerConnectedEvent(ALICE, survival));
        // Every ServerConnectedEvent sends one message, whatever the server: the lobby goes from 1
        // to 2 and survival gets its first.
        assertEquals(2, proxy.lobby.received.size());
        assertEquals(ALICE.getUniqueId().toString(), uuidIn(survival.received.get(0)));
    }

    @Test
    void returningPlayerIsWelcomedAndSuppressedAgainWithOldNumber() throws Exception {
        StandInProxy proxy = new StandInProxy(plugins);
        proxy.join(ALICE);
        proxy.join(BOB);
        proxy.fire(new DisconnectEvent(ALICE));
        proxy.join(ALICE);

        // Alice's rejoin after DisconnectEvent is broadcast again and keeps her saved #1 instead
        // of taking #3.
        assertEquals(3, proxy.broadcasts.size());
        assertTrue(messageText(proxy.broadcasts.get(2)).endsWith("(#1)"));
        // Each join brings two suppression messages, one at the initial-server choice and one on
        // connecting: 3 joins × 2 = 6.
        assertEquals(6, proxy.lobby.received.size());
    }

    @Test
    void configuredMessagesAndColorsAreUsedAndMissingOnesFallBack() throws Exception {
        // Every <playername> is replaced, not just the first; the secondary color goes to the
        // prefix and the primary color to the message.
        dataFile("config.json", "{\n  \"welcomeMessages\": [\n    \"Hi <playername>, <playername>, #<numberofjoin>\"\n"
                + "  ],\n  \"primaryColor\": \"#123456\",\n  \"secondaryColor\": \"#FF5555\"\n}");
        StandInProxy proxy = new StandInProxy(plugins);
        proxy.join(ALICE);
        assertEquals(Component.text("[Welcome] ").color(TextColor.fromHexString("#FF5555"))
                .append(Component.text("Hi Alice, Alice, #1").color(TextColor.fromHexString("#123456"))),
                proxy.broadcasts.get(0));

        // An empty welcomeMessages list falls back to the built-in text. The invalid "blue" leaves
        // the message uncolored rather than using #AAAAFF, and the missing secondaryColor gives
        // the default gold.
        dataFile("config.json", "{\"welcomeMessages\": [], \"primaryColor\": \"blue\"}");
        proxy = new StandInProxy(plugins);
        proxy.join(ALICE);
        Component broadcast = proxy.broadcasts.get(0);
        assertEquals(NamedTextColor.GOLD, broadcast.color());
        assertNull(broadcast.children().get(0).color());
        assertEquals("Welcome to the server, Alice! (#1)", messageText(broadcast));
    }
}

/*
 * Broadcasts a randomly chosen, colored welcome line to every player when someone logs into the
 * Velocity proxy, numbered by the order in which each player first joined. Join numbers persist in
 * a properties file and the message list and colors in a small JSON file, both in the data
 * directory and both loaded at proxy initialization, which must run before any join event because
 * the join path reads the config and the rank counter. For each connection to a backend server, it
 * also sends the player's UUID on the suppress_join plugin channel. Per-session UUID sets, cleared
 * on disconnect, limit the welcome and the early channel message to once per session.
 */
package com.example.velocitywelcome;

import com.google.inject.Inject;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.slf4j.Logger;

@Plugin(
        id = "velocitywelcome",
        name = "VelocityWelcome",
        version = "1.0.0",
        description = "Customizable welcome messages for players joining the server",
        authors = {"PluginAuthor"}
)
public class WelcomePlugin {

    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;
    // Join number per player, kept for good once assigned; a concurrent map because event handlers
    // may run on different threads, and every new entry is written back to disk through
    // savePlayerRanks.
    private final Map<UUID, Integer> playerRanks = new ConcurrentHashMap<>();
    // Next join number to hand out, starting at 1 and reset by loadPlayerRanks to the highest
    // saved rank plus one; with saved ranks 1, 2 and 5 the next player gets 6, and gaps are not
    // filled.
    private AtomicInteger nextRank = new AtomicInteger(1);
    private Config config;
    // Set when an existing ranks file cannot be read, so that no save overwrites the ranks in it.
    private boolean ranksUnreadable;

    // UUIDs that already got the early channel message in their current session; cleared on
    // disconnect.
    private final Set<UUID> suppressionSent = ConcurrentHashMap.newKeySet();

    // UUIDs welcomed since their last login, so a repeated PostLoginEvent does not broadcast
    // twice; cleared on disconnect.
    private final Set<UUID> welcomedPlayers = ConcurrentHashMap.newKeySet();

    // Channel both handlers send on; it is registered with the proxy during initialization before
    // any message goes out.
    private static final MinecraftChannelIdentifier JOIN_SUPPRESS_CHANNEL =
            MinecraftChannelIdentifier.from("velocitywelcome:suppress_join");

    @Inject
    public WelcomePlugin(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    // The directory is created first so saveConfig and savePlayerRanks write into an existing
    // folder; if creation fails it is only logged, and those writes then fail and log in turn.
    // Config and ranks must be loaded here because the join handler reads both.
    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        // Create data directory if it doesn't exist
        if (!Files.exists(dataDirectory)) {
            try {
                Files.createDirectories(dataDirectory);
            } catch (IOException e) {
                logger.error("Failed to create plugin directory", e);
            }
        }

        server.getChannelRegistrar().register(JOIN_SUPPRESS_CHANNEL);

        // Load configuration and player ranks
        loadConfig();
        loadPlayerRanks();

        logger.info("VelocityWelcome plugin initialized!");
        logger.info("All vanilla join and quit messages will be suppressed");
    }

    @Subscribe(order = PostOrder.FIRST)
    public void onLogin(LoginEvent event) {

    }

    // Welcomes a player once per session: assigns or looks up the join number, persists it if new,
    // fills the placeholders and broadcasts the result to everyone on the proxy.
    @Subscribe(order = PostOrder.NORMAL)
    public void onPlayerJoin(PostLoginEvent event) {
        // Get player info
        UUID playerUuid = event.getPlayer().getUniqueId();
        // Set.add returns false when the UUID is already present, so checking and marking happen
        // in one atomic step.
        if (!welcomedPlayers.add(playerUuid)) {
            return; // Skip if already welcomed
        }

        String playerName = event.getPlayer().getUsername();

        // Save after the new rank is in the map so it is written to disk
        boolean newPlayer = !playerRanks.containsKey(playerUuid);
        // computeIfAbsent draws from the counter only for an unknown UUID; with an empty file the
        // first player gets 1 and the counter moves to 2, while a returning player keeps their old
        // number and nothing is saved.
        int playerRank = playerRanks.computeIfAbsent(playerUuid, uuid -> nextRank.getAndIncrement());
        if (newPlayer) {
            savePlayerRanks();
        }


        String message = getRandomWelcomeMessage();
        // Every occurrence of each placeholder is replaced, so "Let's welcome <playername>!
        // (#<numberofjoin>)" becomes "Let's welcome Steve! (#7)" for Steve with rank 7.
        message = message.replace("<playername>", playerName)
                .replace("<numberofjoin>", String.valueOf(playerRank));

        // Format the message with colors
        Component formattedMessage = formatMessage(message);

        // Send the welcome message to all players
        server.sendMessage(formattedMessage);
    }


    // Runs when the proxy picks the first backend for a player and sends that server the UUID,
    // written with writeUTF as a two-byte length followed by the string, at most once per session.
    @Subscribe(order = PostOrder.FIRST)
    public void onPreJoin(PlayerChooseInitialServerEvent event) {
        Player player = event.getPlayer();
        UUID playerUuid = player.getUniqueId();

        // Only send the message once per player per session
        if (suppressionSent.contains(playerUuid)) {
            return;
        }

        // The player is marked before the Optional is checked, so a session with no initial server
        // gets no second attempt here.
        suppressionSent.add(playerUuid);

        // Empty when no initial server was chosen, in which case nothing is sent.
        if (event.getInitialServer().isPresent()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                out.writeUTF(playerUuid.toString());
                event.getInitialServer().get().sendPluginMessage(
                        JOIN_SUPPRESS_CHANNEL,
                        bytes.toByteArray()
                );
                logger.info("Sent join suppression message early for: " + player.getUsername());
            } catch (IOException e) {
                logger.error("Failed to send join suppression message", e);
            }
        }
    }

    // Sends the same UUID payload to every backend the player connects to, including later server
    // switches; it is not gated by either session set, so it repeats on each connection.
    @Subscribe(order = PostOrder.FIRST)
    public void onServerConnect(ServerConnectedEvent event) {
        if (event.getServer() != null) {
            // Send plugin message to suppress join message
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                out.writeUTF(event.getPlayer().getUniqueId().toString());
                event.getServer().sendPluginMessage(
                        JOIN_SUPPRESS_CHANNEL,
                        bytes.toByteArray()
                );
                logger.info("Sent backup join suppression message for: " + event.getPlayer().getUsername());
            } catch (IOException e) {
                logger.error("Failed to send join suppression message", e);
            }
        }
    }

    // Clearing both sets lets the next login be welcomed and get the early channel message again;
    // join numbers stay in the map.
    @Subscribe
    public void onPlayerDisconnect(DisconnectEvent event) {
        welcomedPlayers.remove(event.getPlayer().getUniqueId());
        suppressionSent.remove(event.getPlayer().getUniqueId());
    }

    // The built-in text is used when the list is empty, for example a config file with an empty
    // welcomeMessages array; otherwise each message is equally likely.
    private String getRandomWelcomeMessage() {
        List<String> messages = config.getWelcomeMessages();
        if (messages.isEmpty()) {
            return "Welcome to the server, <playername>! (#<numberofjoin>)";
        }
        return messages.get(ThreadLocalRandom.current().nextInt(messages.size()));
    }

    // The "[Welcome] " prefix uses the secondary color and the message the primary color. A color
    // string that is not #RRGGBB makes fromHexString return null, leaving that part uncolored.
    private Component formatMessage(String message) {
        TextColor primaryColor = TextColor.fromHexString(config.getPrimaryColor());
        TextColor secondaryColor = TextColor.fromHexString(config.getSecondaryColor());

        // Format: [Welcome] <message>
        Component messagePart = Component.text(message)
                .color(primaryColor);

        return Component.text("[Welcome] ")
                .color(secondaryColor)
                .append(messagePart);
    }

    // A missing file yields defaults, which are then written out; a file that cannot be read
    // yields defaults in memory only, leaving the file as it is.
    private void loadConfig() {
        Path configPath = dataDirectory.resolve("config.json");

        if (Files.exists(configPath)) {
            try (Reader reader = Files.newBufferedReader(configPath)) {
                config = Config.fromJson(reader);
            } catch (IOException e) {
                logger.error("Failed to load config", e);
                config = new Config();
            }
        } else {
            // Create default config
            config = new Config();
            saveConfig();
        }
    }

    // newBufferedWriter truncates any existing file, so the whole config is rewritten.
    private void saveConfig() {
        Path configPath = dataDirectory.resolve("config.json");

        try (Writer writer = Files.newBufferedWriter(configPath)) {
            writer.write(config.toJson());
        } catch (IOException e) {
            logger.error("Failed to save config", e);
        }
    }

    // With no file the map stays empty and numbering starts at 1. Entries that fail to parse are
    // skipped with a warning and do not count toward the highest rank.
    private void loadPlayerRanks() {
        Path ranksPath = dataDirectory.resolve("player_ranks.properties");

        if (Files.exists(ranksPath)) {
            Properties props = new Properties();
            try (Reader reader = Files.newBufferedReader(ranksPath)) {
                props.load(reader);

                int highestRank = 0;
                for (String key : props.stringPropertyNames()) {
                    try {
                        UUID uuid = UUID.fromString(key);
                        // NumberFormatException extends IllegalArgumentException, so a bad rank
                        // and a bad UUID both land in the catch below.
                        int rank = Integer.parseInt(props.getProperty(key));
                        playerRanks.put(uuid, rank);

                        if (rank > highestRank) {
                            highestRank = rank;
                        }
                    } catch (IllegalArgumentException e) {
                        logger.warn("Invalid UUID or rank in player_ranks.properties: " + key);
                    }
                }

                // Update next rank to be one higher than the highest saved rank
                nextRank.set(highestRank + 1);
                logger.info("Loaded " + playerRanks.size() + " player ranks. Next rank will be #" + nextRank.get());
            } catch (IOException e) {
                // From here on savePlayerRanks returns without writing, so the unread file keeps
                // its ranks while new ones live only in memory.
                ranksUnreadable = true;
                logger.error("Failed to load player ranks; new ranks will not be saved", e);
            }
        }
    }

    // Rewrites the whole file from the map each time, one save at a time. Properties does not keep
    // entry order.
    private synchronized void savePlayerRanks() {
        if (ranksUnreadable) {
            return;
        }
        Path ranksPath = dataDirectory.resolve("player_ranks.properties");

        Properties props = new Properties();
        for (Map.Entry<UUID, Integer> entry : playerRanks.entrySet()) {
            props.setProperty(entry.getKey().toString(), entry.getValue().toString());
        }

        try (Writer writer = Files.newBufferedWriter(ranksPath)) {
            // store writes the given header and a timestamp comment line before the entries,
            // escaping keys and values as the properties format needs.
            props.store(writer, "Player join ranks");
        } catch (IOException e) {
            logger.error("Failed to save player ranks", e);
        }
    }

    // Holds welcome messages and two hex color strings; the constructor fills defaults, and
    // fromJson replaces only the keys it finds.
    public static class Config {
        private List<String> welcomeMessages = new ArrayList<>();
        private String primaryColor;
        private String secondaryColor;

        public Config() {
            // Default welcome messages
            welcomeMessages.add("Welcome to the server, <playername>! (#<numberofjoin>)");
            welcomeMessages.add("Let's welcome <playername>! (#<numberofjoin>)");
            welcomeMessages.add("<playername> has joined the party! (#<numberofjoin>)");
            welcomeMessages.add("Everyone say hi to <playername>! (#<numberofjoin>)");
            welcomeMessages.add("Look who's here! It's <playername>! (#<numberofjoin>)");

            this.primaryColor = "#AAAAFF"; // Default blue color
            this.secondaryColor = "#FFAA00"; // Default gold color

        }

        public List<String> getWelcomeMessages() {
            return welcomeMessages;
        }

        public String getPrimaryColor() {
            return primaryColor;
        }

        public String getSecondaryColor() {
            return secondaryColor;
        }

        /**
         * Produces the layout fromJson reads back: one quoted message per line, then the two
         * colors; only double quotes inside messages are escaped.
         */
        public String toJson() {
            StringBuilder sb = new StringBuilder();
            sb.append("{\n");
            sb.append("  \"welcomeMessages\": [\n");
            for (int i = 0; i < welcomeMessages.size(); i++) {
                sb.append("    \"").append(welcomeMessages.get(i).replace("\"", "\\\"")).append("\"");
                if (i < welcomeMessages.size() - 1) {
                    sb.append(",");
                }
                sb.append("\n");
            }
            sb.append("  ],\n");
            sb.append("  \"primaryColor\": \"").append(primaryColor).append("\",\n");
            sb.append("  \"secondaryColor\": \"").append(secondaryColor).append("\"\n");
            sb.append("}");
            return sb.toString();
        }

        /**
         * Reads by string search rather than a JSON parser. Lines are joined with no separator, so
         * text split across lines is run together.
         */
        public static Config fromJson(Reader reader) throws IOException {
            BufferedReader bufferedReader = new BufferedReader(reader);
            StringBuilder content = new StringBuilder();

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                content.append(line);
            }

            // Very simple JSON parsing
            Config config = new Config();
            String json = content.toString();

            // Parse welcome messages
            int messagesStart = json.indexOf("\"welcomeMessages\"");
            if (messagesStart != -1) {
                int arrayStart = json.indexOf('[', messagesStart);
                // The array ends at the first ']' after '[', so a ']' inside a message cuts the
                // array short there.
                int arrayEnd = json.indexOf(']', arrayStart);
                if (arrayStart != -1 && arrayEnd != -1) {
                    String messagesArray = json.substring(arrayStart + 1, arrayEnd);
                    // Split only on commas outside of quoted strings
                    String[] messages = messagesArray.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
                    config.welcomeMessages = new ArrayList<>();
                    for (String message : messages) {
                        message = message.trim();
                        // Pieces not wrapped in quotes are dropped; an empty array leaves the list
                        // empty and triggers the fallback message.
                        if (message.startsWith("\"") && message.endsWith("\"")) {
                            message = message.substring(1, message.length() - 1).replace("\\\"", "\"");
                            config.welcomeMessages.add(message);
                        }
                    }
                }
            }

            // Parse primary color
            int primaryStart = json.indexOf("\"primaryColor\"");
            if (primaryStart != -1) {
                // The value ends at the next comma or, if none follows, at the closing brace; in
                // "primaryColor": "#112233", the text between ':' and ',' trims to "#112233" and
                // the quotes are stripped.
                int valueStart = json.indexOf(':', primaryStart) + 1;
                int valueEnd = json.indexOf(',', valueStart);
                if (valueEnd == -1) valueEnd = json.indexOf('}', valueStart);
                if (valueStart != -1 && valueEnd != -1) {
                    String color = json.substring(valueStart, valueEnd).trim();
                    if (color.startsWith("\"") && color.endsWith("\"")) {
                        config.primaryColor = color.substring(1, color.length() - 1);
                    }
                }
            }

            // Parse secondary color
            int secondaryStart = json.indexOf("\"secondaryColor\"");
            if (secondaryStart != -1) {
                // Same lookup as for primaryColor; as the last key it usually ends at '}' because
                // no comma follows it.
                int valueStart = json.indexOf(':', secondaryStart) + 1;
                int valueEnd = json.indexOf(',', valueStart);
                if (valueEnd == -1) valueEnd = json.indexOf('}', valueStart);
                if (valueStart != -1 && valueEnd != -1) {
                    String color = json.substring(valueStart, valueEnd).trim();
                    if (color.startsWith("\"") && color.endsWith("\"")) {
                        config.secondaryColor = color.substring(1, color.length() - 1);
                    }
                }
            }

            return config;
        }
    }
}

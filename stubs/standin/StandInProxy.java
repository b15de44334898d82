// Stands in for the Velocity proxy, which cannot be had here: it loads WelcomePlugin as the proxy
// does and sends it the events of players who join and leave. It is left out of the plug-in jar.
package standin;

import com.example.velocitywelcome.WelcomePlugin;
import com.google.inject.Guice;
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
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StandInProxy implements ProxyServer {

    public final List<Component> broadcasts = new ArrayList<>();
    public final List<String> channels = new ArrayList<>();
    public final Backend lobby = new Backend("lobby");
    private final Object plugin;

    // Creates the plug-in with its data directory at pluginsDirectory/<id>, then initializes it.
    public StandInProxy(Path pluginsDirectory) throws ReflectiveOperationException {
        Plugin description = WelcomePlugin.class.getAnnotation(Plugin.class);
        plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(description.id()));
            binder.bind(Path.class).annotatedWith(DataDirectory.class)
                    .toInstance(pluginsDirectory.resolve(description.id()));
        }).getInstance(WelcomePlugin.class);
        fire(new ProxyInitializeEvent());
    }

    // Calls every @Subscribe method whose parameter takes the event, in PostOrder.
    public void fire(Object event) throws ReflectiveOperationException {
        // Handlers run at once on the caller's thread and their exceptions reach the caller, while
        // Velocity fires events asynchronously and logs a handler's exception.
        List<Method> handlers = new ArrayList<>();
        for (Method method : plugin.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes()[0].isInstance(event)) {
                handlers.add(method);
            }
        }
        handlers.sort(Comparator.comparing(method -> method.getAnnotation(Subscribe.class).order()));
        for (Method handler : handlers) {
            handler.invoke(plugin, event);
        }
    }

    // The events of a connection, in the proxy's order, with lobby as the first server.
    public void join(Player player) throws ReflectiveOperationException {
        // The stub LoginEvent carries no player or result, unlike Velocity's, so a login is never
        // denied here.
        fire(new LoginEvent());
        fire(new PostLoginEvent(player));
        fire(new PlayerChooseInitialServerEvent(player, lobby));
        fire(new ServerConnectedEvent(player, lobby));
    }

    // A player as an offline-mode proxy gives it: the UUID follows from the name alone.
    public static Player player(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return new Player() {
            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public String getUsername() {
                return name;
            }
        };
    }

    @Override
    public void sendMessage(Component message) {
        // Records and prints the message where Velocity would send it to the players.
        broadcasts.add(message);
        System.out.println("broadcast: " + GsonComponentSerializer.gson().serialize(message));
    }

    @Override
    public ChannelRegistrar getChannelRegistrar() {
        return identifiers -> {
            for (ChannelIdentifier identifier : identifiers) {
                channels.add(identifier.getId());
            }
        };
    }

    // A backend server that keeps each plugin message and prints the UUID it carries.
    public static final class Backend implements RegisteredServer {
        public final List<byte[]> received = new ArrayList<>();
        private final String name;

        public Backend(String name) {
            this.name = name;
        }

        @Override
        public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
            received.add(data);
            try {
                String uuid = new DataInputStream(new ByteArrayInputStream(data)).readUTF();
                System.out.println(name + " received " + identifier.getId() + ": " + uuid);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Always true, even with no player on this server, where Velocity returns false and
            // sends nothing.
            return true;
        }
    }

    public static void main(String[] args) throws ReflectiveOperationException {
        StandInProxy proxy = new StandInProxy(Path.of("plugins"));
        for (String name : args) {
            Player player = player(name);
            proxy.join(player);
            proxy.fire(new DisconnectEvent(player));
        }
    }
}

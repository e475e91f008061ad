// Host stand-in: one client connection through its phases: login, configuration, play, closed.
package standin.server;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.connection.PlayerConfigurationConnection;
import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.connection.PlayerLoginConnection;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.UUID;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

public final class Connection {
    public enum Phase { LOGIN, CONFIGURATION, PLAY, CLOSED }

    private final StandinServer server;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private final boolean premium;
    private final boolean bedrock;
    private volatile StandinProfile profile;
    volatile Phase phase = Phase.LOGIN;
    volatile @Nullable StandinPlayer player;
    volatile @Nullable Thread configThread;
    /** The client's end of its login channel. */
    volatile io.netty.channel.@Nullable Channel channel;

    private final Login login = new Login();
    private final Configuration configuration = new Configuration();
    private final Game game = new Game();
    private final ConfigAudience configAudience;

    Connection(StandinServer server, String name, UUID uuid, InetSocketAddress address, boolean premium,
            boolean bedrock) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.address = address;
        this.premium = premium;
        this.bedrock = bedrock;
        this.profile = new StandinProfile(uuid, name);
        this.configAudience = new ConfigAudience(server.output());
    }

    public String name() {
        return name;
    }

    public UUID uuid() {
        return uuid;
    }

    public InetSocketAddress address() {
        return address;
    }

    /** The client claimed a premium (online-mode) account. */
    public boolean premium() {
        return premium;
    }

    public boolean bedrock() {
        return bedrock;
    }

    public Phase phase() {
        return phase;
    }

    public @Nullable StandinPlayer player() {
        return player;
    }

    public PlayerProfile profile() {
        return profile;
    }

    void profile(PlayerProfile p) {
        this.profile = p instanceof StandinProfile sp ? sp : copyOf(p);
    }

    private static StandinProfile copyOf(PlayerProfile p) {
        StandinProfile sp = new StandinProfile(p.getId(), p.getName());
        sp.setProperties(p.getProperties());
        return sp;
    }

    public PlayerLoginConnection loginConnection() {
        return login;
    }

    public PlayerConfigurationConnection configurationConnection() {
        return configuration;
    }

    public PlayerGameConnection gameConnection() {
        return game;
    }

    public ConfigAudience configAudience() {
        return configAudience;
    }

    /** The audience of the current phase: the player once playing, else the configuration audience. */
    public PrintingAudience audience() {
        StandinPlayer p = player;
        return p != null ? p : configAudience;
    }

    @Override
    public String toString() {
        return "Connection{" + name + ", " + phase + "}";
    }

    private abstract class Common {
        public void disconnect(Component reason) {
            server.close(Connection.this, reason);
        }

        public boolean isConnected() {
            return phase != Phase.CLOSED;
        }

        public SocketAddress getAddress() {
            return address;
        }

        public @Nullable InetSocketAddress getClientAddress() {
            return address;
        }
    }

    private final class Login extends Common implements PlayerLoginConnection {
        @Override
        public PlayerProfile getAuthenticatedProfile() {
            return profile;
        }
    }

    private final class Configuration extends Common implements PlayerConfigurationConnection {
        @Override
        public PlayerProfile getProfile() {
            return profile;
        }

        @Override
        public Audience getAudience() {
            return configAudience;
        }
    }

    /** The game-phase connection of a player. */
    final class Game extends Common implements PlayerGameConnection {
        @Override
        public Player getPlayer() {
            StandinPlayer p = player;
            if (p == null) throw new IllegalStateException("not playing");
            return p;
        }
    }

    /** What a configuring client is shown, printed under its name. */
    public final class ConfigAudience extends PrintingAudience {
        ConfigAudience(Output out) {
            super(out);
        }

        @Override
        protected String audienceName() {
            return name;
        }
    }
}

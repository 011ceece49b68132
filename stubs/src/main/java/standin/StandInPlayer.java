// Stand-in (not a real server): a connected player of the console server, with the state that `show` prints.
package standin;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final InetSocketAddress address;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Spigot spigot = new Spigot() {
        @Override
        public void respawn() {
            server.respawn(StandInPlayer.this);
        }
    };
    Location location;
    double health = 20;
    int food = 20, level;
    float saturation = 5;
    boolean online = true, allowFlight, flying;
    GameMode gameMode = GameMode.SURVIVAL;

    StandInPlayer(StandInServer server, String name, Location location, int port) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        this.location = location;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Any node gives the operator status here; Bukkit checks attachments and permission
        // defaults for each node.
        return server.isOp(name);
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        server.print("[" + name + "] title: " + title + " | " + subtitle);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print("[" + name + "] sound: " + sound);
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    /**
     * Bukkit also clears flying when flight is turned off; here flying keeps its value.
     */
    @Override
    public void setAllowFlight(boolean flight) {
        allowFlight = flight;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    /**
     * Bukkit throws IllegalArgumentException for true while getAllowFlight is false; here any
     * value is taken.
     */
    @Override
    public void setFlying(boolean value) {
        flying = value;
    }

    @Override
    public double getMaxHealth() {
        return 20;
    }

    @Override
    public void setHealth(double health) {
        // Unlike Bukkit, there is no IllegalArgumentException for health below 0 or above the
        // maximum.
        this.health = health;
    }

    @Override
    public void setFoodLevel(int value) {
        food = value;
    }

    @Override
    public void setSaturation(float value) {
        saturation = value;
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public void kickPlayer(String message) {
        server.print("[" + name + "] kicked: " + message);
        server.quit(this);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Spigot spigot() {
        return spigot;
    }
}

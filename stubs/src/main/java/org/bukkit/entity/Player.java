// Stand-in for the server API (not the real one): only what GracePlugin and the console server call.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

/**
 * Declares only a few methods, while the library's Player interface has many more, such as
 * getHealth to pair with setHealth.
 */
public interface Player extends LivingEntity, CommandSender {
    UUID getUniqueId();

    boolean isOnline();

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void playSound(Location location, Sound sound, float volume, float pitch);

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    boolean getAllowFlight();

    void setAllowFlight(boolean flight);

    boolean isFlying();

    void setFlying(boolean value);

    double getMaxHealth();

    void setHealth(double health);

    void setFoodLevel(int value);

    void setSaturation(float value);

    InetSocketAddress getAddress();

    void kickPlayer(String message);

    PlayerInventory getInventory();

    Spigot spigot();

    class Spigot {
        public void respawn() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}

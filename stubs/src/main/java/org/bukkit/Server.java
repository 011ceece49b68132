// Stand-in for the server API (not the real one): only what GracePlugin and the console server call.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

/**
 * Declares only a few calls, while the library's Server interface has many more, such as
 * getScheduler.
 */
public interface Server {
    PluginManager getPluginManager();

    World getWorld(String name);

    List<World> getWorlds();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    int broadcastMessage(String message);

    BossBar createBossBar(String title, BarColor color, BarStyle style);

    BanList getBanList(BanList.Type type);

    CommandSender getConsoleSender();

    PluginCommand getPluginCommand(String name);
}

/*
 * Handles every /grace subcommand from players and the console, and offers tab completions for the
 * same words. onCommand switches on the lowercased first argument and hands off to one handler per
 * subcommand. Each handler checks a permission node and validates its arguments. It then either
 * drives the grace timer through the shared plugin instance (start, stop, extend, reduce, pause,
 * resume) or reads and writes region and flag entries in the plugin's grace YAML, saving after
 * each change. Region corners come from a per-player selection map held by the plugin, which a
 * successful claim clears. Three words whose first word matches no subcommand are read as a
 * shorthand region flag edit.
 */
package com.yourname.graceplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Acts as both executor and tab completer. It keeps no state beyond the plugin reference, so every
 * handler reads grace state, flags and regions fresh from the plugin each time it runs.
 */
public class CommandHandler implements CommandExecutor, TabCompleter {

    /**
     * Shared plugin instance that owns the grace timing state, global flag map, grace YAML, region
     * selections, tool items and message texts; all handlers read and change state only through
     * it.
     */
    private final GracePlugin plugin;

    public CommandHandler(GracePlugin plugin) {
        this.plugin = plugin;
    }

   /**
    * Every path returns true, so Bukkit never prints the command's registered usage text; problems
    * are reported as chat messages by the handlers instead. An empty argument list falls through
    * to the help listing.
    */
   @Override
public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
    if (args.length == 0) {
        sendHelp(sender);
        return true;
    }

    // Only the subcommand word is lowercased; later arguments such as region names keep the case
    // the sender typed, so region lookups stay case-sensitive.
    String subCommand = args[0].toLowerCase();

    switch (subCommand) {
        // Grace period commands
        case "start" -> handleStartCommand(sender, args);
        case "stop" -> handleStopCommand(sender);
        case "help" -> sendHelp(sender);
        case "reload" -> handleReloadCommand(sender);
        case "status" -> handleStatusCommand(sender);
        case "tools" -> handleToolsCommand(sender);
        case "pause" -> handlePauseCommand(sender);
        case "resume" -> handleResumeCommand(sender);
        case "flag" -> handleGlobalFlagCommand(sender, args);
        case "extend" -> handleExtendCommand(sender, args);
        case "reduce" -> handleReduceCommand(sender, args);
        
        // Region commands
        case "claim" -> {
            // The length check lives here because the handler receives a single name string rather
            // than the array. Any words after the name are ignored, so "/grace claim my base"
            // claims a region called "my".
            if (args.length < 2) {
                sender.sendMessage(ChatColor.RED + "Usage: /grace claim <name>");
                return true;
            }
            handleClaimCommand(sender, args[1]);
        }
        case "delete" -> {
            if (args.length < 2) {
                sender.sendMessage(ChatColor.RED + "Usage: /grace delete <regionName>");
                return true;
            }
            handleDeleteCommand(sender, args[1]);
        }
        case "list" -> handleListCommand(sender);
        case "info" -> {
            if (args.length < 2) {
                sender.sendMessage(ChatColor.RED + "Usage: /grace info <regionName>");
                return true;
            }
            handleInfoCommand(sender, args[1]);
        }
        case "setflag" -> {
            // Needs four words: subcommand, region, flag and value. A fifth word is ignored rather
            // than rejected.
            if (args.length < 4) {
                sender.sendMessage(ChatColor.RED + "Usage: /grace setflag <regionName> <flag> <true|false>");
                return true;
            }
            handleRegionFlagCommand(sender, args[1], args[2], args[3]);
        }
        default -> {
            // Check if it's a region flag command (regionname flag value)
            if (args.length == 3) {
                // For example, "/grace spawn pvp false" arrives with three arguments and becomes a
                // flag edit on region "spawn" with flag "pvp". Because named subcommands are
                // matched first, a region named after a subcommand can only be changed through
                // setflag. Any other argument count gets the unknown-command message.
                handleRegionFlagCommand(sender, args[0], args[1], args[2]);
            } else {
                sender.sendMessage(ChatColor.RED + "Unknown command. Use /grace help for assistance.");
            }
        }
    }

    return true;
}

  /**
   * Chooses suggestions by argument position. Bukkit passes the word being typed as the last
   * element, which is empty right after a space, and an empty prefix matches every candidate. An
   * empty list is returned when nothing applies, which tells Bukkit to show no suggestions instead
   * of its default player names.
   */
  @Override
public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
    List<String> completions = new ArrayList<>();
    
    // First argument - subcommands
    if (args.length == 1) {
        // Each word is offered only if the sender holds the same node its handler checks: "flag"
        // needs grace.globalflag, and "setflag" needs grace.flags. "help" is added unconditionally
        // because sendHelp checks no permission.
        List<String> subCommands = new ArrayList<>();
        
        // Grace commands
        if (sender.hasPermission("grace.start")) subCommands.add("start");
        if (sender.hasPermission("grace.stop")) subCommands.add("stop");
        if (sender.hasPermission("grace.pause")) subCommands.add("pause");
        if (sender.hasPermission("grace.resume")) subCommands.add("resume");
        if (sender.hasPermission("grace.extend")) subCommands.add("extend");
        if (sender.hasPermission("grace.reduce")) subCommands.add("reduce");
        if (sender.hasPermission("grace.status")) subCommands.add("status");
        if (sender.hasPermission("grace.reload")) subCommands.add("reload");
        if (sender.hasPermission("grace.tools")) subCommands.add("tools");
        
        // Region commands
        if (sender.hasPermission("grace.claim")) subCommands.add("claim");
        if (sender.hasPermission("grace.delete")) subCommands.add("delete");
        if (sender.hasPermission("grace.list")) subCommands.add("list");
        if (sender.hasPermission("grace.info")) subCommands.add("info");
        if (sender.hasPermission("grace.globalflag")) subCommands.add("flag");
        if (sender.hasPermission("grace.flags")) subCommands.add("setflag");
        
        subCommands.add("help");
        
        // Matching follows list order. For example, a sender with every node who types "re" gets
        // resume, reduce and reload, in that order.
        String input = args[0].toLowerCase();
        completions = subCommands.stream()
            .filter(s -> s.startsWith(input))
            .collect(Collectors.toList());
    }
    
    // Second argument - depends on first command
    else if (args.length == 2) {
        String subCommand = args[0].toLowerCase();
        String input = args[1].toLowerCase();
        
        switch (subCommand) {
            // The angle-bracket text is only a hint. If the player accepts it as typed,
            // Long.parseLong fails and the handler replies with its invalid-duration message.
            case "start", "extend", "reduce" -> {
                // Placeholder for the duration argument
                completions.add("<seconds>");
            }
            case "flag" -> {
                if (sender.hasPermission("grace.globalflag")) {
                    completions = GracePlugin.FLAG_NAMES.stream()
                        .filter(s -> s.startsWith(input))
                        .collect(Collectors.toList());
                }
            }
            // Unlike the shorthand branch below, this compares lowercased names with the
            // lowercased input, so "Sp" still suggests a region stored as "spawn".
            case "setflag", "delete", "info" -> {
                // Suggest existing region names
                completions = getRegionNames().stream()
                    .filter(s -> s.toLowerCase().startsWith(input))
                    .collect(Collectors.toList());
            }
            case "claim" -> {
                // Just placeholder - no suggestions
                completions.add("<region_name>");
            }
            default -> {
                // Shorthand region flag command: /grace region_name flag value. Matching is
                // case-sensitive here, so it is only suggested when the region name is typed
                // exactly as stored.
                if (getRegionNames().contains(args[0]) && sender.hasPermission("grace.flags")) {
                    completions = GracePlugin.FLAG_NAMES.stream()
                        .filter(s -> s.startsWith(input))
                        .collect(Collectors.toList());
                }
            }
        }
    }
    
    // Third argument
    else if (args.length == 3) {
        // For setflag the third word is the flag, while for flag it is the value. That is why each
        // branch offers a different list.
        String subCommand = args[0].toLowerCase();
        String input = args[2].toLowerCase();
        
        switch (subCommand) {
            case "setflag" -> {
                if (sender.hasPermission("grace.flags")) {
                    completions = GracePlugin.FLAG_NAMES.stream()
                        .filter(s -> s.startsWith(input))
                        .collect(Collectors.toList());
                }
            }
            case "flag" -> {
                if (sender.hasPermission("grace.globalflag")) {
                    completions = Arrays.asList("true", "false").stream()
                        .filter(s -> s.startsWith(input))
                        .collect(Collectors.toList());
                }
            }
        }
        
        // Shorthand region flag command: /grace region_name flag value
        if (!subCommand.equals("flag") && !subCommand.equals("setflag") && 
            !subCommand.equals("start") && !subCommand.equals("extend") && !subCommand.equals("reduce")) {
            // This check runs after the switch and can replace its result. It is skipped for
            // subcommands whose third word means something else. args[0] is used here without
            // lowercasing, so it fires only when the first word is exactly a stored region name.
            // For example, with a region "spawn", typing "/grace spawn pvp t" offers "true".
            String regionName = args[0];
            if (getRegionNames().contains(regionName) && sender.hasPermission("grace.flags")) {
                completions = Arrays.asList("true", "false").stream()
                    .filter(s -> s.startsWith(input))
                    .collect(Collectors.toList());
            }
        }
    }
    
    // Fourth argument
    else if (args.length == 4) {
        // Only setflag takes a fourth word, its true/false value; every other fourth-position
        // input gets no suggestions.
        String subCommand = args[0].toLowerCase();
        String input = args[3].toLowerCase();
        
        if (subCommand.equals("setflag") && sender.hasPermission("grace.flags")) {
            completions = Arrays.asList("true", "false").stream()
                .filter(s -> s.startsWith(input))
                .collect(Collectors.toList());
        }
    }
    
    return completions;
}

/**
 * Reads the names from the grace YAML on every call, so completions and the list command reflect
 * claims and deletions straight away without a reload. getKeys(false) returns only the direct
 * children of "regions", the region names, not their nested world, min, max or flags entries.
 * Returns an empty list when no regions exist.
 */
private List<String> getRegionNames() {
    List<String> regions = new ArrayList<>();
    // Both checks are needed because contains can be true for a "regions" value that is not a
    // section, in which case getConfigurationSection returns null.
    if (plugin.getGraceYml().contains("regions")) {
        ConfigurationSection section = plugin.getGraceYml().getConfigurationSection("regions");
        if (section != null) {
            regions.addAll(section.getKeys(false));
        }
    }
    return regions;
}

    // ===== Command Handlers =====

    private void handleStartCommand(CommandSender sender, String[] args) {
        // Validation order: permission, then refusal while grace is already running so an active
        // period is never replaced, then the optional duration. The duration defaults to the
        // configured seconds. An explicit value must parse as a positive long, so "0", "-5" and
        // "10m" are all rejected before anything starts.
        if (!sender.hasPermission("grace.start")) {
            sender.sendMessage(plugin.getNoPermissionMessage());
            return;
        }

        if (plugin.isGraceActive()) {
            sender.sendMessage(plugin.getGraceActiveAlreadyMessage());
            return;
        }

        long duration = plugin.getGraceDurationSeconds();

        if (args.length >= 2) {
            try {
                duration = Long.parseLong(args[1]);
                if (duration <= 0) {
                    sender.sendMessage(ChatColor.RED + "Duration must be a positive number!");
                    return;
                }
            } catch (NumberFormatException e) {
                sender.sendMessage(ChatColor.RED + "Invalid duration! Please enter a number in seconds.");
                return;
            }
        }
        
        // Apply the grace period to the designated world
        ConfigurationSection worldsSection = plugin.getGraceConfig().getConfigurationSection("worlds");
        // Starts grace in the first world listed under "worlds" that the plugin reports as enabled
        // and that is currently loaded. The break means grace is started in a single world, even
        // when several listed worlds qualify.
        if (worldsSection != null) {
            boolean started = false;
            for (String worldName : worldsSection.getKeys(false)) {
                if (plugin.isGraceEnabledForWorld(worldName)) {
                    World world = Bukkit.getWorld(worldName);
                    if (world != null) {
                        plugin.startGracePeriod(sender, world, duration);
                        started = true;
                        break;
                    }
                }
            }
            
            // Reached when no listed world qualifies, for example when every listed world is
            // disabled or unloaded. In that case the server's first loaded world is used.
            if (!started) {
                // If no specific world found, use default world
                World defaultWorld = Bukkit.getWorlds().get(0);
                plugin.startGracePeriod(sender, defaultWorld, duration);
            }
        } else {
            // No worlds section, use default world
            World defaultWorld = Bukkit.getWorlds().get(0);
            plugin.startGracePeriod(sender, defaultWorld, duration);
        }
    }

    /**
     * Stopping is only allowed while grace is active. All teardown is left to stopGracePeriod;
     * this method itself only sends a confirmation to the sender.
     */
    private void handleStopCommand(CommandSender sender) {
        if (!sender.hasPermission("grace.stop")) {
            sender.sendMessage(plugin.getNoPermissionMessage());
            return;
        }

        if (!plugin.isGraceActive()) {
            sender.sendMessage(ChatColor.RED + "Grace period is not currently active!");
            return;
        }

        plugin.stopGracePeriod();
        sender.sendMessage(ChatColor.GREEN + "Grace period has been stopped!");
    }

    /**
     * Checks run in order: permission, active grace, argument present, positive long. Only then is
     * the period extended, so a failed check leaves the end time untouched.
     */
    private void handleExtendCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("grace.extend")) {
            sender.sendMessage(plugin.getNoPermissionMessage());
            return;
        }
        
        if (!plugin.isGraceActive()) {
            sender.sendMessage(ChatColor.RED + "Grace period is not currently active!");
            return;
        }
        
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /grace extend <seconds>");
            return;
        }
        
        long additionalSeconds;
        try {
            additionalSeconds = Long.parseLong(args[1]);
            if (additionalSeconds <= 0) {
                sender.sendMessage(ChatColor.RED + "Time must be a positive number!");
                return;
            }
        } catch (NumberFormatException e) {
            sender.sendMessage(ChatColor.RED + "Invalid time! Please enter a number in seconds.");
            return;
        }
        
        // Extend the grace period
        plugin.extendGracePeriod(additionalSeconds);
        
        // Format message
        long newRemaining = (plugin.getGraceEndTime() - System.currentTimeMillis()) / 1000;
        // The remaining time is taken after extendGracePeriod, so it includes the added seconds.
        // Integer division drops the part below a second; 90,999 ms left shows as 90 seconds. The
        // broadcast tells everyone how much was added, while only the sender sees the new total.
        Bukkit.broadcastMessage(ChatColor.GOLD + "Grace period extended by " + plugin.formatTime(additionalSeconds) + "!");
        sender.sendMessage(ChatColor.GREEN + "Grace period extended! New remaining time: " + plugin.formatTime(newRemaining));
    }

    /**
     * Validated in the same order as extend. After reduceGracePeriod the active state is checked
     * again, because the result decides the reply. An inactive result is reported only to the
     * sender, as an end caused by the reduction, and nothing is broadcast.
     */
    private void handleReduceCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("grace.reduce")) {
            sender.sendMessage(plugin.getNoPermissionMessage());
            return;
        }
        
        if (!plugin.isGraceActive()) {
            sender.sendMessage(ChatColor.RED + "Grace period is not currently active!");
            return;
        }
        
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /grace reduce <seconds>");
            return;
        }
        
        long reduceSeconds;
        try {
            reduceSeconds = Long.parseLong(args[1]);
            if (reduceSeconds <= 0) {
                sender.sendMessage(ChatColor.RED + "Time must be a positive number!");
                return;
            }
        } catch (NumberFormatException e) {
            sender.sendMessage(ChatColor.RED + "Invalid time! Please enter a number in seconds.");
            return;
        }
        
        // Reduce the grace period
        plugin.reduceGracePeriod(reduceSeconds);
        
        if (plugin.isGraceActive()) {
            // For example, with 120,000 ms left and a reduction of 30 seconds, about 90,000 ms
            // remain and the sender sees 90 seconds.
            long newRemaining = (plugin.getGraceEndTime() - System.currentTimeMillis()) / 1000;
            Bukkit.broadcastMessage(ChatColor.GOLD + "Grace period reduced by " + plugin.formatTime(reduceSeconds) + "!");
            sender.sendMessage(ChatColor.GREEN + "Grace period reduced! New remaining time: " + plugin.formatTime(newRemaining));
        } else {
            sender.sendMessage(ChatColor.YELLOW + "Grace period ended due to reduction.");
        }
    }

    /**
     * The already-paused refusal keeps a second pause from overwriting the stored remaining time
     * with a value computed while the clock is stopped.
     */
    private void handlePauseCommand(CommandSender sender) {
        if (!sender.hasPermission("grace.pause")) {
            sender.sendMessage(plugin.getNoPermissionMessage());
            return;
        }
        
        if (!plugin.isGraceActive()) {
            sender.sendMessage(ChatColor.RED + "Grace period is not currently active!");
            return;
        }
        
        if (plugin.isGracePaused()) {
            sender.sendMessage(ChatColor.RED + "Grace period is already paused!");
            return;
        }
        
        // The pause stores the remaining time, not the end time. Resume rebuilds the end time from
        // this value, so the clock stops while paused. It must be taken before the pause is set,
        // because while paused getGraceEndTime is read from this value.
        plugin.setGracePausedTime(plugin.getGraceEndTime() - System.currentTimeMillis());
        plugin.setGracePaused(true);
        // The timer task is cancelled only after the paused flag and remaining time are stored.
        // handleResumeCommand starts it again through startGraceTimer.
        plugin.cancelGraceTimer();
        
        Bukkit.broadcastMessage(ChatColor.GOLD + "Grace period has been paused!");
        sender.sendMessage(ChatColor.GREEN + "Grace period paused successfully.");
    }

    /**
     * Rebuilds the end time as now plus the stored remaining time. For example, a pause with
     * 45,000 ms left that is resumed at time T gives an end of T + 45,000, so the paused span is
     * not counted. startGraceTimer runs only once the new end time has been set.
     */
    private void handleResumeCommand(CommandSender sender) {
        if (!sender.hasPermission("grace.resume")) {
            sender.sendMessage(plugin.getNoPermissionMessage());
            return;
        }
        
        if (!plugin.isGraceActive()) {
            sender.sendMessage(ChatColor.RED + "Grace period is not currently active!");
            return;
        }
        
        if (!plugin.isGracePaused()) {
            sender.sendMessage(ChatColor.RED + "Grace period is not paused!");
            return;
        }
        
        plugin.setGracePaused(false);
        plugin.setGraceEndTime(System.currentTimeMillis() + plugin.getGracePausedTime());
        plugin.startGraceTimer();
        
        Bukkit.broadcastMessage(ChatColor.GOLD + "Grace period has been resumed!");
        sender.sendMessage(ChatColor.GREEN + "Grace period resumed successfully.");
    }

    /**
     * Reloads through the plugin in three steps: config, global flags, then messages. The
     * confirmation text is fetched only after initializeMessages has run.
     */
    private void handleReloadCommand(CommandSender sender) {
        if (!sender.hasPermission("grace.reload")) {
            sender.sendMessage(plugin.getNoPermissionMessage());
            return;
        }
        
        plugin.loadConfig();
        plugin.loadGlobalFlags();
        plugin.initializeMessages();
        
        sender.sendMessage(plugin.getConfigReloadedMessage());
    }

    /**
     * Works out whole seconds left from the end time. An active grace with less than one second
     * left shows as EXPIRED, because 999 ms divides down to 0. The PAUSED note is shown only under
     * the ACTIVE line.
     */
    private void handleStatusCommand(CommandSender sender) {
        if (!sender.hasPermission("grace.status")) {
            sender.sendMessage(plugin.getNoPermissionMessage());
            return;
        }
        
        sender.sendMessage(ChatColor.GOLD + "=== Grace Period Status ===");
        
        if (plugin.isGraceActive()) {
            long remaining = (plugin.getGraceEndTime() - System.currentTimeMillis()) / 1000;
            if (remaining > 0) {
                sender.sendMessage(ChatColor.GREEN + "Status: " + ChatColor.WHITE + "ACTIVE");
                sender.sendMessage(ChatColor.GREEN + "Time Remaining: " + ChatColor.WHITE + plugin.formatTime(remaining));
                if (plugin.isGracePaused()) {
                    sender.sendMessage(ChatColor.YELLOW + "Currently PAUSED");
                }
            } else {
                sender.sendMessage(ChatColor.RED + "Status: " + ChatColor.WHITE + "EXPIRED");
            }
        } else {
            sender.sendMessage(ChatColor.RED + "Status: " + ChatColor.WHITE + "INACTIVE");
        }
        
        sender.sendMessage(ChatColor.GOLD + "=== Global Flags ===");
        Map<String, Boolean> flags = plugin.getGlobalFlags();
        for (String flag : GracePlugin.FLAG_NAMES) {
            // A flag absent from the global map is shown as true, the same default
            // handleInfoCommand uses for region flags.
            boolean enabled = flags.getOrDefault(flag, true);
            ChatColor color = enabled ? ChatColor.GREEN : ChatColor.RED;
            sender.sendMessage(ChatColor.YELLOW + flag + ": " + color + enabled);
        }
        sender.sendMessage(ChatColor.GOLD + "===========================");
    }

    /**
     * Rejects the console before the permission check, because the tools have to go into an
     * inventory. Copies of the plugin's stored pickaxe and shovel are handed out, so the plugin's
     * own item instances are never placed in a player inventory.
     */
    private void handleToolsCommand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command.");
            return;
        }
        
        Player player = (Player) sender;
        
        if (!player.hasPermission("grace.tools")) {
            player.sendMessage(plugin.getNoPermissionMessage());
            return;
        }
        
        // Give the tools
        player.getInventory().addItem(plugin.getWoodenPickaxe().clone());
        player.getInventory().addItem(plugin.getWoodenShovel().clone());
        
        player.sendMessage(ChatColor.GREEN + "You have been given the Grace region selection tools.");
        player.sendMessage(ChatColor.YELLOW + "Right-click with the pickaxe to select corner 1.");
        player.sendMessage(ChatColor.YELLOW + "Right-click with the shovel to select corner 2.");
    }

    /**
     * The flag name and value are both lowercased, so "/grace flag PVP TRUE" works. Only "true"
     * and "false" are accepted; "yes" or "1" are refused. The new value goes into the in-memory
     * map that handleStatusCommand reads and under global-flags in the YAML, and the file is saved
     * straight away.
     */
    private void handleGlobalFlagCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("grace.globalflag")) {
            sender.sendMessage(plugin.getNoPermissionMessage());
            return;
        }
        
        if (args.length < 3) {
            sender.sendMessage(ChatColor.RED + "Usage: /grace flag <flagname> <true|false>");
            sender.sendMessage(ChatColor.YELLOW + "Available flags: " + String.join(", ", GracePlugin.FLAG_NAMES));
            return;
        }
        
        String flagName = args[1].toLowerCase();
        String value = args[2].toLowerCase();
        
        if (!GracePlugin.FLAG_NAMES.contains(flagName)) {
            sender.sendMessage(ChatColor.RED + "Invalid flag name!");
            sender.sendMessage(ChatColor.YELLOW + "Available flags: " + String.join(", ", GracePlugin.FLAG_NAMES));
            return;
        }
        
        boolean boolValue;
        if (value.equals("true")) {
            boolValue = true;
        } else if (value.equals("false")) {
            boolValue = false;
        } else {
            sender.sendMessage(ChatColor.RED + "Value must be 'true' or 'false'.");
            return;
        }
        
        // Update the global flag
        plugin.getGlobalFlags().put(flagName, boolValue);
        plugin.getGraceYml().set("global-flags." + flagName, boolValue);
        plugin.saveGraceYml();
        
        ChatColor color = boolValue ? ChatColor.GREEN : ChatColor.RED;
        sender.sendMessage(ChatColor.GREEN + "Global flag '" + ChatColor.YELLOW + flagName + 
                          ChatColor.GREEN + "' set to " + color + boolValue + ChatColor.GREEN + ".");
    }
    
    /**
     * Players only. Both corners must be selected and in the same world, and the name must not
     * already exist; the existence check uses the path as typed, so it is case-sensitive. Bounds
     * are stored as per-axis minimum and maximum block coordinates, so min never exceeds max on
     * any axis. On success the player's selection is removed, so the next claim needs a fresh pair
     * of corners.
     */
    private void handleClaimCommand(CommandSender sender, String regionName) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "Only players can claim regions.");
            return;
        }
        
        Player player = (Player) sender;
        
        if (!player.hasPermission("grace.claim")) {
            player.sendMessage(plugin.getNoPermissionMessage());
            return;
        }
        
        UUID uuid = player.getUniqueId();
        
        // Both array slots must be filled; either can still be null when only one corner has been
        // picked, and the whole entry is null when nothing is selected.
        Location[] corners = plugin.getRegionSelections().get(uuid);
        
        if (corners == null || 
            corners[0] == null || 
            corners[1] == null) {
            player.sendMessage(ChatColor.RED + "You must select two corners first using the tools.");
            player.sendMessage(ChatColor.YELLOW + "Use /grace tools to get the selection tools.");
            return;
        }
        
        // This check must come before the min and max helpers, because they take the world from
        // the first location only.
        if (!corners[0].getWorld().equals(corners[1].getWorld())) {
            player.sendMessage(ChatColor.RED + "Both corners must be in the same world!");
            return;
        }
        
        // Check if region already exists
        if (plugin.getGraceYml().contains("regions." + regionName)) {
            player.sendMessage(ChatColor.RED + "A region with that name already exists!");
            return;
        }
        
        // For example, corners at (10, 64, -5) and (3, 70, 2) give min (3, 64, -5) and max (10,
        // 70, 2), whichever order they were picked in.
        Location min = getMinimumLocation(corners[0], corners[1]);
        Location max = getMaximumLocation(corners[0], corners[1]);
        
        // Save to config
        String path = "regions." + regionName;
        plugin.getGraceYml().set(path + ".world", min.getWorld().getName());
        plugin.getGraceYml().set(path + ".min.x", min.getBlockX());
        plugin.getGraceYml().set(path + ".min.y", min.getBlockY());
        plugin.getGraceYml().set(path + ".min.z", min.getBlockZ());
        plugin.getGraceYml().set(path + ".max.x", max.getBlockX());
        plugin.getGraceYml().set(path + ".max.y", max.getBlockY());
        plugin.getGraceYml().set(path + ".max.z", max.getBlockZ());
        
        // Initialize all flags as true
        for (String flag : GracePlugin.FLAG_NAMES) {
            // Writing every flag explicitly as true matches the default of true that
            // handleInfoCommand and handleStatusCommand use when reading a missing flag.
            plugin.getGraceYml().set(path + ".flags." + flag, true);
        }
        
        plugin.saveGraceYml();
        
        player.sendMessage(ChatColor.GREEN + "Region '" + ChatColor.YELLOW + regionName + 
                          ChatColor.GREEN + "' created successfully!");
        player.sendMessage(ChatColor.GREEN + "Location: " + plugin.formatLocation(min) + 
                          " to " + plugin.formatLocation(max));
        player.sendMessage(ChatColor.YELLOW + "All flags are enabled by default. Use /grace setflag to modify.");
        
        // Clear selections
        plugin.getRegionSelections().remove(uuid);
    }
    
    /**
     * Setting the region path to null removes the whole entry in one step, including its world,
     * bounds and flags. The name must match the stored key exactly.
     */
    private void handleDeleteCommand(CommandSender sender, String regionName) {
        if (!sender.hasPermission("grace.delete")) {
            sender.sendMessage(plugin.getNoPermissionMessage());
            return;
        }
        
        if (!plugin.getGraceYml().contains("regions." + regionName)) {
            sender.sendMessage(ChatColor.RED + "Region '" + regionName + "' does not exist!");
            return;
        }
        
        plugin.getGraceYml().set("regions." + regionName, null);
        plugin.saveGraceYml();
        
        sender.sendMessage(ChatColor.GREEN + "Region '" + ChatColor.YELLOW + regionName + 
                          ChatColor.GREEN + "' has been deleted.");
    }
    
    private void handleListCommand(CommandSender sender) {
        if (!sender.hasPermission("grace.list")) {
            sender.sendMessage(plugin.getNoPermissionMessage());
            return;
        }
        
        List<String> regions = getRegionNames();
        
        if (regions.isEmpty()) {
            sender.sendMessage(ChatColor.YELLOW + "No regions have been created yet.");
            return;
        }
        
        sender.sendMessage(ChatColor.GOLD + "=== Grace Regions ===");
        for (String region : regions) {
            // A region saved without a world entry is listed as "unknown" rather than skipped.
            String world = plugin.getGraceYml().getString("regions." + region + ".world", "unknown");
            sender.sendMessage(ChatColor.YELLOW + "- " + ChatColor.WHITE + region + ChatColor.GRAY + " (World: " + world + ")");
        }
        sender.sendMessage(ChatColor.GOLD + "=====================");
        sender.sendMessage(ChatColor.GRAY + "Use /grace info <region> for more details.");
    }
    
    /**
     * Any missing coordinate reads as 0 through getInt. Any missing flag reads as true, matching
     * what handleClaimCommand writes for new regions.
     */
    private void handleInfoCommand(CommandSender sender, String regionName) {
        if (!sender.hasPermission("grace.info")) {
            sender.sendMessage(plugin.getNoPermissionMessage());
            return;
        }
        
        if (!plugin.getGraceYml().contains("regions." + regionName)) {
            sender.sendMessage(ChatColor.RED + "Region '" + regionName + "' does not exist!");
            return;
        }
        
        String basePath = "regions." + regionName;
        String world = plugin.getGraceYml().getString(basePath + ".world", "unknown");
        int minX = plugin.getGraceYml().getInt(basePath + ".min.x");
        int minY = plugin.getGraceYml().getInt(basePath + ".min.y");
        int minZ = plugin.getGraceYml().getInt(basePath + ".min.z");
        int maxX = plugin.getGraceYml().getInt(basePath + ".max.x");
        int maxY = plugin.getGraceYml().getInt(basePath + ".max.y");
        int maxZ = plugin.getGraceYml().getInt(basePath + ".max.z");
        
        sender.sendMessage(ChatColor.GOLD + "=== Region: " + regionName + " ===");
        sender.sendMessage(ChatColor.YELLOW + "World: " + ChatColor.WHITE + world);
        sender.sendMessage(ChatColor.YELLOW + "Min Corner: " + ChatColor.WHITE + "X:" + minX + " Y:" + minY + " Z:" + minZ);
        sender.sendMessage(ChatColor.YELLOW + "Max Corner: " + ChatColor.WHITE + "X:" + maxX + " Y:" + maxY + " Z:" + maxZ);
        sender.sendMessage(ChatColor.GOLD + "--- Flags ---");
        
        for (String flag : GracePlugin.FLAG_NAMES) {
            boolean enabled = plugin.getGraceYml().getBoolean(basePath + ".flags." + flag, true);
            ChatColor color = enabled ? ChatColor.GREEN : ChatColor.RED;
            sender.sendMessage(ChatColor.YELLOW + flag + ": " + color + enabled);
        }
        sender.sendMessage(ChatColor.GOLD + "=========================");
    }
    
    /**
     * Shared by setflag and the three-word shorthand. Checks run in order: permission, flag name,
     * region existence, then value. The flag is lowercased for the lookup and for the stored key,
     * while the region name is used exactly as typed. The value is compared without regard to
     * case, so "False" is accepted just as the global flag command accepts it after lowercasing.
     */
    private void handleRegionFlagCommand(CommandSender sender, String regionName, String flag, String value) {
        if (!sender.hasPermission("grace.flags")) {
            sender.sendMessage(plugin.getNoPermissionMessage());
            return;
        }
        
        String flagLower = flag.toLowerCase();
        if (!GracePlugin.FLAG_NAMES.contains(flagLower)) {
            sender.sendMessage(ChatColor.RED + "Invalid flag name: " + flag);
            sender.sendMessage(ChatColor.YELLOW + "Valid flags: " + String.join(", ", GracePlugin.FLAG_NAMES));
            return;
        }
        
        if (!plugin.getGraceYml().contains("regions." + regionName)) {
            sender.sendMessage(ChatColor.RED + "Region '" + regionName + "' does not exist!");
            sender.sendMessage(ChatColor.YELLOW + "Use /grace list to see all regions.");
            return;
        }
        
        boolean boolValue;
        if (value.equalsIgnoreCase("true")) {
            boolValue = true;
        } else if (value.equalsIgnoreCase("false")) {
            boolValue = false;
        } else {
            sender.sendMessage(ChatColor.RED + "Value must be 'true' or 'false'.");
            return;
        }
        
        plugin.getGraceYml().set("regions." + regionName + ".flags." + flagLower, boolValue);
        plugin.saveGraceYml();
        
        ChatColor color = boolValue ? ChatColor.GREEN : ChatColor.RED;
        sender.sendMessage(ChatColor.GREEN + "Flag '" + ChatColor.YELLOW + flagLower + 
                          ChatColor.GREEN + "' for region '" + ChatColor.YELLOW + regionName + 
                          ChatColor.GREEN + "' set to " + color + boolValue + ChatColor.GREEN + ".");
    }

    /**
     * The help line is unconditional. Every other line is gated by the same permission node its
     * handler checks, so senders see only the commands they can run, followed by the full flag
     * list.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "========== Grace Plugin Help ==========");
        sender.sendMessage(ChatColor.YELLOW + "/grace help" + ChatColor.WHITE + " - Shows this help menu");
        if (sender.hasPermission("grace.start")) sender.sendMessage(ChatColor.YELLOW + "/grace start [duration]" + ChatColor.WHITE + " - Starts the grace period");
        if (sender.hasPermission("grace.stop")) sender.sendMessage(ChatColor.YELLOW + "/grace stop" + ChatColor.WHITE + " - Stops the grace period");
        if (sender.hasPermission("grace.extend")) sender.sendMessage(ChatColor.YELLOW + "/grace extend <seconds>" + ChatColor.WHITE + " - Extend grace period");
        if (sender.hasPermission("grace.reduce")) sender.sendMessage(ChatColor.YELLOW + "/grace reduce <seconds>" + ChatColor.WHITE + " - Reduce grace period");
        if (sender.hasPermission("grace.pause")) sender.sendMessage(ChatColor.YELLOW + "/grace pause" + ChatColor.WHITE + " - Pauses the grace period");
        if (sender.hasPermission("grace.resume")) sender.sendMessage(ChatColor.YELLOW + "/grace resume" + ChatColor.WHITE + " - Resumes the grace period");
        if (sender.hasPermission("grace.status")) sender.sendMessage(ChatColor.YELLOW + "/grace status" + ChatColor.WHITE + " - Shows current grace status and flags");
        if (sender.hasPermission("grace.reload")) sender.sendMessage(ChatColor.YELLOW + "/grace reload" + ChatColor.WHITE + " - Reloads the config file");
        if (sender.hasPermission("grace.tools")) sender.sendMessage(ChatColor.YELLOW + "/grace tools" + ChatColor.WHITE + " - Get region selection tools");
        if (sender.hasPermission("grace.claim")) sender.sendMessage(ChatColor.YELLOW + "/grace claim <name>" + ChatColor.WHITE + " - Create a new region");
        if (sender.hasPermission("grace.delete")) sender.sendMessage(ChatColor.YELLOW + "/grace delete <name>" + ChatColor.WHITE + " - Delete a region");
        if (sender.hasPermission("grace.list")) sender.sendMessage(ChatColor.YELLOW + "/grace list" + ChatColor.WHITE + " - List all regions");
        if (sender.hasPermission("grace.info")) sender.sendMessage(ChatColor.YELLOW + "/grace info <name>" + ChatColor.WHITE + " - Show region details");
        if (sender.hasPermission("grace.flags")) sender.sendMessage(ChatColor.YELLOW + "/grace setflag <region> <flag> <true|false>" + ChatColor.WHITE + " - Set region flag");
        if (sender.hasPermission("grace.globalflag")) sender.sendMessage(ChatColor.YELLOW + "/grace flag <flag> <true|false>" + ChatColor.WHITE + " - Set global flag");
        sender.sendMessage(ChatColor.GOLD + "========================================");
        sender.sendMessage(ChatColor.GRAY + "Flags: " + String.join(", ", GracePlugin.FLAG_NAMES));
    }
    
    private Location getMinimumLocation(Location loc1, Location loc2) {
        // Uses block coordinates, which floor each axis; for example x = 10.7 and x = 3.2 become
        // 10 and 3, giving 3, and -0.5 becomes -1. The world comes from the first location, which
        // handleClaimCommand has already checked matches the second.
        return new Location(loc1.getWorld(),
                Math.min(loc1.getBlockX(), loc2.getBlockX()),
                Math.min(loc1.getBlockY(), loc2.getBlockY()),
                Math.min(loc1.getBlockZ(), loc2.getBlockZ()));
    }
    
    private Location getMaximumLocation(Location loc1, Location loc2) {
        // Counterpart of getMinimumLocation, taking the larger floored block value on each axis.
        // Together the two locations are the region bounds that handleClaimCommand stores.
        return new Location(loc1.getWorld(),
                Math.max(loc1.getBlockX(), loc2.getBlockX()),
                Math.max(loc1.getBlockY(), loc2.getBlockY()),
                Math.max(loc1.getBlockZ(), loc2.getBlockZ()));
    }
}

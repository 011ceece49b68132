// Stand-in for PlaceholderAPI (not the real one): the registry of expansions and `papi parse <player|none> <text>`.
package me.clip.placeholderapi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

public class PlaceholderAPIPlugin extends JavaPlugin implements CommandExecutor {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");
    private final Map<String, PlaceholderExpansion> expansions = new HashMap<>();

    @Override
    public void onEnable() {
        getCommand("papi").setExecutor(this);
    }

    public Map<String, PlaceholderExpansion> getExpansions() {
        return expansions;
    }

    /** Each %identifier_params% becomes the expansion's answer; a token with no expansion or a null answer stays as typed. */
    public String setPlaceholders(Player player, String text) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion e = expansions.get(m.group(1).toLowerCase());
            String value = e == null ? null : e.onPlaceholderRequest(player, m.group(2));
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        return m.appendTail(sb).toString();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
            sender.sendMessage("Usage: /papi parse <player|none> <text>");
            return true;
        }
        Player player = args[1].equalsIgnoreCase("none") ? null : Bukkit.getPlayerExact(args[1]);
        if (player == null && !args[1].equalsIgnoreCase("none")) {
            sender.sendMessage("Could not find player " + args[1]);
            return true;
        }
        sender.sendMessage(setPlaceholders(player, String.join(" ", List.of(args).subList(2, args.length))));
        return true;
    }
}

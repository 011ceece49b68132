package com.yourname.graceplugin;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class serves %grace_...% placeholders. Global keys are answered even when no player is
 * given, and player keys return null without one.
 */
public class GracePlaceholderExpansion extends PlaceholderExpansion {
    private final GracePlugin plugin;

    public GracePlaceholderExpansion(GracePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "grace";
    }

    @Override
    public @NotNull String getAuthor() {
        return "YourName";
    }

    @Override
    public @NotNull String getVersion() {
        return "1.0.7";
    }

    @Override
    public boolean persist() {
        // Returning true keeps this expansion registered across PlaceholderAPI reloads.
        return true;
    }

    @Override
    public @Nullable String onPlaceholderRequest(Player player, @NotNull String params) {
        // Global grace observer info

        // ghurodhouro active status check korbe
        if (params.equalsIgnoreCase("active")) {
            return String.valueOf(plugin.isGraceActive());
        }

        // ghurodhouro paused check korbe
        if (params.equalsIgnoreCase("paused")) {
            return String.valueOf(plugin.isGracePaused());
        }

        // ghurodhouro ki sekend bakhi ache report korbe (0 hole bujabo sheshe)
        if (params.equalsIgnoreCase("remaining")) {
    	    // sudhu global grace chalu thakleyi remaining time dekhabe
            if (!plugin.isGraceActive()) {
                return "0";
            }
    	    // Integer division truncates toward zero, so 1999 ms left reports 1. Once the end time
    	    // has passed the result goes negative and is clamped to 0.
    	    long remaining = (plugin.getGraceEndTime() - System.currentTimeMillis()) / 1000L;
    	    return String.valueOf(Math.max(0L, remaining));
        }

        // ghurodhouror shesh hote koto timer remaining formatted dekhabe
        if (params.equalsIgnoreCase("remaining_formatted")) {
            // grace na thakle N/A dekhabe
            if (!plugin.isGraceActive()) {
                return "N/A";
            }
            long remaining = (plugin.getGraceEndTime() - System.currentTimeMillis()) / 1000L;
            return plugin.formatTime(Math.max(0L, remaining));
        }

        // ghurodhuror shesh hote koyta mm:ss koray dekhabe
        if (params.equalsIgnoreCase("remaining_short")) {
            // active na thakle 00:00 dekhabe
            if (!plugin.isGraceActive()) {
                return "00:00";
            }
            long remaining = (plugin.getGraceEndTime() - System.currentTimeMillis()) / 1000L;
            remaining = Math.max(0L, remaining);
            // The minutes value is not wrapped at an hour, so 3725 seconds shows as "62:05".
            long minutes = remaining / 60L;
            long seconds = remaining % 60L;
            return String.format("%02d:%02d", minutes, seconds);
        }

        // Baki placeholder grobale player-e depend kore, global flag_ chara
        if (player == null && !params.startsWith("flag_")) return null;

        // player ghurodhouro active ki report korbe
        if (params.equalsIgnoreCase("player_active")) {
            return String.valueOf(plugin.isGraceActiveForPlayer(player));
        }

        // player er jonno grace ki sekend baki report korbe (0 hole bujabo kono grace nai)
        if (params.equalsIgnoreCase("player_remaining")) {
            long remaining = plugin.getPlayerGraceRemaining(player);
            return String.valueOf(remaining);
        }

        // player grace formatted dhoroner dekhabe (N/A hole bujabo grace nai)
        if (params.equalsIgnoreCase("player_remaining_formatted")) {
            long remaining = plugin.getPlayerGraceRemaining(player);
            // Zero or a negative value means no personal grace, so the formatter only ever
            // receives positive seconds.
            if (remaining <= 0L) return "N/A";
            return plugin.formatTime(remaining);
        }

        // player er shei grace ki sokti bakhi ache report korbe (0 hole bujabo kono grace nai)
        if (params.equalsIgnoreCase("player_remaining_short")) {
    	    long remaining = plugin.getPlayerGraceRemaining(player);
    	    if (remaining <= 0) {
        	    return "00:00";
    	    }
    	    long minutes = remaining / 60;
    	    long seconds = remaining % 60;
    	    return String.format("%02d:%02d", minutes, seconds);
        }

        // player ki regione aase thisa bujhabe
        if (params.equalsIgnoreCase("region")) {
            return plugin.getPlayerCurrentRegion(player);
        }

        // ei world-e grace enabled ki na bolbe
        if (params.equalsIgnoreCase("world_grace_enabled")) {
            return String.valueOf(plugin.isGraceEnabledForWorld(player.getWorld().getName()));
        }

        // global flag status check korar jonno: %grace_flag_pvp%
        if (params.startsWith("flag_")) {
            // Drops the five-character "flag_" prefix, so "flag_pvp" looks up "pvp". The prefix
            // test is case-sensitive, unlike the other keys, and a bare "flag_" passes an empty
            // name.
            String flagName = params.substring(5);
            return String.valueOf(plugin.isGlobalFlagEnabled(flagName));
        }

        // Unknown keys return null, so PlaceholderAPI leaves them unreplaced.
        return null;
    }
}

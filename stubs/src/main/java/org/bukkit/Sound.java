// Stand-in for the server API (not the real one): only what GracePlugin and the console server call.
package org.bukkit;

public enum Sound {
    ENTITY_PLAYER_LEVELUP, ENTITY_ENDER_DRAGON_GROWL, BLOCK_NOTE_BLOCK_PLING, ENTITY_VILLAGER_NO, ENTITY_EXPERIENCE_ORB_PICKUP
}

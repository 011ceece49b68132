/*
 * Reaches the running plug-in through the Bukkit plugin manager and calls its public methods from
 * the test thread, after console lines have set up a player, a running grace, a region flag and a
 * global flag. It checks world and player grace, personal grace, region flag lookup by location,
 * the player's region and flag lookups by name.
 */
package com.yourname.graceplugin;

import static com.yourname.graceplugin.Console.SPAWN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 25: the calls that other plug-ins make on the loaded plug-in. */
class PublicApiTest {
    @TempDir
    File dir;

    @Test
    void otherPluginsReadGraceStateFlagsAndRegions() throws Exception {
        // spawn holds only allow-pvp false.
        try (Console c = new Console(dir, "grace.yml", SPAWN + "    flags: {allow-pvp: false}\n")) {
            c.send("join Alice", "grace start 60", "grace flag allow-commands false");
            GracePlugin grace = (GracePlugin) Bukkit.getPluginManager().getPlugin("GracePlugin");
            World world = Bukkit.getWorld("world");
            Player alice = Bukkit.getPlayerExact("Alice");
            assertTrue(grace.isGraceActiveForWorld(world) && grace.isGraceActiveForPlayer(alice));
            // world_nether has no grace-enabled entry.
            assertFalse(grace.isGraceActiveForWorld(Bukkit.getWorld("world_nether")));
            // Global grace runs, but Alice has no personal grace yet.
            assertFalse(grace.isPlayerGraceActive(alice));
            grace.startPerPlayerGrace(alice);
            // With no personal duration configured, the grace started here has at least 299 s
            // left.
            assertTrue(grace.isPlayerGraceActive(alice) && grace.getPlayerGraceRemaining(alice) >= 299);
            assertEquals(Optional.of(false), grace.getRegionFlagValue(new Location(world, 5, 65, 0), "allow-pvp"));
            // A location outside the box has no region value, so the result is empty.
            assertEquals(Optional.empty(), grace.getRegionFlagValue(new Location(world, 50, 65, 0), "allow-pvp"));
            // Alice has never moved into spawn.
            assertEquals("none", grace.getPlayerCurrentRegion(alice));
            // Flag names match in any case; allow-commands was set false above.
            assertFalse(grace.isGlobalFlagEnabled("ALLOW-COMMANDS"));
            // world sets no allow-pvp, so the default true answers.
            assertTrue(grace.getWorldFlagDefault("world", "allow-pvp"));
        }
    }
}

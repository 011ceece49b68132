/*
 * Covers selection tools, region commands, flag precedence and the events the plug-in cancels, all
 * through console lines for players and entities. Region flags win over world flags, which win
 * over global flags. The region box includes its edge blocks. Each event line prints whether the
 * event went through or was cancelled, and the assertions read that.
 */
package com.yourname.graceplugin;

import static com.yourname.graceplugin.Console.SPAWN;
import static com.yourname.graceplugin.Console.WORLD;
import static com.yourname.graceplugin.Console.has;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 11-15 and 17-19: what players do, the selection tools, regions and the flags. */
class RegionsTest {
    @TempDir
    File dir;

    @Test
    void toolsSelectCornersAndClaimListInfoSetflagDelete() throws Exception {
        try (Console c = new Console(dir)) {
            c.send("join Alice", "op Alice");
            // Claiming is refused until both corners are selected.
            has(c.send("Alice: /grace claim spawn"), "You must select two corners first");
            has(c.send("Alice: /grace tools", "show Alice"), "Alice inventory: [WOODEN_PICKAXE \"Grace Region Selector - Corner 1\", "
                    + "WOODEN_SHOVEL \"Grace Region Selector - Corner 2\"]");
            // Clicking with the tool selects a corner and cancels the interaction with the block.
            has(c.send("click Alice WOODEN_PICKAXE 10 64 -5"), "[Alice] Selected corner 1 at X:10 Y:64 Z:-5", "PlayerInteractEvent: cancelled");
            has(c.send("click Alice WOODEN_SHOVEL 2 70 3"), "[Alice] Selected corner 2 at X:2 Y:70 Z:3");
            // The corners (10, 64, -5) and (2, 70, 3) are turned into min (2, 64, -5) and max (10,
            // 70, 3).
            has(c.send("Alice: /grace claim spawn"), "Region 'spawn' created successfully!", "Location: X:2 Y:64 Z:-5 to X:10 Y:70 Z:3");
            // A new region is saved with every flag, allow-item-pickup among them.
            has(c.read("grace.yml"), "allow-item-pickup: true");
            // Fresh corners do not help: the name is already taken.
            c.send("click Alice WOODEN_PICKAXE 0 0 0", "click Alice WOODEN_SHOVEL 1 1 1");
            has(c.send("Alice: /grace claim spawn"), "A region with that name already exists!");
            has(c.send("grace list"), "- spawn (World: world)");
            // setflag and the short form with the region name set flags the same way; flags left
            // alone show true.
            has(c.send("grace setflag spawn allow-block-breaking false", "grace spawn allow-item-drop false", "grace info spawn"),
                    "Min Corner: X:2 Y:64 Z:-5", "Max Corner: X:10 Y:70 Z:3", "allow-block-breaking: false", "allow-item-drop: false",
                    "allow-pvp: true");
            has(c.send("grace setflag nowhere allow-pvp false"), "Region 'nowhere' does not exist!");
            has(c.send("grace spawn fly false"), "Invalid flag name: fly");
            has(c.send("grace spawn allow-pvp no"), "Value must be 'true' or 'false'.");
            has(c.send("grace delete spawn", "grace list"), "Region 'spawn' has been deleted.", "No regions have been created yet.");
            // Non-op Bob may not claim.
            has(c.send("join Bob", "Bob: /grace claim x"), "[Bob] You don't have permission");
        }
    }

    @Test
    void claimRefusesCornersInTwoWorlds() throws Exception {
        try (Console c = new Console(dir)) {
            // Corner 1 is in world; Alice then moves to world_nether, so corner 2 is clicked
            // there.
            c.send("join Alice", "op Alice", "Alice: /grace tools", "click Alice WOODEN_PICKAXE 1 64 1", "move Alice 0 64 0 world_nether",
                    "click Alice WOODEN_SHOVEL 5 64 5");
            has(c.send("Alice: /grace claim x"), "Both corners must be in the same world!");
        }
    }

    @Test
    void pvpIsCancelledDuringGraceAndTheAttackerToldOnceIn3Seconds() throws Exception {
        try (Console c = new Console(dir)) {
            c.send("join Alice", "join Bob");
            // Without grace a hit lands: 20 down to 16.
            has(c.send("hit Alice Bob"), "EntityDamageByEntityEvent: went through", "Bob health: 16.0");
            c.send("grace start 60");
            has(c.send("hit Alice Bob"), "[Alice] PVP is disabled during grace period!", "EntityDamageByEntityEvent: cancelled");
            // Within 3 s of the last message the arrow is cancelled without telling Alice again.
            String arrow = c.send("shoot Alice Bob");
            has(arrow, "EntityDamageByEntityEvent: cancelled");
            assertFalse(arrow.contains("[Alice] PVP"), arrow);
            // After the 3 s, the attacker is told again.
            Thread.sleep(3100);
            has(c.send("shoot Alice Bob"), "[Alice] PVP is disabled during grace period!");
        }
    }

    @Test
    void regionFlagWinsOverWorldFlagWhichWinsOverGlobalFlag() throws Exception {
        // The world forbids placing, spawn allows placing and breaking, and the global flags are
        // set on the next line.
        try (Console c = new Console(dir, "config.yml", WORLD + "    flags:\n      allow-block-placing: false\n",
                "grace.yml", SPAWN + "    flags: {allow-block-placing: true, allow-block-breaking: true}\n")) {
            c.send("join Alice", "grace flag allow-block-breaking false", "grace flag allow-block-placing true");
            // At x 50, outside spawn, the world's false beats the global true.
            has(c.send("place Alice 50 64 0"), "[Alice] Block placing is disabled here.", "BlockPlaceEvent: cancelled");
            // Inside spawn, the region's true beats the world's false.
            has(c.send("place Alice 5 64 0"), "BlockPlaceEvent: went through");
            // Breaking has no world entry, so the global false holds outside and the region's true
            // inside.
            has(c.send("break Alice 50 64 0"), "BlockBreakEvent: cancelled");
            has(c.send("break Alice 5 64 0"), "BlockBreakEvent: went through");
        }
    }

    @Test
    void regionBoxHoldsItsEdgeBlocksAndNoMore() throws Exception {
        try (Console c = new Console(dir, "grace.yml", SPAWN + "    flags: {allow-block-breaking: false}\n")) {
            c.send("join Alice");
            // 10.9 is in block 10, so the block counts as inside; the edges are inclusive.
            has(c.send("break Alice 10.9 70 3"), "BlockBreakEvent: cancelled");
            has(c.send("break Alice 2 64 -5"), "BlockBreakEvent: cancelled");
            // One block past the box, on x here and on y and z below, is outside.
            has(c.send("break Alice 11 70 3"), "BlockBreakEvent: went through");
            has(c.send("break Alice 2 63 -5"), "BlockBreakEvent: went through");
            has(c.send("break Alice 2 64 -6"), "BlockBreakEvent: went through");
        }
    }

    @Test
    void locationFlagsCancelWhatTheyForbid() throws Exception {
        // blocked-commands lists spawn; with allow-commands off, /spawn is blocked but /grace list
        // passes.
        try (Console c = new Console(dir, "config.yml", WORLD + "blocked-commands: [spawn]\n")) {
            c.send("join Alice", "op Alice", "Alice: /grace tools");
            // Global flags are turned off with no grace running.
            for (String flag : new String[] { "item-drop", "item-pickup", "mob-damage", "mob-spawning", "player-damage", "commands" })
                c.send("grace flag allow-" + flag + " false");
            has(c.send("hit Alice ZOMBIE"), "[Alice] Mob damage is disabled here.", "EntityDamageByEntityEvent: cancelled");
            has(c.send("drop Alice"), "PlayerDropItemEvent: cancelled");
            has(c.send("pickup Alice"), "EntityPickupItemEvent: cancelled");
            has(c.send("spawn ZOMBIE 5 65 0"), "CreatureSpawnEvent: cancelled");
            // A spawn with reason CUSTOM is not blocked.
            has(c.send("spawn ZOMBIE 5 65 0 CUSTOM"), "CreatureSpawnEvent: went through");
            has(c.send("damage Alice 5"), "EntityDamageEvent: cancelled");
            has(c.send("Alice: /spawn"), "[Alice] You cannot use that command here.", "PlayerCommandPreprocessEvent: cancelled");
            has(c.send("Alice: /grace list"), "PlayerCommandPreprocessEvent: went through");
        }
    }

    @Test
    void flightFollowsTheFlagWhereThePlayerMovesButNotInCreative() throws Exception {
        try (Console c = new Console(dir, "grace.yml", SPAWN + "    flags: {allow-flight: false}\n")) {
            // Outside any region, flight is allowed by default.
            has(c.send("join Bob", "show Bob"), "allow-flight=true");
            has(c.send("move Bob 5 65 0", "show Bob"), "allow-flight=false");
            has(c.send("move Bob 50 65 0", "show Bob"), "allow-flight=true");
            // Set straight on the player from the test thread.
            org.bukkit.Bukkit.getPlayerExact("Bob").setGameMode(org.bukkit.GameMode.CREATIVE);
            // In creative, flight stays allowed inside spawn.
            has(c.send("move Bob 5 65 0", "show Bob"), "allow-flight=true");
        }
    }

    @Test
    void noDamageEverythingAndNoHungerLossHoldWhileGraceRuns() throws Exception {
        // Both settings hold only while grace runs.
        try (Console c = new Console(dir, "config.yml", WORLD + "no-damage-everything: true\nno-hunger-loss: true\n")) {
            c.send("join Bob", "grace start 60");
            has(c.send("damage Bob 5"), "EntityDamageEvent: cancelled");
            has(c.send("hit ZOMBIE Bob"), "EntityDamageByEntityEvent: cancelled");
            has(c.send("hunger Bob"), "FoodLevelChangeEvent: cancelled");
            c.send("grace stop");
            // After stop: 20 - 5 = 15 health and food 20 - 1 = 19.
            has(c.send("damage Bob 5", "hunger Bob", "show Bob"), "health=15.0, food=19");
        }
    }
}

/*
 * Checks personal grace, the extra life and the deathban by joining, hurting and killing players
 * from the console, then reloading or restarting and checking what was kept. Personal grace blocks
 * player damage both ways and is stored under player-grace-data when the server stops. An extra
 * life is spent once and stays spent across reload and restart; deaths after that lead to a
 * deathban following ban-delay.
 */
package com.yourname.graceplugin;

import static com.yourname.graceplugin.Console.WORLD;
import static com.yourname.graceplugin.Console.has;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 20-23: personal grace, the extra life and the deathban, also across reloads and restarts. */
class PlayerGraceTest {
    /**
     * Ends without a value; each test appends its number of seconds.
     */
    static final String PERSONAL = WORLD + "per-player-grace-enabled: true\nper-player-grace-duration: ";
    /**
     * Extra life on, and a deathban one second after a death.
     */
    static final String EXTRA_LIFE = WORLD + "extra-life-enabled: true\ndeathban:\n  ban-delay: 1\n";

    @TempDir
    File dir;

    @Test
    void personalGraceBlocksPvpBothWaysAndDamageUntilItEnds() throws Exception {
        try (Console c = new Console(dir, "config.yml", PERSONAL + "2\n")) {
            // Each player gets personal grace on joining.
            has(c.send("join Alice", "join Bob"), "[Bob] Personal grace period started! Time: 2 second(s)");
            has(c.send("hit Alice Bob"), "[Alice] PVP is disabled during personal grace period!", "EntityDamageByEntityEvent: cancelled");
            // The grace of the victim Alice also blocks Bob's attack.
            has(c.send("hit Bob Alice"), "EntityDamageByEntityEvent: cancelled");
            has(c.send("damage Bob 5"), "EntityDamageEvent: cancelled");
            c.waitFor("[Bob] YOUR PERSONAL GRACE HAS ENDED! PVP IS NOW ENABLED FOR YOU!");
            has(c.output(), "[Bob] title: Personal Grace Ended!");
            // After the grace ends, the hit lands: 20 down to 16.
            has(c.send("hit Alice Bob"), "Bob health: 16.0");
        }
    }

    @Test
    void personalGraceOutlastsReloadAndRestart() throws Exception {
        try (Console c = new Console(dir, "config.yml", PERSONAL + "60\n")) {
            c.send("join Alice", "grace reload");
            // Reload does not end a running personal grace.
            has(c.send("damage Alice 5"), "EntityDamageEvent: cancelled");
            c.restart();
            String join = c.send("join Alice");
            // After the restart, what remains of the 60 s is restored from saved data (here in the
            // fifties), and no new grace is started.
            has(join, "[Alice] Personal grace period is active! Time remaining: 5");
            assertFalse(join.contains("started"), join);
        }
    }

    @Test
    void personalGraceThatExpiredWhileDownIsNotRestored() throws Exception {
        // Not try-with-resources, because the test stops and starts the server by hand.
        Console c = new Console(dir, "config.yml", PERSONAL + "1\n");
        c.send("join Alice");
        c.close();
        // On stop, the running personal grace is saved under player-grace-data.
        has(c.read("config.yml"), "player-grace-data:\n  ");
        // Waiting past the 1 second grace lets the saved grace expire while the server is down.
        Thread.sleep(1100);
        // With personal grace off, starting again creates no new grace, so only the expired entry
        // is left to drop.
        c.write("config.yml", c.read("config.yml").replace("per-player-grace-enabled: true", "per-player-grace-enabled: false"));
        c.start();
        c.close();
        assertFalse(c.read("config.yml").contains("player-grace-data"));
    }

    @Test
    void extraLifeKeepsInventoryRespawnsAndIsUsedOnceAcrossReloadAndRestart() throws Exception {
        try (Console c = new Console(dir, "config.yml", EXTRA_LIFE)) {
            // Damage 10 first so the respawn check shows health and food restored; tools gives Bob
            // items whose survival shows the inventory was kept.
            c.send("grace start 600", "join Alice", "join Bob", "op Bob", "Bob: /grace tools", "damage Bob 10");
            String death = c.send("damage Bob 100");
            // A death on the extra life is not announced.
            assertFalse(death.contains("[Broadcast] Bob died"), death);
            c.waitFor("[Bob] You used your extra life! Be more careful next time!");
            has(c.output(), "[Alice] Bob used their extra life during the grace period!", "Bob respawned");
            has(c.send("show Bob"), "health=20.0, food=20, saturation=20.0", "WOODEN_PICKAXE");
            // Reload keeps the life marked as used, so this death counts.
            has(c.send("grace reload", "damage Bob 100"), "[Broadcast] Bob died");
            // With ban-delay 1, the deathban follows about a second later.
            c.waitFor("[Broadcast] Bob was deathbanned");
        }
        // A new subfolder, to show that the used extra life also outlasts a restart.
        try (Console c = new Console(new File(dir, "restart"), "config.yml", EXTRA_LIFE)) {
            c.send("grace start 600", "join Bob", "damage Bob 100");
            c.waitFor("extra life!");
            c.restart();
            has(c.send("join Bob", "damage Bob 100"), "[Broadcast] Bob died");
        }
    }

    @Test
    void deathbanBansForBanTimeThenSpectatesAndKicks() throws Exception {
        // ban-time 3600 gives a name ban that expires.
        try (Console c = new Console(dir, "config.yml", WORLD + "deathban:\n  ban-delay: 1\n  ban-time: 3600\n")) {
            c.send("grace start 600", "join Bob", "damage Bob 100");
            c.waitFor("[Broadcast] Bob was deathbanned: You have been eliminated!");
            String bans = c.send("banlist", "show Bob");
            has(bans, "NAME ban Bob: You have been eliminated!, expires", "mode=SPECTATOR");
            // No "never" means the ban is timed; without ban-ip there is no IP ban.
            assertFalse(bans.contains("never") || bans.contains("IP ban"), bans);
            c.waitFor("[Bob] kicked: You have been eliminated!");
            // A banned player is refused on joining again.
            has(c.send("join Bob"), "Bob was refused");
        }
        try (Console c = new Console(new File(dir, "ip"), "config.yml", WORLD + "deathban:\n  ban-delay: 1\n  ban-time: 3600\n  ban-ip: true\n")) {
            c.send("grace start 600", "join Bob", "damage Bob 100");
            c.waitFor("Bob was deathbanned");
            // With ban-ip, the player's address is banned, also with an expiry.
            String bans = has(c.send("banlist"), "IP ban 127.0.0.1: You have been eliminated!, expires");
            assertFalse(bans.contains("never"), bans);
        }
    }

    @Test
    void deathbanForEverWithIpKicksAtOnceAndBansOfflinePlayersWithoutKick() throws Exception {
        // ban-time 0 bans for ever, and spectator-after-death false skips the spectator mode.
        try (Console c = new Console(dir, "config.yml",
                WORLD + "deathban:\n  ban-delay: 1\n  ban-time: 0\n  ban-ip: true\n  spectator-after-death: false\n")) {
            // Alice quits before her ban delay runs out, so she is banned but never kicked.
            c.send("grace start 600", "join Alice", "join Bob", "damage Alice 100", "quit Alice", "damage Bob 100");
            c.waitFor("Bob was deathbanned");
            has(c.send("banlist"), "NAME ban Alice: You have been eliminated!, expires never", "NAME ban Bob",
                    "IP ban 127.0.0.1");
            has(c.output(), "[Bob] kicked: You have been eliminated!");
            assertFalse(c.output().contains("[Alice] kicked") || c.output().contains("SPECTATOR"), c.output());
        }
    }
}

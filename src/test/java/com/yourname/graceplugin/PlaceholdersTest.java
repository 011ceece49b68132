/*
 * Parses %grace_...% tokens with the papi command and checks each answer against the grace state
 * that console lines set up. The global line is checked both with grace running and with it idle,
 * and player tokens both with and without a player. A token the expansion answers with null stays
 * in the text as typed.
 */
package com.yourname.graceplugin;

import static com.yourname.graceplugin.Console.SPAWN;
import static com.yourname.graceplugin.Console.WORLD;
import static com.yourname.graceplugin.Console.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 24: the %grace_...% placeholders through the PlaceholderAPI stand-in. */
class PlaceholdersTest {
    /**
     * "none" parses with no player, so only the global tokens can answer.
     */
    static final String GLOBAL = "papi parse none %grace_active% %grace_remaining% %grace_remaining_formatted% %grace_remaining_short%";

    @TempDir
    File dir;

    @Test
    void globalAndPlayerPlaceholdersAnswerFromTheGraceState() throws Exception {
        // The added empty flags list gives spawn no flags of its own.
        try (Console c = new Console(dir, "grace.yml", SPAWN + "    flags: {}\n")) {
            has(c.output(), "PlaceholderAPI found! Placeholders registered.");
            // 5 65 0 lies inside spawn (x 2 to 10, y 64 to 70, z -5 to 3), so Alice's region is
            // spawn.
            c.send("grace start 3725", "join Alice", "move Alice 5 65 0", "grace flag allow-pvp false");
            String global = c.send(GLOBAL);
            // 3725 s is 1 hour, 2 minutes and 5 seconds; after one or two seconds the answer is
            // 3723 or 3724, and the short form counts whole minutes, 62:03 or 62:04.
            assertTrue(global.matches("true 372[34] 1 hour\\(s\\), 2 minute\\(s\\), [34] second\\(s\\) 62:0[34]\n"), global);
            // The answer stands alone on its line, hence the newlines around true.
            has(c.send("grace pause", "papi parse none %grace_paused%"), "\ntrue\n");
            // spawn has no allow-pvp flag, so the global false set above answers.
            has(c.send("papi parse Alice %grace_player_active% %grace_region% %grace_world_grace_enabled% %grace_flag_allow-pvp%"),
                    "true spawn true false");
        }
    }

    @Test
    void withoutGraceOrPlayerTheAnswersAreEmptyOrLeftAsTyped() throws Exception {
        try (Console c = new Console(dir)) {
            // With grace idle: false, 0 s, N/A and 00:00.
            has(c.send(GLOBAL), "false 0 N/A 00:00");
            // Player tokens with no player, and unknown names, stay as typed.
            has(c.send("papi parse none %grace_player_active% %grace_nothing%"), "%grace_player_active% %grace_nothing%");
            has(c.send("join Alice", "papi parse Alice %grace_player_remaining% %grace_player_remaining_formatted% "
                    + "%grace_player_remaining_short% %grace_region% %grace_nothing%"), "0 N/A 00:00 none %grace_nothing%");
        }
    }

    @Test
    void personalGracePlaceholdersCountDown() throws Exception {
        // Personal grace of 100 s starts when a player joins.
        try (Console c = new Console(dir, "config.yml", WORLD + "per-player-grace-enabled: true\nper-player-grace-duration: 100\n")) {
            String out = c.send("join Alice", "papi parse Alice %grace_player_remaining% %grace_player_remaining_formatted% "
                    + "%grace_player_remaining_short%");
            // 100 s is 1 minute and 40 seconds, short form 01:40; one second may already have
            // passed.
            assertTrue(out.matches("(?s).*\n(99|100) 1 minute\\(s\\) and (39|40) second\\(s\\) 01:(39|40)\n"), out);
        }
    }
}

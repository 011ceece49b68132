/*
 * Drives the plug-in through console lines, each test in its own empty folder, and asserts on what
 * the lines print and on the config.yml and grace.yml left on disk. Console.send returns only the
 * text printed by the lines it was given, while c.output() searches everything printed since the
 * server started. The tests cover the grace subcommands (start, stop, pause, resume, extend,
 * reduce, reload, flag), tab completion and grace state across a restart. Checks on remaining time
 * allow one second either way, because a second can pass between the command and the check.
 */
package com.yourname.graceplugin;

import static com.yourname.graceplugin.Console.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1-10, 16 and 23 from the console. */
class GraceCommandsTest {
    /**
     * A fresh temporary folder per test, so config files written by one test never reach another.
     */
    @TempDir
    File dir;

    @Test
    void loadWritesDefaultsRegistersGraceAndSavesOnStop() throws Exception {
        // Not try-with-resources, because the test closes the server itself and then reads the
        // output and the files written while it stopped.
        Console c = new Console(dir);
        has(c.output(), "[PlaceholderAPI] Enabling", "[GracePlugin] GracePlugin has been enabled!");
        has(c.read("config.yml"), "grace-duration-seconds: 300", "blocked-commands: []");
        has(c.read("grace.yml"), "global-flags: {}");
        has(c.send("grace"), "Grace Plugin Help");
        // This config is written while the server runs, so it is only read again by "grace reload"
        // on the next line.
        c.write("config.yml", "extra-life-enabled: true\n");
        c.send("grace reload", "join Alice");
        c.close();
        has(c.output(), "GracePlugin has been disabled!");
        // The config saved on stop carries the joined player's extra-life entry as false, which
        // shows that state is saved when the plug-in is disabled.
        has(c.read("config.yml"), "extra-life-data:", ": false");
    }

    @Test
    void helpListsOnlyPermittedSubcommands() throws Exception {
        try (Console c = new Console(dir)) {
            has(c.send("grace help"), "/grace start [duration]", "/grace flag <flag> <true|false>");
            // Bob is not op, so his help lists only the help line.
            String bob = c.send("join Bob", "Bob: /grace");
            has(bob, "[Bob] /grace help");
            assertFalse(bob.contains("/grace start"), bob);
        }
    }

    @Test
    void startBroadcastsPlaysSoundAndShowsBossBar() throws Exception {
        try (Console c = new Console(dir)) {
            String out = has(c.send("join Alice", "grace start 30", "show Alice"), "[Broadcast] Grace period started for 30 second(s)!",
                    "[Alice] sound: ENTITY_PLAYER_LEVELUP");
            // Remaining shows 29 or 30 because a second may pass between start and show; progress
            // is still 1.0 that early.
            assertTrue(out.matches("(?s).*Alice boss bar: Grace Period Ends In: (29|30) second\\(s\\), progress 1\\.0.*"), out);
            has(c.read("config.yml"), "grace-active: true");
        }
    }

    @Test
    void startRefusesBadInputWhileActiveAndWithoutPermission() throws Exception {
        try (Console c = new Console(dir)) {
            has(c.send("grace start abc"), "Invalid duration!");
            has(c.send("grace start 0"), "Duration must be a positive number!");
            // A negative duration gets the same refusal as zero.
            has(c.send("grace start -5"), "Duration must be a positive number!");
            has(c.send("join Bob", "Bob: /grace start"), "[Bob] You don't have permission");
            c.send("grace start 12");
            // A second start while the first grace still runs is refused.
            has(c.send("grace start 5"), "Grace period is already active!");
        }
    }

    @Test
    void countdownWarnsUpdatesBossBarAndEnds() throws Exception {
        try (Console c = new Console(dir)) {
            c.send("join Alice", "grace start 3");
            // With a 3 second grace, the 2 second warning arrives about a second after start;
            // waitFor polls for up to 20 s.
            c.waitFor("[Broadcast] Grace ends in 2 second(s)!");
            // Once time has passed, the boss bar progress has dropped below 1.
            assertTrue(c.send("show Alice").matches("(?s).*boss bar: Grace Period Ends In: \\d second\\(s\\), progress 0\\.\\d+.*"));
            has(c.waitFor("[Broadcast] Grace period has ended! PVP is now enabled."),
                    "[Alice] title: Grace Period Ended! | PVP is now enabled!", "[Alice] sound: ENTITY_ENDER_DRAGON_GROWL");
            // Joining the reply and the file lets one has call check both.
            has(c.send("grace status") + c.read("config.yml"), "Status: INACTIVE", "grace-active: false");
        }
    }

    @Test
    void stopEndsGraceAndRefusesWhenNotActive() throws Exception {
        try (Console c = new Console(dir)) {
            c.send("join Alice", "grace start 60");
            has(c.send("grace stop"), "[Alice] title: Grace Stopped!", "Grace period has been stopped!");
            has(c.send("grace stop"), "Grace period is not currently active!");
            has(c.send("grace status"), "Status: INACTIVE");
        }
    }

    @Test
    void pauseStopsTheClockAndResumeGoesOn() throws Exception {
        try (Console c = new Console(dir)) {
            // Before any start, resume answers that grace is not active.
            has(c.send("grace resume"), "Grace period is not currently active!");
            c.send("join Alice", "join Bob", "grace start 3");
            has(c.send("grace resume"), "Grace period is not paused!");
            has(c.send("grace pause"), "[Broadcast] Grace period has been paused!");
            has(c.send("grace pause"), "Grace period is already paused!");
            // Sleeping past the whole 3 second grace shows the clock is frozen: it still reads 2
            // s, the one second that passed before the pause.
            Thread.sleep(3500);
            has(c.send("grace status", "hit Alice Bob"), "Time Remaining: 2 second(s)", "Currently PAUSED",
                    "[Alice] PVP is disabled during grace period!", "EntityDamageByEntityEvent: cancelled");
            // Extending while paused adds to the frozen time: 2 + 60 = 62 s, shown as 1 minute and
            // 2 seconds.
            has(c.send("grace extend 60", "grace resume", "grace status", "show Alice"), "Grace period resumed successfully.",
                    "Time Remaining: 1 minute(s) and 2 second(s)", "Alice boss bar: Grace Period Ends In: 1 minute(s) and 2 second(s)");
        }
    }

    @Test
    void extendAndReduceMoveTheEndAndAReducePastItEndsGrace() throws Exception {
        try (Console c = new Console(dir)) {
            has(c.send("grace extend 30"), "Grace period is not currently active!");
            c.send("grace start 60");
            has(c.send("grace extend 0"), "Time must be a positive number!");
            has(c.send("grace reduce x"), "Invalid time!");
            // 60 + 30 = 90 s less the part of a second already gone, shown as 89 s, that is 1
            // minute and 29 seconds.
            has(c.send("grace extend 30"), "New remaining time: 1 minute(s) and 29 second(s)");
            // 89 - 20 = 69 s, that is 1 minute and 9 seconds.
            has(c.send("grace reduce 20"), "New remaining time: 1 minute(s) and 9 second(s)");
            // Reducing by more than remains ends grace at once.
            has(c.send("grace reduce 999"), "[Broadcast] Grace period has ended!", "Grace period ended due to reduction.");
        }
    }

    @Test
    void reloadRereadsMessagesAndDuration() throws Exception {
        try (Console c = new Console(dir)) {
            // WORLD is kept so that grace stays enabled in world; %time% in the message is filled
            // with the formatted duration.
            c.write("config.yml", Console.WORLD + "grace-duration-seconds: 45\nmessages:\n  grace-started: '&bGo for %time%'\n");
            has(c.send("grace reload"), "Grace plugin config reloaded!");
            // With no argument, start uses grace-duration-seconds, here 45.
            has(c.send("grace start"), "[Broadcast] Go for 45 second(s)");
        }
    }

    @Test
    void globalFlagIsSavedShownAndValidated() throws Exception {
        try (Console c = new Console(dir)) {
            has(c.send("grace flag allow-pvp false"), "Global flag 'allow-pvp' set to false.");
            has(c.send("grace flag allow-pvp maybe"), "Value must be 'true' or 'false'.");
            // The full name with allow- is needed; "pvp" alone is refused.
            has(c.send("grace flag pvp true"), "Invalid flag name!");
            // Flags never set show their default of true.
            has(c.send("grace status"), "allow-pvp: false", "allow-flight: true");
            has(c.read("grace.yml"), "allow-pvp: false");
        }
    }

    @Test
    void tabCompletesByPermissionFlagsRegionsAndValues() throws Exception {
        // SPAWN in grace.yml gives a region named spawn to complete.
        try (Console c = new Console(dir, "grace.yml", Console.SPAWN)) {
            // The console holds every permission, so each subcommand starting with s is offered,
            // in this order.
            has(c.send("tab console grace s"), "Suggestions: start, stop, status, setflag");
            has(c.send("tab console grace flag allow-pvp "), "Suggestions: true, false");
            has(c.send("tab console grace setflag sp"), "Suggestions: spawn");
            has(c.send("tab console grace setflag spawn allow-pvp "), "Suggestions: true, false");
            // A region name as the first argument takes flag names straight away, the short form
            // of setflag.
            has(c.send("tab console grace spawn allow-p"), "Suggestions: allow-pvp, allow-player-damage");
            has(c.send("tab console grace spawn allow-pvp "), "Suggestions: true, false");
            // Region names match case by case: "Spawn" finds nothing.
            has(c.send("tab console grace Spawn al"), "Suggestions: (none)");
            // Non-op Bob is offered only help.
            has(c.send("join Bob", "tab Bob grace "), "Suggestions: help");
        }
    }

    @Test
    void activeGraceSurvivesRestartAndAutoStartStartsIt() throws Exception {
        try (Console c = new Console(dir)) {
            c.send("grace start 600");
            // restart stops and starts again on the same folder, so only saved state can keep
            // grace active.
            c.restart();
            // 600 s less a few seconds still shows as 9 minutes.
            has(c.send("grace status"), "Status: ACTIVE", "Time Remaining: 9 minute(s)");
        }
        // A separate subfolder keeps the saved state of the first run out of this one; auto-start
        // begins grace while the plug-in enables, so the broadcast is already in the output.
        try (Console c = new Console(new File(dir, "auto"), "config.yml", Console.WORLD + "auto-start: true\nauto-start-duration-seconds: 50\n")) {
            has(c.output(), "[Broadcast] Grace period started for 50 second(s)!");
        }
    }
}

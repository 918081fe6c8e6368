/*
 * Holds every tunable setting for Vigil as a tree of plain objects: the root holds one section
 * each for global guards, freecam, xray, evasion and logging, plus raw per-dimension override
 * objects. Each section nests its individual checks as public mutable fields whose defaults come
 * from field initializers. Every nested class has a no-arg constructor, implicit or explicit, so a
 * reflective JSON mapper can build a complete default tree and then overwrite only the keys a file
 * supplies. The only logic here is defaultOres, which builds the starting ore table.
 */
package dev.torrera.vigil.config;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All Vigil configuration.
 *
 * <p>Every check in Vigil is individually switchable and tunable here.
 * Detection thresholds live next to the action that fires them.</p>
 */
public class VigilConfig {

    /**
     * Every section field is initialised eagerly, so a freshly constructed VigilConfig is complete
     * and has no null sections even before any file is read.
     */
    public General general = new General();

    public Freecam freecam = new Freecam();

    public Xray xray = new Xray();

    public Evasion evasion = new Evasion();

    public Logging logging = new Logging();

    /**
     * Overrides are kept as raw Gson JsonObject trees rather than typed sections, which is what
     * lets a dimension supply any subset of keys; the map is empty by default and LinkedHashMap
     * keeps dimensions in the order they were inserted.
     */
    @Doc({"Per-dimension overrides: any subset of the settings above, applied only in",
            "that dimension. Example:",
            "  \"worlds\": {",
            "    \"minecraft:the_nether\": { \"xray\": { \"ratio\": { \"sensitivity\": 4.0 } } }",
            "  }"})
    public Map<String, JsonObject> worlds = new LinkedHashMap<>();

    @Doc("Global switches and the false-positive guards that apply to every check.")
    public static class General {

        @Doc("Master switch for the entire mod.")
        public boolean enabled = true;

        /**
         * With the default of 3, ops at levels 3 and 4 skip checks while levels 0 to 2 are
         * checked. adminOpLevel defaults to the same 3, so out of the box every admin who receives
         * alerts is also exempt from checks.
         */
        @Doc({"Players at or above this op level bypass all checks.",
                "Max real op level is 4; set 5 to check even server owners."})
        public int exemptOpLevel = 3;

        @Doc("Op level required to use /vigil and to receive in-game alerts.")
        public int adminOpLevel = 3;

        @Doc("Creative-mode players are exempt (they can legitimately fly and reach far).")
        public boolean exemptCreative = true;

        /**
         * Names and UUIDs share one list of plain strings; it starts empty, so nobody is
         * whitelisted by default.
         */
        @Doc("Player names or UUIDs that always bypass every check.")
        public List<String> whitelist = new ArrayList<>();

        /**
         * The default of 300 ms equals six 50 ms ticks of round-trip delay.
         */
        @Doc({"False-positive guard: skip checks for players whose ping exceeds this (ms).",
                "Lag produces exactly the packet gaps and desyncs that naive checks misread."})
        public int maxPingMs = 300;

        /**
         * 15.0 is three quarters of vanilla's 20 ticks per second.
         */
        @Doc("False-positive guard: skip checks entirely while server TPS is below this.")
        public double minTps = 15.0;

        /**
         * Worked example at the default rate: a player sitting exactly on the freecam ban
         * threshold of 90 needs 60 minutes of clean play to decay to zero, and one at the warn
         * threshold of 20 needs about 13.3 minutes.
         */
        @Doc("Violation levels decay by this many points per minute of clean play.")
        public double vlDecayPerMinute = 1.5;

        @Doc("Broadcast violations to online admins (op level >= adminOpLevel).")
        public boolean notifyAdmins = true;

        @Doc({"Keep violation levels and player history across server restarts",
                "(config/vigil-players.json). Stops offenders wiping VL by relogging."})
        public boolean persistPlayerData = true;

        /**
         * Held as a long in microseconds; the default 1000 is 1/50 of the 50,000 microseconds in a
         * 50 ms tick.
         */
        @Doc({"Microseconds of Vigil work allowed per server tick. When exceeded, the",
                "expensive scanning checks (aim tracking) are skipped until next tick.",
                "This is a hard ceiling on Vigil's tick cost - 1000us = 2% of a 50ms tick."})
        public long tickBudgetMicros = 1000L;
    }

    @Doc({"ANTI-FREECAM.",
            "Freecam detaches the camera client-side, so no server can observe the camera",
            "itself. What a server CAN observe is a player acting on knowledge they could",
            "not legitimately have. Every check below targets that, from cheapest to most",
            "conclusive."})
    public static class Freecam {

        @Doc("Master switch for every anti-freecam check below.")
        public boolean enabled = true;

        public Los los = new Los();

        public Angle angle = new Angle();

        public Reach reach = new Reach();

        public Camera camera = new Camera();

        public Aim aim = new Aim();

        public Knowledge knowledge = new Knowledge();

        public SpectatorGuard spectatorGuard = new SpectatorGuard();

        // The values are written as int literals and widened to the double vl field. Wrapping
        // Arrays.asList in a new ArrayList gives a resizable list, since Arrays.asList alone is
        // fixed-size. With these defaults a single impossible-knowledge event (25 VL) or a
        // completed aim streak (22 VL) passes the warn step on its own, and two knowledge events
        // (50) pass the kick step at 45.
        @Doc({"Actions as freecam VL climbs. action: log | warn | kick | ban | command.",
                "message supports & color codes and %player% %module% %vl% placeholders.",
                "For action \"command\", message is a console command instead."})
        public List<Threshold> thresholds = new ArrayList<>(Arrays.asList(
                new Threshold(20, "warn", "&e[Vigil] Suspicious interactions detected. This is logged."),
                new Threshold(45, "kick", "&cKicked by Vigil: interacting with things you cannot see."),
                new Threshold(90, "ban", "&cBanned by Vigil: repeated impossible interactions (freecam)."))
        );

        @Doc("Interacting with blocks/entities that are fully occluded from the player's eyes.")
        public static class Los {

            @Doc("Enable the line-of-sight check.")
            public boolean enabled = true;

            @Doc("Interactions closer than this many blocks are never flagged (corner-reaching is legit).")
            public double minDistance = 3.0;

            @Doc("Cancel opening chests/doors through walls - the classic freecam abuse.")
            public boolean cancelBlockUse = true;

            @Doc("Also cancel through-wall block breaking. Off = flag and log only.")
            public boolean cancelBlockBreak = false;

            @Doc("Also cancel through-wall entity hits. Off = flag and log only.")
            public boolean cancelEntityHit = false;

            /**
             * At 5 VL each, four through-wall interactions add 20 and reach the default freecam
             * warn threshold.
             */
            @Doc("Violation level added per through-wall block interaction.")
            public double vlBlock = 5.0;

            @Doc("Violation level added per through-wall entity hit.")
            public double vlEntity = 5.0;
        }

        @Doc("Attacking entities far outside the direction the player is actually facing.")
        public static class Angle {

            @Doc("Enable the attack-angle check.")
            public boolean enabled = true;

            /**
             * The default of 125 leaves about 15 degrees of margin above the roughly 110 degrees
             * described for vanilla play.
             */
            @Doc("Max degrees between look direction and target. Vanilla incl. wide FOV stays under ~110.")
            public double maxAngleDegrees = 125.0;

            @Doc("Violation level added per impossible-angle attack.")
            public double vl = 4.0;
        }

        @Doc("Interacting beyond the player's server-side reach attribute.")
        public static class Reach {

            @Doc("Enable the reach check.")
            public boolean enabled = true;

            /**
             * Worked example: a reach attribute of 4.5 blocks with the default tolerance of 1.0
             * would allow interactions out to 5.5 blocks.
             */
            @Doc("Extra blocks of slack on top of the attribute value (latency forgiveness).")
            public double tolerance = 1.0;

            /**
             * Four over-reach interactions add 24 VL, one more than the minimum needed to pass the
             * warn step at 20.
             */
            @Doc("Violation level added per over-reach interaction.")
            public double vl = 6.0;
        }

        @Doc({"CAMERA FREEZE TRACKING.",
                "While a player is in freecam their entity's rotation stops changing entirely -",
                "bit-identical yaw and pitch, tick after tick. An AFK player looks the same, so",
                "this NEVER flags on its own. Instead it marks 'freeze windows' that the",
                "knowledge check below uses as context: a freeze that ends in the player acting",
                "on information they could not have had is the actual freecam signature."})
        public static class Camera {

            @Doc({"Enable freeze tracking. Turning this off also disables the",
                    "impossible-knowledge check, which depends on freeze windows."})
            public boolean enabled = true;

            // The threshold is a ten-thousandth of a degree, far below any change that mouse
            // movement produces.
            @Doc({"Rotation change (degrees) below which a tick counts as frozen.",
                    "Real mouse input always jitters above this; 0.0 would miss controller deadzones."})
            public double freezeEpsilonDegrees = 0.0001;

            // The default of 30 ticks is 1.5 seconds of unchanged rotation.
            @Doc("Ticks of bit-frozen rotation before the window counts as a freeze (20 = 1s).")
            public int minFreezeTicks = 30;

            @Doc({"Freezes longer than this are treated as AFK, not freecam, and are ignored",
                    "(20 ticks = 1 second; 2400 = 2 minutes)."})
            public int maxFreezeTicks = 2400;

            // The default of 100 ticks requires activity within the 5 seconds before the freeze
            // began.
            @Doc({"A freeze only counts as suspicious if the player was active within this many",
                    "ticks before it started - freecam sessions are bracketed by real play."})
            public int activityBracketTicks = 100;

            // At 0.5 VL each, 40 bracketed freezes with no other signal are needed to reach the
            // warn step at 20. The default decay of 1.5 VL per minute removes three freezes' worth
            // every minute.
            @Doc({"VL added for a bracketed freeze on its own. Deliberately tiny: this is a",
                    "context signal, not evidence. Set 0 to make freezes purely informational."})
            public double vl = 0.5;
        }

        @Doc({"WALLHACK AIM TRACKING.",
                "The strongest passive freecam/wallhack signal available server-side. A player",
                "who keeps their crosshair locked on another player THROUGH a wall, following",
                "that target's movement as it happens, is seeing something they should not.",
                "Vigil requires angular-velocity CORRELATION (the look must track the target's",
                "motion), not mere proximity of angle, so standing still while someone happens",
                "to walk behind a wall in front of you cannot trigger it."})
        public static class Aim {

            @Doc("Enable wallhack-aim tracking.")
            public boolean enabled = true;

            // At the default of 4 ticks the check samples 5 times per second.
            @Doc("Run this check every N ticks. Higher = cheaper, slightly slower to detect.")
            public int sampleIntervalTicks = 4;

            @Doc("Only consider targets within this many blocks.")
            public double radius = 48.0;

            // Together with radius, this bounds each sample to at most 3 targets chosen from
            // within 48 blocks, regardless of how many players are nearby.
            @Doc("Max targets evaluated per observer per sample (nearest first) - caps cost.")
            public int maxTargets = 3;

            @Doc("Crosshair must be within this many degrees of the occluded target to count as 'on target'.")
            public double lockDegrees = 12.0;

            // The default of 0.04 blocks per tick is 0.8 blocks per second.
            @Doc({"The target must be moving at least this fast (blocks/tick) for a sample to count.",
                    "Tracking a stationary target proves nothing - anyone can face a wall."})
            public double minTargetSpeed = 0.04;

            @Doc({"Correlation samples required before flagging. At sampleIntervalTicks=4 the",
                    "default is ~8 seconds of continuously tracking someone through a wall."})
            public int samplesToFlag = 40;

            // The streak resets on any sample below this score, so the 40 samples needed to flag
            // must all score at least 0.55.
            @Doc("Correlation score below this resets the streak (0-1; 1 = perfect tracking).")
            public double minCorrelation = 0.55;

            // A single completed streak (22) already exceeds the freecam warn step at 20.
            @Doc({"Violation level added when a tracking streak completes. High by design:",
                    "reaching this requires many consecutive correlated samples, so it is one",
                    "of the most conclusive signals Vigil has."})
            public double vl = 22.0;
        }

        @Doc({"IMPOSSIBLE-KNOWLEDGE CORRELATION.",
                "The conclusive check, and the reason the freeze tracker exists. When a player",
                "interacts with a container or ore shortly after a freeze window, Vigil replays",
                "their recent eye positions and asks: could they EVER have seen this target?",
                "If the answer is no across their whole recent history, they learned about it",
                "some other way. Expensive, so it only ever runs on this rare trigger."})
        public static class Knowledge {

            @Doc("Enable the impossible-knowledge correlation check.")
            public boolean enabled = true;

            // The default of 200 ticks is a 10-second window after each freeze ends.
            @Doc("Only correlate interactions occurring within this many ticks after a freeze ends.")
            public int windowTicks = 200;

            // The default of 600 ticks is 30 seconds of history, three times the length of the
            // trigger window.
            @Doc("How many ticks of eye-position history to replay when testing visibility.")
            public int historyTicks = 600;

            // With the defaults, 12 evenly spaced samples across 600 ticks fall 50 ticks (2.5
            // seconds) apart.
            @Doc("Number of history samples raycast (evenly spaced). More = stricter but costlier.")
            public int replaySamples = 12;

            // This distance is double the line-of-sight check's minDistance of 3.0.
            @Doc("Ignore targets closer than this - short-range surprises are normal play.")
            public double minDistance = 6.0;

            @Doc({"Violation level added per impossible-knowledge event. The single",
                    "strongest freecam signal: the player acted on something they were",
                    "never in a position to see."})
            public double vl = 25.0;
        }

        @Doc("Spectator mode is a free noclip wallhack camera - control who may use it.")
        public static class SpectatorGuard {

            @Doc("Enable the spectator-mode guard.")
            public boolean enabled = true;

            /**
             * Op authority here follows general.exemptOpLevel, not adminOpLevel, so changing only
             * adminOpLevel does not change who may use spectator.
             */
            @Doc("Ops at or above general.exemptOpLevel may always use spectator.")
            public boolean allowOps = true;

            @Doc("Extra names/UUIDs allowed to use spectator.")
            public List<String> allowedPlayers = new ArrayList<>();

            @Doc("Snap offenders back to their previous game mode.")
            public boolean revert = true;

            /**
             * Two unauthorized switches add 20 VL and reach the freecam warn step.
             */
            @Doc("Violation level added per unauthorized spectator switch.")
            public double vl = 10.0;
        }
    }

    @Doc({"ANTI-XRAY.",
            "Detection is behavioral: xray changes HOW a player mines, and that is visible",
            "server-side no matter how the client hides the mod. Four independent signals",
            "feed one violation level."})
    public static class Xray {

        @Doc("Master switch for every anti-xray check below.")
        public boolean enabled = true;

        public HiddenFind hiddenFind = new HiddenFind();

        public RatioCheck ratio = new RatioCheck();

        public Tunnel tunnel = new Tunnel();

        public Baseline baseline = new Baseline();

        // Each Xray instance gets its own mutable map from defaultOres, so edits to one
        // configuration's ore table never touch another's.
        @Doc({"Ores to protect. weight scales hidden-find VL; expectedPer1000 is a generous",
                "vanilla find-rate per 1000 mined blocks used by the ratio check.",
                "Add any block id here - modded ores work too."})
        public Map<String, Ore> ores = defaultOres();

        // Defaults step at 25, 55 and 110 VL. Worked example with hidden finds alone: five
        // unstreaked diamond finds at 6 VL each total 30 and pass the warn step.
        @Doc("Actions as xray VL climbs. action: log | warn | kick | ban | command.")
        public List<Threshold> thresholds = new ArrayList<>(Arrays.asList(
                new Threshold(25, "warn", "&e[Vigil] Unusual mining pattern detected. This is logged."),
                new Threshold(55, "kick", "&cKicked by Vigil: mining pattern consistent with xray."),
                new Threshold(110, "ban", "&cBanned by Vigil: sustained xray-pattern mining."))
        );

        // One entry in the ore table. The no-arg constructor leaves both values at 0.0 until a
        // deserializer or caller sets them.
        public static class Ore {

            public double weight;

            public double expectedPer1000;

            public Ore() {
            }

            public Ore(double weight, double expectedPer1000) {
                this.weight = weight;
                this.expectedPer1000 = expectedPer1000;
            }
        }

        @Doc({"Ore that had zero natural exposure until the player's own tunnel reached it.",
                "Legit miners find ore by seeing it; xrayers dig to ore nothing could reveal.",
                "A whole vein counts once - mining out a vein you legitimately spotted is free."})
        public static class HiddenFind {

            @Doc("Enable the hidden-find check.")
            public boolean enabled = true;

            // Worked example: a diamond find (weight 3.0) adds 3.0 * 2.0 = 6 VL, ancient debris
            // (4.0) adds 8, and nether gold (0.5) adds 1.
            @Doc("VL added per hidden find = the ore's weight * this.")
            public double vlMultiplier = 2.0;

            // Because of the 4x cap, the largest single diamond hidden find is 6 * 4 = 24 VL and
            // the largest ancient debris find is 8 * 4 = 32.
            @Doc("Consecutive hidden finds multiply their VL by this (capped at 4x).")
            public double streakBonus = 1.5;

            // The default of 600 seconds is 10 minutes.
            @Doc("A streak resets after this many seconds without a new hidden find.")
            public int streakTimeoutSeconds = 600;

            // The trail is bounded both by count (64 blocks) and by age (120 seconds, below); a
            // block leaves it on whichever limit is reached first.
            @Doc("How many recently mined blocks count as 'the player's own tunnel'.")
            public int trailLength = 64;

            @Doc("Trail entries expire after this many seconds.")
            public int trailSeconds = 120;

            @Doc("Grace period: no hidden-find flags during the first N blocks mined after joining.")
            public int warmupBlocks = 20;
        }

        @Doc("Valuable ores per 1000 mined blocks over a rolling window.")
        public static class RatioCheck {

            @Doc("Enable the ore-rate check.")
            public boolean enabled = true;

            /**
             * The rate is judged once 150 to 500 blocks are in the window, so a verdict never
             * rests on fewer than 150 mined blocks.
             */
            @Doc("How many recently mined blocks the rate is measured over.")
            public int windowBlocks = 500;

            @Doc("Need at least this many blocks in the window before judging.")
            public int minBlocks = 150;

            /**
             * Worked example: stone diamond ore expects 4 per 1000, so the default flags above 4 *
             * 3.0 = 12 per 1000, which is 6 diamond ores in a full 500-block window. Nether gold
             * ore's limit is 30 * 3.0 = 90 per 1000.
             */
            @Doc("Flag above expectedPer1000 * sensitivity. Lower = stricter. 3.0 = triple vanilla rates.")
            public double sensitivity = 3.0;

            @Doc("Violation level added per ore-rate flag.")
            public double vl = 8.0;

            /**
             * The 200-block cooldown is shorter than the 500-block window, so a flagged player can
             * be flagged again while some of the same blocks are still in the window.
             */
            @Doc("Blocks to wait before the ratio check may flag the same player again.")
            public int cooldownBlocks = 200;
        }

        @Doc({"TUNNEL GEOMETRY.",
                "The pattern that separates strip mining from xray. A strip miner digs long",
                "straight corridors and finds ore incidentally; an xrayer's path turns toward",
                "ore and then arrives at it. Vigil measures how often a direction change is",
                "followed by reaching ore, and how little dead rock is dug per ore found.",
                "Judged over many finds - single lucky turns mean nothing."})
        public static class Tunnel {

            @Doc("Enable tunnel-geometry analysis.")
            public boolean enabled = true;

            // The path of 96 blocks is eight times the 12-block payoff distance, so several turns
            // and their outcomes fit in the kept path at once.
            @Doc("Blocks of mining path kept for geometry analysis.")
            public int pathLength = 96;

            @Doc({"A direction change counts as a 'turn toward ore' if ore is reached within",
                    "this many blocks of mining after the turn."})
            public int turnPayoffBlocks = 12;

            // Worked example: with 12 turns and a threshold of 0.45, five paying turns give 0.417
            // and stay under, while six give 0.5 and exceed it.
            @Doc("Evaluate only after this many turns have been observed (statistical floor).")
            public int minTurns = 12;

            @Doc({"Flag when this fraction of direction changes lead to ore. Vanilla strip",
                    "mining sits near 0.05-0.15; 0.45 means nearly half of all turns pay off."})
            public double payoffRatioThreshold = 0.45;

            // The cooldown of 250 blocks is longer than the 96-block path, so successive
            // evaluations do not share any path blocks.
            @Doc("Re-evaluate at most once per this many mined blocks.")
            public int cooldownBlocks = 250;

            @Doc("Violation level added when the payoff ratio is exceeded.")
            public double vl = 14.0;
        }

        @Doc({"ADAPTIVE BASELINE.",
                "Vigil learns the real ore-find rates of THIS server's population (its",
                "worldgen, its playstyle) as an exponentially-weighted mean and variance,",
                "persisted in config/vigil-baseline.json, then flags statistical outliers.",
                "This is transparent statistics you can inspect with /vigil baseline."})
        public static class Baseline {

            @Doc("Enable adaptive baseline learning and outlier flagging.")
            public boolean enabled = true;

            // In an exponentially weighted mean with alpha 0.05, each new value contributes 5% and
            // the weight of older values shrinks by a factor of 0.95 per update.
            @Doc("Learning rate (0-1). Small = slow and stable.")
            public double alpha = 0.05;

            // Held as a long; at least 20,000 mined blocks must be learned from server-wide before
            // any outlier flag.
            @Doc("Mined blocks the server must learn from before this check activates.")
            public long minSamples = 20000;

            // Worked example: if the learned mean were 4 per 1000 with a standard deviation of 2,
            // the default would flag players above 4 + 3.5 * 2 = 11 per 1000.
            @Doc("Flag players this many standard deviations above the learned mean.")
            public double zThreshold = 3.5;

            @Doc("Violation level added per statistical-outlier flag.")
            public double vl = 8.0;
        }
    }

    @Doc({"EVASION DETECTION.",
            "Cheat clients try to defeat anticheats by manipulating the packet stream rather",
            "than the game state: withholding movement packets and releasing them in a burst",
            "(blink / lag-switch), or running the game clock fast (timer). These are visible",
            "in packet timing alone. High-ping players are exempt via general.maxPingMs,",
            "because real lag produces the same gaps."})
    public static class Evasion {

        @Doc("Master switch for every evasion check below.")
        public boolean enabled = true;

        public Blink blink = new Blink();

        public Timer timer = new Timer();

        // Only warn and kick are configured by default, with no ban step. Two blinks (40 VL) pass
        // the warn step at 30, and four (80) pass the kick step at 70. Two timer detections (36)
        // also pass warn.
        @Doc("Actions as evasion VL climbs. action: log | warn | kick | ban | command.")
        public List<Threshold> thresholds = new ArrayList<>(Arrays.asList(
                new Threshold(30, "warn", "&e[Vigil] Irregular connection behaviour detected."),
                new Threshold(70, "kick", "&cKicked by Vigil: packet manipulation detected."))
        );

        @Doc({"Blink / lag-switch: the client stops sending movement packets, acts with the",
                "server's stale view of it, then floods the withheld packets at once."})
        public static class Blink {

            @Doc("Enable blink / lag-switch detection.")
            public boolean enabled = true;

            // The default of 25 ticks is 1.25 seconds without a movement packet.
            @Doc("Ticks without any movement packet before the gap is considered a stall.")
            public int gapTicks = 25;

            // Eight packets in one tick is eight times the roughly one per tick described for
            // vanilla.
            @Doc({"Movement packets arriving in the tick after the stall that mark a catch-up",
                    "burst. Vanilla sends about one per tick, so this is unambiguous."})
            public int burstPackets = 8;

            @Doc("Violation level added per detected blink.")
            public double vl = 20.0;
        }

        @Doc({"Timer: the client runs its tick loop fast to gain extra actions per second.",
                "Measured as sustained movement-packet rate above vanilla's 20/second."})
        public static class Timer {

            @Doc("Enable timer / fast-tick detection.")
            public boolean enabled = true;

            @Doc("Seconds of packet rate averaged together before judging.")
            public int windowSeconds = 5;

            // Worked example over the default 5-second window: vanilla sends about 100 packets,
            // while the limit of 25 per second allows up to 125.
            @Doc({"Packets per second above which the client is running fast. Vanilla is 20;",
                    "1.25 * 20 = 25 leaves generous headroom for jitter and catch-up."})
            public double maxPacketsPerSecond = 25.0;

            @Doc("Violation level added per sustained timer detection.")
            public double vl = 18.0;
        }
    }

    /**
     * The no-arg constructor leaves vl at 0.0 and action and message null until a deserializer or
     * caller fills them.
     */
    @Doc("When a player's VL for a module crosses `vl`, run `action`.")
    public static class Threshold {

        public double vl;

        public String action;

        public String message;

        public Threshold() {
        }

        /**
         * Stores the three values as given, with no checks; validating the action name and
         * placeholders is left to whichever code runs the threshold.
         */
        public Threshold(double vl, String action, String message) {
            this.vl = vl;
            this.action = action;
            this.message = message;
        }
    }

    @Doc("Where violations are recorded. All output is asynchronous and never costs a tick.")
    public static class Logging {

        @Doc("Log every violation to the server console.")
        public boolean console = true;

        /**
         * One file per day, named after the date in year-month-day form.
         */
        @Doc("Write violations to logs/vigil/violations-YYYY-MM-DD.log.")
        public boolean file = true;

        @Doc({"Also write machine-readable JSON lines to logs/vigil/violations-YYYY-MM-DD.jsonl",
                "for ingestion into a database, Loki, Elasticsearch, etc."})
        public boolean jsonLines = false;

        @Doc("Include block coordinates in log lines.")
        public boolean coords = true;

        @Doc({"On kick/ban actions, dump a forensic bundle to logs/vigil/evidence/ containing",
                "the player's recent positions, rotations and every violation that led there,",
                "so a human can review the decision instead of trusting it."})
        public boolean evidenceBundles = true;

        @Doc("POST violations to a Discord-compatible webhook.")
        public boolean webhookEnabled = false;

        @Doc("Webhook endpoint. Treat this as a secret - anyone with it can post to your channel.")
        public String webhookUrl = "";

        @Doc("\"all\" posts every violation; \"action\" posts only warns/kicks/bans.")
        public String webhookLevel = "action";
    }

    /**
     * Builds a new LinkedHashMap on every call, so each Xray instance owns a separate mutable
     * table and the ores keep this insertion order. The expected rates are int literals widened to
     * double. Deepslate diamond ore is given a higher expected rate (6) than stone diamond ore
     * (4). Ancient debris carries the highest weight (4.0), while nether gold ore has the lowest
     * weight (0.5) and the highest expected rate (30).
     */
    private static Map<String, Xray.Ore> defaultOres() {
        Map<String, Xray.Ore> m = new LinkedHashMap<>();
        m.put("minecraft:diamond_ore", new Xray.Ore(3.0, 4));
        m.put("minecraft:deepslate_diamond_ore", new Xray.Ore(3.0, 6));
        m.put("minecraft:ancient_debris", new Xray.Ore(4.0, 2));
        m.put("minecraft:emerald_ore", new Xray.Ore(3.0, 2));
        m.put("minecraft:deepslate_emerald_ore", new Xray.Ore(3.0, 2));
        m.put("minecraft:gold_ore", new Xray.Ore(1.5, 8));
        m.put("minecraft:deepslate_gold_ore", new Xray.Ore(1.5, 8));
        m.put("minecraft:nether_gold_ore", new Xray.Ore(0.5, 30));
        return m;
    }
}

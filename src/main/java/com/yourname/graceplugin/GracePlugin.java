/*
 * Runs a server-wide grace period: one global countdown, optional personal countdowns that start
 * on join, and boolean flags that gate PvP, damage, building, mob spawning, commands, flight and
 * item drops and pickups. Event handlers resolve each flag by location: a region box in grace.yml
 * comes first, then the world's flags in config, then the global flag map. A once-a-second timer
 * sends warnings, updates the boss bar and ends global grace, while a second task expires personal
 * grace. State is kept in config.yml (end time, active flag, personal end times, extra-life use)
 * and grace.yml (global flags, regions).
 */
package com.yourname.graceplugin;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Is both the plugin and its own event listener, so every handler below reads the same fields that
 * the grace API methods write.
 */
public class GracePlugin extends JavaPlugin implements Listener {

	/**
	 * Cleared by endGracePeriod, by stopGracePeriod, and by onEnable when the stored end time has
	 * already passed.
	 */
	private boolean graceActive = false;
	/**
	 * Epoch milliseconds at which global grace ends, or 0 when no grace is running. While paused,
	 * getGraceEndTime derives the end time instead of reading this field.
	 */
	private long graceEndTime = 0;
	/**
	 * Also the denominator of the boss-bar ratio, so extendGracePeriod grows it along with the end
	 * time.
	 */
	private long graceDurationSeconds = 300; // default grace duration (5 minutes)
	private long autoStartDurationSeconds = 120; // default auto-start duration
	/**
	 * The repeating task created by startGraceTimer; null when no timer is running.
	 */
	private BukkitRunnable graceTimer;
	private boolean gracePaused = false;
	/**
	 * Milliseconds of grace left at the moment of pausing; getGraceEndTime reads it only while
	 * gracePaused is true.
	 */
	private long gracePausedTime = 0;

	/**
	 * Rebound in loadConfig after every reload, because reloadConfig replaces the object that
	 * getConfig returns.
	 */
	private FileConfiguration config;
	private FileConfiguration graceYml;
	private File graceYmlFile;

	// Per-player grace fields
	private boolean perPlayerGraceEnabled = false;
	/**
	 * Length of a personal grace in seconds, multiplied by 1000 in startPerPlayerGrace.
	 */
	private long perPlayerGraceDuration = 300;
	/**
	 * Personal grace end times in epoch milliseconds. An entry stops startPerPlayerGrace from
	 * starting a second grace for that player; the expiry task removes the entry, so a later join
	 * starts a new one.
	 */
	private final Map<UUID, Long> playerGraceEndTimes = new HashMap<>();

	private boolean noDamageEverything = false;
	private boolean graceStartsFromJoin = false;
	private boolean extraLifeEnabled = false;
	private boolean noHungerLoss = false;

	// Deathban options
	private String deathbanReason = "You have been eliminated!";
	/**
	 * Seconds before the ban task runs after a death; it is scheduled as deathbanDelay * 20 ticks.
	 */
	private int deathbanDelay = 60;
	private boolean spectatorAfterDeath = true;
	/**
	 * Ban length in seconds; 0 or less makes the ban date null, which gives a ban with no expiry.
	 */
	private long deathbanTime = 2629800; // 1 month default
	private boolean deathbanIP = false;
	private boolean deathbanIgnorePermission = false;

	// Track if player used their extra life
	private final Map<UUID, Boolean> playerUsedExtraLife = new HashMap<>();

	/**
	 * Time of the last blocked-action message sent to each player, used for the 3-second throttle
	 * in sendCooldownMessage.
	 */
	private final Map<UUID, Long> lastMessageTime = new HashMap<>();

	// --- Flags & selection ---
	private final Map<String, Boolean> globalFlags = new HashMap<>();
	/**
	 * Two selection corners per player: index 0 is set by the pickaxe tool, index 1 by the shovel.
	 * Either slot can be null until it is clicked.
	 */
	private final Map<UUID, Location[]> regionSelections = new HashMap<>();

	// --- Per-world flag defaults ---
	private final Map<String, Map<String, Boolean>> worldFlagDefaults = new HashMap<>();

	// Messages
	private String graceEndTitle;
	private String graceEndSubtitle;
	private String graceEndMessage;
	private String pvpDisabledMessage;
	private String noPermissionMessage;
	private String graceStartedMessage;
	private String configReloadedMessage;
	private String graceActiveAlreadyMessage;
	private String graceStoppedMessage;

	// Sounds
	private Sound soundGraceStart;
	private Sound soundGraceEnd;
	private Sound soundWarning;
	private Sound soundActionBlocked;
	private float soundVolume = 1.0f;
	private float soundPitch = 1.0f;

	// Warning intervals
	private final Map<Long, String> warningIntervals = new LinkedHashMap<>();
	/**
	 * Thresholds that have already fired during the current grace; cleared only by
	 * startGracePeriod.
	 */
	private final Set<Long> warningsSent = new HashSet<>();

	/**
	 * Null whenever no grace timer is running; cancelGraceTimer removes it and startGraceTimer
	 * creates it again.
	 */
	private BossBar bossBar;

	// Tools
	private final ItemStack woodenPickaxe = createTool(Material.WOODEN_PICKAXE, ChatColor.GREEN + "Grace Region Selector - Corner 1");
	private final ItemStack woodenShovel = createTool(Material.WOODEN_SHOVEL, ChatColor.GREEN + "Grace Region Selector - Corner 2");

	// Flags helper
	public static final List<String> FLAG_NAMES = List.of("allow-pvp", "allow-block-breaking", "allow-block-placing",
			"allow-mob-damage", "allow-mob-spawning", "allow-player-damage", "allow-commands", "allow-flight",
			"allow-item-drop", "allow-item-pickup");
	/**
	 * Per-flag values from the default-flags section of the config, each defaulting to true; they
	 * are the fallback when grace.yml has no global value.
	 */
	private final Map<String, Boolean> defaultFlagValues = new HashMap<>();

	private CommandHandler commandHandler;
	private GracePlaceholderExpansion placeholderExpansion;

	@Override
	public void onEnable() {
		// The load order matters. loadConfig must bind config before anything reads it, and
		// loadDefaultFlags and loadGraceYml must both run before loadGlobalFlags, which falls back
		// to the defaults for flags missing from grace.yml.
		saveDefaultConfig();
		loadConfig();
		loadPerPlayerGraceData();
		loadGraceYml();
		loadDefaultFlags();
		loadGlobalFlags();
		loadWorldFlagDefaults();
		loadSounds();
		loadWarningIntervals();
		registerEventsAndCommands();
		initializeMessages();

		// Load previous grace state
		graceEndTime = config.getLong("grace-end-time", 0L);
		graceActive = config.getBoolean("grace-active", false);
		graceDurationSeconds = config.getLong("grace-duration-seconds", 300L);
		autoStartDurationSeconds = config.getLong("auto-start-duration-seconds", 120L);

		// A saved grace whose end is still ahead resumes its timer. One that already expired is
		// cleared and written back, so it is not restored again on the next enable.
		if (graceActive && graceEndTime > System.currentTimeMillis()) {
			startGraceTimer();
		} else if (graceActive) {
			graceActive = false;
			graceEndTime = 0;
			config.set("grace-active", false);
			config.set("grace-end-time", 0);
			saveConfig();
		}

		// Auto-start runs only when no grace was restored. Each world with grace-enabled that is
		// loaded calls startGracePeriod, which sets the single global end time, clears warnings
		// and broadcasts the start.
		if (!graceActive && config.getBoolean("auto-start", false)) {
			ConfigurationSection wc = config.getConfigurationSection("worlds");
			if (wc != null) {
				for (String worldName : wc.getKeys(false)) {
					if (isGraceEnabledForWorld(worldName)) {
						// Use the duration specifically set for auto-start
						graceDurationSeconds = autoStartDurationSeconds;
						World w = Bukkit.getWorld(worldName);
						if (w != null)
							startGracePeriod(Bukkit.getConsoleSender(), w, autoStartDurationSeconds);
					}
				}
			}
		}


		// Register PlaceholderAPI if available
		if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
			placeholderExpansion = new GracePlaceholderExpansion(this);
			placeholderExpansion.register();
			getLogger().info("PlaceholderAPI found! Placeholders registered.");
		} else {
			getLogger().info("PlaceholderAPI not found. Placeholders will not be available.");
		}

		// The expiry task is scheduled even when personal grace is off; each of its runs then
		// returns at once.
		schedulePerPlayerGraceExpiryCheck();
		getLogger().info("GracePlugin has been enabled!");
	}

	/**
	 * Sound names are upper-cased before lookup, so a lower-case name in the config still
	 * resolves.
	 */
	private void loadSounds() {
		soundGraceStart = parseSoundSafe(config.getString("sounds.grace-start", "ENTITY_PLAYER_LEVELUP"));
		soundGraceEnd = parseSoundSafe(config.getString("sounds.grace-end", "ENTITY_ENDER_DRAGON_GROWL"));
		soundWarning = parseSoundSafe(config.getString("sounds.warning", "BLOCK_NOTE_BLOCK_PLING"));
		soundActionBlocked = parseSoundSafe(config.getString("sounds.action-blocked", "ENTITY_VILLAGER_NO"));
		soundVolume = (float) config.getDouble("sounds.volume", 1.0);
		soundPitch = (float) config.getDouble("sounds.pitch", 1.0);
	}

	/**
	 * An unknown name logs a warning and falls back to one fixed sound rather than failing the
	 * whole load.
	 */
	private Sound parseSoundSafe(String s) {
		try {
			return Sound.valueOf(s.toUpperCase());
		} catch (IllegalArgumentException e) {
			getLogger().warning("Invalid sound: " + s + ", using default.");
			return Sound.ENTITY_EXPERIENCE_ORB_PICKUP;
		}
	}

	/**
	 * Keys are thresholds in seconds written as strings. A key that is not a number is skipped
	 * with a warning, and the five built-in thresholds (600, 300, 60, 30, 10) apply only when no
	 * key parsed.
	 */
	private void loadWarningIntervals() {
		warningIntervals.clear();
		ConfigurationSection sec = config.getConfigurationSection("warning-intervals");
		if (sec != null) {
			for (String key : sec.getKeys(false)) {
				try {
					long seconds = Long.parseLong(key);
					String msg = ChatColor.translateAlternateColorCodes('&',
							sec.getString(key, "&eGrace ends in %time%!"));
					warningIntervals.put(seconds, msg);
				} catch (NumberFormatException e) {
					getLogger().warning("Invalid warning interval: " + key);
				}
			}
		}
		// The built-in texts keep raw & codes; the timer translates every text again when it
		// broadcasts, so both forms display in colour.
		if (warningIntervals.isEmpty()) {
			warningIntervals.put(600L, "&6Grace ends in %time%!");
			warningIntervals.put(300L, "&eGrace ends in %time%!");
			warningIntervals.put(60L, "&cGrace ends in %time%!");
			warningIntervals.put(30L, "&4Grace ends in %time%!");
			warningIntervals.put(10L, "&4&lGrace ends in %time%!");
		}
	}

	/**
	 * Flag keys are lower-cased here, so the world step of isFlagEnabled ignores case in both
	 * world and flag names.
	 */
	private void loadWorldFlagDefaults() {
		worldFlagDefaults.clear();
		ConfigurationSection worldsSection = config.getConfigurationSection("worlds");
		if (worldsSection != null) {
			for (String worldName : worldsSection.getKeys(false)) {
				ConfigurationSection flagsSection = config.getConfigurationSection("worlds." + worldName + ".flags");
				if (flagsSection != null) {
					Map<String, Boolean> worldFlags = new HashMap<>();
					for (String flag : flagsSection.getKeys(false))
						worldFlags.put(flag.toLowerCase(), flagsSection.getBoolean(flag));
					worldFlagDefaults.put(worldName.toLowerCase(), worldFlags);
				}
			}
		}
	}

	/**
	 * Runs every 20 ticks (about once a second) from the first tick. It removes through the
	 * iterator so entries can be dropped while iterating. A player who is offline when their grace
	 * expires gets no notice; the entry is simply dropped.
	 */
	private void schedulePerPlayerGraceExpiryCheck() {
		new BukkitRunnable() {
			@Override
			public void run() {
				if (!perPlayerGraceEnabled && !graceStartsFromJoin)
					return;
				Iterator<Map.Entry<UUID, Long>> it = playerGraceEndTimes.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<UUID, Long> entry = it.next();
					UUID uuid = entry.getKey();
					long endTime = entry.getValue();
					if (System.currentTimeMillis() > endTime) {
						Player p = Bukkit.getPlayer(uuid);
						if (p != null && p.isOnline()) {
							p.sendTitle(ChatColor.RED + "Personal Grace Ended!", ChatColor.GOLD + "PVP is now enabled for you!", 10, 70, 20);
							p.sendMessage(ChatColor.RED + "YOUR PERSONAL GRACE HAS ENDED! PVP IS NOW ENABLED FOR YOU!");
							playSound(p, soundGraceEnd);
						}
						it.remove();
					}
				}
			}
		}.runTaskTimer(this, 0L, 20L);
	}


	/**
	 * Removes the placeholder expansion first, then stops the timer and writes all state to config
	 * before a single saveConfig.
	 */
	@Override
	public void onDisable() {
		if (placeholderExpansion != null) {
			placeholderExpansion.unregister();
		}

		cancelGraceTimer();
		// getGraceEndTime turns a paused grace into now plus the time left. The paused flag itself
		// is not written, so after a restart that grace counts down again.
		config.set("grace-end-time", graceActive ? getGraceEndTime() : 0L);
		config.set("grace-active", graceActive);
		savePerPlayerGraceData();
		saveExtraLifeData();
		saveConfig();
		getLogger().info("GracePlugin has been disabled!");
	}

	/**
	 * Clearing the section first drops players whose entries are no longer in the map, such as
	 * expired graces.
	 */
	private void savePerPlayerGraceData() {
		config.set("player-grace-data", null);
		for (Map.Entry<UUID, Long> e : playerGraceEndTimes.entrySet())
			config.set("player-grace-data." + e.getKey().toString(), e.getValue());
	}

	private void saveExtraLifeData() {
		config.set("extra-life-data", null);
		for (Map.Entry<UUID, Boolean> e : playerUsedExtraLife.entrySet())
			config.set("extra-life-data." + e.getKey().toString(), e.getValue());
	}

	/**
	 * Entries that have already expired are skipped, and keys that are not UUIDs are logged and
	 * ignored. Extra-life flags are loaded as stored, with no time check.
	 */
	private void loadPerPlayerGraceData() {
		playerGraceEndTimes.clear();
		if (config.contains("player-grace-data")) {
			ConfigurationSection sec = config.getConfigurationSection("player-grace-data");
			if (sec != null) {
				for (String k : sec.getKeys(false)) {
					try {
						UUID uuid = UUID.fromString(k);
						long end = sec.getLong(k);
						if (end > System.currentTimeMillis())
							playerGraceEndTimes.put(uuid, end);
					} catch (IllegalArgumentException ex) {
						getLogger().warning("Invalid UUID in player-grace-data: " + k);
					}
				}
			}
		}
		playerUsedExtraLife.clear();
		if (config.contains("extra-life-data")) {
			ConfigurationSection sec = config.getConfigurationSection("extra-life-data");
			if (sec != null) {
				for (String k : sec.getKeys(false)) {
					try {
						UUID uuid = UUID.fromString(k);
						boolean used = sec.getBoolean(k);
						playerUsedExtraLife.put(uuid, used);
					} catch (IllegalArgumentException ex) {
						getLogger().warning("Invalid UUID in extra-life-data: " + k);
					}
				}
			}
		}
	}

	/**
	 * reloadConfig discards unsaved in-memory config changes. Per-player grace and extra-life data
	 * are saved only in onDisable, so they are read back in onEnable and not here: a reload keeps
	 * the ones that are running.
	 */
	public void loadConfig() {
		// reloadConfig replaces the configuration object, so config must be fetched again
		// afterwards or it would keep the old values.
		reloadConfig();
		config = getConfig();
		graceDurationSeconds = config.getLong("grace-duration-seconds", 300L);
		autoStartDurationSeconds = config.getLong("auto-start-duration-seconds", 120L);
		perPlayerGraceEnabled = config.getBoolean("per-player-grace-enabled", false);
		perPlayerGraceDuration = config.getLong("per-player-grace-duration", 300L);
		noDamageEverything = config.getBoolean("no-damage-everything", false);
		graceStartsFromJoin = config.getBoolean("grace-starts-from-join", false);
		extraLifeEnabled = config.getBoolean("extra-life-enabled", false);
		noHungerLoss = config.getBoolean("no-hunger-loss", false);

		// Load deathban options
		deathbanReason = config.getString("deathban.banreason", "You have been eliminated!");
		deathbanDelay = config.getInt("deathban.ban-delay", 60);
		spectatorAfterDeath = config.getBoolean("deathban.spectator-after-death", true);
		deathbanTime = config.getLong("deathban.ban-time", 2629800);
		deathbanIP = config.getBoolean("deathban.ban-ip", false);
		deathbanIgnorePermission = config.getBoolean("deathban.ignore-permission", false);

		loadSounds();
		loadWarningIntervals();
		loadWorldFlagDefaults();
	}

	/**
	 * Fills one entry for every name in FLAG_NAMES, so defaultFlagValues always has all the known
	 * flags after it runs.
	 */
	private void loadDefaultFlags() {
		defaultFlagValues.clear();
		for (String flag : FLAG_NAMES) {
			boolean value = config.getBoolean("default-flags." + flag, true);
			defaultFlagValues.put(flag, value);
		}
	}

	/**
	 * Copies the bundled grace.yml into the data folder the first time, then loads it; the file
	 * holds global flags and regions.
	 */
	private void loadGraceYml() {
		graceYmlFile = new File(getDataFolder(), "grace.yml");
		if (!graceYmlFile.exists())
			saveResource("grace.yml", false);
		graceYml = YamlConfiguration.loadConfiguration(graceYmlFile);
	}

	/**
	 * Afterwards the map holds every flag in FLAG_NAMES, plus any extra keys found in grace.yml.
	 * File values take precedence over the config defaults.
	 */
	public void loadGlobalFlags() {
		globalFlags.clear();

		// Load flags from grace.yml if present (keys are case-insensitive)
		if (graceYml.contains("global-flags")) {
			ConfigurationSection sec = graceYml.getConfigurationSection("global-flags");
			if (sec != null) {
				for (String key : sec.getKeys(false))
					globalFlags.put(key.toLowerCase(), sec.getBoolean(key));
			}
		}

		// Ensure all known flags exist in map using the lowercase key, falling back to config defaults if missing
		for (String flag : FLAG_NAMES) {
			String k = flag.toLowerCase();
			if (!globalFlags.containsKey(k))
				globalFlags.put(k, defaultFlagValues.getOrDefault(flag, true));
		}
	}

	/**
	 * A failed save is logged and the error is not rethrown, so the in-memory flags and regions
	 * stay as they are.
	 */
	public void saveGraceYml() {
		try {
			graceYml.save(graceYmlFile);
		} catch (IOException e) {
			getLogger().severe("Could not save grace.yml!");
			e.printStackTrace();
		}
	}

	/**
	 * The grace command must be declared in the plugin descriptor, because getCommand returns null
	 * for a command that is not declared there.
	 */
	private void registerEventsAndCommands() {
		getServer().getPluginManager().registerEvents(this, this);
		commandHandler = new CommandHandler(this);
		getCommand("grace").setExecutor(commandHandler);
		getCommand("grace").setTabCompleter(commandHandler);
	}

	/**
	 * & colour codes are translated once here. Later changes to the config take effect only if
	 * this runs again.
	 */
	public void initializeMessages() {
		graceEndTitle = ChatColor.translateAlternateColorCodes('&',
				config.getString("messages.grace-end-title", "&4Grace Period Ended!"));
		graceEndSubtitle = ChatColor.translateAlternateColorCodes('&',
				config.getString("messages.grace-end-subtitle", "&ePVP is now enabled!"));
		graceEndMessage = ChatColor.translateAlternateColorCodes('&',
				config.getString("messages.grace-end-message", "&cGrace period has ended! PVP is now enabled."));
		pvpDisabledMessage = ChatColor.translateAlternateColorCodes('&',
				config.getString("messages.pvp-disabled-message", "&cPVP is disabled!"));
		graceActiveAlreadyMessage = ChatColor.translateAlternateColorCodes('&',
				config.getString("messages.grace-active-already", "&cGrace period is already active!"));
		noPermissionMessage = ChatColor.translateAlternateColorCodes('&',
				config.getString("messages.no-permission", "&cYou don't have permission to use this command!"));
		graceStartedMessage = ChatColor.translateAlternateColorCodes('&',
				config.getString("messages.grace-started", "&aGrace period started for %time%!"));
		configReloadedMessage = ChatColor.translateAlternateColorCodes('&',
				config.getString("messages.config-reloaded", "&aGrace plugin config reloaded!"));
		graceStoppedMessage = ChatColor.translateAlternateColorCodes('&',
				config.getString("messages.grace-stopped", "&cGrace period has been stopped!"));
	}

	/**
	 * The world name is used as given, with its case, unlike the lower-cased keys in
	 * worldFlagDefaults. A world missing from the config reads as disabled.
	 */
	public boolean isGraceEnabledForWorld(String worldName) {
		return config.getBoolean("worlds." + worldName + ".grace-enabled", false);
	}


	/**
	 * A world with no duration key falls back to the current graceDurationSeconds.
	 */
	public long getGraceDurationForWorld(String worldName) {
		return config.getLong("worlds." + worldName + ".duration", graceDurationSeconds);
	}

	/**
	 * Returns false once the end time has passed, even before the timer's next tick ends the
	 * grace. Because it uses getGraceEndTime, a paused grace still counts as active.
	 */
	public boolean isGraceActiveForWorld(World world) {
		if (!graceActive)
			return false;
		if (System.currentTimeMillis() > getGraceEndTime())
			return false;
		return isGraceEnabledForWorld(world.getName());
	}

	/**
	 * When either personal mode is on, only the personal grace counts and the world-wide grace is
	 * ignored.
	 */
	public boolean isGraceActiveForPlayer(Player player) {
		if (!perPlayerGraceEnabled && !graceStartsFromJoin)
			return isGraceActiveForWorld(player.getWorld());
		return isPlayerGraceActive(player);
	}

	/**
	 * Lookup order is the grace.yml value, then the config default, then true for a flag unknown
	 * to both.
	 */
	public boolean isGlobalFlagEnabled(String flag) {
		// Normalize flag key because globalFlags stores lowercase keys
		return globalFlags.getOrDefault(flag.toLowerCase(), defaultFlagValues.getOrDefault(flag.toLowerCase(), true));
	}

	// Get per-world flag default or fall back to the configured default
	public boolean getWorldFlagDefault(String worldName, String flag) {
		Map<String, Boolean> wfd = worldFlagDefaults.get(worldName.toLowerCase());
		if (wfd != null && wfd.containsKey(flag.toLowerCase()))
			return wfd.get(flag.toLowerCase());
		return defaultFlagValues.getOrDefault(flag.toLowerCase(), true);
	}

	// --- Flag precedence: Region-specific > World-level > Global ---
	// Check region-specific flag (returns Optional.empty() if no containing region sets it)
	public Optional<Boolean> getRegionFlagValue(Location loc, String flag) {
		if (graceYml == null || !graceYml.contains("regions"))
			return Optional.empty();

		ConfigurationSection regionsSec = graceYml.getConfigurationSection("regions");
		if (regionsSec == null)
			return Optional.empty();

		for (String region : regionsSec.getKeys(false)) {
			String base = "regions." + region;
			String worldName = graceYml.getString(base + ".world");
			if (worldName == null)
				continue;
			if (loc.getWorld() == null)
				continue;
			if (!loc.getWorld().getName().equals(worldName))
				continue;

			int minX = graceYml.getInt(base + ".min.x");
			int minY = graceYml.getInt(base + ".min.y");
			int minZ = graceYml.getInt(base + ".min.z");
			int maxX = graceYml.getInt(base + ".max.x");
			int maxY = graceYml.getInt(base + ".max.y");
			int maxZ = graceYml.getInt(base + ".max.z");

			if (loc.getBlockX() >= minX && loc.getBlockX() <= maxX && loc.getBlockY() >= minY && loc.getBlockY() <= maxY
					&& loc.getBlockZ() >= minZ && loc.getBlockZ() <= maxZ) {
				String flagPath = base + ".flags." + flag.toLowerCase();
				if (graceYml.contains(flagPath))
					return Optional.of(graceYml.getBoolean(flagPath));
			}
		}
		return Optional.empty();
	}

	// Location-aware flag check (uses region override first,
	// then world default, then global)
	private boolean isFlagEnabled(Location loc, String flag) {
		Optional<Boolean> regionVal = getRegionFlagValue(loc, flag);
		if (regionVal.isPresent())
			return regionVal.get();

		World w = loc.getWorld();
		if (w != null) {
			Map<String, Boolean> wfd = worldFlagDefaults.get(w.getName().toLowerCase());
			if (wfd != null && wfd.containsKey(flag.toLowerCase()))
				return wfd.get(flag.toLowerCase());
		}

		return isGlobalFlagEnabled(flag);
	}

	// Get the region name of the player's current location, or "none"
	public String getPlayerCurrentRegion(Player player) {
		Location loc = player.getLocation();
		if (graceYml == null || !graceYml.contains("regions"))
			return "none";

		ConfigurationSection regionsSec = graceYml.getConfigurationSection("regions");
		if (regionsSec == null)
			return "none";

		for (String region : regionsSec.getKeys(false)) {
			String base = "regions." + region;
			String worldName = graceYml.getString(base + ".world");
			if (worldName == null)
				continue;
			if (loc.getWorld() == null)
				continue;
			if (!loc.getWorld().getName().equals(worldName))
				continue;

			int minX = graceYml.getInt(base + ".min.x");
			int minY = graceYml.getInt(base + ".min.y");
			int minZ = graceYml.getInt(base + ".min.z");
			int maxX = graceYml.getInt(base + ".max.x");
			int maxY = graceYml.getInt(base + ".max.y");
			int maxZ = graceYml.getInt(base + ".max.z");

			if (loc.getBlockX() >= minX && loc.getBlockX() <= maxX && loc.getBlockY() >= minY && loc.getBlockY() <= maxY
					&& loc.getBlockZ() >= minZ && loc.getBlockZ() <= maxZ)
				return region;
		}
		return "none";
	}

	/**
	 * Volume and pitch come from the config, are shared by every sound, and the sound plays at the
	 * player's own location.
	 */
	private void playSound(Player p, Sound s) {
		if (s != null)
			p.playSound(p.getLocation(), s, soundVolume, soundPitch);
	}

	private void playSoundAll(Sound s) {
		if (s != null)
			for (Player p : Bukkit.getOnlinePlayers())
				playSound(p, s);
	}

	// Event handlers (using location-aware flags)
	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
		// Entities that are not living return here, so damage to them is never checked.
		if (!(event.getEntity() instanceof LivingEntity))
			return;
		Entity damager = event.getDamager();
		Entity damaged = event.getEntity();

		if (damager instanceof Projectile proj) {
			if (proj.getShooter() instanceof Entity shooter)
				damager = shooter;
		}

		if (noDamageEverything && damaged instanceof Player p && isGraceActiveForPlayer(p)) {
			event.setCancelled(true);
			return;
		}

		// The PvP flag is checked before grace, so a region that forbids PvP blocks it even when
		// no grace is running.
		if (damager instanceof Player p1 && damaged instanceof Player p2) {
			final boolean pvpFlag = isFlagEnabled(damaged.getLocation(), "allow-pvp");
			if (!pvpFlag) {
				event.setCancelled(true);
				sendCooldownMessage(p1, pvpDisabledMessage, true);
				return;
			}
			if (perPlayerGraceEnabled || graceStartsFromJoin) {
				boolean p1Active = isPlayerGraceActive(p1);
				boolean p2Active = isPlayerGraceActive(p2);
				if (p1Active || p2Active) {
					event.setCancelled(true);
					sendCooldownMessage(p1, ChatColor.RED + "PVP is disabled during personal grace period!", true);
					return;
				}
			}
			if (!perPlayerGraceEnabled && !graceStartsFromJoin) {
				if (isGraceActiveForWorld(damaged.getWorld())) {
					event.setCancelled(true);
					sendCooldownMessage(p1, ChatColor.RED + "PVP is disabled during grace period!", true);
					return;
				}
			}
		}

		if (damager instanceof Player p1 && !(damaged instanceof Player)) {
			final boolean mobAllowed = isFlagEnabled(damaged.getLocation(), "allow-mob-damage");
			if (!mobAllowed) {
				event.setCancelled(true);
				sendCooldownMessage(p1, ChatColor.RED + "Mob damage is disabled here.", true);
			}
		}
	}

	/**
	 * With personal grace active, every kind of damage to the player is cancelled, whether or not
	 * no-damage-everything is set. Otherwise the allow-player-damage flag at the player's location
	 * decides.
	 */
	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onEntityDamage(EntityDamageEvent event) {
		Entity entity = event.getEntity();
		if (entity instanceof Player player) {
			if (noDamageEverything && isGraceActiveForPlayer(player)) {
				event.setCancelled(true);
				return;
			}
			if (perPlayerGraceEnabled || graceStartsFromJoin) {
				if (isPlayerGraceActive(player)) {
					event.setCancelled(true);
					return;
				}
			}
			final boolean playerDamageAllowed = isFlagEnabled(entity.getLocation(), "allow-player-damage");
			if (!playerDamageAllowed)
				event.setCancelled(true);
		}
	}

	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onCreatureSpawn(CreatureSpawnEvent event) {
		// CUSTOM spawns are exempt, so spawns made through the API are never blocked by the flag.
		if (event.getSpawnReason() == CreatureSpawnEvent.SpawnReason.CUSTOM)
			return;
		final boolean mobSpawningAllowed = isFlagEnabled(event.getLocation(), "allow-mob-spawning");
		if (!mobSpawningAllowed)
			event.setCancelled(true);
	}

	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onBlockBreak(BlockBreakEvent event) {
		final boolean allowed = isFlagEnabled(event.getBlock().getLocation(), "allow-block-breaking");
		if (!allowed) {
			event.setCancelled(true);
			sendCooldownMessage(event.getPlayer(), ChatColor.RED + "Block breaking is disabled here.", true);
		}
	}

	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onBlockPlace(BlockPlaceEvent event) {
		final boolean allowed = isFlagEnabled(event.getBlock().getLocation(), "allow-block-placing");
		if (!allowed) {
			event.setCancelled(true);
			sendCooldownMessage(event.getPlayer(), ChatColor.RED + "Block placing is disabled here.", true);
		}
	}

	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onPlayerDropItem(PlayerDropItemEvent event) {
		final boolean allowed = isFlagEnabled(event.getPlayer().getLocation(), "allow-item-drop");
		if (!allowed) {
			event.setCancelled(true);
			sendCooldownMessage(event.getPlayer(), ChatColor.RED + "You cannot drop items here.", true);
		}
	}

	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onEntityPickupItem(EntityPickupItemEvent event) {
		if (!(event.getEntity() instanceof Player p))
			return;
		final boolean allowed = isFlagEnabled(event.getEntity().getLocation(), "allow-item-pickup");
		if (!allowed)
			event.setCancelled(true);
	}

	/**
	 * The first word loses its slash and is lower-cased, so "/Home set" becomes "home". It is
	 * blocked only when allow-commands is false here and the word is in blocked-commands; list
	 * entries must be lower case to match.
	 */
	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
		Player player = event.getPlayer();
		String command = event.getMessage().split(" ")[0].toLowerCase().substring(1);
		List<String> blockedCommands = config.getStringList("blocked-commands");
		final boolean commandsAllowed = isFlagEnabled(player.getLocation(), "allow-commands");
		if (!commandsAllowed && blockedCommands.contains(command)) {
			event.setCancelled(true);
			player.sendMessage(ChatColor.RED + "You cannot use that command here.");
			playSound(player, soundActionBlocked);
		}
	}

	/**
	 * Hunger is frozen only while the player has grace by isGraceActiveForPlayer's rules.
	 */
	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onFoodLevelChange(FoodLevelChangeEvent event) {
		if (noHungerLoss && event.getEntity() instanceof Player p) {
			if (isGraceActiveForPlayer(p)) {
				event.setCancelled(true);
			}
		}
	}

	// Player join logic
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event) {
		Player player = event.getPlayer();
		handleFlight(player, player.getLocation());

		if ((perPlayerGraceEnabled || graceStartsFromJoin) && !playerGraceEndTimes.containsKey(player.getUniqueId())) {
			startPerPlayerGrace(player);
			player.sendMessage(ChatColor.GOLD + "Personal grace period started! Time: " + formatTime(perPlayerGraceDuration));
		}

		if (!perPlayerGraceEnabled && !graceStartsFromJoin) {
			if (isGraceActiveForWorld(player.getWorld())) {
				long remaining = (getGraceEndTime() - System.currentTimeMillis()) / 1000;
				if (remaining > 0)
					player.sendMessage(ChatColor.GOLD + "Grace period is active! Time remaining: " + formatTime(remaining));
			}
		}

		if (perPlayerGraceEnabled || graceStartsFromJoin) {
			long pr = getPlayerGraceRemaining(player);
			if (pr > 0) {
				player.sendMessage(ChatColor.GOLD + "Personal grace period is active! Time remaining: " + formatTime(pr));
			}
		}

		// Late joiners see the boss bar only while a grace timer is running, because the bar is
		// null otherwise.
		if (bossBar != null)
			bossBar.addPlayer(player);

		// Initialize extra life data for new players
		if (extraLifeEnabled && !playerUsedExtraLife.containsKey(player.getUniqueId())) {
			playerUsedExtraLife.put(player.getUniqueId(), false);
		}
	}

	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent event) {
		if (bossBar != null)
			bossBar.removePlayer(event.getPlayer());
	}

	/**
	 * Moves within the same block return early, so head turning and small steps cost no flag
	 * lookups.
	 */
	@EventHandler
	public void onPlayerMove(PlayerMoveEvent event) {
		if (event.getFrom().getBlockX() == event.getTo().getBlockX()
				&& event.getFrom().getBlockY() == event.getTo().getBlockY()
				&& event.getFrom().getBlockZ() == event.getTo().getBlockZ())
			return;
		handleFlight(event.getPlayer(), event.getTo());
	}

	/**
	 * Comprehensive death handler supporting extra lives and deathbans
	 */
	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onPlayerDeath(PlayerDeathEvent event) {
		Player player = event.getEntity();
		UUID playerId = player.getUniqueId();

		// Check whether the player is under grace (per-player or world-wide)
		boolean hasGrace = isGraceActiveForPlayer(player);

		// If extra life is enabled and player has grace
		if (extraLifeEnabled && hasGrace) {
			boolean usedExtraLife = playerUsedExtraLife.getOrDefault(playerId, false);

			// The first death under grace keeps the inventory and level and drops nothing. The
			// respawn and the used mark happen one tick later, so a player who is offline by then
			// is not marked as having used it.
			if (!usedExtraLife) {
				// Player gets their extra life!
				event.setDeathMessage(null); // Remove death message
				event.setKeepInventory(true);
				event.getDrops().clear();
				event.setKeepLevel(true); // Keep XP level
				event.setDroppedExp(0); // Don't drop experience

				// Schedule respawn
				new BukkitRunnable() {
					@Override
					public void run() {
						if (player.isOnline()) {
							// Respawn the player
							player.spigot().respawn();

							// Heal to full health
							player.setHealth(player.getMaxHealth());
							player.setFoodLevel(20);
							player.setSaturation(20f);

							// Mark that player used their extra life
							playerUsedExtraLife.put(playerId, true);

							// Notify the player
							player.sendMessage(ChatColor.GOLD + "You used your extra life! Be more careful next time!");

							// Broadcast a message
							for (Player p : Bukkit.getOnlinePlayers()) {
								if (!p.equals(player)) {
									p.sendMessage(ChatColor.YELLOW + player.getName() + " used their extra life during the grace period!");
								}
							}
						}
					}
				}.runTaskLater(this, 1L); // 1 tick delay

				return;
			}
			// If they already used their extra life, continue to deathban
		}

		// Deathban logic (only if player had grace and no extra life was granted)
		if (hasGrace) {
			// Store necessary data for deathban
			final String playerName = player.getName();
			// The name and IP are captured now because the player may have left before the delayed
			// ban runs.
			final String playerIP = player.getAddress() != null ? player.getAddress().getAddress().getHostAddress() : null;

			// Apply deathban after delay
			new BukkitRunnable() {
				@Override
				public void run() {
					Date unbanDate = null;
					// Example: the default 2629800 seconds times 1000 puts the unban date about
					// 30.4 days ahead.
					if (deathbanTime > 0) {
						unbanDate = new Date(System.currentTimeMillis() + (deathbanTime * 1000L));
					}

					// IP Ban via Bukkit's banlist
					if (deathbanIP && playerIP != null) {
						Bukkit.getBanList(BanList.Type.IP).addBan(playerIP, deathbanReason, unbanDate, null);
					}

					// Name ban via Bukkit's banlist
					Bukkit.getBanList(BanList.Type.NAME).addBan(playerName, deathbanReason, unbanDate, null);

					// Handle spectator mode or kick
					Player onlinePlayer = Bukkit.getPlayer(playerId);
					// Spectator mode gives the player 100 ticks (about 5 seconds) before the kick;
					// otherwise the kick is immediate. A player already offline is only banned.
					if (onlinePlayer != null && onlinePlayer.isOnline()) {
						if (spectatorAfterDeath) {
							onlinePlayer.setGameMode(GameMode.SPECTATOR);
							// Kick after spectator mode
							new BukkitRunnable() {
								@Override
								public void run() {
									if (onlinePlayer.isOnline()) {
										onlinePlayer.kickPlayer(deathbanReason);
									}
								}
							}.runTaskLater(GracePlugin.this, 100); // 5 second delay
						} else {
							// Kick immediately
							onlinePlayer.kickPlayer(deathbanReason);
						}
					}

					// Broadcast deathban message
					Bukkit.broadcastMessage(ChatColor.RED + playerName + " was deathbanned: " + deathbanReason);
				}
			}.runTaskLater(this, deathbanDelay * 20L);
		}
	}

	/**
	 * Needs the grace.tools permission and a right-click on a block with a selector tool.
	 * Cancelling the event stops the tool from being used on the block as normal.
	 */
	@EventHandler
	public void onPlayerInteract(PlayerInteractEvent event) {
		Player player = event.getPlayer();
		if (!player.hasPermission("grace.tools"))
			return;
		ItemStack item = event.getItem();
		if (item == null || !isPluginTool(item))
			return;

		if (event.getAction().toString().contains("RIGHT_CLICK_BLOCK") && event.getClickedBlock() != null) {
			Location loc = event.getClickedBlock().getLocation();
			UUID uuid = player.getUniqueId();
			// A player with no selection gets a fresh two-slot array, which is stored after one
			// corner is set.
			Location[] sel = regionSelections.getOrDefault(uuid, new Location[2]);

			if (item.isSimilar(woodenPickaxe)) {
				sel[0] = loc;
				player.sendMessage(ChatColor.GREEN + "Selected corner 1 at " + formatLocation(loc));
			} else if (item.isSimilar(woodenShovel)) {
				sel[1] = loc;
				player.sendMessage(ChatColor.GREEN + "Selected corner 2 at " + formatLocation(loc));
			}
			regionSelections.put(uuid, sel);
			event.setCancelled(true);
		}
	}

	/**
	 * Requires both the wooden material and the exact display name, so an ordinary wooden pickaxe
	 * or shovel is never treated as a tool.
	 */
	private boolean isPluginTool(ItemStack item) {
		if (item == null || !item.hasItemMeta() || item.getItemMeta() == null)
			return false;
		String name = item.getItemMeta().getDisplayName();
		if (name == null)
			return false;
		if (item.getType() == Material.WOODEN_PICKAXE)
			return name.equals(woodenPickaxe.getItemMeta().getDisplayName());
		if (item.getType() == Material.WOODEN_SHOVEL)
			return name.equals(woodenShovel.getItemMeta().getDisplayName());
		return false;
	}

	/**
	 * One 3000 ms window per player, shared by every message that goes through here. A suppressed
	 * call sends no sound and does not restart the window. Example: sent at 0 ms, suppressed at
	 * 2500 ms, sent again at 3001 ms.
	 */
	private void sendCooldownMessage(Player player, String message, boolean playSound) {
		long now = System.currentTimeMillis();
		UUID uuid = player.getUniqueId();
		if (lastMessageTime.containsKey(uuid) && now - lastMessageTime.get(uuid) <= 3000) {
			return;
		}
		player.sendMessage(message);
		if (playSound)
			playSound(player, soundActionBlocked);
		lastMessageTime.put(uuid, now);
	}

	// ---------------------------
	// Public grace API
	// ---------------------------

	public void startPerPlayerGrace(Player player) {
		UUID uuid = player.getUniqueId();
		if (playerGraceEndTimes.containsKey(uuid))
			return;
		long endTime = System.currentTimeMillis() + (perPlayerGraceDuration * 1000);
		playerGraceEndTimes.put(uuid, endTime);
	}

	/**
	 * Integer division rounds down: 1500 ms left gives 1 (active), while 999 ms left gives 0
	 * (inactive).
	 */
	public long getPlayerGraceRemaining(Player player) {
		UUID uuid = player.getUniqueId();
		if (!playerGraceEndTimes.containsKey(uuid))
			return 0;
		long endTime = playerGraceEndTimes.get(uuid);
		long remaining = (endTime - System.currentTimeMillis()) / 1000;
		return Math.max(0, remaining);
	}

	public boolean isPlayerGraceActive(Player player) {
		return getPlayerGraceRemaining(player) > 0;
	}

	/**
	 * Creative and spectator players are left alone. The flight setting is written only when it
	 * differs, and a player who is flying where flight is not allowed is brought out of flight.
	 */
	private void handleFlight(Player player, Location loc) {
		if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR)
			return;
		boolean canFly = isFlagEnabled(loc, "allow-flight");
		if (canFly != player.getAllowFlight()) {
			player.setAllowFlight(canFly);
			if (!canFly && player.isFlying())
				player.setFlying(false);
		}
	}

	/**
	 * Overwrites any grace already running: sets the end time, unpauses, re-arms every warning,
	 * restarts the timer and bar, broadcasts, then saves the end time and the active flag.
	 */
	public void startGracePeriod(CommandSender sender, World world, long durationSeconds) {
		graceActive = true;
		graceDurationSeconds = durationSeconds;
		graceEndTime = System.currentTimeMillis() + (durationSeconds * 1000);
		gracePaused = false;
		warningsSent.clear();
		startGraceTimer();
		String formattedTime = formatTime(graceDurationSeconds);
		String msg = graceStartedMessage.replace("%time%", formattedTime);
		Bukkit.broadcastMessage(msg);
		playSoundAll(soundGraceStart);
		config.set("grace-end-time", graceEndTime);
		config.set("grace-active", graceActive);
		saveConfig();
	}

	/**
	 * Ends the grace like endGracePeriod does, but with a different title and message and without
	 * the end broadcast.
	 */
	public void stopGracePeriod() {
		graceActive = false;
		graceEndTime = 0;
		gracePaused = false;
		cancelGraceTimer();
		for (Player p : Bukkit.getOnlinePlayers()) {
			p.sendTitle(ChatColor.RED + "Grace Stopped!", ChatColor.GOLD + "PVP is now enabled!", 10, 70, 20);
			p.sendMessage(graceStoppedMessage);
		}
		playSoundAll(soundGraceEnd);
		config.set("grace-active", false);
		config.set("grace-end-time", 0);
		saveConfig();
	}

	/**
	 * This is a no-op unless global grace is active. The total duration grows along with the end
	 * time so that the bar's ratio stays consistent. While paused the stored time left grows
	 * instead, and resume goes on from it.
	 */
	public void extendGracePeriod(long additionalSeconds) {
		if (!graceActive)
			return;
		if (gracePaused)
			gracePausedTime += additionalSeconds * 1000;
		else
			graceEndTime += additionalSeconds * 1000;
		graceDurationSeconds += additionalSeconds;
		config.set("grace-end-time", getGraceEndTime());
		saveConfig();
	}

	public void reduceGracePeriod(long reduceSeconds) {
		if (!graceActive)
			return;
		// If the new end is at or before now, grace ends at once with the full end broadcast.
		// Otherwise only the end time (while paused, the stored time left) is moved and saved.
		long newEndTime = getGraceEndTime() - (reduceSeconds * 1000);
		if (newEndTime <= System.currentTimeMillis())
			endGracePeriod();
		else {
			if (gracePaused)
				gracePausedTime -= reduceSeconds * 1000;
			graceEndTime = newEndTime;
			config.set("grace-end-time", graceEndTime);
			saveConfig();
		}
	}

	public void startGraceTimer() {
		cancelGraceTimer();
		// The boss bar is recreated whenever the timer starts (start, resume, a grace restored on
		// enable), as cancelGraceTimer removes it. Players who join later are added in
		// onPlayerJoin only while the bar exists.
		bossBar = Bukkit.createBossBar(getBossBarTitle(), BarColor.RED, BarStyle.SOLID);
		for (Player p : Bukkit.getOnlinePlayers())
			bossBar.addPlayer(p);
		bossBar.setProgress(1.0);
		graceTimer = new BukkitRunnable() {
			@Override
			public void run() {
				// Pause cancels this timer and resume starts a new one, so a paused tick does
				// nothing.
				if (gracePaused)
					return;
				// Whole seconds, rounded down; the grace ends on the first tick with less than one
				// second left.
				long timeLeft = (graceEndTime - System.currentTimeMillis()) / 1000;
				if (timeLeft <= 0) {
					endGracePeriod();
					cancel();
					return;
				}
				boolean warned = false;
				for (Map.Entry<Long, String> entry : warningIntervals.entrySet()) {
					long warnTime = entry.getKey();
					// A warning fires once, when the remaining time first drops to or below its
					// threshold. warningsSent is cleared only in startGracePeriod, so an extend
					// does not re-arm warnings that have already fired. Thresholds crossed in the
					// same tick (a start shorter than several of them) give one broadcast.
					if (timeLeft <= warnTime && !warningsSent.contains(warnTime)) {
						if (!warned) {
							String msg = entry.getValue().replace("%time%", formatTime(timeLeft));
							Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&', msg));
							playSoundAll(soundWarning);
						}
						warned = true;
						warningsSent.add(warnTime);
					}
				}
				if (bossBar != null) {
					// Example: 150 seconds left of 300 gives 0.5. Clamping keeps the value within
					// what setProgress accepts, including the infinity that a duration of 0 would
					// produce.
					bossBar.setProgress(Math.max(0, Math.min(1, (double) timeLeft / graceDurationSeconds)));
					bossBar.setTitle(getBossBarTitle());
				}
			}
		};
		// Starts at once and then runs every 20 ticks.
		graceTimer.runTaskTimer(this, 0L, 20L);
	}

	/**
	 * In either personal mode the title is fixed text, since each player's time differs.
	 */
	private String getBossBarTitle() {
		if (perPlayerGraceEnabled || graceStartsFromJoin) {
			return ChatColor.RED + "Per-Player Grace Active";
		} else {
			long timeLeft = (getGraceEndTime() - System.currentTimeMillis()) / 1000;
			if (graceActive && timeLeft > 0)
				return ChatColor.RED + "Grace Period Ends In: " + formatTime(timeLeft);
			return ChatColor.RED + "Grace Period Active";
		}
	}

	/**
	 * Safe to call with nothing running; it also removes the bar from every player who can see it.
	 */
	public void cancelGraceTimer() {
		if (graceTimer != null) {
			graceTimer.cancel();
			graceTimer = null;
		}
		if (bossBar != null) {
			bossBar.removeAll();
			bossBar = null;
		}
	}

	/**
	 * Reached from the timer's final tick and from reduceGracePeriod. Clears the running state
	 * first, then notifies, then saves the cleared state.
	 */
	private void endGracePeriod() {
		graceActive = false;
		graceEndTime = 0;
		gracePaused = false;
		cancelGraceTimer();
		for (Player p : Bukkit.getOnlinePlayers()) {
			p.sendTitle(graceEndTitle, graceEndSubtitle, 10, 70, 20);
			p.sendMessage(ChatColor.RED + "GRACE IS OVER! PVP IS ENABLED!");
		}
		playSoundAll(soundGraceEnd);
		Bukkit.broadcastMessage(graceEndMessage);
		config.set("grace-active", false);
		config.set("grace-end-time", 0);
		saveConfig();
	}

	/**
	 * Negative input shows as 0. Example: 3725 gives hours 1, minutes 62 - 60 = 2 and seconds 3725
	 * - 3600 - 120 = 5. Example: 90 gives "1 minute(s) and 30 second(s)".
	 */
	public String formatTime(long seconds) {
		if (seconds < 0)
			seconds = 0;
		long hours = TimeUnit.SECONDS.toHours(seconds);
		long minutes = TimeUnit.SECONDS.toMinutes(seconds) - TimeUnit.HOURS.toMinutes(hours);
		long secs = seconds - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);
		if (hours > 0)
			return String.format("%d hour(s), %d minute(s), %d second(s)", hours, minutes, secs);
		if (minutes > 0)
			return String.format("%d minute(s) and %d second(s)", minutes, secs);
		return String.format("%d second(s)", secs);
	}

	public String formatLocation(Location loc) {
		return String.format("X:%d Y:%d Z:%d", loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
	}

	/**
	 * Static because the tool fields call it from their initializers. If no meta is available, the
	 * tool keeps no name and never matches isPluginTool.
	 */
	private static ItemStack createTool(Material mat, String name) {
		ItemStack tool = new ItemStack(mat);
		ItemMeta meta = tool.getItemMeta();
		if (meta != null) {
			meta.setDisplayName(name);
			tool.setItemMeta(meta);
		}
		return tool;
	}

	// ---------------------------
	// Getters and setters
	// ---------------------------
	public boolean isGraceActive() {
		return graceActive;
	}

	public boolean isGracePaused() {
		return gracePaused;
	}

	/**
	 * While paused the clock stands still, so the end time reads as now plus the time left stored
	 * at pause.
	 */
	public long getGraceEndTime() {
		return gracePaused ? System.currentTimeMillis() + gracePausedTime : graceEndTime;
	}

	public long getGraceDurationSeconds() {
		return graceDurationSeconds;
	}

	public long getGracePausedTime() {
		return gracePausedTime;
	}

	public FileConfiguration getGraceConfig() {
		return config;
	}

	public FileConfiguration getGraceYml() {
		return graceYml;
	}

	/**
	 * Returns the live map, not a copy, so changes made through it affect the flag checks at once.
	 */
	public Map<String, Boolean> getGlobalFlags() {
		return globalFlags;
	}

	/**
	 * Also the live map; corner arrays placed here are the same ones that onPlayerInteract writes
	 * to.
	 */
	public Map<UUID, Location[]> getRegionSelections() {
		return regionSelections;
	}

	public ItemStack getWoodenPickaxe() {
		return woodenPickaxe;
	}

	public ItemStack getWoodenShovel() {
		return woodenShovel;
	}

	public String getNoPermissionMessage() {
		return noPermissionMessage;
	}

	public String getGraceActiveAlreadyMessage() {
		return graceActiveAlreadyMessage;
	}

	public String getConfigReloadedMessage() {
		return configReloadedMessage;
	}

	public String getGraceStoppedMessage() {
		return graceStoppedMessage;
	}

	/**
	 * These setters only store values; they touch neither the timer, the boss bar nor the config.
	 * A paused timer tick returns early anyway.
	 */
	public void setGracePaused(boolean paused) {
		this.gracePaused = paused;
	}

	public void setGracePausedTime(long pausedTime) {
		this.gracePausedTime = pausedTime;
	}

	public void setGraceEndTime(long graceEndTime) {
		this.graceEndTime = graceEndTime;
	}

}

// Stand-in (not a real server): a console server that loads plug-in jars, ticks 20 times a second on one main
// thread, and turns console lines into commands and the events that players' actions fire.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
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
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scheduler.BukkitRunnable;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

public class StandInServer implements Server {
    private static final double HIT_DAMAGE = 4;

    /** A mob standing by the other side of a hit, or spawned by `spawn`. */
    record Mob(String type, Location location) implements LivingEntity {
        @Override
        public Location getLocation() {
            return location;
        }

        @Override
        public String toString() {
            return type;
        }
    }

    record Arrow(ProjectileSource shooter, Location location) implements Projectile {
        @Override
        public ProjectileSource getShooter() {
            return shooter;
        }

        @Override
        public Location getLocation() {
            return location;
        }
    }

    private final File folder;
    private final PrintStream out;
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final PluginManager pluginManager = new PluginManager();
    private final List<World> worlds = List.of(new World("world"), new World("world_nether"), new World("world_the_end"));
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<BossBar> bossBars = new ArrayList<>();
    private final Map<BanList.Type, BanList> banLists = new EnumMap<>(BanList.Type.class);
    private final Set<String> ops = new HashSet<>();
    private int nextPort = 50000;
    private volatile boolean running = true;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        for (BanList.Type type : BanList.Type.values())
            banLists.put(type, new BanList());
        BukkitRunnable.cancelAll();
        Bukkit.setServer(this);
    }

    /** Usage: java -jar standin-server.jar [server folder]; loads the jars in its plugins/ and reads lines from standard input. */
    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "server");
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        StandInServer server = new StandInServer(folder, System.out);
        // Jars load in file-name order; Bukkit orders them by depend and softdepend instead.
        server.load(jars == null ? List.of() : Arrays.stream(jars).sorted().toList());
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null;) {
                    String l = line;
                    server.submit(() -> server.line(l));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            server.submit(() -> server.line("stop"));
        });
        reader.setDaemon(true);
        reader.start();
        server.run();
    }

    /** Loads the PlaceholderAPI stand-in and each plug-in (a jar or a folder holding plugin.yml), then enables them in that order. */
    public void load(List<File> pluginFiles) throws Exception {
        PlaceholderAPIPlugin papi = new PlaceholderAPIPlugin();
        commands.put("papi", new PluginCommand("papi", papi));
        add(papi, "PlaceholderAPI", getClass().getClassLoader());
        for (File file : pluginFiles) {
            URLClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, getClass().getClassLoader());
            YamlConfiguration description = new YamlConfiguration();
            try (Reader r = new InputStreamReader(loader.findResource("plugin.yml").openStream(), StandardCharsets.UTF_8)) {
                description.load(r);
            }
            String name = description.getString("name");
            print("[INFO] Loading " + name + " v" + description.getString("version"));
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getString("main"), true, loader)
                    .getDeclaredConstructor().newInstance();
            ConfigurationSection section = description.getConfigurationSection("commands");
            if (section != null)
                for (String command : section.getKeys(false))
                    commands.put(command.toLowerCase(), new PluginCommand(command, plugin));
            add(plugin, name, loader);
        }
        for (Plugin plugin : pluginManager.getPlugins().values()) {
            print("[INFO] [" + plugin.getName() + "] Enabling " + plugin.getName());
            // Only RuntimeException is caught here, and a plugin that fails to enable stays listed
            // and later gets onDisable; Bukkit catches any Throwable and disables that plugin.
            try {
                ((JavaPlugin) plugin).onEnable();
            } catch (RuntimeException e) {
                print("[SEVERE] Error occurred while enabling " + plugin.getName());
                e.printStackTrace(out);
            }
        }
    }

    private void add(JavaPlugin plugin, String name, ClassLoader loader) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                print("[" + r.getLevel() + "] [" + name + "] " + r.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin.init(name, new File(folder, "plugins/" + name), loader, logger);
        pluginManager.getPlugins().put(name, plugin);
    }

    /** The main thread: runs queued lines as they come and the scheduler every 50 ms; after `stop`, disables the plug-ins. */
    public void run() throws InterruptedException {
        long nextTick = System.nanoTime();
        while (running) {
            Runnable job = queue.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (job != null) {
                job.run();
            } else {
                BukkitRunnable.tickAll();
                nextTick += 50_000_000L;
            }
        }
        List<Plugin> enabled = new ArrayList<>(pluginManager.getPlugins().values());
        // Exceptions from onDisable are not caught here, unlike Bukkit, which logs each one and
        // goes on disabling the rest.
        for (int i = enabled.size() - 1; i >= 0; i--) {
            print("[INFO] [" + enabled.get(i).getName() + "] Disabling " + enabled.get(i).getName());
            ((JavaPlugin) enabled.get(i)).onDisable();
        }
        BukkitRunnable.cancelAll();
        print("[INFO] Server stopped");
    }

    public void submit(Runnable job) {
        queue.add(job);
    }

    /** One console line, run on the main thread. */
    public void line(String line) {
        String[] a = line.trim().split("\\s+");
        try {
            if (a[0].endsWith(":") && a.length > 1) {
                playerCommand(player(a[0].substring(0, a[0].length() - 1)), line.substring(line.indexOf(':') + 1).trim());
                return;
            }
            switch (a[0]) {
                case "" -> {
                }
                case "stop" -> running = false;
                case "tab" -> {
                    String[] t = line.stripLeading().split(" ", 3);
                    tab(t[1].equalsIgnoreCase("console") ? console : player(t[1]), t[2]);
                }
                case "banlist" -> banList();
                case "join" -> join(a[1], a.length > 2 ? a[2] : "world");
                case "quit" -> quit(player(a[1]));
                case "op" -> {
                    ops.add(a[1]);
                    print("Made " + a[1] + " a server operator");
                }
                case "move" -> {
                    StandInPlayer p = player(a[1]);
                    Location to = location(a.length > 5 ? world(a[5]) : p.getWorld(), a, 2);
                    if (report(new PlayerMoveEvent(p, p.location, to)))
                        p.location = to;
                }
                case "click" -> {
                    StandInPlayer p = player(a[1]);
                    Material m = Material.valueOf(a[2].toUpperCase());
                    ItemStack item = p.getInventory().getItems().stream().filter(i -> i.getType() == m).findFirst()
                            .orElseThrow(() -> new IllegalArgumentException(p.getName() + " has no " + m));
                    report(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, item, new Block(location(p.getWorld(), a, 3))));
                }
                case "break" -> {
                    StandInPlayer p = player(a[1]);
                    report(new BlockBreakEvent(new Block(location(p.getWorld(), a, 2)), p));
                }
                case "place" -> {
                    StandInPlayer p = player(a[1]);
                    report(new BlockPlaceEvent(new Block(location(p.getWorld(), a, 2)), p));
                }
                case "drop" -> {
                    StandInPlayer p = player(a[1]);
                    List<ItemStack> items = p.getInventory().getItems();
                    if (items.isEmpty())
                        throw new IllegalArgumentException(p.getName() + " has nothing to drop");
                    PlayerDropItemEvent e = new PlayerDropItemEvent(p, items.get(0));
                    if (report(e))
                        items.remove(e.getItemDrop());
                }
                case "pickup" -> {
                    StandInPlayer p = player(a[1]);
                    EntityPickupItemEvent e = new EntityPickupItemEvent(p, new ItemStack(Material.STONE));
                    if (report(e))
                        p.getInventory().addItem(e.getItem());
                }
                case "hit", "shoot" -> hit(a[0].equals("shoot"), a[1], a[2]);
                case "damage" -> {
                    StandInPlayer p = alive(a[1]);
                    EntityDamageEvent e = new EntityDamageEvent(p, Double.parseDouble(a[2]));
                    if (report(e))
                        damage(p, e.getDamage());
                }
                case "hunger" -> {
                    StandInPlayer p = player(a[1]);
                    FoodLevelChangeEvent e = new FoodLevelChangeEvent(p, Math.max(0, p.food - 1));
                    if (report(e))
                        p.food = e.getFoodLevel();
                }
                case "spawn" -> report(new CreatureSpawnEvent(new Mob(a[1].toUpperCase(), location(worlds.get(0), a, 2)),
                        a.length > 5 && a[5].equalsIgnoreCase("CUSTOM") ? CreatureSpawnEvent.SpawnReason.CUSTOM
                                : CreatureSpawnEvent.SpawnReason.NATURAL));
                case "show" -> show(a[1]);
                default -> dispatch(console, line.trim());
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            print("Missing arguments: " + line);
        } catch (IllegalArgumentException e) {
            print(e.getMessage());
        }
    }

    private boolean report(Event event) {
        pluginManager.callEvent(event);
        print(event.getClass().getSimpleName() + (event.isCancelled() ? ": cancelled" : ": went through"));
        return !event.isCancelled();
    }

    private Location location(World world, String[] a, int from) {
        return new Location(world, Double.parseDouble(a[from]), Double.parseDouble(a[from + 1]), Double.parseDouble(a[from + 2]));
    }

    private World world(String name) {
        World w = getWorld(name);
        if (w == null)
            throw new IllegalArgumentException("No world named " + name);
        return w;
    }

    private StandInPlayer player(String name) {
        Player p = getPlayerExact(name);
        if (p == null)
            throw new IllegalArgumentException("No player named " + name + " is online");
        return (StandInPlayer) p;
    }

    private StandInPlayer alive(String name) {
        StandInPlayer p = player(name);
        if (p.health <= 0)
            throw new IllegalArgumentException(name + " is dead");
        return p;
    }

    private void playerCommand(StandInPlayer p, String text) {
        if (!text.startsWith("/"))
            throw new IllegalArgumentException("A player line is <player>: /<command line>");
        if (report(new PlayerCommandPreprocessEvent(p, text)))
            dispatch(p, text.substring(1));
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            // No permission test runs before the executor, and a false result prints "Usage:
            // /name" rather than the usage message from plugin.yml that Bukkit sends.
            if (!command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length)))
                sender.sendMessage("Usage: /" + command.getName());
        } catch (RuntimeException e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            e.printStackTrace(out);
        }
    }

    /** A trailing space starts a new, empty argument. */
    private void tab(CommandSender sender, String partial) {
        String[] parts = partial.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase());
        List<String> s = command == null || command.getTabCompleter() == null || parts.length < 2 ? null
                : command.getTabCompleter().onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        print("Suggestions: " + (s == null || s.isEmpty() ? "(none)" : String.join(", ", s)));
    }

    private void join(String name, String worldName) {
        if (getPlayerExact(name) != null)
            throw new IllegalArgumentException(name + " is already online");
        StandInPlayer p = new StandInPlayer(this, name, world(worldName).getSpawnLocation(), nextPort++);
        // Bans are checked directly with no PlayerLoginEvent, so listeners cannot let a banned
        // player in or refuse another, as they can in Bukkit.
        if (banLists.get(BanList.Type.NAME).isBanned(name)
                || banLists.get(BanList.Type.IP).isBanned(p.getAddress().getAddress().getHostAddress())) {
            print(name + " was refused: banned from this server");
            return;
        }
        players.put(name, p);
        print(name + " joined the game");
        // The join line is printed before the event fires, so a join message set by a listener is
        // not shown; Bukkit fires the event first and broadcasts the message it leaves.
        pluginManager.callEvent(new PlayerJoinEvent(p));
    }

    void quit(StandInPlayer p) {
        if (!p.online)
            return;
        p.online = false;
        print(p.getName() + " left the game");
        // Likewise the quit line is printed before PlayerQuitEvent fires, so listeners cannot
        // change or hide it as they can in Bukkit.
        pluginManager.callEvent(new PlayerQuitEvent(p));
    }

    /** The attacker and target are online players or, in upper case, mob types standing by the other side. */
    private void hit(boolean shoot, String attackerName, String targetName) {
        boolean mobAttacks = attackerName.equals(attackerName.toUpperCase());
        boolean mobTarget = targetName.equals(targetName.toUpperCase());
        if (mobAttacks && mobTarget)
            throw new IllegalArgumentException("One side of a hit must be a player");
        StandInPlayer target = mobTarget ? null : alive(targetName);
        StandInPlayer attacker = mobAttacks ? null : player(attackerName);
        LivingEntity from = mobAttacks ? new Mob(attackerName, target.location) : attacker;
        LivingEntity to = mobTarget ? new Mob(targetName, attacker.location) : target;
        Entity damager = shoot ? new Arrow(from, from.getLocation()) : from;
        EntityDamageByEntityEvent e = new EntityDamageByEntityEvent(damager, to, HIT_DAMAGE);
        if (report(e)) {
            if (target != null)
                damage(target, e.getDamage());
            else
                print(to + " took " + e.getDamage() + " damage");
        }
    }

    /** At health 0 the player dies: the death event, then drops, level and the death message as the plug-ins left them. */
    private void damage(StandInPlayer p, double amount) {
        p.health = Math.max(0, p.health - amount);
        print(p.getName() + " health: " + p.health);
        if (p.health > 0)
            return;
        PlayerDeathEvent e = new PlayerDeathEvent(p, new ArrayList<>(p.getInventory().getItems()), p.level, p.getName() + " died");
        pluginManager.callEvent(e);
        if (!e.getKeepInventory())
            p.getInventory().clear();
        if (!e.getKeepLevel())
            p.level = 0;
        print(p.getName() + " died, dropping " + e.getDrops());
        if (e.getDeathMessage() != null)
            broadcastMessage(e.getDeathMessage());
    }

    /**
     * No PlayerRespawnEvent fires and beds are ignored: the player is healed and sent to the first
     * world's spawn, whereas Bukkit lets listeners choose the respawn location.
     */
    void respawn(StandInPlayer p) {
        p.health = 20;
        p.food = 20;
        p.location = worlds.get(0).getSpawnLocation();
        print(p.getName() + " respawned at " + p.location);
    }

    private void banList() {
        banLists.forEach((type, list) -> list.getEntries().values().forEach(e -> print(type + " ban " + e.target() + ": "
                + e.reason() + ", expires " + (e.expires() == null ? "never" : e.expires()))));
    }

    private void show(String name) {
        StandInPlayer p = players.get(name);
        if (p == null)
            throw new IllegalArgumentException("No player named " + name + " has joined");
        print(name + ": online=" + p.online + ", at " + p.location + ", health=" + p.health + ", food=" + p.food
                + ", saturation=" + p.saturation + ", level=" + p.level + ", mode=" + p.gameMode + ", allow-flight="
                + p.allowFlight + ", flying=" + p.flying);
        print(name + " inventory: " + p.getInventory().getItems());
        for (BossBar bar : bossBars)
            if (bar.getPlayers().contains(p))
                print(name + " boss bar: " + bar.getTitle() + ", progress " + bar.getProgress());
    }

    boolean isOp(String name) {
        return ops.contains(name);
    }

    void print(String message) {
        out.println(ChatColor.stripColor(message));
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public World getWorld(String name) {
        // Names match exactly here; Bukkit's world lookup ignores case.
        return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public List<World> getWorlds() {
        return worlds;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A new snapshot list is built on each call; Bukkit returns a live unmodifiable view of
        // the online players.
        return players.values().stream().filter(p -> p.online).toList();
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.online && p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        // Case-sensitive here, while Bukkit's exact lookup ignores case.
        StandInPlayer p = players.get(name);
        return p != null && p.online ? p : null;
    }

    @Override
    public int broadcastMessage(String message) {
        // Only the console line is printed; Bukkit also sends the message to each online player,
        // though the online count is still returned here.
        print("[Broadcast] " + message);
        return getOnlinePlayers().size();
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        // Color and style are ignored here.
        BossBar bar = new BossBar(title);
        bossBars.add(bar);
        return bar;
    }

    @Override
    public BanList getBanList(BanList.Type type) {
        return banLists.get(type);
    }

    @Override
    public CommandSender getConsoleSender() {
        return console;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }
}

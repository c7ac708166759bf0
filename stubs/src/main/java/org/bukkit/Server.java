// Stand-in for the Minecraft server, written from the plug-in's calls; not the real server.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads the plug-ins in plugins/, keeps the players and reads console lines; every line it
 * prints goes to the output it was given.
 */
public class Server {
    private final File root;
    private final Consumer<String> output;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final World world = new World();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<UUID, Player> knownPlayers = new HashMap<>();
    private final List<Player> onlinePlayers = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "console";
        }

        @Override
        public void sendMessage(String message) {
            print("console reads: " + message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };

    public Server(File root, Consumer<String> output) {
        this.root = root;
        this.output = output;
        Bukkit.setServer(this);
    }

    /** Started in a server folder: loads every jar in ./plugins, then runs console lines until stop. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out::println);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                if (!server.console(line)) {
                    return;
                }
            } catch (RuntimeException e) {
                System.out.println("Could not run '" + line + "': " + e);
            }
        }
        server.stop();
    }

    /** Reads plugin.yml from the loader, creates its main class, registers its commands and enables it. */
    public void load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
            .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(root, "plugins/" + name));
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
        declared.forEach((label, settings) -> {
            PluginCommand command = new PluginCommand();
            commands.put(label, command);
            for (Object alias : (List<?>) settings.getOrDefault("aliases", List.of())) {
                commands.put((String) alias, command);
            }
        });
        plugins.add(plugin);
        plugin.onEnable();
    }

    public void stop() {
        plugins.forEach(JavaPlugin::onDisable);
        plugins.clear();
    }

    public void print(String line) {
        output.accept(line);
    }

    /** Runs one console line (the README lists them); returns false after stop. */
    public boolean console(String line) {
        String[] words = line.split(" ");
        Player player = words.length > 1 ? getPlayerExact(words[1]) : null;
        if (player == null && List.of("quit", "say", "move", "sneak", "hurt", "open").contains(words[0])) {
            print("No such player online: " + line);
            return true;
        }
        switch (words[0]) {
            case "join" -> join(words[1], Set.of(Arrays.copyOfRange(words, 2, words.length)));
            case "quit" -> quit(player);
            case "say" -> say(player, line.split(" ", 3)[2]);
            case "move" -> player.teleport(pluginManager.callEvent(new PlayerMoveEvent(player, player.getLocation(),
                player.getLocation().add(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4])))).getTo());
            case "sneak" -> allowed(player, new PlayerToggleSneakEvent(player), "sneaking");
            case "hurt" -> allowed(player, new EntityDamageEvent(player), "taking damage");
            case "open" -> allowed(player, new InventoryOpenEvent(player), "opening the inventory");
            case "tab" -> print("completions: " + tabComplete(player == null ? console : player, line.split(" ", 3)[2]));
            case "wait" -> scheduler.runTicks(Long.parseLong(words[1]));
            case "stop" -> {
                stop();
                return false;
            }
            default -> dispatch(console, line);
        }
        return true;
    }

    private void join(String name, Set<String> permissions) {
        Player player = new Player(name, offlineId(name), permissions, new Location(world, 0, 64, 0));
        knownPlayers.put(player.getUniqueId(), player);
        onlinePlayers.add(player);
        print(name + " joins");
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    /** Takes the player offline, then fires PlayerQuitEvent. */
    public void quit(Player player) {
        // The player leaves the online list before PlayerQuitEvent fires, unlike Bukkit, where the
        // quitting player is still listed online during the event.
        if (onlinePlayers.remove(player)) {
            print(player.getName() + " leaves");
            pluginManager.callEvent(new PlayerQuitEvent(player));
        }
    }

    /** Text starting with / is a command, anything else is chat shown to every online player. */
    private void say(Player player, String text) {
        if (text.startsWith("/")) {
            if (allowed(player, new PlayerCommandPreprocessEvent(player, text), "running " + text)) {
                dispatch(player, text.substring(1));
            }
        } else if (allowed(player, new AsyncPlayerChatEvent(player), "chatting")) {
            // The chat event was fired above on the calling thread, while Bukkit usually fires
            // AsyncPlayerChatEvent from a separate chat thread.
            getOnlinePlayers().forEach(other -> other.sendMessage("<" + player.getName() + "> " + text));
        }
    }

    private boolean allowed(Player player, Event event, String action) {
        boolean allowed = !pluginManager.callEvent(event).isCancelled();
        print(player.getName() + (allowed ? " is " : " is blocked from ") + action);
        return allowed;
    }

    /** Finds the command by name or alias and runs its executor. */
    private void dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
        } else {
            // The executor's boolean result is ignored, unlike Bukkit, which shows the command's
            // usage text from plugin.yml when onCommand returns false; the command's plugin.yml
            // permission is not checked either.
            command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    /** The completions for a partly typed line; a trailing space starts a new, empty argument. */
    private List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || command.getTabCompleter() == null) {
            return List.of();
        }
        return command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** A copy, so kicking players while looping over it is safe. */
    public List<Player> getOnlinePlayers() {
        return new ArrayList<>(onlinePlayers);
    }

    public Player getPlayer(UUID id) {
        return onlinePlayers.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public Player getPlayerExact(String name) {
        return onlinePlayers.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** Every player that has joined is known, online or not; an unknown one has no name. */
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return knownPlayers.getOrDefault(id, new Player(null, id, Set.of(), null));
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        return knownPlayers.getOrDefault(offlineId(name), new Player(name, offlineId(name), Set.of(), null));
    }

    /** The UUID that an offline-mode server derives from a player's name. */
    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns nothing and checks no permission, unlike Bukkit, which sends only to holders of
     * bukkit.broadcast.user and returns how many received it.
     */
    public void broadcastMessage(String message) {
        getOnlinePlayers().forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
    }
}

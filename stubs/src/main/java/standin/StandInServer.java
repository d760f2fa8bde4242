// Stand-in for the Minecraft server that hosts Zen, not a Minecraft server: it loads ./plugins/*.jar as a
// Bukkit server does, then turns console lines (README) into commands, chat and player events until "stop".
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {
    public final PluginManager pluginManager = new PluginManager();
    public final BukkitScheduler scheduler = new BukkitScheduler();
    public final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Set<String> operators = ConcurrentHashMap.newKeySet();
    private final Set<String> defaultPermissions = ConcurrentHashMap.newKeySet();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final File folder;
    private final PrintStream out;
    private final CommandSender console;

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.console = new CommandSender("CONSOLE", out);
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(new File("."), out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            // A plug-in that fails to load aborts startup here, while a Bukkit server logs the
            // failure and goes on loading the other jars.
            server.load(new URLClassLoader(new URL[]{jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
        }
        out.println("Stand-in server ready: type console lines, or stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                if (!server.handle(line)) {
                    break;
                }
            } catch (RuntimeException e) {
                out.println("Could not run '" + line + "': " + e);
            }
        }
        server.stop();
        System.exit(0);
    }

    /** Loads the plug-in whose plugin.yml the class loader holds, and enables it. */
    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(in);
        }
        String name = (String) yml.get("name");
        Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of());
        permissions.forEach((permission, entry) -> {
            if (Boolean.TRUE.equals(entry.get("default"))) {
                defaultPermissions.add(permission);
            }
        });
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        Set<String> commands = ((Map<String, Object>) yml.getOrDefault("commands", Map.of())).keySet();
        plugin.init(new PluginDescriptionFile(String.valueOf(yml.get("version"))), new File(folder, "plugins/" + name), logger(name), commands);
        plugins.add(plugin);
        // Each plug-in is enabled right after it loads, one jar at a time, whereas Bukkit loads
        // every plug-in before enabling any, in dependency order.
        plugin.onEnable();
    }

    /** Runs one console line; false for "stop". */
    public boolean handle(String line) {
        int colon = line.indexOf(": ");
        if (colon > 0 && !line.substring(0, colon).contains(" ")) {
            Player player = player(line.substring(0, colon));
            String said = line.substring(colon + 2);
            if (said.startsWith("/")) {
                command(player, said);
            } else {
                out.println("<" + player.getName() + "> " + said);
                // The chat event runs on the console thread here, while Bukkit fires player chat
                // asynchronously, off the main thread.
                pluginManager.callEvent(new AsyncPlayerChatEvent(player, said));
            }
            return true;
        }
        if (line.startsWith("/")) {
            command(console, line);
            return true;
        }
        String[] words = line.trim().split(" ", 3);
        switch (words[0]) {
            case "stop" -> {
                return false;
            }
            case "join" -> {
                String name = words[1];
                // Operators pass every check here, even permissions declared default false.
                // Everyone else gets only permissions declared default true, so a not op default,
                // which Bukkit grants to non-operators, reaches operators alone.
                Player player = new Player(name, out, permission -> operators.contains(name) || defaultPermissions.contains(permission));
                players.put(name, player);
                pluginManager.callEvent(new PlayerJoinEvent(player));
            }
            case "quit" -> pluginManager.callEvent(new PlayerQuitEvent(players.remove(player(words[1]).getName())));
            case "death" -> pluginManager.callEvent(new PlayerDeathEvent(player(words[1]).getName() + " " + words[2]));
            case "advancement" -> pluginManager.callEvent(new PlayerAdvancementDoneEvent(player(words[1]), new Advancement(new NamespacedKey(words[2]))));
            case "op" -> {
                operators.add(words[1]);
                out.println("Made " + words[1] + " a server operator");
            }
            default -> out.println("Unknown line: see the README");
        }
        return true;
    }

    public void stop() {
        plugins.forEach(JavaPlugin::onDisable);
    }

    private Player player(String name) {
        Player player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private void command(CommandSender sender, String line) {
        String[] words = line.substring(1).split(" ");
        for (JavaPlugin plugin : plugins) {
            // Only the lowercased command name is looked up, in load order, and the first plug-in
            // that has it wins; Bukkit also resolves aliases and prefixed names such as zen:bale.
            PluginCommand command = plugin.getCommand(words[0].toLowerCase());
            if (command != null) {
                command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
                return;
            }
        }
        sender.sendMessage("Unknown command.");
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override public void flush() { }

            @Override public void close() { }
        });
        return logger;
    }
}

// Stand-in for the server, not the real one: it only loads plug-ins and lets lines typed at its
// console act as players' commands.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Console lines: "op NAME", "NAME /COMMAND ARGS", "tab NAME /COMMAND ARGS" and "/COMMAND ARGS"
 * (typed by the console itself). A player is online from the first line that names it.
 */
public final class StandInServer implements Server {
    private final File folder;
    private final PrintStream out;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Set<String> operators = new HashSet<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.println(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        // The stub Bukkit simply replaces any earlier server, which lets each test start its own;
        // Bukkit's own setServer refuses a second server.
        Bukkit.setServer(this);
    }

    /** Starts in the working folder with each jar in plugins/, and reads the console until its input ends. */
    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(new File("."), out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
            }
        }
        server.enable();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = console.readLine(); line != null; line = console.readLine()) {
            server.type(line);
        }
        server.stop();
    }

    /** Loads the plug-in that the loader's plugin.yml names: its main class and commands. */
    public void load(ClassLoader loader) throws IOException, ReflectiveOperationException {
        YamlConfiguration description = new YamlConfiguration();
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("plugin.yml not found");
            }
            description.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String name = description.getString("name", null);
        Map<String, PluginCommand> declared = new HashMap<>();
        Object declaredCommands = description.get("commands", Map.of());
        for (Object command : ((Map<?, ?>) declaredCommands).keySet()) {
            declared.put(command.toString().toLowerCase(), new PluginCommand());
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getString("main", null), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + name), logger(name), declared);
        plugins.add(plugin);
        commands.putAll(declared);
    }

    /** Enables every loaded plug-in on the main thread. */
    public void enable() {
        scheduler.runOnMainThread(() -> plugins.forEach(JavaPlugin::onEnable));
    }

    /** Carries out one console line on the main thread. */
    public void type(String line) {
        scheduler.runOnMainThread(() -> {
            try {
                handle(line);
            } catch (RuntimeException error) {
                error.printStackTrace(out);
            }
        });
    }

    /** Disables the plug-ins on the main thread, then lets the scheduler's work finish. */
    public void stop() throws InterruptedException {
        scheduler.runOnMainThread(() -> plugins.forEach(JavaPlugin::onDisable));
        scheduler.shutdown();
    }

    @Override
    public Player getPlayer(String name) {
        // Only an exact name (case ignored) is found here, while Bukkit's getPlayer also falls
        // back to an online player whose name starts with the given text.
        return online.get(name.toLowerCase());
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    private void handle(String line) {
        if (line.startsWith("/")) {
            dispatch(console, line);
            return;
        }
        String[] words = line.split(" ", 3);
        if (words.length >= 2 && words[1].startsWith("/")) {
            dispatch(join(words[0]), line.substring(words[0].length() + 1));
        } else if (words.length == 2 && words[0].equals("op")) {
            operators.add(words[1].toLowerCase());
            if (getPlayer(words[1]) != null) {
                getPlayer(words[1]).setOp(true);
            }
        } else if (words.length == 3 && words[0].equals("tab") && words[2].startsWith("/")) {
            complete(join(words[1]), words[2]);
        } else if (!line.isBlank()) {
            out.println("Unknown console line: " + line);
        }
    }

    private Player join(String name) {
        return online.computeIfAbsent(name.toLowerCase(), key -> {
            Player player = new Player(name, this, out);
            player.setOp(operators.contains(key));
            return player;
        });
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.substring(1).strip().split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            out.println("Unknown command: " + words[0]);
            return;
        }
        // A false result from the executor is dropped here; Bukkit then sends the command's usage
        // text from plugin.yml, so nothing is printed in its place.
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    // A trailing space asks for the next argument, so empty words are kept.
    private void complete(Player player, String line) {
        String[] words = line.substring(1).split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        List<String> offered = command == null || words.length < 2
                ? List.of()
                : command.tabComplete(player, words[0], Arrays.copyOfRange(words, 1, words.length));
        out.println("[" + player.getName() + "] tab: " + String.join(", ", offered));
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(out);
                }
            }

            @Override
            public void flush() {
                out.flush();
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }
}

/*
 * Stand-in for the Velocity proxy: does the host's part for one plug-in and no more. It creates the
 * plug-in class through Guice, hands events to its @Subscribe methods, runs scheduled tasks and
 * reads console commands: join NAME, quit NAME, shutdown (end of input shuts down too).
 */
package com.velocitypowered.proxy;

import com.google.inject.Guice;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.scheduler.Scheduler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandInProxy implements ProxyServer, Scheduler {
    private static final Logger LOGGER = LoggerFactory.getLogger("proxy");
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Object plugin;

    public StandInProxy(Class<?> pluginClass, Path pluginsDirectory) {
        String id = pluginClass.getAnnotation(Plugin.class).id();
        plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(pluginsDirectory.resolve(id));
        }).getInstance(pluginClass);
        fire(new ProxyInitializeEvent());
    }

    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy(Class.forName(args[0]), Path.of("plugins"));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        do {
            line = console.readLine();
        } while (proxy.command(line == null ? "shutdown" : line.trim()));
        System.exit(0);
    }

    /** Runs one console command; false once the proxy has shut down. */
    public boolean command(String line) throws InterruptedException {
        String[] words = line.split("\\s+", 2);
        if (words[0].equals("shutdown")) {
            fire(new ProxyShutdownEvent());
            // Lets a running task finish its writes; repeating tasks are cancelled.
            executor.shutdown();
            executor.awaitTermination(10, TimeUnit.SECONDS);
            return false;
        } else if (words.length == 2 && words[0].equals("join")) {
            Player player = new StandInPlayer(words[1]);
            players.put(words[1], player);
            fire(new PostLoginEvent(player));
        } else if (words.length == 2 && words[0].equals("quit") && players.containsKey(words[1])) {
            fire(new DisconnectEvent(players.remove(words[1])));
        } else {
            System.out.println("Unknown command or player not online: " + line);
        }
        return true;
    }

    /** Hands the event to each @Subscribe method of the plug-in that takes its type. */
    public void fire(Object event) {
        for (Method method : plugin.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(plugin, event);
                } catch (ReflectiveOperationException e) {
                    LOGGER.error("Event handler failed: " + method, e);
                }
            }
        }
    }

    @Override
    public Scheduler getScheduler() {
        return this;
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public int getPlayerCount() {
        return players.size();
    }

    @Override
    public TaskBuilder buildTask(Object owner, Runnable runnable) {
        Runnable logged = () -> {
            try {
                runnable.run();
            } catch (RuntimeException e) {
                LOGGER.error("Scheduled task failed", e);
            }
        };
        return new TaskBuilder() {
            private long periodMs;

            @Override
            public TaskBuilder repeat(long time, TimeUnit unit) {
                periodMs = unit.toMillis(time);
                return this;
            }

            @Override
            public void schedule() {
                if (periodMs > 0) {
                    executor.scheduleAtFixedRate(logged, 0, periodMs, TimeUnit.MILLISECONDS);
                } else {
                    executor.execute(logged);
                }
            }
        };
    }

    /** An online player; the same name always gives the same UUID. */
    public record StandInPlayer(String name) implements Player {
        @Override
        public UUID getUniqueId() {
            // Hashes the bare name, while Velocity in offline mode hashes "OfflinePlayer:" plus
            // the name, so the UUIDs differ from Velocity's.
            return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String getUsername() {
            return name;
        }
    }
}

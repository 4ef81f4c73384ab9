/*
 * Ties the analytics to the proxy's lifecycle events. The constructor builds the DataManager and
 * fixes one start timestamp, shared with the socket server and every data.js generation. On
 * initialization it copies the bundled web files, loads saved data, starts the socket server and
 * schedules two five-second tasks: one samples the online count and one regenerates data.js. Join
 * and quit events feed logins, session lengths and fresh counts into DataManager through join
 * times held here, and shutdown closes open sessions before the final save.
 */
package com.example.proxyanalytics;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

@Plugin(
        id = "proxyanalytics",
        name = "ProxyAnalytics",
        version = "1.0.0",
        description = "Analytics and graphs for Velocity servers",
        authors = {"PluginAuthor"}
)
public class ProxyAnalytics {
    private WebSocketManager webSocketManager;
    // Passed to WebSocketManager and shown in the startup log; nothing here reads it from
    // configuration.
    private static final int DEFAULT_WEB_PORT = 8580;
    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;
    private final DataManager dataManager;
    private final long startTimeMs; // Store exact milliseconds of server start

    // Join instant per online player; a session is recorded on quit only when an entry exists, and
    // quit removes it.
    private Map<UUID, Instant> playerJoinTimes = new ConcurrentHashMap<>();

    @Inject
    public ProxyAnalytics(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
        this.dataManager = new DataManager(dataDirectory);
        // Always use current time as start time
        this.startTimeMs = System.currentTimeMillis();
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        // An IOException from creating the directory or loading data skips everything after it, so
        // no socket server starts and no tasks are scheduled.
        try {
            // Create data directory if not exists
            if (!Files.exists(dataDirectory)) {
                Files.createDirectories(dataDirectory);
            }

            // Log the data directory for debugging
            logger.info("Data directory path: " + dataDirectory.toAbsolutePath());
            logger.info("Server start time: " + new Date(startTimeMs) + " (" + startTimeMs + ")");

            // Copy web resources
            copyResources();

            // Initialize data manager
            dataManager.initialize();

            // Created only after dataManager.initialize, so it starts with saved data already
            // loaded.
            webSocketManager = new WebSocketManager(
                    dataDirectory, logger, server, dataManager, DEFAULT_WEB_PORT, startTimeMs);
            webSocketManager.start();

            // First update to ensure we have started tracking
            updatePlayerCount();

            // Schedule player count updates every 5 seconds
            server.getScheduler()
                    .buildTask(this, this::updatePlayerCount)
                    .repeat(5L, TimeUnit.SECONDS)
                    .schedule();

            // Schedule web page updates
            server.getScheduler()
                    .buildTask(this, this::generateWebPage)
                    .repeat(5L, TimeUnit.SECONDS)
                    .schedule();

            logger.info("ProxyAnalytics initialized!");
            logger.info("ProxyAnalytics dashboard available at: http://localhost:" + DEFAULT_WEB_PORT);
        } catch (IOException e) {
            logger.error("Failed to initialize ProxyAnalytics", e);
        }
    }

    @Subscribe
    public void onPlayerJoin(PostLoginEvent event) {
        Player player = event.getPlayer();
        // Overwrites any earlier join time for the same UUID, restarting that session clock.
        playerJoinTimes.put(player.getUniqueId(), Instant.now());

        dataManager.recordPlayerLogin(player.getUniqueId(), player.getUsername());
        updatePlayerCount();
    }

    @Subscribe
    public void onPlayerQuit(DisconnectEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();

        // A quit with no recorded join records no session and triggers no count update.
        if (playerJoinTimes.containsKey(playerId)) {
            Instant joinTime = playerJoinTimes.get(playerId);
            Instant leaveTime = Instant.now();
            // getSeconds truncates, so a 59.9-second stay counts as 59 seconds.
            long sessionTime = Duration.between(joinTime, leaveTime).getSeconds();

            dataManager.recordPlayerSession(playerId, player.getUsername(), sessionTime);
            playerJoinTimes.remove(playerId);
            updatePlayerCount();
        }
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        // Record any ongoing sessions before shutdown
        for (Player player : server.getAllPlayers()) {
            // Open sessions are recorded up to now; each recordPlayerSession saves on its own
            // before the final saveData below.
            UUID playerId = player.getUniqueId();
            if (playerJoinTimes.containsKey(playerId)) {
                Instant joinTime = playerJoinTimes.get(playerId);
                Instant leaveTime = Instant.now();
                long sessionTime = Duration.between(joinTime, leaveTime).getSeconds();
                dataManager.recordPlayerSession(playerId, player.getUsername(), sessionTime);
            }
        }
        // Null when initialization failed before the socket server was created.
        if (webSocketManager != null) {
            webSocketManager.stop();
        }
        dataManager.saveData();
        logger.info("ProxyAnalytics shutting down!");
    }

    private void updatePlayerCount() {
        // Runs every 5 seconds plus on joins and tracked quits; the schedule alone adds 17,280
        // history entries a day, bounded by DataManager's 365-day trim.
        int currentCount = server.getPlayerCount();
        dataManager.recordPlayerCount(currentCount);
    }

    private void generateWebPage() {
        // This will create the data.js file that contains current stats
        WebGenerator webGenerator = new WebGenerator(dataDirectory, dataManager, startTimeMs);
        // A fresh WebGenerator each tick, always given the same startTimeMs, rebuilds data.js in
        // full from DataManager's current state.
        webGenerator.generateDashboard();
    }

    private void copyResources() {
        // Copy web files from resources to data directory
        copyResource("web/index.html");
        copyResource("web/styles.css");
        copyResource("web/script.js");

        System.out.println("Resources copied to: " + dataDirectory.toAbsolutePath());
    }

    private void copyResource(String resourcePath) {
        try (java.io.InputStream in = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
            // A missing resource is logged and skipped, and the remaining files are still copied.
            if (in == null) {
                logger.error("Resource not found: " + resourcePath);
                return;
            }

            // Only the file name is kept, so web/index.html lands at dataDirectory/index.html,
            // replacing any existing copy on every startup.
            Path targetPath = dataDirectory.resolve(resourcePath.substring(resourcePath.lastIndexOf('/') + 1));

            // Create directories if needed
            if (!Files.exists(targetPath.getParent())) {
                Files.createDirectories(targetPath.getParent());
            }

            // Copy the resource stream into the target file
            try (java.io.OutputStream out = Files.newOutputStream(targetPath)) {
                byte[] buffer = new byte[1024];
                int length;
                // read blocks until at least one byte arrives and returns -1 at end of stream, so
                // the loop ends only when the resource is exhausted.
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            }
        } catch (IOException e) {
            logger.error("Failed to copy resource: " + resourcePath, e);
        }
    }

    public long getUptimeSeconds() {
        // Whole seconds since startTimeMs, truncated.
        return Duration.between(Instant.ofEpochMilli(startTimeMs), Instant.now()).getSeconds();
    }
}

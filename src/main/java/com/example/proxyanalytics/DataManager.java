/*
 * Keeps the proxy's analytics in memory and mirrors them to three pretty-printed JSON files:
 * per-player records, a timestamped history of online counts, and accumulated play seconds per
 * UUID. initialize must run first, because it creates the directory and loads saved state. After
 * that, every record method changes memory and then rewrites all three files through saveData. The
 * peak count and its date live only in memory and are rebuilt from the loaded history.
 */
package com.example.proxyanalytics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class DataManager {
    private final Path dataDirectory;
    private final Gson gson;
    private final Path playerDataFile;
    private final Path playerCountFile;
    private final Path playTimeFile;

    /**
     * Keyed by UUID.toString(), so login and session updates must look records up by that string,
     * not by the UUID itself.
     */
    private Map<String, PlayerData> playerData = new ConcurrentHashMap<>();
    private List<PlayerCountEntry> playerCountHistory = Collections.synchronizedList(new ArrayList<>());
    /**
     * Seconds per player, updated alongside PlayerData.totalPlayTime; ranking and totals read only
     * this map.
     */
    private Map<UUID, Long> totalPlayTimes = new ConcurrentHashMap<>();
    /**
     * Stays 0, with a null date, until history is loaded or a count above zero is recorded, so
     * getPeakPlayerDate returns "N/A" in that state.
     */
    private int peakPlayerCount = 0;
    private LocalDate peakPlayerDate;
    private long serverStartTime;

    public DataManager(Path dataDirectory) {
        this.dataDirectory = dataDirectory;
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.playerDataFile = dataDirectory.resolve("playerData.json");
        this.playerCountFile = dataDirectory.resolve("playerCounts.json");
        this.playTimeFile = dataDirectory.resolve("playTimes.json");
        this.serverStartTime = System.currentTimeMillis();
    }

    /**
     * A missing file leaves its collection empty, and a file Gson reads as null, such as an empty
     * one, is replaced with a fresh empty collection.
     */
    public void initialize() throws IOException {
        if (!Files.exists(dataDirectory)) {
            Files.createDirectories(dataDirectory);
        }

        // Load player data
        if (Files.exists(playerDataFile)) {
            try (java.io.Reader reader = Files.newBufferedReader(playerDataFile)) {
                playerData = gson.fromJson(reader, new TypeToken<ConcurrentHashMap<String, PlayerData>>(){}.getType());
                if (playerData == null) {
                    playerData = new ConcurrentHashMap<>();
                }
            }
        }

        // Load player count history
        if (Files.exists(playerCountFile)) {
            try (java.io.Reader reader = Files.newBufferedReader(playerCountFile)) {
                playerCountHistory = gson.fromJson(reader, new TypeToken<List<PlayerCountEntry>>(){}.getType());
                if (playerCountHistory == null) {
                    playerCountHistory = new ArrayList<>();
                }
                playerCountHistory = Collections.synchronizedList(playerCountHistory);
                // Find peak player count
                Optional<PlayerCountEntry> peak = playerCountHistory.stream()
                        .max(Comparator.comparingInt(entry -> entry.count));
                if (peak.isPresent()) {
                    this.peakPlayerCount = peak.get().count;
                    // The peak date is the calendar day of the highest-count entry in the system
                    // zone; among equal maxima Stream.max keeps the first in list order.
                    this.peakPlayerDate = LocalDateTime.ofInstant(
                            Instant.ofEpochMilli(peak.get().timestamp),
                            ZoneId.systemDefault()).toLocalDate();
                }
            }
        }

        // Load play times
        if (Files.exists(playTimeFile)) {
            try (java.io.Reader reader = Files.newBufferedReader(playTimeFile)) {
                totalPlayTimes = gson.fromJson(reader, new TypeToken<ConcurrentHashMap<UUID, Long>>(){}.getType());
                if (totalPlayTimes == null) {
                    totalPlayTimes = new ConcurrentHashMap<>();
                }
            }
        }
    }

    /**
     * All three files are rewritten in full on every call. An IOException stops the remaining
     * writes and is printed and swallowed, not thrown.
     */
    public synchronized void saveData() {
        try {
            // Save player data
            try (java.io.Writer writer = Files.newBufferedWriter(playerDataFile)) {
                gson.toJson(playerData, writer);
            }

            // Save player count history
            try (java.io.Writer writer = Files.newBufferedWriter(playerCountFile)) {
                gson.toJson(playerCountHistory, writer);
            }

            // Save play times
            try (java.io.Writer writer = Files.newBufferedWriter(playTimeFile)) {
                gson.toJson(totalPlayTimes, writer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void recordPlayerLogin(UUID playerId, String username) {
        String playerIdStr = playerId.toString();
        // A first login builds a record with loginCount 0, which the increment turns into 1; the
        // put is needed because getOrDefault does not insert.
        PlayerData data = playerData.getOrDefault(playerIdStr, new PlayerData(playerId, username));
        data.lastLogin = System.currentTimeMillis();
        data.loginCount++;
        playerData.put(playerIdStr, data);
        saveData();
    }

    public synchronized void recordPlayerSession(UUID playerId, String username, long sessionTimeSeconds) {
        System.out.println("=== Recording Player Session ===");
        System.out.println("Player: " + username + " (UUID: " + playerId + ")");
        System.out.println("Session time: " + sessionTimeSeconds + " seconds");

        // Update total play time
        Long currentTime = totalPlayTimes.getOrDefault(playerId, 0L);
        System.out.println("Current total time: " + currentTime + " seconds");
        // Example: 1200 stored seconds plus a 300-second session stores 1500.
        totalPlayTimes.put(playerId, currentTime + sessionTimeSeconds);
        System.out.println("New total time: " + totalPlayTimes.get(playerId) + " seconds");

        // Log the entire map
        System.out.println("Total playtimes map now has " + totalPlayTimes.size() + " entries");

        // Update player data
        String playerIdStr = playerId.toString();
        PlayerData data = playerData.getOrDefault(playerIdStr, new PlayerData(playerId, username));
        data.totalPlayTime += sessionTimeSeconds;
        data.username = username; // Update username in case it changed
        playerData.put(playerIdStr, data);
        saveData();
    }

    public synchronized void recordPlayerCount(int count) {
        long timestamp = System.currentTimeMillis();
        PlayerCountEntry entry = new PlayerCountEntry(timestamp, count);
        playerCountHistory.add(entry);

        // Only a strictly higher count moves the peak, so a tie keeps the earlier date; the date
        // is today's local date.
        if (count > peakPlayerCount) {
            this.peakPlayerCount = count;
            this.peakPlayerDate = LocalDate.now();
        }

        // Limit history to last 365 days to prevent unlimited growth
        long yearAgo = System.currentTimeMillis() - 365L * 24 * 60 * 60 * 1000;
        // 365L keeps the arithmetic in long, since 365 days is 31,536,000,000 ms, beyond int
        // range. Trimming can drop the entry that set the peak; the in-memory peak survives until
        // the next initialize recomputes it.
        playerCountHistory.removeIf(e -> e.timestamp < yearAgo);

        saveData();
    }

    public List<PlayerCountEntry> getPlayerCountHistory() {
        // Callers get a separate list in insertion order that later recordPlayerCount calls do not
        // change.
        return new ArrayList<>(playerCountHistory);
    }

    // Get history for a specific time period
    public synchronized List<PlayerCountEntry> getPlayerCountHistory(String period) {
        // period is matched case-insensitively; any unknown value falls back to one day.
        long now = System.currentTimeMillis();
        long cutoff;

        switch (period.toLowerCase()) {
            case "day":
                cutoff = now - 24 * 60 * 60 * 1000;
                break;
            case "week":
                cutoff = now - 7 * 24 * 60 * 60 * 1000;
                break;
            case "month":
                // 30 days is 2,592,000,000 ms, past int's maximum, so 30L is required here; the
                // day and week products (86,400,000 and 604,800,000) fit in int.
                cutoff = now - 30L * 24 * 60 * 60 * 1000;
                break;
            case "year":
                cutoff = now - 365L * 24 * 60 * 60 * 1000;
                break;
            default:
                cutoff = now - 24 * 60 * 60 * 1000; // Default to day
        }

        // A new list, oldest first, including entries exactly at the cutoff.
        return playerCountHistory.stream()
                .filter(entry -> entry.timestamp >= cutoff)
                .sorted(Comparator.comparingLong(entry -> entry.timestamp))
                .collect(Collectors.toList());
    }

    /**
     * Ranks by seconds descending and keeps the first limit entries, keyed by display name in rank
     * order. Example: {A=300, B=900, C=600} with limit 2 gives B=900 then C=600. Two UUIDs
     * resolving to the same name collapse into one entry holding the higher value.
     */
    public Map<String, Long> getTopPlaytimes(int limit) {
        if (totalPlayTimes.isEmpty()) {
            return new LinkedHashMap<>();
        }
        return totalPlayTimes.entrySet().stream()
                .sorted(Map.Entry.<UUID, Long>comparingByValue().reversed())
                .limit(limit)
                .collect(Collectors.toMap(
                        entry -> getPlayerNameById(entry.getKey()),
                        Map.Entry::getValue,
                        (e1, e2) -> e1,
                        LinkedHashMap::new
                ));
    }

    private String getPlayerNameById(UUID id) {
        PlayerData data = playerData.get(id.toString());
        // Without a stored name, the fallback is "Player_" plus the first eight characters of the
        // UUID string.
        return data != null && data.username != null ? data.username : "Player_" + id.toString().substring(0, 8);
    }

    public long getTotalPlaytime() {
        return totalPlayTimes.values().stream().mapToLong(Long::longValue).sum();
    }

    public int getPeakPlayerCount() {
        return peakPlayerCount;
    }

    public String getPeakPlayerDate() {
        return peakPlayerDate != null ? peakPlayerDate.format(DateTimeFormatter.ISO_LOCAL_DATE) : "N/A";
    }

    public synchronized int getCurrentPlayerCount() {
        if (playerCountHistory.isEmpty()) {
            return 0;
        }
        // Chooses the entry with the latest timestamp rather than the last list position.
        return playerCountHistory.stream()
                .max(Comparator.comparing(entry -> entry.timestamp))
                .map(entry -> entry.count)
                .orElse(0);
    }

    public long getServerStartTime() {
        return serverStartTime;
    }

    // Data classes
    public static class PlayerData {
        /**
         * Public fields are what Gson reads and writes; DataManager mutates them in place and
         * re-puts the record.
         */
        public UUID playerId;
        public String username;
        public long lastLogin;
        public int loginCount;
        public long totalPlayTime;

        public PlayerData(UUID playerId, String username) {
            this.playerId = playerId;
            this.username = username;
            this.lastLogin = System.currentTimeMillis();
            this.loginCount = 0;
            this.totalPlayTime = 0;
        }
    }

    public static class PlayerCountEntry {
        public long timestamp;
        public int count;

        public PlayerCountEntry(long timestamp, int count) {
            this.timestamp = timestamp;
            this.count = count;
        }
    }
}

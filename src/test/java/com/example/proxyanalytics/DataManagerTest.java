/*
 * Tests DataManager against a fresh temporary directory: some tests write its JSON files first,
 * then build and initialize a manager to check what it loads, and the others record data through
 * it and read the results back. Together they pin the summed play time per player and its top-N
 * ranking, the fallback name for a player with no name, the peak count and date, how history is
 * filtered by period and trimmed, the handling of empty saved files, and whether reads still work
 * while another thread writes.
 */
package com.example.proxyanalytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataManagerTest {
    /**
     * One day in milliseconds (86,400,000), used to backdate saved entries.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * JUnit gives each test its own empty directory, so saved files never carry over from one test
     * to another.
     */
    @TempDir
    Path dir;

    @Test
    void accumulatesPlayTimeAndRanksTopPlaytimes() throws Exception {
        DataManager dataManager = new DataManager(dir);
        dataManager.initialize();
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        UUID unnamed = UUID.randomUUID();
        dataManager.recordPlayerSession(a, "A", 300);
        dataManager.recordPlayerSession(b, "B", 500);
        // A second session for the same player adds to the first: 300 + 300 gives the 600 expected
        // below.
        dataManager.recordPlayerSession(a, "A", 300);
        // A null name must still be recorded; the ranking is expected to list it as "Player_" plus
        // the first eight characters of the UUID.
        dataManager.recordPlayerSession(unnamed, null, 100);

        // List.copyOf keeps the map's iteration order, so this pins a descending order, and the
        // limit of 2 drops the unnamed player's 100.
        assertEquals(List.of(Map.entry("A", 600L), Map.entry("B", 500L)),
                List.copyOf(dataManager.getTopPlaytimes(2).entrySet()));
        assertEquals(100L, dataManager.getTopPlaytimes(10).get("Player_" + unnamed.toString().substring(0, 8)));
        // 600 + 500 + 100, so the unnamed session counts toward the total too.
        assertEquals(1200L, dataManager.getTotalPlaytime());
    }

    @Test
    void loadsHistoryWithPeakFiltersPeriodsAndTrimsOldEntries() throws Exception {
        long now = System.currentTimeMillis();
        // Ages of 400, 100, 20 and 3 days, and DAY / 12, which is two hours.
        long[] ages = {400 * DAY, 100 * DAY, 20 * DAY, 3 * DAY, DAY / 12};
        int[] counts = {9, 2, 3, 4, 1};
        DataManager.PlayerCountEntry[] saved = new DataManager.PlayerCountEntry[ages.length];
        for (int i = 0; i < ages.length; i++) {
            saved[i] = new DataManager.PlayerCountEntry(now - ages[i], counts[i]);
        }
        // Written before the manager is constructed so that initialize() loads it.
        Files.writeString(dir.resolve("playerCounts.json"), new Gson().toJson(saved));

        DataManager dataManager = new DataManager(dir);
        dataManager.initialize();
        // The peak of 9 comes from the 400-day-old entry, which is older than the widest period
        // checked below.
        assertEquals(9, dataManager.getPeakPlayerCount());
        assertEquals(LocalDate.ofInstant(Instant.ofEpochMilli(now - 400 * DAY), ZoneId.systemDefault()).toString(),
                dataManager.getPeakPlayerDate());
        // Within a day only the two-hour entry falls; a week adds the 3-day one, a month the
        // 20-day one, a year the 100-day one.
        assertEquals(1, dataManager.getPlayerCountHistory("day").size());
        // "Week" in upper case still matches, so the period name is expected to be matched
        // regardless of case.
        assertEquals(2, dataManager.getPlayerCountHistory("Week").size());
        assertEquals(3, dataManager.getPlayerCountHistory("month").size());
        assertEquals(4, dataManager.getPlayerCountHistory("year").size());
        // An unknown period name is expected to give the same single entry as "day".
        assertEquals(1, dataManager.getPlayerCountHistory("decade").size());

        dataManager.recordPlayerCount(5);
        // Five loaded entries plus one new one, less the 400-day entry that recording is expected
        // to trim, leave 5.
        assertEquals(5, dataManager.getPlayerCountHistory().size());
        assertEquals(5, dataManager.getCurrentPlayerCount());
        // The peak of 9 is expected to survive the trimming of the entry it came from.
        assertEquals(9, dataManager.getPeakPlayerCount());
    }

    @Test
    void emptySavedFilesCountAsNoData() throws Exception {
        for (String file : new String[] {"playerData.json", "playerCounts.json", "playTimes.json"}) {
            Files.writeString(dir.resolve(file), "");
        }
        DataManager dataManager = new DataManager(dir);
        dataManager.initialize();
        // "N/A" is expected when no count was ever loaded.
        assertEquals("N/A", dataManager.getPeakPlayerDate());
        assertTrue(dataManager.getTopPlaytimes(10).isEmpty());

        dataManager.recordPlayerLogin(UUID.randomUUID(), "A");
        // The login must already be on disk, in the "key": value spacing of pretty-printed JSON.
        assertTrue(Files.readString(dir.resolve("playerData.json")).contains("\"loginCount\": 1"));
    }

    @Test
    void loadedStateStaysSafeWhileTheDashboardReadsIt() throws Exception {
        long now = System.currentTimeMillis();
        // The entries are one second apart, so all 20,000 fall within the last 5.6 hours.
        DataManager.PlayerCountEntry[] saved = new DataManager.PlayerCountEntry[20000];
        Map<UUID, Long> savedPlayTimes = new HashMap<>();
        for (int i = 0; i < saved.length; i++) {
            saved[i] = new DataManager.PlayerCountEntry(now - i * 1000L, i % 7);
            // 20,000 distinct players with 1 each, the bulk of the 20,300 total.
            savedPlayTimes.put(UUID.randomUUID(), 1L);
        }
        Files.writeString(dir.resolve("playerCounts.json"), new Gson().toJson(saved));
        Files.writeString(dir.resolve("playTimes.json"), new Gson().toJson(savedPlayTimes));
        DataManager dataManager = new DataManager(dir);
        dataManager.initialize();

        // The writer runs on a pool thread while the loop below reads on the test thread; an
        // exception in either thread fails the test.
        CompletableFuture<Void> writes = CompletableFuture.runAsync(() -> {
            for (int i = 0; i < 30; i++) {
                dataManager.recordPlayerSession(UUID.randomUUID(), "P" + i, 10);
                dataManager.recordPlayerCount(i);
            }
        });
        while (!writes.isDone()) {
            dataManager.getTopPlaytimes(10);
            dataManager.getPlayerCountHistory("year");
            dataManager.getCurrentPlayerCount();
        }
        // get() rethrows, wrapped, any exception the writer thread raised.
        writes.get();
        // 20,000 loaded plus 30 sessions of 10 recorded concurrently.
        assertEquals(20300L, dataManager.getTotalPlaytime());
    }
}

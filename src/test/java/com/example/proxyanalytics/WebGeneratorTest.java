/*
 * Runs WebGenerator into a temporary directory and checks exact fragments of the data.js it
 * writes, using a DataManager that is never initialized. With no data it expects a single zero
 * point at the start time and placeholder entries. With data it expects the series to begin with
 * that zero point and then the recorded count, and a double quote in a player name to be escaped
 * with a backslash.
 */
package com.example.proxyanalytics;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebGeneratorTest {
    @TempDir
    Path dir;

    @Test
    void writesZeroPointAndPlaceholdersWhenEmpty() throws Exception {
        long start = System.currentTimeMillis();
        String dataJs = generate(new DataManager(dir), start);
        // With no recorded counts the array closes right after the zero point with no line break,
        // unlike the non-empty case below.
        assertTrue(dataJs.contains("const playerCountData = [\n  { \"time\": \"" + isoTime(start) + "\", \"count\": 0 }]"));
        assertTrue(dataJs.contains("{ \"player\": \"No player data\", \"time\": 0 }"));
        assertTrue(dataJs.contains("peakPlayerDate: \"No data\""));
        // The trailing newline makes the check cover the whole millisecond number, not only a
        // prefix of it.
        assertTrue(dataJs.contains("lastRestartTime: " + start + "\n"));
    }

    @Test
    void startsSeriesAtStartTimeAndEscapesQuotes() throws Exception {
        // A start time a minute earlier keeps the zero point distinct from the count recorded just
        // below.
        long start = System.currentTimeMillis() - 60_000;
        DataManager dataManager = new DataManager(dir);
        dataManager.recordPlayerCount(2);
        dataManager.recordPlayerSession(UUID.randomUUID(), "Bo\"b", 5);
        String dataJs = generate(dataManager, start);
        assertTrue(dataJs.contains("[\n  { \"time\": \"" + isoTime(start) + "\", \"count\": 0 },\n  { \"time\": "));
        assertTrue(dataJs.contains("\"count\": 2 }\n]"));
        // The name Bo"b must appear in data.js as "Bo\"b".
        assertTrue(dataJs.contains("{ \"player\": \"Bo\\\"b\", \"time\": 5 }"));
    }

    private String generate(DataManager dataManager, long start) throws Exception {
        new WebGenerator(dir, dataManager, start).generateDashboard();
        return Files.readString(dir.resolve("data.js"));
    }

    /**
     * Matches WebGenerator's output only if that uses the same system time zone and ISO local
     * date-time format.
     */
    private static String isoTime(long millis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    }
}

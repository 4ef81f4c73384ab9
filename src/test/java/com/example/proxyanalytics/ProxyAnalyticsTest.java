/*
 * Boots the plug-in through StandInProxy in a temporary plugins folder and checks its dashboard
 * over HTTP on localhost port 8580. It then drives joins, quits and a shutdown through console
 * commands and inspects the JSON files in the plug-in's data folder. A second proxy on the same
 * folder then checks that the saved login counts carry over. StandInProxy hands each event to the
 * plug-in's handlers on the calling thread, so the files can be read as soon as a command returns.
 */
package com.example.proxyanalytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.proxy.StandInProxy;
import com.velocitypowered.proxy.StandInProxy.StandInPlayer;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProxyAnalyticsTest {
    @TempDir
    Path plugins;

    @Test
    void recordsJoinsQuitsAndShutdownAcrossARestart() throws Exception {
        StandInProxy proxy = new StandInProxy(ProxyAnalytics.class, plugins);
        // StandInProxy resolves the data directory from the plug-in's id, so this path must match
        // it.
        Path data = plugins.resolve("proxyanalytics");
        assertTrue(get("/").body().contains("<svg"));
        assertTrue(get("/data.js").body().contains("const serverStats"));
        // The 404 that follows shows that files are read from the data folder for each request.
        Files.delete(data.resolve("styles.css"));
        HttpResponse<String> missing = get("/styles.css");
        assertEquals(404, missing.statusCode());
        assertEquals("File not found: styles.css", missing.body());

        proxy.command("join Alice");
        proxy.command("join Bob");
        // Keeps Alice online for more than a second, so the play-time check below for at least 1
        // holds.
        Thread.sleep(1100);
        proxy.command("quit Alice");
        // A quit with no recorded join records nothing.
        proxy.fire(new DisconnectEvent(new StandInPlayer("Ghost")));
        assertTrue(Files.exists(data.resolve("data.js")));
        assertTrue(read(data, "playTimes.json").get(id("Alice")).getAsLong() >= 1);
        // Bob is still online, so no play time is expected for him yet.
        assertFalse(read(data, "playTimes.json").has(id("Bob")));
        assertFalse(read(data, "playerData.json").has(id("Ghost")));

        // Shutdown records Bob's open session and stops the dashboard.
        proxy.command("shutdown");
        assertTrue(read(data, "playTimes.json").has(id("Bob")));
        // The dashboard server is expected to be stopped, so the connection is refused.
        assertThrows(IOException.class, () -> get("/"));

        // A fresh proxy on the same folder loads the files saved by the first run.
        proxy = new StandInProxy(ProxyAnalytics.class, plugins);
        proxy.command("join Alice");
        proxy.command("shutdown");
        JsonObject players = read(data, "playerData.json");
        assertEquals(2, players.getAsJsonObject(id("Alice")).get("loginCount").getAsInt());
        assertEquals(1, players.getAsJsonObject(id("Bob")).get("loginCount").getAsInt());
    }

    /**
     * StandInPlayer derives its UUID from the name, so this matches the keys the plug-in writes.
     */
    private static String id(String name) {
        return new StandInPlayer(name).getUniqueId().toString();
    }

    /**
     * Each file is parsed as one JSON object keyed by UUID strings.
     */
    private static JsonObject read(Path data, String file) throws IOException {
        return new Gson().fromJson(Files.readString(data.resolve(file)), JsonObject.class);
    }

    /**
     * Builds a new client each call; it throws IOException when nothing is listening on the port.
     */
    private static HttpResponse<String> get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:8580" + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }
}

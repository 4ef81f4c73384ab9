package com.example.proxyanalytics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

public class WebSocketManager {
    private final Path dataDirectory;
    private final Logger logger;
    private final ProxyServer server;
    private final DataManager dataManager;
    private HttpServer httpServer;
    private final int port;
    private List<ClientConnection> connections = new ArrayList<>();
    private final long serverStartTime;
    
    public WebSocketManager(Path dataDirectory, Logger logger, ProxyServer server, DataManager dataManager, int port, long serverStartTime) {
        this.dataDirectory = dataDirectory;
        this.logger = logger;
        this.server = server;
        this.dataManager = dataManager;
        this.port = port;
        this.serverStartTime = serverStartTime;
    }
    
    public void start() {
        try {
            httpServer = HttpServer.create(new InetSocketAddress(port), 0);
            httpServer.setExecutor(Executors.newCachedThreadPool());
            
            // Main dashboard page
            httpServer.createContext("/", new FileHandler(dataDirectory, "index.html", "text/html"));
            httpServer.createContext("/styles.css", new FileHandler(dataDirectory, "styles.css", "text/css"));
            httpServer.createContext("/script.js", new FileHandler(dataDirectory, "script.js", "text/javascript"));
            
            // Dynamic data files
            httpServer.createContext("/data.js", new DataJsHandler(dataManager, serverStartTime));
            
            httpServer.start();
            logger.info("WebSocket server started on port " + port);
            logger.info("Dashboard available at: http://localhost:" + port);
        } catch (IOException e) {
            logger.error("Failed to start WebSocket server", e);
        }
    }
    
    public void stop() {
        if (httpServer != null) {
            httpServer.stop(0);
            logger.info("WebSocket server stopped");
        }
    }
    
    private static class ClientConnection {
    }
    
    // Handler for static files
    private static class FileHandler implements HttpHandler {
        private final Path dataDirectory;
        private final String fileName;
        private final String contentType;
        
        public FileHandler(Path dataDirectory, String fileName, String contentType) {
            this.dataDirectory = dataDirectory;
            this.fileName = fileName;
            this.contentType = contentType;
        }
        
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            Path filePath = dataDirectory.resolve(fileName);
            if (Files.exists(filePath)) {
                exchange.getResponseHeaders().set("Content-Type", contentType);
                exchange.getResponseHeaders().set("Cache-Control", "no-cache");
                byte[] fileContent = Files.readAllBytes(filePath);
                exchange.sendResponseHeaders(200, fileContent.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(fileContent);
                }
            } else {
                String response = "File not found: " + fileName;
                exchange.sendResponseHeaders(404, response.length());
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(response.getBytes());
                }
            }
        }
    }
    
    // Handler for data.js file that needs to be dynamically generated
    private static class DataJsHandler implements HttpHandler {
        private final DataManager dataManager;
        private final long serverStartTime;
        
        public DataJsHandler(DataManager dataManager, long serverStartTime) {
            this.dataManager = dataManager;
            this.serverStartTime = serverStartTime;
        }
        
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", "text/javascript");
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            
            String dataJs = generateDataJs();
            byte[] response = dataJs.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, response.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(response);
            }
        }
        
        private String generateDataJs() {
            // Format player count data for JavaScript
            StringBuilder playerCountDataSb = new StringBuilder("[\n");
            List<DataManager.PlayerCountEntry> entries = dataManager.getPlayerCountHistory();
            
            if (entries.isEmpty()) {
                playerCountDataSb.append("  { \"time\": \"").append(LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)).append("\", \"count\": 0 }");
            } else {
                for (int i = 0; i < entries.size(); i++) {
                    DataManager.PlayerCountEntry entry = entries.get(i);
                    LocalDateTime dateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(entry.timestamp), ZoneId.systemDefault());
                    
                    playerCountDataSb.append("  { \"time\": \"")
                    .append(dateTime.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME))
                    .append("\", \"count\": ")
                    .append(entry.count)
                    .append(" }");
                    
                    if (i < entries.size() - 1) {
                        playerCountDataSb.append(",\n");
                    } else {
                        playerCountDataSb.append("\n");
                    }
                }
            }
            playerCountDataSb.append("]");
            
            // Format playtime data for JavaScript
            StringBuilder playtimeDataSb = new StringBuilder("[\n");
            Map<String, Long> topPlaytimes = dataManager.getTopPlaytimes(10);
            
            if (topPlaytimes.isEmpty()) {
                playtimeDataSb.append("  { \"player\": \"No player data\", \"time\": 0 }");
            } else {
                int i = 0;
                for (Map.Entry<String, Long> entry : topPlaytimes.entrySet()) {
                    // Escape backslashes and quotes in player names
                    String escapedName = entry.getKey().replace("\\", "\\\\").replace("\"", "\\\"");
                    
                    playtimeDataSb.append("  { \"player\": \"")
                    .append(escapedName)
                    .append("\", \"time\": ")
                    .append(entry.getValue())
                    .append(" }");
                    
                    if (i < topPlaytimes.size() - 1) {
                        playtimeDataSb.append(",\n");
                    } else {
                        playtimeDataSb.append("\n");
                    }
                    i++;
                }
            }
            playtimeDataSb.append("]");
            
            // Get peak date
            String peakDate = dataManager.getPeakPlayerDate();
            if (peakDate == null || peakDate.equals("N/A")) {
                peakDate = "No data";
            }
            
            // Construct final JS content
            return "// Auto-generated data file - Do not edit manually\n" +
                "const playerCountData = " + playerCountDataSb.toString() + ";\n\n" +
                "const playerPlaytimeData = " + playtimeDataSb.toString() + ";\n\n" +
                "const serverStats = {\n" +
                "  currentPlayerCount: " + dataManager.getCurrentPlayerCount() + ",\n" +
                "  totalPlaytime: " + dataManager.getTotalPlaytime() + ",\n" +
                "  peakPlayerCount: " + dataManager.getPeakPlayerCount() + ",\n" +
                "  peakPlayerDate: \"" + peakDate + "\",\n" +
                "  lastRestartTime: " + serverStartTime + "\n" +
                "};\n";
        }
    }
}

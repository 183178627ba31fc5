/*
 * Stand-in for the outside hosts of the app's network data: the audio screens' server (the URL
 * tracks, the stream and its 7.html, the remote playlist) and the video feed's host with its
 * thumbnails. A static file host on 127.0.0.1 that serves the files of one folder (stubs/host) on
 * each port it is given; a path that the folder doesn't hold answers 404. The start command runs it.
 */
package com.mivorio.dev385961.app363563;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class StaticFileHost {
    private final List<HttpServer> servers = new ArrayList<>();

    public StaticFileHost(final File folder, int... ports) throws IOException {
        for (int port : ports) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", exchange -> {
                File file = new File(folder, exchange.getRequestURI().getPath());
                if (file.isFile()) {
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
                    exchange.sendResponseHeaders(200, file.length());
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file.toPath(), out);
                    }
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                }
            });
            server.start();
            servers.add(server);
        }
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }
}

package objectstore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the outside object store (the upload target of collections and the LCM archive
 * store): a small HTTP server on loopback that keeps objects as files under a directory.
 * PUT /path stores the body (201 Created); GET /path returns the object with its Last-Modified time, or, for a
 * prefix ending in '/', the names of the objects under it, one a line.
 * Usage: java objectstore.ObjectStoreServer PORT DIRECTORY
 */
public class ObjectStoreServer
{
    public static void main(String[] args) throws IOException
    {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
    }

    public static HttpServer start(int port, Path root) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> handle(exchange, root));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path root) throws IOException
    {
        String name = exchange.getRequestURI().getPath();
        Path path = root.resolve(name.substring(1)).normalize();
        if (!path.startsWith(root)) {
            reply(exchange, 403, new byte[0]);
        } else if (exchange.getRequestMethod().equals("PUT")) {
            Files.createDirectories(path.getParent());
            try (InputStream in = exchange.getRequestBody()) {
                Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
            }
            reply(exchange, 201, new byte[0]);
        } else if (name.endsWith("/") && Files.isDirectory(path)) {
            try (Stream<Path> files = Files.walk(path)) {
                String list = files.filter(Files::isRegularFile).map(p -> path.relativize(p).toString())
                        .collect(Collectors.joining("\n"));
                reply(exchange, 200, list.getBytes(StandardCharsets.UTF_8));
            }
        } else if (Files.isRegularFile(path)) {
            File f = path.toFile();
            exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                    .format(Instant.ofEpochMilli(f.lastModified()).atOffset(ZoneOffset.UTC)));
            reply(exchange, 200, Files.readAllBytes(path));
        } else {
            reply(exchange, 404, new byte[0]);
        }
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

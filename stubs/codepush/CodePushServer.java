/*
 * Stand-in for the code-push server (its API call and its object storage), which can't be had here.
 * It serves a folder of web files as one version of the app's web content: every file is an object
 * under its SHA-1, the manifest listing them is an object too, and objects.zip holds them all.
 *
 * Run: java stubs/codepush/CodePushServer.java PORT VERSION FOLDER
 */
package codepush;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class CodePushServer {

    /** The object storage: each object's bytes under its SHA-1. */
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** The manifest's SHA-1, which the API call gives as object_key. */
    public final String manifestKey;

    private final String version;
    private final HttpServer server;

    public CodePushServer(int port, String version, Path folder) throws IOException {
        this.version = version;
        StringJoiner manifest = new StringJoiner(",", "{\"files\":[", "]}");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        for (Path file : files) {
            String key = store(Files.readAllBytes(file));
            String path = "/" + folder.relativize(file).toString().replace('\\', '/');
            manifest.add("{\"path\":\"" + escape(path) + "\",\"object_key\":\"" + key + "\"}");
        }
        manifestKey = store(manifest.toString().getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String store(byte[] bytes) {
        String key = sha1(bytes);
        objects.put(key, bytes);
        return key;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://127.0.0.1:" + port();
        byte[] body = null;
        if (path.matches("/native/[^/]+/")) {
            body = ("{\"Data\":{\"version\":\"" + escape(version) + "\",\"object_key\":\"" + manifestKey
                    + "\",\"app_hash\":\"" + manifestKey + "\",\"object_storage_base_url\":\"" + base + "\"}}")
                    .getBytes(StandardCharsets.UTF_8);
        } else if (path.matches("/objects/[0-9a-f]{2}/[0-9a-f]{38}")) {
            body = objects.get(path.substring(9, 11) + path.substring(12));
        } else if (path.equals("/objects_zips/" + manifestKey + "/objects.zip")) {
            body = zip();
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** Every object as 2/38, each folder entry before its files. */
    private byte[] zip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            String folder = "";
            for (Map.Entry<String, byte[]> object : new TreeMap<>(objects).entrySet()) {
                String key = object.getKey();
                String dir = key.substring(0, 2) + "/";
                if (!dir.equals(folder)) {
                    folder = dir;
                    zip.putNextEntry(new ZipEntry(folder));
                    zip.closeEntry();
                }
                zip.putNextEntry(new ZipEntry(folder + key.substring(2)));
                zip.write(object.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String sha1(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public static void main(String[] args) throws IOException {
        CodePushServer server = new CodePushServer(Integer.parseInt(args[0]), args[1], Paths.get(args[2]));
        System.out.println("code-push stand-in serving " + args[2] + " as version " + args[1]
                + " on http://127.0.0.1:" + server.port() + "/");
    }
}

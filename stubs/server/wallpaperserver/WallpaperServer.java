/*
 * Stand-in for Wallpaper Expert's wallpaper server, which can't be had here. It listens on 127.0.0.1 at
 * the port of VolleySingleton's WALLPAPERS_API_URL and PAGES_URL and computes every answer from its own
 * catalogue (categories.tsv, wallpapers.tsv beside this file); each wallpaper's image is made from the
 * catalogue's size and colour the first time it is asked for.
 *   /api.php?action=categories                        the categories, with their sub-categories
 *   /api.php?action=previews&page&limit&type&category[&quality]   a page of previews, and the count
 *   /api.php?action=info&id=N                         the categories and size of wallpaper N
 *   /pages/orsrc|pic_v|ico_v/<file>                   the original, a screen-size copy, a thumbnail
 */
package wallpaperserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.rensalia.wallpaperexpert.model.VolleySingleton;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

public class WallpaperServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final int SCREEN_HEIGHT = 1920;
    private static final int THUMBNAIL_HEIGHT = 320;
    private static HttpServer server;

    private final Map<Integer, String[]> categories = new LinkedHashMap<>();
    private final List<String[]> wallpapers = new ArrayList<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    // columns of wallpapers.tsv
    private static final int ID = 0, FILE = 1, TAGS = 2, CATEGORIES = 3, ADDED = 4, CHOICE = 5, DOWNLOADS = 6,
            WIDTH = 7, HEIGHT = 8, COLOUR = 9;

    /** Starts the server unless it is running already. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        URI api = URI.create(VolleySingleton.WALLPAPERS_API_URL);
        WallpaperServer catalogue = new WallpaperServer();
        server = HttpServer.create(new InetSocketAddress(api.getHost(), api.getPort()), 0);
        server.createContext(api.getPath(), catalogue::api);
        server.createContext(URI.create(VolleySingleton.PAGES_URL).getPath() + "/", catalogue::page);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private WallpaperServer() {
        for (String[] row : read("categories.tsv")) {
            categories.put(Integer.valueOf(row[0]), row);
        }
        wallpapers.addAll(read("wallpapers.tsv"));
    }

    private static List<String[]> read(String name) {
        List<String[]> rows = new ArrayList<>();
        try (InputStream in = WallpaperServer.class.getResourceAsStream(name);
             Scanner scanner = new Scanner(in, "UTF-8")) {
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    rows.add(line.split("\t"));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return rows;
    }

    private void api(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        try {
            switch (query.getOrDefault("action", "")) {
                case "categories":
                    send(exchange, 200, "application/json", GSON.toJson(categoryTree()).getBytes(StandardCharsets.UTF_8));
                    break;
                case "previews":
                    send(exchange, 200, "application/json", GSON.toJson(previews(query)).getBytes(StandardCharsets.UTF_8));
                    break;
                case "info":
                    send(exchange, 200, "application/json", GSON.toJson(info(Integer.parseInt(query.get("id")))).getBytes(StandardCharsets.UTF_8));
                    break;
                default:
                    send(exchange, 400, "text/plain", "unknown action".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IllegalArgumentException | NullPointerException e) {
            send(exchange, 404, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private List<Map<String, Object>> categoryTree() {
        List<Map<String, Object>> tree = new ArrayList<>();
        for (String[] category : categories.values()) {
            if (category[2].equals("0")) {
                List<Map<String, Object>> children = new ArrayList<>();
                for (String[] child : categories.values()) {
                    if (child[2].equals(category[0])) {
                        children.add(entry("id", Integer.valueOf(child[0]), "name", child[1]));
                    }
                }
                Map<String, Object> node = entry("id", Integer.valueOf(category[0]), "name", category[1]);
                node.put("subcategories", children);
                tree.add(node);
            }
        }
        return tree;
    }

    private Map<String, Object> previews(Map<String, String> query) {
        int category = Integer.parseInt(query.get("category"));
        int page = Integer.parseInt(query.get("page"));
        int limit = Integer.parseInt(query.get("limit"));
        int quality = Integer.parseInt(query.getOrDefault("quality", "0"));
        String type = query.get("type");
        List<String[]> found = wallpapers.stream()
                .filter(w -> Integer.parseInt(w[HEIGHT]) >= quality)
                .collect(Collectors.toList());
        switch (category) {
            case 0:
                Collections.shuffle(found);
                break;
            case 10:
                found.sort(Comparator.comparing((String[] w) -> w[ADDED]).reversed());
                break;
            case 11:
                found.removeIf(w -> !w[CHOICE].equals("yes"));
                break;
            case 12:
                found.sort(Comparator.comparing((String[] w) -> Integer.valueOf(w[DOWNLOADS])).reversed());
                break;
            default:
                if (!categories.containsKey(category)) {
                    throw new IllegalArgumentException("unknown category " + category);
                }
                found.removeIf(w -> !inCategory(w, category));
        }
        List<Map<String, Object>> previews = new ArrayList<>();
        for (String[] w : found.subList(Math.min(found.size(), (page - 1) * limit), Math.min(found.size(), page * limit))) {
            Map<String, Object> preview = entry("id", Integer.valueOf(w[ID]),
                    "url", String.format("%s/%s/%s", VolleySingleton.PAGES_URL, type, w[FILE]));
            preview.put("tags", w[TAGS]);
            preview.put("width", Integer.valueOf(w[WIDTH]));
            preview.put("height", Integer.valueOf(w[HEIGHT]));
            previews.add(preview);
        }
        return entry("count", found.size(), "previews", previews);
    }

    /** A wallpaper is in each category it names, and in the parents of those. */
    private boolean inCategory(String[] wallpaper, int category) {
        for (String id : wallpaper[CATEGORIES].split(",")) {
            if (id.equals(String.valueOf(category)) || categories.get(Integer.valueOf(id))[2].equals(String.valueOf(category))) {
                return true;
            }
        }
        return false;
    }

    private List<Map<String, Object>> info(int id) {
        String[] wallpaper = wallpapers.stream().filter(w -> w[ID].equals(String.valueOf(id))).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("unknown wallpaper " + id));
        List<Map<String, Object>> info = new ArrayList<>();
        for (String category : wallpaper[CATEGORIES].split(",")) {
            Map<String, Object> row = entry("category", categories.get(Integer.valueOf(category))[1],
                    "category_id", Integer.valueOf(category));
            row.put("width", Integer.valueOf(wallpaper[WIDTH]));
            row.put("height", Integer.valueOf(wallpaper[HEIGHT]));
            info.add(row);
        }
        return info;
    }

    private void page(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String type = path[path.length - 2];
        String file = path[path.length - 1];
        String[] wallpaper = wallpapers.stream().filter(w -> w[FILE].equals(file)).findFirst().orElse(null);
        if (wallpaper == null || !(type.equals("orsrc") || type.equals("pic_v") || type.equals("ico_v"))) {
            send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "image/jpeg", images.computeIfAbsent(type + "/" + file, key -> image(wallpaper, type)));
    }

    /** The original at the catalogue's size and colour, or a copy scaled to the screen's or a thumbnail's height. */
    private static byte[] image(String[] wallpaper, String type) {
        int width = Integer.parseInt(wallpaper[WIDTH]);
        int height = Integer.parseInt(wallpaper[HEIGHT]);
        int scaledHeight = type.equals("orsrc") ? height : type.equals("pic_v") ? SCREEN_HEIGHT : THUMBNAIL_HEIGHT;
        BufferedImage image = new BufferedImage(width * scaledHeight / height, scaledHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(Integer.parseInt(wallpaper[COLOUR], 16)));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static Map<String, Object> entry(String key1, Object value1, String key2, Object value2) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key1, value1);
        map.put(key2, value2);
        return map;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                map.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

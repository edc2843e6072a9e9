/*
 * Stand-in for the shop's servers (store API, wallpaper list and images, locations API and the
 * app backend), which cannot be reached here. One HTTPS server on 127.0.0.1:443 answers for all
 * of their host names (stubs/hosts points them at this machine) from the data files beside it.
 * Run from the project's root: java stubs/server/ShopServer.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Routes each HTTPS request by its path in handle. Catalog search, the wallpaper list and store
 * locations are rebuilt as JSON on every request from tab-separated files read by table. The POST
 * handler keeps registration ids in a concurrent set shared by the pool of four threads. Any other
 * path ending in .png is served from the media folder, and a name like PATH.size-N.png is scaled
 * to N pixels wide. A path that matches no branch, or a handler that returns null, gets a 404 with
 * no body.
 */
public class ShopServer {
	static final Path DATA = Path.of("stubs/server");
	static final Pattern THUMBNAIL = Pattern.compile("/(.+)\\.size-(\\d+)\\.png");
	// Registration ids the app backend knows.
	static final Set<String> registered = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(DATA.resolve("shop.p12"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", ShopServer::handle);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		System.out.println("ShopServer listening on https://127.0.0.1:443/");
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		String type = "application/json";
		byte[] body = null;
		if (path.equals("/api/public/catalog/product/search/")) {
			body = search(query.get("gtin"));
		} else if (path.equals("/api/public/freebies/wallpaperlists/android/")) {
			body = wallpapers();
		} else if (path.equals("/api/public/locations/location/")) {
			body = locations(query);
		} else if (path.equals("/mobile/android-handler/") && exchange.getRequestMethod().equals("POST")) {
			type = "text/plain";
			body = backend(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		} else if (path.endsWith(".png")) {
			type = "image/png";
			body = image(path);
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	/** Products of the catalog with the given GTIN. */
	static byte[] search(String gtin) throws IOException {
		List<String> objects = new ArrayList<>();
		for (Map<String, String> product : table("catalog.tsv")) {
			if (product.get("gtin").equals(gtin)) {
				objects.add("{\"gtin\":" + quote(gtin) + ",\"name\":" + quote(product.get("name"))
						+ ",\"absolute_url\":" + quote(product.get("absolute_url")) + "}");
			}
		}
		return json("{\"meta\":{\"total_count\":" + objects.size() + "},\"objects\":[" + String.join(",", objects) + "]}");
	}

	static byte[] wallpapers() throws IOException {
		List<String> objects = new ArrayList<>();
		for (Map<String, String> wallpaper : table("wallpapers.tsv")) {
			objects.add("{\"file\":" + quote("https://media.shop.example/" + wallpaper.get("path"))
					+ ",\"name\":" + quote(wallpaper.get("name")) + ",\"author\":" + quote(wallpaper.get("author"))
					+ ",\"date_added\":" + quote(wallpaper.get("date_added")) + "}");
		}
		return json("{\"wallpapers\":[" + String.join(",", objects) + "]}");
	}

	/** Stores, keeping only those whose display and is_store flags match the query's. */
	static byte[] locations(Map<String, String> query) throws IOException {
		List<String> objects = new ArrayList<>();
		for (Map<String, String> store : table("locations.tsv")) {
			if (query.containsKey("display") && !query.get("display").equals(store.get("display"))
					|| query.containsKey("is_store") && !query.get("is_store").equals(store.get("is_store"))) {
				continue;
			}
			List<String> fields = new ArrayList<>();
			for (String key : new String[] {"name", "line1", "line2", "city", "postcode", "state"}) {
				fields.add(quote(key) + ":" + quote(store.get(key)));
			}
			fields.add("\"latitude\":" + store.get("latitude"));
			fields.add("\"longitude\":" + store.get("longitude"));
			objects.add("{" + String.join(",", fields) + "}");
		}
		return json("{\"objects\":[" + String.join(",", objects) + "]}");
	}

	static byte[] backend(Map<String, String> form) {
		String id = form.get("registration_id");
		String answer = null;
		if ("register".equals(form.get("action"))) {
			registered.add(id);
			answer = "Registered";
		} else if ("unregister".equals(form.get("action"))) {
			answer = registered.remove(id) ? "Unregistered" : "Not registered";
		}
		return answer == null ? null : answer.getBytes(StandardCharsets.UTF_8);
	}

	/** A wallpaper image, or for PATH.size-N.png its thumbnail scaled to N pixels wide. */
	static byte[] image(String path) throws IOException {
		Matcher thumbnail = THUMBNAIL.matcher(path);
		Path file = DATA.resolve("media/" + (thumbnail.matches() ? thumbnail.group(1) + ".png" : path.substring(1)));
		if (!Files.isRegularFile(file)) {
			return null;
		}
		if (!thumbnail.matches()) {
			return Files.readAllBytes(file);
		}
		BufferedImage source = ImageIO.read(file.toFile());
		int width = Integer.parseInt(thumbnail.group(2));
		int height = Math.max(1, source.getHeight() * width / source.getWidth());
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		scaled.getGraphics().drawImage(source.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(scaled, "png", out);
		return out.toByteArray();
	}

	/** Rows of a tab-separated data file, keyed by its first line's column names. */
	static List<Map<String, String>> table(String name) throws IOException {
		List<String> lines = Files.readAllLines(DATA.resolve(name));
		String[] columns = lines.get(0).split("\t");
		List<Map<String, String>> rows = new ArrayList<>();
		for (String line : lines.subList(1, lines.size())) {
			String[] values = line.split("\t", -1);
			Map<String, String> row = new HashMap<>();
			for (int i = 0; i < columns.length; i++) {
				row.put(columns[i], i < values.length ? values[i] : "");
			}
			rows.add(row);
		}
		return rows;
	}

	static Map<String, String> form(String encoded) {
		Map<String, String> values = new HashMap<>();
		if (encoded != null) {
			for (String pair : encoded.split("&")) {
				String[] kv = pair.split("=", 2);
				values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return values;
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static byte[] json(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}
}

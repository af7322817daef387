// Stand-in for the desktop server that runs on each watched PC: it answers what the app asks over
// HTTP and UDP on port 54321, but captures nothing: "the screen" is the image file it is given.
//
// Run: java desktopserver/DesktopServer.java SCREEN_IMAGE PASSWORD
//
// HTTP queries (keys in any case, values URL-decoded): GetPCName=1 gives this host's name;
// ValidatePassword=1&Password=P gives 1 or 0; Scale=N&Password=P gives the screen scaled to N percent as image/bmp;
// Shutdown=1&Password=P stops the server. A wrong password gets 403 and no image.
// UDP: each discovery probe is answered with a datagram back to its sender.
package desktopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class DesktopServer {
	public static final int PORT = 54321;

	private final File screen;
	private final String password;
	private HttpServer http;
	private DatagramSocket udp;

	public DesktopServer(File screen, String password) {
		this.screen = screen;
		this.password = password;
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java desktopserver/DesktopServer.java SCREEN_IMAGE PASSWORD");
			System.exit(2);
		}
		DesktopServer server = new DesktopServer(new File(args[0]), args[1]);
		server.startHttp(PORT);
		server.startDiscovery(PORT);
		System.out.println("Desktop server answering on port " + PORT);
	}

	public void startHttp(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public void startDiscovery(int port) throws IOException {
		udp = new DatagramSocket(port);
		Thread answering = new Thread(() -> {
			byte[] buf = new byte[1024];
			byte[] answer = hostName().getBytes(StandardCharsets.UTF_8);
			while (!udp.isClosed()) {
				try {
					DatagramPacket probe = new DatagramPacket(buf, buf.length);
					udp.receive(probe);
					udp.send(new DatagramPacket(answer, answer.length, probe.getSocketAddress()));
				} catch (IOException e) {
					// closed by stop(), or one lost datagram
				}
			}
		});
		answering.setDaemon(true);
		answering.start();
	}

	public void stop() {
		if (udp != null)
			udp.close();
		if (http != null)
			http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				query.put(key.toLowerCase(Locale.ROOT), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		boolean passwordValid = password.equals(query.get("password"));

		if (query.containsKey("getpcname")) {
			reply(exchange, 200, "text/plain", hostName());
		} else if (query.containsKey("validatepassword")) {
			reply(exchange, 200, "text/plain", passwordValid ? "1" : "0");
		} else if (query.containsKey("shutdown") && passwordValid) {
			System.out.println("Shutdown requested");
			reply(exchange, 200, "text/plain", "1");
			new Thread(this::stop).start();
		} else if (query.containsKey("scale") && passwordValid) {
			byte[] image = snapshot(Integer.parseInt(query.get("scale")));
			exchange.getResponseHeaders().set("Content-Type", "image/bmp");
			exchange.sendResponseHeaders(200, image.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(image);
			}
		} else {
			reply(exchange, 403, "text/plain", "");
		}
	}

	private byte[] snapshot(int scale) throws IOException {
		BufferedImage full = ImageIO.read(screen);
		int width = Math.max(1, full.getWidth() * scale / 100);
		int height = Math.max(1, full.getHeight() * scale / 100);
		// BMP takes no alpha, so the scaled copy is plain RGB
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		g.drawImage(full, 0, 0, width, height, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(scaled, "bmp", out);
		return out.toByteArray();
	}

	private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String hostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			return "localhost";
		}
	}
}

/*
 * Main is checked end to end. A temporary directory receives cssjd.properties and
 * META-INF/services files naming Driver and Factory, that plugins directory is put on a
 * URLClassLoader set as the context loader, and Main.main runs. Afterwards the registered factory
 * must have been called, and a POST must return the driver's output. freePort, post and Driver are
 * shared with JettyRestEndpointTest.
 */
package jp.fenvalor.copper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import jp.fenvalor.copper.servlet.ServletFactory;
import jp.fenvalor.cti2.CTIDriver;
import jp.fenvalor.server.rest.RestServlet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
	/** URIと文書をつないで返すテスト用ドライバ。 */
	public static class Driver implements CTIDriver {
		@Override
		public void convert(URI uri, InputStream in, OutputStream out)
				throws IOException {
			out.write((uri + " ").getBytes(StandardCharsets.UTF_8));
			in.transferTo(out);
		}
	}

	public static class Factory implements ServletFactory {
		/**
		 * The flag is static because ServiceLoader creates the instance, and volatile because
		 * createServlet may run on a different thread from the test.
		 */
		static volatile boolean used;

		@Override
		public RestServlet createServlet() {
			used = true;
			return new RestServlet();
		}
	}

	/**
	 * Binding port 0 on loopback lets the system choose a free port, which is then released for
	 * the endpoint to bind.
	 */
	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Sends the body as a POST string and blocks until the whole response body has been read as a
	 * string.
	 */
	static HttpResponse<String> post(HttpClient client, String url, String body)
			throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(url))
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void startsWithSettingsAndPlugins(@TempDir Path dir) throws Exception {
		final int port = freePort();
		Files.writeString(dir.resolve("cssjd.properties"),
				"jp.fenvalor.cssjd.host=localhost\njp.fenvalor.cssjd.http.port=" + port
						+ "\njp.fenvalor.cssjd.uri=cti://conv/\n");
		final Path services = Files.createDirectories(dir.resolve("plugins/META-INF/services"));
		// Each services file is named after the interface and lists the implementing class name,
		// which is the format ServiceLoader reads.
		Files.writeString(services.resolve(CTIDriver.class.getName()), Driver.class.getName());
		Files.writeString(services.resolve(ServletFactory.class.getName()), Factory.class.getName());

		final Thread thread = Thread.currentThread();
		final ClassLoader saved = thread.getContextClassLoader();
		// The saved loader is the parent, so Driver and Factory still load from the test classpath
		// and only the services files come from plugins.
		thread.setContextClassLoader(new URLClassLoader(
				new URL[] { dir.resolve("plugins").toUri().toURL() }, saved));
		try {
			Main.main(new String[] { dir.toString() });
		} finally {
			// The loader is restored even if main throws. The POST below still succeeds, so
			// plugins were already looked up during main.
			thread.setContextClassLoader(saved);
		}
		assertTrue(Factory.used);
		assertEquals("cti://conv/ doc", post(HttpClient.newHttpClient(),
				"http://localhost:" + port + "/", "doc").body());
	}
}

/*
 * JettyRestEndpoint is started straight from Properties, with MainTest.Driver as the driver, so
 * every response is the URI, a space and the posted body. The first test covers plain HTTP
 * serving, request counting, the thread count and the release of the port on stop. The second
 * builds a key store with the JDK's keytool and checks that HTTPS answers over HTTP/2. Each test
 * takes its own port from MainTest.freePort.
 */
package jp.fenvalor.copper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JettyRestEndpointTest {
	/**
	 * Only the host, the single port key under test and both HTTPS passwords are set; the HTTP
	 * test passes an empty password. The HTTPS test relies on the endpoint reading the file named
	 * keystore in dir.
	 */
	private static JettyRestEndpoint start(File dir, String key, int port,
			String password) throws Exception {
		final Properties props = new Properties();
		props.setProperty("jp.fenvalor.cssjd.host", "localhost");
		props.setProperty(key, String.valueOf(port));
		props.setProperty("jp.fenvalor.cssjd.https.keyStorePassword", password);
		props.setProperty("jp.fenvalor.cssjd.https.keyPassword", password);
		return new JettyRestEndpoint(props, dir, URI.create("cti://conv/"),
				new MainTest.Driver());
	}

	@Test
	void servesPostsOverHttp(@TempDir File dir) throws Exception {
		final int port = MainTest.freePort();
		final JettyRestEndpoint endpoint = start(dir, "jp.fenvalor.cssjd.http.port", port, "");
		final HttpClient client = HttpClient.newHttpClient();
		final String url = "http://localhost:" + port + "/";
		assertEquals("cti://conv/ one", MainTest.post(client, url, "one").body());
		assertEquals("cti://conv/ two", MainTest.post(client, url, "two").body());
		// Two POSTs must give a count of exactly 2.
		assertEquals(2, endpoint.getAccessCount());
		assertTrue(endpoint.getThreads() > 0);
		endpoint.stop();
		// Once the endpoint has stopped, opening a socket to the port must fail with an
		// IOException.
		assertThrows(IOException.class, () -> new Socket("localhost", port).close());
	}

	@Test
	void servesHttp2OverHttps(@TempDir File dir) throws Exception {
		final File keyStore = new File(dir, "keystore");
		// The key is generated for CN=localhost with a SAN entry for localhost so that
		// HttpClient's hostname check passes. Store and key password are both changeit, matching
		// what start puts in the properties.
		final Process keytool = new ProcessBuilder(
				new File(System.getProperty("java.home"), "bin/keytool").toString(),
				"-genkeypair", "-alias", "copper", "-keyalg", "RSA",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
				"-keystore", keyStore.toString(),
				"-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		final int port = MainTest.freePort();
		final JettyRestEndpoint endpoint = start(dir, "jp.fenvalor.cssjd.https.port", port, "changeit");
		try {
			// The server's own key store is used as the client trust store, so the self-signed
			// certificate is accepted.
			final TrustManagerFactory tmf = TrustManagerFactory.getInstance(
					TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(KeyStore.getInstance(keyStore, "changeit".toCharArray()));
			final SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(null, tmf.getTrustManagers(), null);
			final HttpResponse<String> response = MainTest.post(
					HttpClient.newBuilder().sslContext(ssl).build(),
					"https://localhost:" + port + "/", "secure");
			// HttpClient asks for HTTP/2 by default and negotiates it over TLS through ALPN, so
			// this checks that the endpoint offers h2.
			assertEquals(HttpClient.Version.HTTP_2, response.version());
			assertEquals("cti://conv/ secure", response.body());
		} finally {
			endpoint.stop();
		}
	}
}

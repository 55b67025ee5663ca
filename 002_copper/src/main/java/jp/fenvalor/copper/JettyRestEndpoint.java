/*
 * Builds and starts an embedded Jetty server that sends every request path to one REST servlet,
 * which gets its URI and CTI driver here. Configuration properties choose a plain connector, a TLS
 * connector, both or neither. The servlet comes from a plugin ServletFactory when one is found,
 * else from the default factory. The constructor returns with the server already running, so stop
 * must be called to release the ports. The other methods read live counters from the servlet and
 * from the server's thread pool.
 */
package jp.fenvalor.copper;

import java.io.File;
import java.net.URI;
import java.util.Properties;

import jp.fenvalor.copper.servlet.DefaultServletFactory;
import jp.fenvalor.copper.servlet.ServletFactory;
import jp.fenvalor.cti2.CTIDriver;
import jp.fenvalor.plugin.PluginLoader;
import jp.fenvalor.server.rest.RestServlet;

import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.http2.HTTP2Cipher;
import org.eclipse.jetty.http2.server.HTTP2CServerConnectionFactory;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class JettyRestEndpoint implements RestEndpoint {
	private final RestServlet rest;
	private final Server server;

	public JettyRestEndpoint(Properties props, File configDir, URI uri,
			CTIDriver driver) throws Exception {
		final String httpPort = props.getProperty("jp.fenvalor.cssjd.http.port");
		final String httpsPort = props.getProperty("jp.fenvalor.cssjd.https.port");
		final String host = props.getProperty("jp.fenvalor.cssjd.host");
		// A null result means no plugin provides a ServletFactory, and the default factory takes
		// over.
		ServletFactory factory = (ServletFactory) PluginLoader.getPluginLoader().search(ServletFactory.class, null);
		if (factory == null) {
			factory = new DefaultServletFactory();
		}
		this.rest = factory.createServlet();
		this.rest.setURI(uri);
		this.rest.setDriver(driver);

		this.server = new Server();
		// An absent port property skips this connector; a non-numeric value makes parseInt throw,
		// so the constructor fails before the server starts.
		if (httpPort != null) {
			final int port = Integer.parseInt(httpPort);

			HttpConfiguration hconfig = new HttpConfiguration();
			ConnectionFactory h1 = new HttpConnectionFactory(hconfig);
			ConnectionFactory h2c = new HTTP2CServerConnectionFactory(hconfig);
			// HTTP/1.1 and cleartext HTTP/2 factories share one configuration, and HTTP/1.1 is set
			// as the default protocol for new connections.
			ServerConnector connector = new ServerConnector(server, h2c, h1);
			connector.setDefaultProtocol(h1.getProtocol());
			connector.setHost(host);
			connector.setPort(port);

			this.server.addConnector(connector);
		}
		if (httpsPort != null) {
			final int port = Integer.parseInt(httpsPort);
			String keyStore = props.getProperty(
					"jp.fenvalor.cssjd.https.keyStore", "keystore");
			// The key store path is resolved against configDir, so a relative setting such as the
			// default "keystore" names a file in the config directory.
			keyStore = new File(configDir, keyStore).toString();
			String keyPassword = props.getProperty(
					"jp.fenvalor.cssjd.https.keyPassword", "");
			String keyStorePassword = props.getProperty(
					"jp.fenvalor.cssjd.https.keyStorePassword", "");

			final SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();

			sslContextFactory.setKeyStorePath(keyStore);

			// The same key store file also serves as the trust store.
			sslContextFactory.setTrustStorePath(keyStore);

			sslContextFactory.setKeyStorePassword(keyStorePassword);

			sslContextFactory.setKeyManagerPassword(keyPassword);

			sslContextFactory.setTrustStorePassword(keyStorePassword);

			HttpConfiguration hconfig = new HttpConfiguration();
			hconfig.addCustomizer(new SecureRequestCustomizer());
			ConnectionFactory h1 = new HttpConnectionFactory(hconfig);

			// Ciphers acceptable to HTTP/2 are sorted first and the server's order wins, so
			// negotiated HTTP/2 connections avoid ciphers that HTTP/2 forbids.
			sslContextFactory.setCipherComparator(HTTP2Cipher.COMPARATOR);
			sslContextFactory.setUseCipherSuitesOrder(true);
			ConnectionFactory h2 = new HTTP2ServerConnectionFactory(hconfig);

			ALPNServerConnectionFactory alpn = new ALPNServerConnectionFactory();
			alpn.setDefaultProtocol(h1.getProtocol());

			SslConnectionFactory ssl = new SslConnectionFactory(sslContextFactory,
					alpn.getProtocol());

			// The factory order matters: TLS is unwrapped first, then ALPN picks h2 or HTTP/1.1.
			// When the client sends no ALPN choice, HTTP/1.1 is used.
			ServerConnector connector = new ServerConnector(server, ssl, alpn, h2, h1);
			connector.setHost(host);
			connector.setPort(port);

			this.server.addConnector(connector);
		}

		ServletContextHandler root = new ServletContextHandler(ServletContextHandler.SESSIONS);
		root.setContextPath("/");
		this.server.setHandler(root);
		ServletHolder holder = new ServletHolder(this.rest);

		root.addServlet(holder, "/*");
		// Because the server starts here, a failure to bind a port surfaces as an exception from
		// the constructor.
		this.server.start();
	}

	@Override
	public void stop() throws Exception {
		this.server.stop();
	}

	@Override
	public long getAccessCount() {
		return this.rest.getAccessCount();
	}

	@Override
	public int getThreads() {
		// Both thread counts are read from the server's pool at call time.
		return this.server.getThreadPool().getThreads();
	}

	@Override
	public int getIdleThreads() {
		return this.server.getThreadPool().getIdleThreads();
	}
}

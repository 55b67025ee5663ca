/*
 * The command line starts the server: properties are read from the given directory, a CTIDriver is
 * looked up as a plugin, and both are handed to JettyRestEndpoint.
 */
package jp.fenvalor.copper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

import jp.fenvalor.cti2.CTIDriver;
import jp.fenvalor.plugin.PluginLoader;

/**
 * 設定ディレクトリのcssjd.propertiesを読み、RESTエンドポイントを起動する。
 */
public class Main {
	public static void main(String[] args) throws Exception {
		// With no argument, "conf" is resolved against the working directory.
		final File configDir = new File(args.length > 0 ? args[0] : "conf");
		final Properties props = new Properties();
		try (InputStream in = new FileInputStream(new File(configDir,
				"cssjd.properties"))) {
			props.load(in);
		}
		// If jp.fenvalor.cssjd.uri is missing, URI.create gets null and throws
		// NullPointerException.
		final URI uri = URI.create(props.getProperty("jp.fenvalor.cssjd.uri"));
		final CTIDriver driver = (CTIDriver) PluginLoader.getPluginLoader()
				.search(CTIDriver.class, null);
		// Constructing the endpoint is enough to start serving; MainTest posts to it right after
		// main returns.
		new JettyRestEndpoint(props, configDir, uri, driver);
	}
}

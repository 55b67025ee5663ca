/*
 * One shared instance finds plugins through ServiceLoader on the calling thread's context class
 * loader, so changing that loader changes what is found.
 */
package jp.fenvalor.plugin;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * コンテキストクラスローダーのMETA-INF/servicesからプラグインを探す。
 */
public class PluginLoader {
	private static final PluginLoader LOADER = new PluginLoader();

	public static PluginLoader getPluginLoader() {
		return LOADER;
	}

	/**
	 * クラスの実装を返す。見つからなければnull。
	 */
	public Object search(Class<?> clazz, String key) {
		// A new ServiceLoader is built on each call, so a context loader set later is honoured.
		Iterator<?> i = ServiceLoader.load(clazz,
				Thread.currentThread().getContextClassLoader()).iterator();
		// Gives the first provider in ServiceLoader order, or null when there is none.
		return i.hasNext() ? i.next() : null;
	}
}

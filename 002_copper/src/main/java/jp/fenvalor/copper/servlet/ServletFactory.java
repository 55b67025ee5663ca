/*
 * Plugin point; copper's MainTest registers one and checks that it is called.
 */
package jp.fenvalor.copper.servlet;

import jp.fenvalor.server.rest.RestServlet;

/**
 * RESTサーブレットを提供するプラグイン。
 */
public interface ServletFactory {
	public RestServlet createServlet();
}

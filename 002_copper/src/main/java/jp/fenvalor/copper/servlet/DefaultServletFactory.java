/*
 * Supplies a plain RestServlet, with URI and driver still unset.
 */
package jp.fenvalor.copper.servlet;

import jp.fenvalor.server.rest.RestServlet;

public class DefaultServletFactory implements ServletFactory {
	@Override
	public RestServlet createServlet() {
		return new RestServlet();
	}
}

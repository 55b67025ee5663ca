/*
 * Every request is counted and then dispatched by HttpServlet. A POST streams its body through the
 * driver into the response, together with the stored URI, so setURI and setDriver must be called
 * before the first POST.
 */
package jp.fenvalor.server.rest;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.fenvalor.cti2.CTIDriver;

/**
 * POSTされた文書をドライバで変換して返すサーブレット。
 */
public class RestServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * The counter is atomic because service runs on many container threads at once.
	 */
	private final AtomicLong accessCount = new AtomicLong();

	private URI uri;

	/**
	 * As a transient field, the driver is not serialized with the servlet.
	 */
	private transient CTIDriver driver;

	public void setURI(URI uri) {
		this.uri = uri;
	}

	public void setDriver(CTIDriver driver) {
		this.driver = driver;
	}

	public long getAccessCount() {
		return this.accessCount.get();
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// Counting happens before dispatch, so GETs and requests that HttpServlet rejects are
		// counted too.
		this.accessCount.incrementAndGet();
		super.service(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		this.driver.convert(this.uri, req.getInputStream(),
				resp.getOutputStream());
	}
}

package jp.fenvalor.cti2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

/**
 * URIの変換サーバーに接続するドライバ。
 */
public interface CTIDriver {
	/**
	 * 文書を変換サーバーで変換し、結果を出力する。
	 */
	public void convert(URI uri, InputStream in, OutputStream out)
			throws IOException;
}

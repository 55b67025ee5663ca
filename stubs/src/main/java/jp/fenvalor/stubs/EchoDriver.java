/*
 * スタブ: 変換サーバー（レンダラー）の代わり。本物は作り直さない。
 * 受け取った文書をそのまま返す。
 */
package jp.fenvalor.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import jp.fenvalor.cti2.CTIDriver;

public class EchoDriver implements CTIDriver {
	@Override
	public void convert(URI uri, InputStream in, OutputStream out)
			throws IOException {
		in.transferTo(out);
	}
}

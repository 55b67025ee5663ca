/*
 * Keeps a table of user names and password digests, backed by a text file of user:Base64 lines,
 * and reloads it when the file's modification time changes. The constructor loads the file once,
 * and getPassword rechecks the timestamp before each lookup. set and remove change memory only,
 * until save writes the file and records its new timestamp. A sorted list of names runs alongside
 * the map and gives index access through getElementAt and getSize.
 */
package jp.fenvalor.copper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;

public class UsersFile {
	private static final Logger LOG = Logger.getLogger(UsersFile.class.getName());

	/**
	 * An empty array stands for a user with no password.
	 */
	private Map<String, byte[]> userToPassword = new HashMap<>();

	/**
	 * Names are kept sorted so that remove can binary search. A name repeated in the file appears
	 * twice here but only once in the map.
	 */
	private List<String> users = new ArrayList<>();

	private final File file;

	/**
	 * Starts at 0, which lastModified also returns for a missing file, so a missing file is never
	 * loaded and the table stays empty.
	 */
	private long timestamp;

	public UsersFile(File file) {
		this.file = file;
		this.checkFile();
	}

	/**
	 * Each line is split at its first colon, so a name cannot contain one, and lines without a
	 * colon are skipped. For example, "alice:" gives alice an empty array. A repeated name keeps
	 * its last value.
	 */
	private void load() throws IOException {
		this.userToPassword = new HashMap<>();
		this.users = new ArrayList<>();
		BufferedReader in = new BufferedReader(new InputStreamReader(
				new FileInputStream(this.file),
				"ISO-8859-1"));
		try {
			for (String line = in.readLine(); line != null; line = in
					.readLine()) {
				int colon = line.indexOf(':');
				if (colon == -1) {
					continue;
				}
				String user = line.substring(0, colon);
				String password = line.substring(colon + 1);
				byte[] bytes = password.length() == 0 ? new byte[0] : Base64
						.decodeBase64(password.getBytes("iso-8859-1"));
				this.userToPassword.put(user, bytes);
				this.users.add(user);
			}
		} finally {
			in.close();
		}
		Collections.sort(this.users);
	}

	private void checkFile() {
		if (this.file.lastModified() == this.timestamp) {
			return;
		}
		// The timestamp is recorded before loading, so a file that fails to read is not retried
		// until it changes again. A reload also discards any set or remove not yet saved.
		this.timestamp = this.file.lastModified();
		try {
			this.load();
		} catch (IOException e) {
			LOG.log(Level.WARNING,
					"ユーザーファイルを読み込めません",
					e);
		}
	}

	public synchronized byte[] getPassword(String user) {
		this.checkFile();
		return this.userToPassword.get(user);
	}

	public synchronized void remove(String user) {
		this.userToPassword.remove(user);
		// This relies on users staying sorted and on the user being present in the list.
		int i = Collections.binarySearch(this.users, user);
		this.users.remove(i);
	}

	public synchronized void set(String user, String password) {
		try {
			byte[] bytes;
			if (password != null) {
				// Only the MD5 digest of the ISO-8859-1 bytes is kept. A null password is stored
				// as an empty array and saved as an empty field.
				MessageDigest md = MessageDigest.getInstance("md5");
				bytes = md.digest(password.getBytes("ISO-8859-1"));
			} else {
				bytes = new byte[0];
			}
			boolean added = !this.userToPassword.containsKey(user);
			this.userToPassword.put(user, bytes);
			if (added) {
				this.users.add(user);
				Collections.sort(this.users);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Rewrites the whole file in HashMap order, not in sorted order.
	 */
	public synchronized void save() throws IOException {
		Writer out = new OutputStreamWriter(new BufferedOutputStream(
				new FileOutputStream(this.file)), "ISO-8859-1");
		try {
			for (Iterator<Map.Entry<String, byte[]>> i = this.userToPassword
					.entrySet().iterator(); i.hasNext();) {
				Map.Entry<String, byte[]> entry = i.next();
				String user = entry.getKey();
				byte[] bytes = entry.getValue();
				out.write(user);
				out.write(':');
				out.write(bytes.length == 0 ? ""
						: new String(Base64.encodeBase64(bytes), "iso-8859-1"));
				out.write('\n');
			}
		} finally {
			out.close();
		}
		// Recording the new time stops the next getPassword from reloading what was just written.
		this.timestamp = this.file.lastModified();
	}

	/**
	 * Neither this nor getSize rechecks the file.
	 */
	public String getElementAt(int index) {
		return this.users.get(index);
	}

	public int getSize() {
		return this.users.size();
	}
}

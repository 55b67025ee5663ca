/*
 * A UsersFile round trip is checked. bob is set before alice, yet a fresh read lists alice at
 * index 0, and bob's password comes back as the MD5 of the ISO-8859-1 bytes of "secret". Removal
 * is checked in memory, and then the file is rewritten on disk to test the reload.
 */
package jp.fenvalor.copper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UsersFileTest {
	@Test
	void savesReloadsAndRemovesUsers(@TempDir File dir) throws Exception {
		final File file = new File(dir, "users");
		final UsersFile users = new UsersFile(file);
		users.set("bob", "secret");
		users.set("alice", "pass");
		users.save();

		final UsersFile reread = new UsersFile(file);
		assertEquals(2, reread.getSize());
		assertEquals("alice", reread.getElementAt(0));
		assertEquals("bob", reread.getElementAt(1));
		assertArrayEquals(MessageDigest.getInstance("MD5").digest(
				"secret".getBytes(StandardCharsets.ISO_8859_1)), reread.getPassword("bob"));
		reread.remove("alice");
		assertEquals(1, reread.getSize());
		assertNull(reread.getPassword("alice"));

		// The file is replaced with a single user whose password field is empty. Its modification
		// time is moved 2000 ms ahead so the change shows even on file systems with coarse
		// timestamps.
		Files.writeString(file.toPath(), "carol:\n");
		file.setLastModified(file.lastModified() + 2000);
		// The empty password field reads back as an empty array rather than null, and bob, who is
		// missing from the new file, gives null.
		assertArrayEquals(new byte[0], reread.getPassword("carol"));
		assertNull(reread.getPassword("bob"));
	}
}

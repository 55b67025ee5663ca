/*
 * Tests the boot launcher. A jar holding one resource is written into a subdirectory of a
 * temporary directory, and that directory is named in the lib property. The test then expects
 * Main.main to run the class named in the main property with the same arguments, and with a
 * context class loader that can see the jar. splitDirs is expected to split on both ':' and ';',
 * to keep a drive prefix such as C:\ or D:/ in one piece, and to drop the empty entry after a
 * trailing separator.
 */
package jp.fenvalor.boot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
    /**
     * Target.main stores what it receives in these static fields, because the launcher reaches it
     * only by class name and the test cannot get a return value from it.
     */
    static String[] args;
    static URL entry;

    public static class Target {
        public static void main(final String[] a) {
            args = a;
            entry = Thread.currentThread().getContextClassLoader().getResource("boot-entry.txt");
        }
    }

    @Test
    void runsMainWithJarsFromSubdirectories(@TempDir final Path dir) throws Exception {
        final Path sub = Files.createDirectories(dir.resolve("sub"));
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(sub.resolve("a.jar")))) {
            out.putNextEntry(new JarEntry("boot-entry.txt"));
            out.write('x');
        }
        // The missing first directory must not stop the launch, and the jar lies one level below
        // dir, so it is only found if subdirectories are searched.
        System.setProperty("jp.fenvalor.boot.lib", "/nonexistent:" + dir);
        System.setProperty("jp.fenvalor.boot.main", Target.class.getName());
        // The context class loader is restored afterwards, because Target reads the loader that
        // the launcher leaves in place and later tests should not inherit it.
        final ClassLoader saved = Thread.currentThread().getContextClassLoader();
        try {
            Main.main(new String[] {"a", "b"});
        } finally {
            Thread.currentThread().setContextClassLoader(saved);
        }
        assertArrayEquals(new String[] {"a", "b"}, args);
        // The URL must point inside a.jar, which shows the resource came from the built jar and
        // not from the test classpath.
        assertTrue(entry.toString().endsWith("a.jar!/boot-entry.txt"), entry.toString());
    }

    @Test
    void splitDirs() {
        assertEquals(List.of("/a", "/b", "c"), Main.splitDirs("/a:/b;c"));
        assertEquals(List.of("C:\\dir", "D:/x", "a"), Main.splitDirs("C:\\dir;D:/x;a"));
        assertEquals(List.of("C", "\\dir", "b"), Main.splitDirs("C;\\dir:b"));
        assertEquals(List.of("a", "C"), Main.splitDirs("a;C;"));
    }
}

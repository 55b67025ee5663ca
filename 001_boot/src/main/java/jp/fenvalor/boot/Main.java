/*
 * Starts a program whose classes come from jar files found at run time. Every file whose name ends
 * in .jar under the directories listed in jp.fenvalor.boot.lib (default "lib") is added to a new
 * class loader, searching subdirectories too. That loader becomes the thread's context loader, and
 * the class named by jp.fenvalor.boot.main has its public static main(String[]) called with the
 * same arguments. splitDirs turns the directory list into paths.
 */
package jp.fenvalor.boot;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * CSSJのメインクラスを起動するブート。
 */
public class Main {

    /**
     * CSSJのメインクラスを起動する。
     * @param args コマンドライン引数。
     * @throws Exception 例外。
     */
    public static void main(final String[] args) throws Exception {
        // Makes sure the temporary directory exists before the loaded program runs; the result of
        // mkdirs is ignored.
        new File(System.getProperty("java.io.tmpdir")).mkdirs();
        final String libDirs = System.getProperty("jp.fenvalor.boot.lib", "lib");
        final String main = System.getProperty("jp.fenvalor.boot.main");

        final List<URL> urlList = new ArrayList<>();
        for (final String dir : splitDirs(libDirs)) {
            File libDir = new File(dir);
            // Walks the directory tree depth-first, using the list as a stack instead of
            // recursion.
            final List<File> stack = new ArrayList<>();
            stack.add(libDir);
            while (!stack.isEmpty()) {
                libDir = stack.remove(stack.size() - 1);
                final File[] libs = libDir.listFiles();
                // listFiles returns null for a missing path or a non-directory, so such entries
                // add no jars.
                if (libs != null) {
                    for (int j = 0; j < libs.length; j++) {
                        final File lib = libs[j];
                        // The name is checked before isDirectory, so a directory named x.jar is
                        // added as a URL and not searched.
                        if (lib.getName().endsWith(".jar")) {
                            urlList.add(lib.toURI().toURL());
                        } else if (lib.isDirectory()) {
                            stack.add(lib);
                        }
                    }
                }
            }
        }

        final URL[] urls = urlList.toArray(new URL[urlList.size()]);
        // The parent is the previous context loader, so classes already visible there are found
        // through it first.
        final URLClassLoader cl = new URLClassLoader(
            urls, Thread.currentThread().getContextClassLoader());
        Thread.currentThread().setContextClassLoader(cl);

        // If jp.fenvalor.boot.main is unset, main is null and loading fails.
        final Class<?> clazz = cl.loadClass(main);
        final Method mainMethod = clazz.getMethod(
            "main", new Class<?>[] { String[].class });
        // args is wrapped in an Object[] so the whole array is passed as main's single parameter.
        mainMethod.invoke(null, new Object[] { args });
    }

    /**
     * ':' または ';' で区切られたディレクトリ一覧を分割する。
     * "C:\dir" のようなドライブ文字付きのパスは分割しない。
     */
    static List<String> splitDirs(final String libDirs) {
        final List<String> dirs = new ArrayList<>();
        String pending = null;
        String delim = null;
        final StringTokenizer tokenizer = new StringTokenizer(
            libDirs, ":;", true);
        while (tokenizer.hasMoreTokens()) {
            final String token = tokenizer.nextToken();
            // Only the first of several adjacent delimiters is kept, so "C;:\x" is not joined into
            // a drive path.
            if (token.equals(":") || token.equals(";")) {
                if (delim == null) {
                    delim = token;
                }
            } else {
                final String before = delim;
                delim = null;
                if (pending == null) {
                    // A lone letter with tokens after it may be a drive letter, so it is held
                    // back. For "C:\lib;D:/x" the result is "C:\lib" and "D:/x", but "a:b" gives
                    // "a" and "b".
                    if (token.length() == 1
                            && Character.isLetter(token.charAt(0))
                            && tokenizer.hasMoreTokens()) {
                        pending = token;
                    } else {
                        dirs.add(token);
                    }
                } else {
                    if (":".equals(before)
                            && (token.startsWith("\\")
                                    || token.startsWith("/"))) {
                        dirs.add(pending + ":" + token);
                        pending = null;
                    } else {
                        dirs.add(pending);
                        pending = null;
                        if (token.length() == 1
                                && Character.isLetter(token.charAt(0))
                                && tokenizer.hasMoreTokens()) {
                            pending = token;
                        } else {
                            dirs.add(token);
                        }
                    }
                }
            }
        }
        // A held letter with nothing after it is kept as a directory name.
        if (pending != null) {
            dirs.add(pending);
        }
        return dirs;
    }
}

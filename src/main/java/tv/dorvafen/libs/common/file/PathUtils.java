package tv.dorvafen.libs.common.file;

import java.io.File;

/**
 * Path helpers that treat both '/' and '\\' as separators, whatever the platform.
 */
public class PathUtils {

	public static final String EXTENSION_SEPARATOR = Character.toString('.');

	/**
	 * The system separator character.
	 */
	private static final char SEPARATOR_CHAR = File.separatorChar;

	/**
	 * The separator character that is the opposite of the system separator.
	 */
	private static char separatorCharNormalized;

	static {
		if (isWindows()) {
			separatorCharNormalized = '/';
		} else {
			separatorCharNormalized = '\\';
		}
	}

	/**
	 * Returns the part of the path between its root and the last separator,
	 * extended by the given offset.
	 */
	private static String substringPrefix(String filename, int standardIndex) {
		if (filename == null)
			return null;
		// A negative root length marks an invalid path, and null is returned.
		int len = getRootLength(filename);
		if (len < 0) {
			return null;
		}
		int index = lastSeparatorIndex(filename);
		// An offset of 1 keeps the trailing separator in the result.
		int tempIndex = index + standardIndex;
		String str = null;
		// With no separator, or nothing after the root, the prefix is "".
		if ((len < filename.length()) && (index >= 0)) {
			if ((len < tempIndex)) {
				str = filename.substring(len, tempIndex);
			} else {
				str = "";
			}
		} else {
			str = "";
		}
		return str;
	}

	/**
	 * 获取文件扩展名前面的'.'位置
	 */
	public static int indexOfExtensionSeparator(String path) {
		if (path == null)
			return -1;
		int baseIndex = path.lastIndexOf('.');
		int separatorIndex = lastSeparatorIndex(path);
		// A dot before the last separator belongs to a directory. "a.b/c" has its dot at 1 and its
		// separator at 3, which gives -1. A leading dot still counts, so ".rc" gives 0.
		return separatorIndex > baseIndex ? -1 : baseIndex;
	}

	/**
	 * Gets the base name, minus the full path and extension, from a full
	 * filename.
	 * <p>
	 * This method will handle a file in either Unix or Windows format. The text
	 * after the last forward or backslash and before the last extension
	 * separator is returned.
	 * <p>
	 * Examples:
	 * 
	 * <pre>
	 * a/b/c.txt --> c
	 * a.txt     --> a
	 * a/b/c     --> c
	 * a/b/c/    --> ""
	 * </pre>
	 * <p>
	 * The output will be the same irrespective of the machine that the job is
	 * run on.
	 * 
	 * @param filename
	 *            the filename to query, null returns null
	 * @return the name of the file without the path, or an empty string if none
	 *         exists
	 */
	public static String getBaseName(String filename) {
		return removeExtension(getName(filename));
	}

	/**
	 * 获取扩展名
	 * <p>
	 * This method returns the textual part of the filename after the last dot.
	 * There must be no directory separator after the dot.
	 * 
	 * <pre>
	 * foo.txt      --- result: "txt"
	 * a/b/c.jpg    --- result: "jpg"
	 * a/b.txt/c    --- result: ""
	 * a/b/c        --- result: ""
	 * </pre>
	 * <p>
	 * The output will be the same irrespective of the machine that the job is
	 * run on.
	 * 
	 * @param filename
	 *            the filename to retrieve the extension of.
	 * @return the extension of the file or an empty string if none exists or
	 *         {@code null} if the filename is {@code null}.
	 */
	public static String getExtension(String filename) {
		if (filename == null) {
			return null;
		}
		int index = indexOfExtensionSeparator(filename);
		if (index == -1) {
			return "";
		} else {
			return filename.substring(index + 1);
		}
	}

	/**
	 * Removes the extension from a filename.
	 * <p>
	 * This method returns the textual part of the filename before the last dot.
	 * There must be no directory separator after the dot.
	 * 
	 * <pre>
	 * foo.txt    --> foo
	 * a\b\c.jpg   --> a\b\c
	 * a\b\c      --> a\b\c
	 * a.b\c      --> a.b\c
	 * </pre>
	 * <p>
	 * The output will be the same irrespective of the machine that the job is
	 * run on.
	 * 
	 * @param filename
	 *            the filename to query, null returns null
	 * @return the filename minus the extension
	 */
	public static String removeExtension(String filename) {
		if (filename == null) {
			return null;
		}
		int index = indexOfExtensionSeparator(filename);
		if (index == -1) {
			return filename;
		} else {
			return filename.substring(0, index);
		}
	}

	/**
	 * Returns the length of the root prefix, or -1 for null or an invalid path. "C:\\x" gives 3,
	 * "C:x" gives 2, "/x" gives 1 and "x" gives 0.
	 */
	public static int getRootLength(String filename) {
		if (filename == null) {
			return -1;
		}
		int len = filename.length();
		if (len == 0) {
			return 0;
		}
		char ch0 = filename.charAt(0);
		if (ch0 == ':') {
			return -1;
		}
		if (len == 1) {
			if (ch0 == '~') {
				return 2; // isolated
			}
			return isSeparator(ch0) ? 1 : 0;
		}
		// "~user/x" gives 6. A bare "~user" gives its length plus 1, which is one past the end.
		if (ch0 == '~') {
			int posUnix = filename.indexOf('/', 1);
			int posWin = filename.indexOf('\\', 1);
			if (posUnix == -1 && posWin == -1) {
				return len + 1; // isolated
			}
			// When only one kind of separator occurs, both variables take its position so that min
			// picks it.
			posUnix = (posUnix == -1 ? posWin : posUnix);
			posWin = (posWin == -1 ? posUnix : posWin);
			return Math.min(posUnix, posWin) + 1;
		}
		char ch1 = filename.charAt(1);
		if (ch1 == ':') {
			ch0 = Character.toUpperCase(ch0);
			if (ch0 >= 'A' && ch0 <= 'Z') {
				// A drive letter with no separator after it is drive-relative and keeps a root of
				// 2.
				if (len == 2 || !isSeparator(filename.charAt(2))) {
					return 2;
				}
				return 3;
			}
			return -1;
		} else if (isSeparator(ch0) && isSeparator(ch1)) {
			int posUnix = filename.indexOf('/', 2);
			int posWin = filename.indexOf('\\', 2);
			// A UNC path needs a server name. "//server/x" gives 9, while "///x" or "//server" is
			// invalid.
			if ((posUnix == -1 && posWin == -1) || posUnix == 2 || posWin == 2) {
				return -1;
			}
			posUnix = (posUnix == -1 ? posWin : posUnix);
			posWin = (posWin == -1 ? posUnix : posWin);
			return Math.min(posUnix, posWin) + 1;
		} else {
			return isSeparator(ch0) ? 1 : 0;
		}
	}

	static boolean isWindows() {
		// The platform is judged only by the JVM's separator.
		return SEPARATOR_CHAR == '\\';
	}

	/**
	 * Returns the index of the last directory separator character.
	 * <p>
	 * This method will handle a file in either Unix or Windows format. The
	 * position of the last forward or backslash is returned.
	 * <p>
	 * The output will be the same irrespective of the machine that the job is
	 * run on.
	 * 
	 * @param filename
	 *            the filename to find the last path separator in, null returns
	 *            -1
	 * @return the index of the last separator character, or -1 if there is no
	 *         such character
	 */
	public static int lastSeparatorIndex(String filename) {
		if (filename == null)
			return -1;
		int lastUnixPos = filename.lastIndexOf('/');
		int lastWindowsPos = filename.lastIndexOf('\\');
		return Math.max(lastUnixPos, lastWindowsPos);
	}

	public static String getName(String filename) {
		if (filename == null)
			return null;
		int index = lastSeparatorIndex(filename);
		// With no separator the index is -1, so the whole string is returned. A trailing separator
		// gives "".
		return filename.substring(index + 1);
	}

	public static String getPath(String filename) {
		// The root is dropped and the trailing separator kept, so "/a/b/c.txt" gives "a/b/".
		return substringPrefix(filename, 1);
	}

	private static boolean isSeparator(char ch) {
		return (ch == '/') || (ch == '\\');
	}
}

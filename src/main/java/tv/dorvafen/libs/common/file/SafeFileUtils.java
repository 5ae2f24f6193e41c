/*
 * File helpers: createFileSafely makes a new empty file without touching an existing one, falling
 * back to numbered siblings, and delete removes a file or a whole tree depth first, only logging
 * what fails. deleteQuietly wraps delete so a runtime exception never reaches the caller.
 */
package tv.dorvafen.libs.common.file;

import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * 包含一些安全文件操作的工具类
 * 
 */
public class SafeFileUtils {

	private final static String TAG = SafeFileUtils.class.getSimpleName();

	/**
	 * create the File object from path in a safe manner
	 */
	public static File createFileSafely(String path) {
		// Stays null when any step throws, a null path included.
		File file = null;
		try {
			file = new File(path);
			// An existing directory at this path is an error, so the returned file never shares a
			// directory's name.
			if (file.exists() && file.isDirectory()) {
				throw new IOException(
						String.format("\u9352\u6d98\u7f13\u7ecc\u70d8\u6783\u6d60\u8dfa\u3051\u7490\ufffd, \u93b8\u56e7\u757e\u74ba\ue21a\u7dde\u5bb8\u832c\u7ca1\u93c4\ue219\u7af4\u6d93\ue046\u6d30\u8930\u663fath:%s.", path));
			}
			File parent = file.getParentFile();
			if (parent != null) {
				// The mkdirs result is ignored; if the parents cannot be made, createNewFile
				// throws and the method returns null.
				parent.mkdirs();
			}
			// createNewFile returns false when the path already exists, so a numbered sibling is
			// tried instead. For example, an existing "a/b/c.txt" leads to "a/b/c(1).txt", then
			// "a/b/c(2).txt", and so on.
			if (!file.createNewFile()) {
				// With no parent, the numbered names are tried as bare names relative to the
				// working directory.
				String filePath = parent == null ? "" : parent.getPath() + File.separator;
				String baseName = PathUtils.getBaseName(path);
				String fileName = filePath + baseName;
				String ex = PathUtils.getExtension(path);
				// The dot goes back only when there is an extension, so "a/b/c" becomes
				// "a/b/c(1)".
				if (!"".equals(ex)) {
					ex = ".".concat(ex);
				}
				// Each turn claims a name with createNewFile, which checks and creates in one
				// step, so a name taken between turns is simply skipped.
				for (int i = 1; i < Integer.MAX_VALUE; ++i) {
					// Gives up one step before the int limit, so the counter never overflows.
					if (i == Integer.MAX_VALUE - 1) {
						throw new IOException(String.format(
								"\u7487\u30e7\u6d30\u8930\u66da\u8151\u701b\u6a3a\u6e6a\u6fb6\ue044\ue63f\u9429\u9550\u6280\u93c2\u56e6\u6b22\u935a\u5d87\u6b91\u93c2\u56e6\u6b22 path:%s", path));
					}
					file = new File(new StringBuilder(fileName).append("(")
							.append(i).append(")").append(ex).toString());
					if (file.createNewFile()) {
						break;
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including the two thrown above, gives null, so callers must check the
			// result.
			file = null;
			e.printStackTrace();
		}
		// The returned file may have a different name from path, so callers should use its getPath
		// rather than the path they passed.
		return file;
	}

	/**
	 * Any runtime exception from delete is printed and not rethrown.
	 */
	public static void deleteQuietly(File file) {
		// Logs every call, null included, before deleting.
		Log.d(TAG, "deleteQuietly " + file);
		try {
			delete(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null or missing file is logged and skipped. Failed deletes are only logged, never reported
	 * to the caller.
	 */
	public static void delete(File file) {
		if (file == null || !file.exists()) {
			Log.d(TAG, "\u9352\u72bb\u6ace\u93c2\u56e6\u6b22/\u93c2\u56e6\u6b22\u6fb6\u7470\u3051\u7490\ufffd, \u6d93\u7c04ull\u93b4\u682c\ufffd\u546c\u7b09\u701b\u6a3a\u6e6a " + file);
			return;
		}
		// A plain file is deleted at once; anything else that exists is treated as a directory.
		if (file.isFile()) {
			if (!file.delete()) {
				Log.d(TAG, "\u9352\u72bb\u6ace\u93c2\u56e6\u6b22\u6fb6\u8fab\u89e6 " + file);
			} else {
				Log.d(TAG, "\u9352\u72bb\u6ace\u93c2\u56e6\u6b22\u93b4\u612c\u59db " + file);
			}
		} else {
			File[] files = file.listFiles();
			if (files != null && files.length > 0) {
				for (File childFile : files) {
					// Children go first because File.delete fails on a directory that is not
					// empty.
					delete(childFile);
				}
				// The directory's own delete still fails if any child could not be removed, and
				// that is only logged.
				if (!file.delete()) {
					Log.d(TAG, "\u9352\u72bb\u6ace\u93c2\u56e6\u6b22\u6fb6\u7470\u3051\u7490\ufffd " + file);
				} else {
					Log.d(TAG, "\u9352\u72bb\u6ace\u93c2\u56e6\u6b22\u6fb6\u89c4\u579a\u9354\ufffd " + file);
				}
			} else {
				// listFiles gives null on an I/O error, and then the directory delete is still
				// tried.
				if (!file.delete()) {
					Log.d(TAG, "\u9352\u72bb\u6ace\u93c2\u56e6\u6b22\u6fb6\u7470\u3051\u7490\ufffd " + file);
				} else {
					Log.d(TAG, "\u9352\u72bb\u6ace\u93c2\u56e6\u6b22\u6fb6\u89c4\u579a\u9354\ufffd " + file);
				}
			}
		}
	}
}

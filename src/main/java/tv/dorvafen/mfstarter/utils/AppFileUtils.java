/*
 * UTF-8 file helpers that never throw: read and write failures are logged, deletes ignore the
 * result of File.delete, and a failed read returns an empty or partial string. deleteDirectory
 * removes a tree depth first through deleteDirectoryContents, because a directory can only be
 * deleted once it is empty.
 */
package tv.dorvafen.mfstarter.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class AppFileUtils {
	public static void writeFile(String filePath, String content) {
		// Null content returns before the file is opened, so an existing file keeps its bytes;
		// empty content still truncates it.
		if (content == null) {
			return;
		}	
		
		FileOutputStream out = null;
		
		try {
			out = new FileOutputStream(filePath);
		    OutputStreamWriter w = new OutputStreamWriter(out, "UTF-8");
		    w.write(content);
		    w.flush();
		} catch (FileNotFoundException e1) {
			Logger.i("MFLink-FileUtils", "write file failed with FileNotFoundException (" + filePath + ")");
		} catch (IOException e) {
			Logger.i("MFLink-FileUtils", "write file failed with IOException (" + filePath + ")");
		} finally {
			// Only the byte stream is closed; the writer over it was flushed above, so its
			// buffered characters have already reached the file.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static void deleteDirectoryContents(String dir) {
		File directory = new File(dir);
    	if (!directory.exists()) {
    		return;
    	}
    	
        File[] files = directory.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
            	deleteDirectoryContents(file.getAbsolutePath());
            	file.delete();
            } else {
                file.delete();
            }
        }
	}

	public static void deleteDirectory(String dir) {
		File directory = new File(dir);
    	if (!directory.exists()) {
    		return;
    	}
    	
    	deleteDirectoryContents(dir);
        directory.delete();
	}

	public static void deleteFile(String file) {
		File dest = new File(file);
    	if (dest.exists()) {
    		dest.delete();
    	}
	}
	
	public static String readFile(String filePath) {
		FileInputStream in = null;
		
		try {
			in = new FileInputStream(filePath);
		} catch(FileNotFoundException e) {
			Logger.i("MFLink-FileUtils", "read file failed with FileNotFoundException (" + filePath + ")");
			// A missing file yields the same empty string as an empty file, so callers cannot tell
			// the two apart.
			return "";
		}
		
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			// readLine strips line ends and nothing is added back, so a file holding "a\nb" is
			// read as "ab".
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			Logger.i("MFLink-FileUtils", "read file failed with IOException (" + filePath + ")");
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}
	
	public static long getFileSize(String filePath) {
		if (filePath == null) {
			return 0;
		}
		
		File file = new File(filePath);

		return file.length();
	}
}

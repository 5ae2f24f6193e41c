/*
 * Extracts each entry of a ZIP file into a target folder, creating directories for directory
 * entries and copying file entries in 1024-byte chunks. Every entry path goes through
 * resolveEntry, which throws IOException for a path outside the folder and so ends extraction at
 * that entry.
 */
package tv.dorvafen.mfstarter.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {
	 public static void unzip(String filePath, String targetPath) throws Exception {  
		    ZipInputStream inZip = new ZipInputStream(new FileInputStream(filePath));  
		    ZipEntry zipEntry;  
		    String targetFileName;  
		    while ((zipEntry = inZip.getNextEntry()) != null) {  
		        targetFileName = zipEntry.getName();  
		        if (zipEntry.isDirectory()) { // 如果是一个目录  
		            // Directory entry names end with '/', e.g. "img/" becomes "img" before being
		            // resolved.
		            targetFileName = targetFileName.substring(0, targetFileName.length() - 1); // 去掉文件名称最后的“/”  
		            File dir = resolveEntry(targetPath, targetFileName);  
		            dir.mkdirs();  
		            continue;  
		        }  
		        // 如果是一个文件  
		        File targetFile = resolveEntry(targetPath, targetFileName);  
		        // Parent folders are not created here, so a file entry needs its directory to
		        // exist, for example from an earlier directory entry.
		        targetFile.createNewFile(); // 创建文件   
		        OutputStream out = new FileOutputStream(targetFile);  
		        byte[] buffer = new byte[1024];
		        int len;
		        // read returns -1 at the end of the current entry, not of the whole archive.
		        while ((len = inZip.read(buffer)) != -1) {  
		            out.write(buffer, 0, len);
		            out.flush();  
		        }  
		        out.close();  
		    }  
		    inZip.close();  
	}

	/**
	 * Canonical paths resolve ".." and links, so for target "/data/x" the entry "../y" becomes
	 * "/data/y" and is rejected; the separator-ended prefix keeps a sibling such as "/data/xy"
	 * from passing.
	 */
	private static File resolveEntry(String targetPath, String entryName) throws IOException {
		File file = new File(targetPath + File.separator + entryName);
		String base = new File(targetPath + File.separator).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		String path = file.getCanonicalPath();
		if (!path.equals(base) && !path.startsWith(prefix)) {
			throw new IOException("Zip entry is outside of the target folder: " + entryName);
		}
		return file;
	}
}

// Stand-in for the outside utility library org.yfzx (no registry serves it).
package org.yfzx.utils;

import java.io.File;

public class FileUtils {
	public static boolean isFileExist(String path) {
		return path != null && new File(path).exists();
	}
}

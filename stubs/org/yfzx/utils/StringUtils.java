// Stand-in for the outside utility library org.yfzx (no registry serves it).
package org.yfzx.utils;

public class StringUtils {
	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}
}

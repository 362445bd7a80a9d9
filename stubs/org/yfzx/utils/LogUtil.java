// Stand-in for the outside utility library org.yfzx (no registry serves it): writes to android.util.Log.
package org.yfzx.utils;

import android.util.Log;

public class LogUtil {
	public static void e(String tag, String text) {
		Log.e(tag, text);
	}

	public static void e(Exception e) {
		Log.e("LogUtil", e.toString(), e);
	}
}

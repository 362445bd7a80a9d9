// Stand-in for the outside utility library org.yfzx (no registry serves it).
package org.yfzx.utils;

import java.util.Map;

import org.json.JSONObject;

public class JSONUtils {
	private static final JSONUtils instance = new JSONUtils();

	public static JSONUtils getInstance() {
		return instance;
	}

	public JSONObject toJsonObj(Map<String, Object> map) {
		return new JSONObject(map);
	}
}

/*
 * Helpers shared by the network, download and database code. They map an item id to its file in
 * the app's music folder and convert between BaseInfo records and JSON.
 */
package com.brinofen.ivrclient.data;

import com.brinofen.ivrclient.MyApplication;
import com.brinofen.ivrclient.db.BaseInfo;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.yfzx.utils.JSONUtils;

public class ConstantTools {

	/** Where a downloaded item's file lives in the app's storage. */
	public static String getMusicPath(String id) {
		File dir = new File(MyApplication.getInstance().getFilesDir(), "music");
		// For example, id "42" gives files/music/42.mp3 under the app's files directory.
		return new File(dir, id + ".mp3").getPath();
	}

	public static JSONArray listToJsonArray(List<BaseInfo> list) {
		JSONArray array = new JSONArray();
		for (BaseInfo info : list)
			array.put(JSONUtils.getInstance().toJsonObj(info.getInfoMap()));
		return array;
	}

	/** A JSON object's fields, each as a string. */
	public static BaseInfo jsonToBaseInfo(JSONObject json) {
		BaseInfo info = new BaseInfo();
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			// optString turns numbers, booleans and nested values into text; for example
			// {"page":2} gives the field "page" = "2".
			info.saveInfo(key, json.optString(key));
		}
		return info;
	}
}

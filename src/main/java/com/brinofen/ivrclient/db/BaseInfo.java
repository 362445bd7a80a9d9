/*
 * A serializable record backed by a name-to-value HashMap.
 */
package com.brinofen.ivrclient.db;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One record (an item, a row, a server answer) as a map of named fields.
 */
public class BaseInfo implements Serializable {

	/**
	 * getInfoMap hands out this live map, so callers that change it change the record.
	 */
	private final HashMap<String, Object> infoMap = new HashMap<String, Object>();

	public Object getInfo(String key) {
		return infoMap.get(key);
	}

	/**
	 * Saving an existing key overwrites its value.
	 */
	public void saveInfo(String key, Object value) {
		infoMap.put(key, value);
	}

	public void removeInfo(String key) {
		infoMap.remove(key);
	}

	public HashMap<String, Object> getInfoMap() {
		return infoMap;
	}
}

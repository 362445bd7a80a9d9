/*
 * Wraps one user action as a one-record list and sends it to the server on a new background
 * thread.
 */
package com.brinofen.ivrclient.control;

import com.brinofen.ivrclient.db.BaseInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the user's behaviour (action "9" album played, "10" album downloaded) to the server.
 */
public class BehavMgr {

	public void saveBehavior(String id, String type, String action) {
		// Field names "id", "type" and "action" are what HttpManager.saveBehaviour sends in the
		// "list" JSON array.
		BaseInfo record = new BaseInfo();
		record.saveInfo("id", id);
		record.saveInfo("type", type);
		record.saveInfo("action", action);
		List<BaseInfo> records = new ArrayList<BaseInfo>();
		records.add(record);
		// The thread gets a null handler and the record list as its argument.
		new GetDateThread(null, GetDateThread.CMD_UPLOAD_BEHAVIOR, records).start();
	}
}

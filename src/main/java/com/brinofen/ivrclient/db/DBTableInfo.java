/*
 * The column names shared by both item tables in SQLiteManager, in table order.
 */
package com.brinofen.ivrclient.db;

public class DBTableInfo {

	/** The columns of an item row in TB_DOWNLOAD_LIST and TB_PLAYLIST. DL_STATE "2": downloaded. */
	public static final String[] COL_BUSINESS_DETAIL_RECORD = { "id", "name", "type", "albumid", "voiceurl",
			"flag", "albumflag", "playfree", "status", "DL_STATE" };
}

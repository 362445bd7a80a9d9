/*
 * Queues downloads of items' "voiceurl" files. Each new URL is first inserted into
 * TB_DOWNLOAD_LIST with DL_STATE "1", and then a job on the single work thread copies the stream
 * to the item's music path. That job sets DL_STATE to "2" once the copy has finished.
 */
package com.brinofen.ivrclient.control;

import android.content.Context;

import com.brinofen.ivrclient.HBaseApp;
import com.brinofen.ivrclient.data.ConstantTools;
import com.brinofen.ivrclient.db.BaseInfo;
import com.brinofen.ivrclient.db.SQLiteManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import org.yfzx.utils.LogUtil;

/**
 * Downloads items on the work thread into ConstantTools.getMusicPath(id), keeping their state in
 * TB_DOWNLOAD_LIST: DL_STATE "1" while listed, "2" once the file is complete.
 */
public class DownLoaderList {

	public void addDownUrl(Context context, List<BaseInfo> list) {
		for (final BaseInfo info : list) {
			final String url = (String) info.getInfo("voiceurl");
			// A URL already in the table, whether waiting or finished, is skipped, so repeats of
			// one item queue only one download.
			if (SQLiteManager.getInstance().isHasInfors("TB_DOWNLOAD_LIST", url))
				continue;
			BaseInfo row = new BaseInfo();
			// A copy carries DL_STATE, so the caller's record is left unchanged.
			row.getInfoMap().putAll(info.getInfoMap());
			row.saveInfo("DL_STATE", "1");
			// The row is inserted before the job is posted, so a second call made before the
			// download starts already finds the URL.
			SQLiteManager.getInstance().insertBaseInfo("TB_DOWNLOAD_LIST", row);
			// All jobs share one work thread, so downloads run one after another.
			HBaseApp.post2WorkRunnable(new Runnable() {

				@Override
				public void run() {
					download(url, ConstantTools.getMusicPath((String) info.getInfo("id")));
				}
			});
		}
	}

	private void download(String url, String path) {
		try {
			File file = new File(path);
			// Creates the music directory the first time.
			file.getParentFile().mkdirs();
			InputStream in = new URL(url).openStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			out.close();
			in.close();
			BaseInfo done = new BaseInfo();
			done.saveInfo("DL_STATE", "2");
			// Reached only after the whole stream is written; any failure is only logged, and the
			// row keeps DL_STATE "1".
			SQLiteManager.getInstance().updateBaseInfo("TB_DOWNLOAD_LIST", done, "voiceurl=?", url);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
}

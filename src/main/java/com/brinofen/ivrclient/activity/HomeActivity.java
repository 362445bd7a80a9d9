/*
 * Fetches the home list on a background thread and shows each record's "name" in a plain list. A
 * tap or a long press looks up the record at that position, records its album id in FeeManager,
 * and plays or downloads it only when checkFeeAndLogin returns true. The items list is the bridge
 * between the two sides: the handler replaces it with the server's records, and the click paths
 * index into it by list position.
 */
package com.brinofen.ivrclient.activity;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brinofen.ivrclient.control.FeeManager;
import com.brinofen.ivrclient.control.GetDateThread;
import com.brinofen.ivrclient.db.BaseInfo;
import com.brinofen.ivrclient.net.HttpResult;
import com.brinofen.sxzg01ivrclient.R;

import java.util.ArrayList;
import java.util.List;

import org.yfzx.utils.ToastUtil;

/**
 * The launcher: lists the home items. A tap plays an item, a long press downloads it, each once
 * FeeManager allows it.
 */
public class HomeActivity extends ListActivity {

	/**
	 * Empty until the first answer arrives, so list positions always match the adapter built from
	 * this list.
	 */
	private List<BaseInfo> items = new ArrayList<BaseInfo>();
	private FeeManager feeManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		feeManager = new FeeManager(this);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				BaseInfo info = select(position);
				if (feeManager.checkFeeAndLogin(info, FeeManager.TYPE_CHECK_FEE_DOWNLOAD, "4", position))
					feeManager.download(info);
				// Returning true consumes the long press, so onListItemClick is not also called
				// for the same touch.
				return true;
			}
		});
		// Page 1 of the home list: parent page 0, refresh flag 1.
		new GetDateThread(handler, GetDateThread.CMD_HOME_MAIN, 0, 1).start();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		BaseInfo info = select(position);
		if (feeManager.checkFeeAndLogin(info, FeeManager.TYPE_CHECK_FEE_PLAY, "4", position))
			feeManager.play(info, position);
	}

	private BaseInfo select(int position) {
		BaseInfo info = items.get(position);
		// Runs before every fee check, so FeeManager always holds the album of the item about to
		// be checked.
		feeManager.setAlbumId((String) info.getInfo("albumid"));
		return info;
	}

	/**
	 * Created on the main thread, so handleMessage runs on the UI thread and may touch the list
	 * view.
	 */
	private final Handler handler = new Handler() {

		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			HttpResult hr = (HttpResult) msg.obj;
			// On any non-zero status the old list and adapter stay as they were; only a toast is
			// shown.
			if (hr.getStatus() != 0) {
				ToastUtil.showMessage(HomeActivity.this, R.string.tip_net_err);
				return;
			}
			// The cast holds because HttpManager.request turns a JSON array result into a List of
			// BaseInfo.
			items = (List<BaseInfo>) hr.getResultObject();
			List<String> names = new ArrayList<String>();
			for (BaseInfo info : items)
				names.add((String) info.getInfo("name"));
			// Names are added in the same order as items, so adapter position N is items.get(N).
			setListAdapter(new ArrayAdapter<String>(HomeActivity.this, android.R.layout.simple_list_item_1, names));
		}
	};
}

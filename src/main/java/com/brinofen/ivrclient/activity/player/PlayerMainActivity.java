/*
 * Shows the name of one play-list entry and starts PlayerControl playing it. It also keeps
 * SysConfig.isInPlayActivity true only while the screen is in the foreground.
 */
package com.brinofen.ivrclient.activity.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.brinofen.ivrclient.MyApplication;
import com.brinofen.ivrclient.control.PlayerControl;
import com.brinofen.sxzg01ivrclient.R;

import org.json.JSONObject;

/**
 * Shows and plays the play-list entry at the extra "position".
 */
public class PlayerMainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player_main);
		// Without the extra, the first entry is shown and played.
		int position = getIntent().getIntExtra("position", 0);
		PlayerControl player = MyApplication.getInstance().getPlayerControl();
		// A position outside the list gives null; the name is then left blank and play() does
		// nothing.
		JSONObject entry = player.getEntry(position);
		((TextView) findViewById(R.id.player_name)).setText(entry == null ? "" : entry.optString("name"));
		player.play(position);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared again in onPause, so the flag covers exactly the span from resume to pause.
		MyApplication.getInstance().getSysCfg().isInPlayActivity = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyApplication.getInstance().getSysCfg().isInPlayActivity = false;
	}
}

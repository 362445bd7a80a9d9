/*
 * Keeps the current play list in memory and in TB_PLAYLIST, and plays entries by position with one
 * reused MediaPlayer. A local file from the download folder is preferred over the entry's
 * "voiceurl", and nothing plays while a fee dialog has set pauseByFee.
 */
package com.brinofen.ivrclient.control;

import android.media.MediaPlayer;

import com.brinofen.ivrclient.data.ConstantTools;
import com.brinofen.ivrclient.db.SQLiteManager;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.yfzx.utils.LogUtil;

/**
 * The play list (kept in TB_PLAYLIST too) and the MediaPlayer that plays its entries.
 */
public class PlayerControl {

	/**
	 * Read and written only inside synchronized methods, so getEntry never sees a half-replaced
	 * list.
	 */
	private JSONArray playList = new JSONArray();
	private MediaPlayer player;
	private boolean pauseByFee = false;

	public synchronized void loadFromJSONArray(JSONArray array) {
		// The caller's array is kept by reference, and the table is rewritten to match it.
		playList = array;
		SQLiteManager.getInstance().replaceAll("TB_PLAYLIST", array);
	}

	/** Replaces the entry with the same id. */
	public synchronized void updatePlayList(JSONObject json) {
		for (int i = 0; i < playList.length(); i++) {
			// Every entry with a matching id is replaced, in memory only; TB_PLAYLIST is not
			// updated here.
			if (json.optString("id").equals(playList.optJSONObject(i).optString("id"))) {
				try {
					playList.put(i, json);
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		}
	}

	public synchronized JSONObject getEntry(int position) {
		return playList.optJSONObject(position);
	}

	/** Set while a fee dialog holds the play back. */
	public void setPauseByFee(boolean pauseByFee) {
		this.pauseByFee = pauseByFee;
	}

	/** Plays the entry, from its downloaded file when there is one. */
	public void play(int position) {
		JSONObject entry = getEntry(position);
		// A position outside the list, or an active fee pause, leaves the current playback as it
		// is.
		if (entry == null || pauseByFee)
			return;
		String local = ConstantTools.getMusicPath(entry.optString("id"));
		try {
			// The player and its listener are created once; later calls reuse them.
			if (player == null) {
				player = new MediaPlayer();
				player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						// Playback starts only after the asynchronous prepare completes.
						mp.start();
					}
				});
			}
			// reset() returns the player to its idle state, which setDataSource requires even
			// while another entry is playing.
			player.reset();
			player.setDataSource(new File(local).exists() ? local : entry.optString("voiceurl"));
			player.prepareAsync();
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
}

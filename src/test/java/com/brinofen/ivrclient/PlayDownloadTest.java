/*
 * Checks FeeManager's play and download paths for a user who is already logged in. A free song is
 * downloaded, then refused as downloaded or downloading according to its DL_STATE in
 * TB_DOWNLOAD_LIST, and then played. An album bought on the server is played or downloaded in
 * full. Each test sets SysConfig's login fields before building HomeActivity. Results are read
 * from SQLite, from files at ConstantTools' music path, from the player control, and from the
 * behaviour records IvrServer keeps per user.
 */
package com.brinofen.ivrclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.brinofen.ivrclient.activity.HomeActivity;
import com.brinofen.ivrclient.activity.player.PlayerMainActivity;
import com.brinofen.ivrclient.control.FeeManager;
import com.brinofen.ivrclient.control.GetDateThread;
import com.brinofen.ivrclient.data.ConstantTools;
import com.brinofen.ivrclient.db.BaseInfo;
import com.brinofen.ivrclient.db.DBTableInfo;
import com.brinofen.ivrclient.db.SQLiteManager;
import com.brinofen.sxzg01ivrclient.R;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Play and download through FeeManager: the player, the download list, SQLite and behaviour records. */
public class PlayDownloadTest extends ServerTestBase {

	private static final String PHONE = "13800000000";

	private HomeActivity home;
	private FeeManager fee;

	@Before
	public void open() {
		// Set before HomeActivity is built, so the activity starts logged in.
		MyApplication.getInstance().getSysCfg().isLoginSuccess = true;
		MyApplication.getInstance().getSysCfg().phone = PHONE;
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		fee = new FeeManager(home);
	}

	@Test
	public void downloadFreeSongThenItIsToldAndPlaysAtOnce() throws Exception {
		BaseInfo song = result(GetDateThread.CMD_MEDIA_DETAIL, "s1");
		// The check only clears the download; the download itself starts through the separate
		// download call and its tips alert.
		assertTrue(fee.checkFeeAndLogin(song, FeeManager.TYPE_CHECK_FEE_DOWNLOAD, "4", 0));
		fee.download(song);
		AlertDialog tips = ShadowAlertDialog.getLatestAlertDialog();
		tips.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// DL_STATE "2" is what the test waits for before reading the finished file.
		waitFor(() -> "2".equals(downloadState(song)));
		assertEquals(844, new File(ConstantTools.getMusicPath("s1")).length());

		letTimePass();
		// The repeat check is refused with toast_downloaded, because the song now has a finished
		// download.
		assertFalse(fee.checkFeeAndLogin(song, FeeManager.TYPE_CHECK_FEE_DOWNLOAD, "4", 0));
		assertEquals(home.getString(R.string.toast_downloaded), ShadowToast.getTextOfLatestToast());
		BaseInfo loading = new BaseInfo();
		loading.saveInfo("DL_STATE", "1");
		// Writing DL_STATE "1" straight into the table switches the refusal to toast_downloading,
		// which shows the check reads the state from SQLite.
		SQLiteManager.getInstance().updateBaseInfo("TB_DOWNLOAD_LIST", loading, "id='s1'");
		letTimePass();
		assertFalse(fee.checkFeeAndLogin(song, FeeManager.TYPE_CHECK_FEE_DOWNLOAD, "4", 0));
		assertEquals(home.getString(R.string.toast_downloading), ShadowToast.getTextOfLatestToast());

		loading.saveInfo("DL_STATE", "2");
		SQLiteManager.getInstance().updateBaseInfo("TB_DOWNLOAD_LIST", loading, "id='s1'");
		letTimePass();
		// A song whose download is finished is refused by the return value but is played directly:
		// the player is started asynchronously.
		assertFalse(fee.checkFeeAndLogin(song, FeeManager.TYPE_CHECK_FEE_PLAY, "4", 0));
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
	}

	@Test
	public void playAllOfBoughtAlbumLoadsWholeListAndRecordsBehaviour() throws Exception {
		BaseInfo album = albumBoughtElsewhere();
		// -1 takes the place of the list index for a whole album, and "2" is the album pay type,
		// as in the "2:a2" purchase key.
		assertFalse(fee.checkFeeAndLogin(album, FeeManager.TYPE_CHECK_FEE_PLAY_ALL, "2", -1));
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(PlayerMainActivity.class.getName(), intent.getComponent().getClassName());
		// The whole album list is loaded into the player, with s6 as its fourth entry.
		assertEquals("s6", MyApplication.getInstance().getPlayerControl().getEntry(3).getString("id"));
		waitFor(() -> !server.user(PHONE).behaviours.isEmpty());
		// Behaviour records are uploaded asynchronously; play-all records action 9, and
		// download-all in the next test records action 10.
		assertTrue(server.user(PHONE).behaviours.get(0).contains("\"action\":\"9\""));
	}

	@Test
	public void downloadAllOfBoughtAlbumDownloadsEverySong() throws Exception {
		BaseInfo album = albumBoughtElsewhere();
		assertFalse(fee.checkFeeAndLogin(album, FeeManager.TYPE_CHECK_FEE_DOWNLOAD_ALL, "2", -1));
		List<BaseInfo> songs = songs();
		// Every song in the album's list must reach DL_STATE "2", not only the first.
		waitFor(() -> songs.stream().allMatch(song -> "2".equals(downloadState(song))));
		assertTrue(new File(ConstantTools.getMusicPath("s6")).exists());
		waitFor(() -> !server.user(PHONE).behaviours.isEmpty());
		assertTrue(server.user(PHONE).behaviours.get(0).contains("\"action\":\"10\""));
	}

	/** The album as a list fetched before it was bought on another device shows it: still charged. */
	private BaseInfo albumBoughtElsewhere() throws Exception {
		BaseInfo album = result(GetDateThread.CMD_MEDIA_DETAIL, "a2");
		// The album tests give FeeManager the album's songs and id only through these two calls.
		fee.setList(songs());
		fee.setAlbumId("a2");
		server.user(PHONE).purchases.add("2:a2");
		return album;
	}

	private static List<BaseInfo> songs() throws Exception {
		return result(GetDateThread.CMD_ZZ_RECORD_LIST, "a2");
	}

	private static Object downloadState(BaseInfo info) {
		BaseInfo row = SQLiteManager.getInstance().getBaseInfo("TB_DOWNLOAD_LIST", DBTableInfo.COL_BUSINESS_DETAIL_RECORD,
				"id='" + info.getInfo("id") + "'");
		// Null while no row exists yet, so waitFor keeps polling until the download row is
		// written.
		return row == null ? null : row.getInfo("DL_STATE");
	}
}

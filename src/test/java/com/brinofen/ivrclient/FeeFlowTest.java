/*
 * Drives FeeManager's fee check against IvrServer through every dialog it can raise: the login
 * prompt, QuickRegistActivity, the fee choice and the payment alerts. Each test builds a
 * HomeActivity and a FeeManager on it, and records every EvtInfo the manager posts in events, so
 * assertions can check event codes and payloads. Dialogs are located by a view id they hold, and
 * waitFor pumps the main looper until the asynchronous server answers are handled. letTimePass
 * separates consecutive checks on one FeeManager. Most tests log in by writing SysConfig directly;
 * only the first test logs in through QuickRegistActivity.
 */
package com.brinofen.ivrclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brinofen.ivrclient.activity.HomeActivity;
import com.brinofen.ivrclient.activity.My.QuickRegistActivity;
import com.brinofen.ivrclient.config.SysConfig;
import com.brinofen.ivrclient.control.FeeManager;
import com.brinofen.ivrclient.control.GetDateThread;
import com.brinofen.ivrclient.control.LoginCtrl;
import com.brinofen.ivrclient.db.BaseInfo;
import com.brinofen.ivrclient.db.DBTableInfo;
import com.brinofen.ivrclient.db.SQLiteManager;
import com.brinofen.sxzg01ivrclient.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.yfzx.bean.EvtInfo;

/** Fee, pay and login: FeeManager with its dialogs, QuickRegistActivity and the server stand-in. */
public class FeeFlowTest extends ServerTestBase {

	/**
	 * An eleven-digit number that the registration screen accepts in the first test, unlike the
	 * five-digit number that the login test expects to be refused.
	 */
	private static final String PHONE = "13800000000";
	private static final int PLAY = FeeManager.TYPE_CHECK_FEE_PLAY;

	private HomeActivity home;
	private FeeManager fee;
	/**
	 * Holds every event FeeManager posts, in order; tests search it or read its last entry.
	 */
	private final List<EvtInfo> events = new ArrayList<EvtInfo>();

	@Before
	public void open() {
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		fee = new FeeManager(home);
		// The cast assumes each notification carries an EvtInfo; any other argument would throw
		// ClassCastException inside the notify call.
		fee.addObserver((observable, event) -> events.add((EvtInfo) event));
	}

	@Test
	public void chargedSongAsksLoggedOutUserToLogInThenOffersFee() throws Exception {
		BaseInfo song = item("s3");
		// Pay type "4" is the single-song key, as the "4:s3" purchase key shows. The last argument
		// matches the song's index in the home list (s1 at 0 through s6 at 5). Logged out, the
		// charged song is refused.
		assertFalse(fee.checkFeeAndLogin(song, PLAY, "4", 2));
		// Submitting the login prompt does not log in by itself; it starts QuickRegistActivity,
		// which the next lines read from the recorded intent.
		click(dialogWith(R.id.pop_login_submit), R.id.pop_login_submit);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(QuickRegistActivity.class.getName(), intent.getComponent().getClassName());
		// Robolectric only records the started intent, so the activity is built from that intent
		// to keep its extras.
		QuickRegistActivity regist = Robolectric.buildActivity(QuickRegistActivity.class, intent).setup().get();
		((EditText) regist.findViewById(R.id.quick_regist_phone)).setText(PHONE);
		regist.findViewById(R.id.quick_regist_submit).performClick();

		// The fee dialog is awaited before the login assertions, because login completes
		// asynchronously and asserting first would race it. Its appearance shows the interrupted
		// check resumes once login succeeds.
		Dialog feeDialog = dialogWith(R.id.pop_fee_submit);
		assertTrue(cfg().isLoginSuccess);
		assertTrue(regist.isFinishing());
		assertEquals("三国第一回", text(feeDialog, R.id.pop_fee_name));
		assertEquals("2", text(feeDialog, R.id.pop_fee_song_price));
		assertEquals("5", text(feeDialog, R.id.pop_fee_album_price));
		// Cancel only dismisses the dialog; nothing is paid.
		click(feeDialog, R.id.pop_fee_cancel);
		assertFalse(feeDialog.isShowing());
	}

	@Test
	public void loginRefusesEmptyAndMalformedNumbersAndLeavingCancels() throws Exception {
		List<Integer> loginEvents = new ArrayList<Integer>();
		// Keeps only the mEvt codes that LoginCtrl posts, to check that exactly one event results.
		MyApplication.getInstance().getLoginCtrl().addObserver((observable, event) -> loginEvents.add(((EvtInfo) event).mEvt));
		ActivityController<QuickRegistActivity> controller = Robolectric.buildActivity(QuickRegistActivity.class).setup();
		controller.get().findViewById(R.id.quick_regist_submit).performClick();
		// The empty number is refused at once, before any request, so no waitFor is needed here.
		assertEquals(home.getString(R.string.toast_phone_empty), ShadowToast.getTextOfLatestToast());
		((EditText) controller.get().findViewById(R.id.quick_regist_phone)).setText("12345");
		controller.get().findViewById(R.id.quick_regist_submit).performClick();
		// The five-digit number reaches the server; the toast arrives asynchronously and carries
		// the error text that ServerCommandsTest sees with status 9005.
		waitFor(() -> "手机号码格式不正确".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(cfg().isLoginSuccess);
		controller.pause().stop().destroy();
		// Neither refusal posts a login event; only leaving the screen posts EVT_LOGIN_CANCEL.
		assertEquals(List.of(LoginCtrl.EVT_LOGIN_CANCEL), loginEvents);
	}

	@Test
	public void feeDialogChoiceThenUnpaidThenPaidPlays() throws Exception {
		logIn();
		BaseInfo song = item("s3");
		fee.checkFeeAndLogin(song, PLAY, "4", 2);
		Dialog feeDialog = dialogWith(R.id.pop_fee_submit);
		// Tapping a row's background selects its radio button and recolours the prices to mark the
		// choice.
		click(feeDialog, R.id.pop_fee_select_album_bg);
		assertTrue(((RadioButton) feeDialog.findViewById(R.id.pop_fee_album_radio)).isChecked());
		assertEquals(FeeManager.FEE_PRICE_CHECKED, color(feeDialog, R.id.pop_fee_album_price));
		assertEquals(FeeManager.FEE_PRICE_UNCHECKED, color(feeDialog, R.id.pop_fee_song_price));
		click(feeDialog, R.id.pop_monthly_select_album_bg);
		assertTrue(((RadioButton) feeDialog.findViewById(R.id.pop_monthly_album_radio)).isChecked());
		// The monthly row and the album row exclude each other: selecting one clears the other.
		assertFalse(((RadioButton) feeDialog.findViewById(R.id.pop_fee_album_radio)).isChecked());
		click(feeDialog, R.id.pop_fee_select_song_bg);
		click(feeDialog, R.id.pop_fee_submit);
		// payAnswer still has its default here, which ServerCommandsTest shows gives status
		// 800001; the test expects an alert saying the payment was not made.
		alertSaying("未支付：计费服务未确认");

		server.payAnswer = 0;
		// A second check right after the first would fall inside FeeManager's repeat window.
		letTimePass();
		fee.checkFeeAndLogin(song, PLAY, "4", 2);
		click(dialogWith(R.id.pop_fee_submit), R.id.pop_fee_submit);
		// After a successful payment the player is started asynchronously, so the test waits for
		// the started activity.
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		// The paid flag "3" must reach four places: the BaseInfo itself, an event 10003 carrying
		// that same object, the player's entry, and the song's TB_PLAYLIST row in SQLite.
		assertEquals("3", song.getInfo("flag"));
		assertTrue(events.stream().anyMatch(event -> event.mEvt == 10003 && event.mObject == song));
		assertEquals("3", MyApplication.getInstance().getPlayerControl().getEntry(0).getString("flag"));
		assertEquals("3", SQLiteManager.getInstance().getBaseInfo("TB_PLAYLIST", DBTableInfo.COL_BUSINESS_DETAIL_RECORD, "id='s3'").getInfo("flag"));
	}

	@Test
	public void boughtMeanwhileIsToldAndConfirmationCodePays() throws Exception {
		logIn();
		fee.checkFeeAndLogin(item("s3"), PLAY, "4", 2);
		Dialog feeDialog = dialogWith(R.id.pop_fee_submit);
		// The purchase is added after the dialog is open, so the pay request finds the song
		// already bought (status 800015 for a repeat purchase in ServerCommandsTest) and the
		// already-paid toast is expected.
		server.user(PHONE).purchases.add("4:s3");
		click(feeDialog, R.id.pop_fee_submit);
		waitFor(() -> home.getString(R.string.toast_pay_erro_payed).equals(ShadowToast.getTextOfLatestToast()));

		// With payAnswer 800003 the test expects a code-entry alert; typing the server's payCode
		// into it completes the payment.
		server.payAnswer = 800003;
		server.payCode = "1234";
		letTimePass();
		fee.checkFeeAndLogin(item("s5"), PLAY, "4", 4);
		click(dialogWith(R.id.pop_fee_submit), R.id.pop_fee_submit);
		AlertDialog codeDialog = alertSaying("请输入短信验证码");
		((EditText) shadowOf(codeDialog).getView()).setText("1234");
		codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.user(PHONE).purchases.contains("4:s5"));
	}

	@Test
	public void payMonthlyLetsEveryFeeCheckThrough() throws Exception {
		logIn();
		server.payAnswer = 0;
		fee.payMonthly();
		waitFor(() -> cfg().isMonthly());
		assertTrue(server.user(PHONE).purchases.contains("100"));
		assertTrue(fee.checkFeeAndLogin(item("s3"), PLAY, "4", 2));
		// checkFee for downloading all of album a2 is still expected to return false while the
		// account is monthly.
		assertFalse(fee.checkFee(item("a2"), FeeManager.TYPE_CHECK_FEE_DOWNLOAD_ALL, "2"));
	}

	@Test
	public void limitFreeRefreshesAndReShowFeeOffersLoginThenFee() throws Exception {
		// Logged out, s4 is refused by the return value, yet the player is still started
		// asynchronously without any login.
		assertFalse(fee.checkFeeAndLogin(item("s4"), PLAY, "4", 3));
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);

		BaseInfo ended = item("s5");
		ended.saveInfo("flag", "2"); // as a list fetched before its free period ended had it
		letTimePass();
		// The check refreshes the stale flag "2" to "4", which ServerCommandsTest also sees for
		// s5; the refreshed song then needs a login, so the login prompt appears.
		fee.checkFeeAndLogin(ended, PLAY, "4", 4);
		click(dialogWith(R.id.pop_login_submit), R.id.pop_login_cancel);
		assertEquals("4", ended.getInfo("flag"));

		logIn();
		fee.reShowFee(ended);
		// Even when already logged in, reShowFee shows the login prompt first; submitting it leads
		// straight to the fee dialog.
		click(dialogWith(R.id.pop_login_submit), R.id.pop_login_submit);
		click(dialogWith(R.id.pop_fee_submit), R.id.pop_fee_cancel);
		// Cleared so that the last entry is the cancel event from the next reShowFee.
		events.clear();
		fee.reShowFee(ended, 3);
		click(dialogWith(R.id.pop_login_submit), R.id.pop_login_cancel);
		EvtInfo cancelled = events.get(events.size() - 1);
		assertEquals(10004, cancelled.mEvt);
		assertSame(ended, cancelled.mObject);
		// The number given to reShowFee returns as mArg of event 10004, together with the same
		// BaseInfo.
		assertEquals(3, cancelled.mArg);
	}

	@Test
	public void offShelfStopsAndBadDataOrNoNetworkIsRefused() throws Exception {
		assertFalse(fee.checkFeeAndLogin(item("s6"), PLAY, "4", 5));
		// getLatestDialog must be non-null here, so the check shows a dialog while it asks the
		// server; its closing marks the end of that round trip, after which no login or fee dialog
		// may be showing.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(find(R.id.pop_login_submit));
		assertNull(find(R.id.pop_fee_submit));

		letTimePass();
		BaseInfo noFlag = new BaseInfo();
		noFlag.saveInfo("id", "s3");
		// An item with an id but no flag is refused at once with the data-error toast.
		assertFalse(fee.checkFeeAndLogin(noFlag, PLAY, "4", 2));
		assertEquals("数据异常", ShadowToast.getTextOfLatestToast());

		// The song is fetched before the network is cut, because item itself requests it from the
		// server.
		BaseInfo song = item("s3");
		letTimePass();
		// With no active network info, NetWorkTool.isNetworkAvailable returns false and the check
		// is refused with tip_net_err.
		shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(fee.checkFeeAndLogin(song, PLAY, "4", 2));
		assertEquals(home.getString(R.string.tip_net_err), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Bypasses LoginCtrl, so no login events are posted and no authentication request is made.
	 */
	private void logIn() {
		cfg().isLoginSuccess = true;
		cfg().phone = PHONE;
	}

	private static SysConfig cfg() {
		return MyApplication.getInstance().getSysCfg();
	}

	/**
	 * Song detail exactly as CMD_MEDIA_DETAIL returns it from IvrServer for this id.
	 */
	private static BaseInfo item(String id) throws Exception {
		return result(GetDateThread.CMD_MEDIA_DETAIL, id);
	}

	/** The showing dialog that holds the view, or null. */
	private static Dialog find(int viewId) {
		// Searches every dialog ever shown but keeps only those still showing; the first match
		// found wins.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog.findViewById(viewId) != null)
				return dialog;
		return null;
	}

	/**
	 * waitFor returns nothing, so the dialog is looked up once more after the wait.
	 */
	private static Dialog dialogWith(int viewId) throws Exception {
		waitFor(() -> find(viewId) != null);
		return find(viewId);
	}

	private static AlertDialog alertSaying(String message) throws Exception {
		// String.valueOf turns the CharSequence message, or null, into a String; older alerts are
		// ignored because only the latest one is compared.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(Dialog dialog, int viewId) {
		dialog.findViewById(viewId).performClick();
	}

	private static String text(Dialog dialog, int viewId) {
		return ((TextView) dialog.findViewById(viewId)).getText().toString();
	}

	/**
	 * Returns the colour compared with FeeManager's FEE_PRICE_CHECKED and FEE_PRICE_UNCHECKED.
	 */
	private static int color(Dialog dialog, int viewId) {
		return ((TextView) dialog.findViewById(viewId)).getCurrentTextColor();
	}
}

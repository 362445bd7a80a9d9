/*
 * Builds and tracks the app's dialogs. One loading, one login and one fee dialog exist at a time:
 * each show call first dismisses the previous one of its kind. The login and fee dialogs route
 * every clickable view to one caller-supplied listener and tag their submit button with the item
 * and check type. The confirmation-code dialog restarts payment itself and reports a cancel
 * through the caller's handler.
 */
package com.brinofen.ivrclient.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brinofen.ivrclient.MyApplication;
import com.brinofen.ivrclient.control.FeeManager;
import com.brinofen.ivrclient.control.GetDateThread;
import com.brinofen.ivrclient.db.BaseInfo;
import com.brinofen.sxzg01ivrclient.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The loading, login, fee, pay-fail, confirmation-code and download dialogs. The login and fee
 * dialogs hand every click to the caller's listener; their submit buttons carry the item and the
 * check type under R.string.tag_key_obj and R.string.tag_key_int.
 */
public class DialogUtil {

	/**
	 * Created eagerly; getInstance() always returns this same object.
	 */
	private static final DialogUtil instance = new DialogUtil();

	private Dialog loading;
	private Dialog login;
	private Dialog fee;

	public static DialogUtil getInstance() {
		return instance;
	}

	public void showLoading(Context context) {
		dismissLoading();
		// Uses the given context, which must be one that can show a dialog.
		loading = ProgressDialog.show(context, null, context.getString(R.string.loading));
	}

	public void dismissLoading() {
		// dismiss() always returns null, so the field is cleared once the dialog is gone.
		loading = dismiss(loading);
	}

	public void showLogin(Context context, BaseInfo info, int type, View.OnClickListener listener,
			DialogInterface.OnDismissListener onDismissListener) {
		dismissLogin();
		// Background, submit and cancel all go to the same listener, which tells them apart by
		// view id.
		login = show(context, R.layout.pop_login, listener, onDismissListener, R.id.pop_login_bg, R.id.pop_login_submit,
				R.id.pop_login_cancel);
		// The listener reads the item and check type back from the submit button's tags.
		setTags(login.findViewById(R.id.pop_login_submit), info, type);
	}

	public void dismissLogin() {
		login = dismiss(login);
	}

	public void showFee(Context context, BaseInfo info, int type, View.OnClickListener listener) {
		// Same dialog without a dismiss listener.
		showFee(context, info, type, listener, null);
	}

	public void showFee(Context context, BaseInfo info, int type, View.OnClickListener listener,
			DialogInterface.OnDismissListener onDismissListener) {
		dismissFee();
		fee = show(context, R.layout.pop_fee, listener, onDismissListener, R.id.pop_fee_bg, R.id.pop_fee_cancel,
				R.id.pop_fee_submit, R.id.pop_fee_select_song_bg, R.id.pop_fee_select_album_bg, R.id.pop_monthly_select_album_bg);
		((TextView) fee.findViewById(R.id.pop_fee_name)).setText(String.valueOf(info.getInfo("name")));
		((TextView) fee.findViewById(R.id.pop_fee_song_price)).setText(String.valueOf(info.getInfo("price")));
		((TextView) fee.findViewById(R.id.pop_fee_album_price)).setText(String.valueOf(info.getInfo("albumprice")));
		((TextView) fee.findViewById(R.id.pop_monthly_album_price)).setText(String.valueOf(info.getInfo("monthprice")));
		((RadioButton) fee.findViewById("2".equals(info.getInfo("type")) ? R.id.pop_fee_album_radio : R.id.pop_fee_song_radio))
				.setChecked(true);
		setTags(fee.findViewById(R.id.pop_fee_submit), info, type);
	}

	public void dismissFee() {
		fee = dismiss(fee);
	}

	public void showPayFail(Context context, String message) {
		// Not tracked in a field; OK only closes it.
		new AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.ok, null).show();
	}

	/**
	 * Shows the server's prompt with a field for the confirmation code. OK pays again with the code
	 * entered; cancel sends FeeManager.HANDLER_CANCEL.
	 */
	public void showPunishment(Context context, final BaseInfo info, final String code, final String payType, String prompt,
			final int type, final Handler handler) {
		final EditText input = new EditText(context);
		new AlertDialog.Builder(context).setMessage(prompt).setView(input)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Pays again with the same code, pay type, item and check type, adding the
						// code entered by the user.
						new GetDateThread(handler, GetDateThread.CMD_PAY, code, payType, input.getText().toString(), info, type).start();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.sendEmptyMessage(FeeManager.HANDLER_CANCEL);
					}
				}).show();
	}

	/** Asks whether to download the item; OK hands it to the download list. */
	public void showDownloadTips(final Context context, final BaseInfo info, final DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context).setMessage(context.getString(R.string.download_tip, info.getInfo("name")))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						List<BaseInfo> list = new ArrayList<BaseInfo>();
						list.add(info);
						// addDownUrl skips a URL already in TB_DOWNLOAD_LIST, so confirming twice
						// queues one download.
						MyApplication.getInstance().getDownLoaderList().addDownUrl(context, list);
						// The caller's listener runs after the item is queued; cancel goes to the
						// same listener directly.
						if (listener != null)
							listener.onClick(dialog, which);
					}
				}).setNegativeButton(R.string.cancel, listener).show();
	}

	private Dialog show(Context context, int layout, View.OnClickListener listener,
			DialogInterface.OnDismissListener onDismissListener, int... clickIds) {
		Dialog dialog = new Dialog(context);
		dialog.setContentView(layout);
		for (int id : clickIds)
			dialog.findViewById(id).setOnClickListener(listener);
		dialog.setOnDismissListener(onDismissListener);
		dialog.show();
		return dialog;
	}

	private static void setTags(View submit, BaseInfo info, int type) {
		// setTag(int, Object) needs resource ids as keys, which is why string resource ids are
		// used.
		submit.setTag(R.string.tag_key_obj, info);
		submit.setTag(R.string.tag_key_int, type);
	}

	private static Dialog dismiss(Dialog dialog) {
		if (dialog != null)
			dialog.dismiss();
		return null;
	}
}

/*
 * Takes a phone number, stores it in SysConfig and starts an authentication request on a
 * background thread. On status 0 the handler marks the user logged in, records the monthly flag,
 * tells LoginCtrl's observers and closes the screen; otherwise it shows the server's message.
 * onDestroy reports a cancel only when no login succeeded, so each visit ends in exactly one of
 * the two events.
 */
package com.brinofen.ivrclient.activity.My;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.brinofen.ivrclient.MyApplication;
import com.brinofen.ivrclient.config.SysConfig;
import com.brinofen.ivrclient.control.GetDateThread;
import com.brinofen.ivrclient.control.LoginCtrl;
import com.brinofen.ivrclient.net.HttpResult;
import com.brinofen.sxzg01ivrclient.R;

import org.yfzx.utils.StringUtils;
import org.yfzx.utils.ToastUtil;

/**
 * Logs the user in with a phone number. The outcome reaches MyApplication.getLoginCtrl()'s
 * observers: 1001 logged in, 1011 when the screen closes without a login.
 */
public class QuickRegistActivity extends Activity {

	private EditText phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quick_regist);
		phone = findViewById(R.id.quick_regist_phone);
		findViewById(R.id.quick_regist_submit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String number = phone.getText().toString().trim();
				// A blank or all-space entry never reaches the server.
				if (StringUtils.isBlank(number)) {
					ToastUtil.showMessage(QuickRegistActivity.this, R.string.toast_phone_empty);
					return;
				}
				// Stored before the request starts because HttpManager sends SysConfig.phone as
				// "phone" with every request.
				MyApplication.getInstance().getSysCfg().phone = number;
				new GetDateThread(handler, GetDateThread.CMD_AUTHENTICATION).start();
			}
		});
	}

	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			HttpResult hr = (HttpResult) msg.obj;
			SysConfig cfg = MyApplication.getInstance().getSysCfg();
			if (hr.getStatus() == 0) {
				cfg.isLoginSuccess = true;
				// Only the exact string "1" counts as monthly; any other value, or none, clears
				// the flag.
				cfg.setMonthly("1".equals(hr.getMonthly()));
				// Sent before finish(), and after isLoginSuccess is set, so onDestroy does not
				// also send a cancel.
				MyApplication.getInstance().getLoginCtrl().postEvent(LoginCtrl.EVT_LOGIN_SUCCESS);
				finish();
			} else {
				ToastUtil.showMessage(QuickRegistActivity.this,
						StringUtils.isBlank(hr.getErrorMsg()) ? getString(R.string.tip_net_err) : hr.getErrorMsg());
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Also true when the user was already logged in before opening the screen, in which case
		// no cancel event is posted.
		if (!MyApplication.getInstance().getSysCfg().isLoginSuccess)
			MyApplication.getInstance().getLoginCtrl().postEvent(LoginCtrl.EVT_LOGIN_CANCEL);
	}
}

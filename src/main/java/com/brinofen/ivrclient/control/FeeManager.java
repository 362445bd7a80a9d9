/*
 * Decides whether an audio item may be played or downloaded at once, or must first pass a login or
 * fee step. It judges this from the item's flags, the monthly state, login and the local download
 * table. When a fee step is needed, numUpdate refreshes the item on a GetDateThread, and handler
 * receives the reply, merges the fresh fields into baseInfo and calls onFee. onFee either runs the
 * action through operating() or shows a login or fee dialog. Clicks in those dialogs reach
 * popClickListener, and a purchase first fetches a public key (CMD_KEY) and then sends the payment
 * (CMD_PAY). The fields baseInfo, type, position and numUpdateType carry the pending request
 * across these asynchronous steps, and clean() resets them.
 */
package com.brinofen.ivrclient.control;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinofen.ivrclient.HBaseApp;
import com.brinofen.ivrclient.MyApplication;
import com.brinofen.ivrclient.activity.My.QuickRegistActivity;
import com.brinofen.ivrclient.activity.player.PlayerMainActivity;
import com.brinofen.ivrclient.config.SysConfig;
import com.brinofen.ivrclient.data.ConstantTools;
import com.brinofen.ivrclient.data.RSAHttpTools;
import com.brinofen.ivrclient.db.BaseInfo;
import com.brinofen.ivrclient.db.DBTableInfo;
import com.brinofen.ivrclient.db.SQLiteManager;
import com.brinofen.ivrclient.net.HttpResult;
import com.brinofen.ivrclient.util.DialogUtil;
import com.brinofen.sxzg01ivrclient.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.yfzx.bean.EvtInfo;
import org.yfzx.utils.FileUtils;
import org.yfzx.utils.JSONUtils;
import org.yfzx.utils.LogUtil;
import org.yfzx.utils.NetWorkTool;
import org.yfzx.utils.StringUtils;
import org.yfzx.utils.ToastUtil;
import org.yfzx.utils.thread.ThreadPoolManager;

/**
 * 限免，收费，登陆，列表播放
 */
public class FeeManager extends Observable implements Observer {


	private final String LOGTAG = "FeeManager";

	/**
	 * Set by checkFee when the item cannot be judged: null info, null numUpdateType, or a blank
	 * flag or playfree. Callers read it right after a true result, to tell bad data from a real
	 * fee, and then reset it.
	 */
	private boolean err_result = false;
	private boolean isLog = true;
	/**
	 * While true, numUpdate, onPay, payMonthlyMethod, onFee and operating do nothing, and handler
	 * drops every reply.
	 */
	private boolean isCancelOperating = false;//取消操作

	/** 过快操作定义，防止弹框闪烁 */
	private boolean isLimitOperating = false;

	private Context context;
	/**
	 * Items for the batch types (download all, play all); playList also replaces it with the list
	 * it plays.
	 */
	private List<BaseInfo> list;

	/**
	 * Sent to the server as the code instead of the item id whenever numUpdateType is "2", and
	 * used as the key for saved behaviors.
	 */
	private String albumId;

	/**
	 * Item of the pending request; a CMD_NUM_UPDATE reply merges its fresh fields into this object
	 * before onFee runs on it.
	 */
	private BaseInfo baseInfo;
	/**
	 * "2" makes the checks and requests use the album (albumflag, albumId) instead of the item
	 * itself. play and checkSongFee set "4", and payMonthlyMethod sets "100"; it is null after
	 * clean().
	 */
	private String numUpdateType;
	/**
	 * Position and type of the pending request, both -1 after clean(); onCancelBuy and update()
	 * read them later.
	 */
	private int position;
	private int type;

	/**
	 * At most one request is tracked: each new request calls cancel() on the previous thread and
	 * replaces it.
	 */
	private GetDateThread thread;
	/**
	 * Guards most loading, login, fee and pay-fail dialogs; a few failure paths in handler show a
	 * dialog regardless of it.
	 */
	private boolean isShowDialog = true;

	/**
	 * 设置dialog的显示与否
	 * 
	 * @param isShowDialog
	 */
	public void setShowDialog(boolean isShowDialog) {
		this.isShowDialog = isShowDialog;
	}

	/**
	 * Writes at error level, and only while isLog is true.
	 */
	private void logcat(String text) {
		if (isLog)
			LogUtil.e(LOGTAG, text);
	}

	/**
	 * 设置是否取消操作
	 * 
	 * @param isCancelOperating
	 */
	public void setIsCancelOperating(boolean isCancelOperating) {
		this.isCancelOperating = isCancelOperating;
	}

	public FeeManager(Context context) {
		super();
		this.context = context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public FeeManager(Context context, List<BaseInfo> list) {
		super();
		this.context = context;
		this.list = list;
	}

	public void setList(List<BaseInfo> list) {
		this.list = list;
	}

	public void setAlbumId(String albumId) {
		this.albumId = albumId;
	}

	/**
	 * 播放
	 */
	public void play(BaseInfo info, int uiPosition) {
		// Wraps the single item in a one-element list. Setting numUpdateType to "4" keeps playList
		// from saving an album-play behavior.
		if (info != null) {
			logcat("play() 播放单曲");

			List<BaseInfo> songlist = new ArrayList<BaseInfo>();
			songlist.add(info);
			numUpdateType = "4";
			mUiPosition = uiPosition;
			playList(songlist, 0);
		}

	}
    /**
     * Passed to the player as the "uiposition" extra; it stays -1 until play() is given another
     * value.
     */
    private int mUiPosition = -1;
	/**
	 * 下载
	 */
	public void download(BaseInfo info) {
		if (info != null) {
			logcat("download() 下载单曲");
			// Only the tips dialog is shown here; the actual queuing is left to that dialog.
			DialogUtil.getInstance().showDownloadTips(context, info, null);
		}
	}

	/**
	 * 检查单曲限免与收费与登录
	 */
	public boolean checkFeeAndLogin(BaseInfo info, final int type, String numUpdateType) {
		return checkFeeAndLogin(info, type, numUpdateType, -1);
	}

	/**
	 * Throttle: the first call sets the flag, schedules its reset on the work thread after 500 ms
	 * and returns false (go ahead). Any call while the flag is set returns true (block). Example:
	 * calls at 0 ms and 200 ms return false then true, and a call at 600 ms returns false again.
	 */
	private boolean limitOperating() {
		boolean isCan = true;
		if (!isLimitOperating) {
			isLimitOperating = true;
			HBaseApp.post2WorkDelayed(new Runnable() {

				@Override
				public void run() {
					isLimitOperating = false;
				}
			}, 500);
			isCan = false;
		}
		return isCan;
	}

	/**
	 * Type codes carried through the checks, GetDateThread replies and dialog tags; operating()
	 * acts on 4 to 7 only.
	 */
	public static final int TYPE_CHECK_FEE_DOWNLOAD_ALL = 4;
	public static final int TYPE_CHECK_FEE_PLAY_ALL = 5;
	public static final int TYPE_CHECK_FEE_DOWNLOAD = 6;
	public static final int TYPE_CHECK_FEE_PLAY = 7;
	public static final int TYPE_CHECK_FEE_BUY_ALL = 8;
	public static final int TYPE_CHECK_FEE_FREE_LIMIT_EXPIRED = 9;// 限免过期
	/** 行为 */
	public static final int TYPE_BEHAVIOR = 10;
	/** 包月 */
	public static final int TYPE_MONTHLY = 11;

	/**
	 * Returns true only when the caller may act now: monthly users, the old version, or an item
	 * that needs neither a fee nor a limited-free refresh. It returns false for null info, a call
	 * throttled within 500 ms, an item already handled from local download records, bad data, no
	 * network, or when a refresh was started. In that last case the outcome arrives later, through
	 * handler and onFee.
	 */
	public boolean checkFeeAndLogin(final BaseInfo info, final int type, String numUpdateType, int position) {
		boolean isCan = false;
		if (MyApplication.getInstance().getSysCfg().isMonthly()) {
			isCan = true;
		}else {
		if (SysConfig.bNewVersion) {
			if (info == null) {
				isCan = false;
			} else {
				logcat("checkFeeAndLogin() type:" + type + " numUpdateType:" + numUpdateType + " position:" + position);
				if (limitOperating()) {
					logcat("屏蔽频繁操作");
					isCan = false;
				} else {
					// Drops any leftover request and cancels its thread before the new request's
					// state is stored.
					clean();
					this.numUpdateType = numUpdateType;
					this.position = position;
					this.type = type;

					if (checkDowned(info, type)) {
						isCan = false;
					} else {
						// checkSongLimitFree reads the field set just above and short-circuits, so
						// a limited-free song is refreshed even when checkFee would find no fee.
						if (checkSongLimitFree(info, type) || checkFee(info, type)) {
							if (err_result) {
								ToastUtil.showMessage(context, context.getString(R.string.toast_pay_erro_data));
								err_result = false;
								clean();
								isCan = false;
							} else if (!NetWorkTool.isNetworkAvailable(context)) {
								ToastUtil.showMessage(context, context.getString(R.string.tip_net_err));
								clean();
								isCan = false;
							} else {
								// isCan stays false; handler later reads msg.arg1 as this type and
								// calls onFee with the refreshed item.
								numUpdate(info, type, numUpdateType, position);
							}
						} else {
							clean();
							isCan = true;
						}
					}
				}
			}
		} else {
			isCan = true;
		}
		}
		return isCan;
	}

	/**
	 * Differs from the four-argument overload: it skips the monthly check, tests checkFee before
	 * checkSongLimitFree, and lets isShowLoading suppress the loading dialog. isCan starts true,
	 * and only the null, throttled, downloaded and limited-free branches set it to false.
	 */
	public boolean checkFeeAndLogin(final BaseInfo info, final int type, String numUpdateType, int position, boolean isShowLoading) {
		boolean isCan = true;
		if (SysConfig.bNewVersion) {
			if (info == null) {
				isCan = false;
			} else {
				if (limitOperating()) {
					logcat("屏蔽频繁操作");
					isCan = false;
				} else {
					clean();
					this.numUpdateType = numUpdateType;
					this.position = position;
					this.type = type;

					if (checkDowned(info, type)) {
						isCan = false;
					} else if (checkFee(info, type)) {
						if (err_result) {
							ToastUtil.showMessage(context, "数据异常");
							err_result = false;
							clean();
						} else if (!NetWorkTool.isNetworkAvailable(context)) {
							ToastUtil.showMessage(context, context.getString(R.string.tip_net_err));
							clean();
						} else {
							numUpdate(info, type, numUpdateType, position, isShowLoading);
						}
					} else if (checkSongLimitFree(info, type)) {
						if (err_result) {
							ToastUtil.showMessage(context, context.getString(R.string.toast_pay_erro_data));
							err_result = false;
							clean();
							isCan = false;
						} else if (!NetWorkTool.isNetworkAvailable(context)) {
							ToastUtil.showMessage(context, context.getString(R.string.tip_net_err));
							clean();
							isCan = false;
						} else {
							numUpdate(info, type, numUpdateType, position, isShowLoading);
							isCan = false;
						}
					} else {
						clean();
					}
				}
			}
		}
		return isCan;
	}

	/**
	 * 刷新种子列表，主要是为了同步背景里的数据
	 */
	private void numUpdate(BaseInfo info, int type, String numUpdateType, int position) {
		// Chooses the request code: albumId when numUpdateType is "2", otherwise the item id.
		// Example: numUpdateType "4" and id "123" send "123". The task runs on the pool, and
		// handler reads the reply's arg1 as the type and arg2 as the position.
		String code = null;
		if (!isCancelOperating) {
			if (isShowDialog())
				DialogUtil.getInstance().showLoading(context);

			if (thread != null) {
				thread.cancel();
				thread = null;
			}
			// Stored before the task starts, so the reply merges into this same item.
			baseInfo = info;
			if (info != null)
				code = numUpdateType.equals("2") ? albumId : (String) info.getInfo("id");
			thread = new GetDateThread(handler, GetDateThread.CMD_NUM_UPDATE, code, numUpdateType, type, position);
			ThreadPoolManager.getInstance().addTask(thread);
		}
	}

	/**
	 * 刷新种子列表，主要是为了同步背景里的数据
	 */
	private void numUpdate(BaseInfo info, int type, String numUpdateType, int position, boolean isShowLoading) {
		// Same as the four-argument numUpdate, except that the loading dialog needs isShowLoading
		// too, and info is dereferenced without a null check.
		if (!isCancelOperating) {
			if (isShowDialog() && isShowLoading)
				DialogUtil.getInstance().showLoading(context);

			if (thread != null) {
				thread.cancel();
				thread = null;
			}
			baseInfo = info;
			String code = numUpdateType.equals("2") ? albumId : (String) info.getInfo("id");
			thread = new GetDateThread(handler, GetDateThread.CMD_NUM_UPDATE, code, numUpdateType, type, position);
			ThreadPoolManager.getInstance().addTask(thread);
		}
	}

	/**
	 * 检查是否单曲限免
	 */
	private boolean checkSongLimitFree(BaseInfo info, int type) {
		// True only outside album mode when the item's flag is "2". It reads the numUpdateType
		// field, not a parameter, so callers must set that field first.
		boolean isLimited = false;
		if (!numUpdateType.equals("2")) {
			String flag = (String) info.getInfo("flag");
			if (!StringUtils.isBlank(flag))
				isLimited = flag.equals("2");
		}
		return isLimited;
	}

	private boolean checkLogin() {
		return MyApplication.getInstance().getSysCfg().isLoginSuccess;
	}

	private boolean checkFee(BaseInfo info, int type) {
		return checkFee(info, type, numUpdateType);
	}

	/**
	 * Sets up a single-song request and judges it as an expired limited-free play, so the playfree
	 * rule in checkFee applies.
	 */
	public boolean checkSongFee(BaseInfo info, int type) {
		baseInfo = info;
		numUpdateType = "4";
		return checkFee(info, TYPE_CHECK_FEE_FREE_LIMIT_EXPIRED, numUpdateType);
	}

	/**
	 * 检查必须收费的
	 */
	public boolean checkFee(BaseInfo info, int type, String numUpdateType) {
		// Order of tests: a monthly user never pays; missing data counts as a fee with err_result
		// set; a downloaded item is free. Otherwise one flag is chosen: albumflag in album mode,
		// else "3" if albumflag is "3", else the item's flag. Flag "3" is free. For play types,
		// flag "4" costs only when playfree is "2". For other types, the item costs exactly when
		// the flag is "4". Example: flag "4" with playfree "1" is free for TYPE_CHECK_FEE_PLAY but
		// costs for TYPE_CHECK_FEE_DOWNLOAD.
		boolean isFee = false;
		if (MyApplication.getInstance().getSysCfg().isMonthly()) {
			isFee = false;
			err_result = false;
		} else {
			if (info == null) {
				logcat("checkFee() info is null");
				isFee = true;
				err_result = true;

			} else if (numUpdateType == null) {
				logcat("checkFee() numUpdateType is null");
				isFee = true;
				err_result = true;
			} else if (checkDowned(info, type)) {
				isFee = false;
			} else {
				String flag = null;
				if (numUpdateType.equals("2")) {
					flag = (String) info.getInfo("albumflag");
				} else {
					Object albumflag = info.getInfo("albumflag");
					if (albumflag != null && albumflag.equals("3"))
						flag = "3";
					else
						flag = (String) info.getInfo("flag");
				}
				logcat("checkFee() flag:" + flag);
				if (StringUtils.isBlank(flag)) {
					isFee = true;
					err_result = true;
				} else {
					if (flag.equals("3")) {
						isFee = false;
					} else {
						if (type == FeeManager.TYPE_CHECK_FEE_PLAY || type == FeeManager.TYPE_CHECK_FEE_FREE_LIMIT_EXPIRED) {
							if (flag.equals("4")) {
								String playfree = (String) info.getInfo("playfree");
								logcat("checkFee() playfree:" + playfree + "  收听免费：1  收听收费：2");
								if (StringUtils.isBlank(playfree)) {
									isFee = true;
									err_result = true;
								} else {
									isFee = playfree.equals("2");
								}

							} else {
								isFee = false;
							}
						} else {
							isFee = flag.equals("4");
						}
					}
				}
			}
		}
		return isFee;
	}

	/**
	 * 检查是否已下载
	 */
	private boolean checkDowned(BaseInfo info, int type) {
		// Two cases return true. For a download, a TB_DOWNLOAD_LIST row for the voiceurl plus an
		// existing local file gives a "downloaded" or "downloading" toast, chosen by DL_STATE "2".
		// For a play, a row whose DL_STATE is "2" starts local playback at once. Everything else
		// returns false.
		logcat("checkDowned()");
		boolean isDowned = false;
		String localfile = "";
		try {
			// On an exception, localfile keeps its initial value and the error is only logged.
			localfile = ConstantTools.getMusicPath((String) info.getInfo("id"));
		} catch (Exception e) {
			LogUtil.e(e);
		}
		String url = (String) info.getInfo("voiceurl");
		// 单引号转义后拼入查询条件
		String urlWhere = "voiceurl='" + String.valueOf(url).replace("'", "''") + "'";
		if (type == FeeManager.TYPE_CHECK_FEE_DOWNLOAD && SQLiteManager.getInstance().isHasInfors("TB_DOWNLOAD_LIST", (String) info.getInfo("voiceurl")) && FileUtils.isFileExist(localfile)) {
			BaseInfo infoPlay = SQLiteManager.getInstance().getBaseInfo("TB_DOWNLOAD_LIST", DBTableInfo.COL_BUSINESS_DETAIL_RECORD, urlWhere);
			if (((String) infoPlay.getInfo("DL_STATE")).equals("2")) {
				ToastUtil.showMessage(context, R.string.toast_downloaded);
			}else {
				ToastUtil.showMessage(context, R.string.toast_downloading);
			}
			isDowned = true;
		} else if (type == FeeManager.TYPE_CHECK_FEE_PLAY && SQLiteManager.getInstance().isHasInfors("TB_DOWNLOAD_LIST", (String) info.getInfo("voiceurl"))) {
			BaseInfo infoPlay = SQLiteManager.getInstance().getBaseInfo("TB_DOWNLOAD_LIST", DBTableInfo.COL_BUSINESS_DETAIL_RECORD, urlWhere);
			logcat("checkDowned() 已下载,直接播放");
			if (((String) infoPlay.getInfo("DL_STATE")).equals("2")) {
			// Plays the local copy directly with uiPosition -1, so no fee check or refresh
			// follows.
			play(info, -1);
			isDowned = true;
			}
		}
		return isDowned;
	}

	/**
	 * Stores paytype as numUpdateType, so the CMD_PAY reply and its follow-up refresh use the same
	 * album or song mode. The code is chosen as in numUpdate. The key reply passes the dialog's
	 * type as the last argument, and this thread is started directly rather than through the pool.
	 */
	private void onPay(BaseInfo info, String paytype, String captcha, int bFreeMonth) {
		if (!isCancelOperating) {
			if (isShowDialog())
				DialogUtil.getInstance().showLoading(context);

			if (thread != null) {
				thread.cancel();
				thread = null;
			}

			numUpdateType = paytype;
			String code = numUpdateType.equals("2") ? albumId : (String) info.getInfo("id");
			thread = new GetDateThread(handler, GetDateThread.CMD_PAY, code, paytype, captcha, info, bFreeMonth);
			thread.start();
		}
	}
	/**
	 * 获取public key
	 */
	private void getKey() {
		if (thread != null) {
			thread.cancel();
			thread = null;
		}
		thread = new GetDateThread(handler, GetDateThread.CMD_KEY);
		thread.start();
	}

	/**
	 * 0 takes the dialog purchase stored in bPay and 1 takes the monthly payment. Only payMonthly
	 * assigns this field; the String payType inside popClickListener is a separate local.
	 */
	private int payType = 0;

	/**
	 * 包月
	 */
	public void payMonthly() {
		payType = 1;
		getKey();
	}

	/**
	 * 包月走这条路
	 */
	private void payMonthlyMethod() {
		// Monthly payment sends mode "100" with no code and no item, and passes the current type
		// field along.
		if (!isCancelOperating) {
			if (isShowDialog())
				DialogUtil.getInstance().showLoading(context);

			if (thread != null) {
				thread.cancel();
				thread = null;
			}

			numUpdateType = "100";
			thread = new GetDateThread(handler, GetDateThread.CMD_PAY, null, "100", null, null, type);
			ThreadPoolManager.getInstance().addTask(thread);
		}
	}

	/**
	 * Handled in handler like a user cancel; handler also hands itself to showPunishment, which
	 * can post messages back to it.
	 */
	public static final int HANDLER_CANCEL = 34234;

	/**
	 * An item with status "2" is dropped and the state cleared. A fee item shows a toast on bad
	 * data, or else a login or fee dialog. A free item runs the requested action at once through
	 * operating().
	 */
	public void onFee(BaseInfo info, int type, DialogInterface.OnDismissListener onDismissListener) {
		if (!isCancelOperating && info != null) {
			logcat("onFee() type:" + type);
			String state = (String) info.getInfo("status");
			if (!StringUtils.isBlank(state) && state.equals("2")) {
				logcat("资源已下架");
				clean();
			} else {
				if (checkFee(info, type)) {
					if (err_result) {
						ToastUtil.showMessage(context, context.getString(R.string.toast_pay_erro_data));
						err_result = false;
					} else {
						logcat("onFee() 收费处理");
						if (!checkLogin()) {
							logcat("onFee() 登陆弹框");
							if (isShowDialog())
								DialogUtil.getInstance().showLogin(context, info, type, popClickListener, onDismissListener);
						} else {
							logcat("onFee() 收费弹框");
							// An expired limited-free song shows the login dialog even to a
							// logged-in user. Its submit button (pop_login_submit) then opens the
							// fee dialog, because checkLogin is true.
							if (type == FeeManager.TYPE_CHECK_FEE_FREE_LIMIT_EXPIRED) {
								logcat("onFee() 播放单曲限免过期");
								if (isShowDialog())
									DialogUtil.getInstance().showLogin(context, info, type, popClickListener, onDismissListener);
							} else {

								if (isShowDialog())
									DialogUtil.getInstance().showFee(context, info, type, popClickListener, onDismissListener);
							}
						}
					}
				} else {
					logcat("onFee() 免费处理");
					operating(info, type);
				}
			}

		}
	}

	/**
	 * 对具体的批量或单曲操作
	 */
	private void operating(BaseInfo info, int type) {
		// Runs the action for the type, then clears the pending state; types outside 4 to 7 only
		// clear.
		if (!isCancelOperating) {
			switch (type) {
			case TYPE_CHECK_FEE_DOWNLOAD_ALL:
				MyApplication.getInstance().getDownLoaderList().addDownUrl(context, list);
				MyApplication.getInstance().getBehavMgr().saveBehavior(albumId, "2", "10");//下载
				// The TYPE_BEHAVIOR refresh only posts the update event in handler and skips the
				// merge and onFee. baseInfo is read here before clean() resets it.
				numUpdate(baseInfo, FeeManager.TYPE_BEHAVIOR, "2", -1);
				break;
			case TYPE_CHECK_FEE_PLAY_ALL:
				// playList copies numUpdateType before clean() runs, because its work runs later
				// on another thread.
				playList(list, 0);
				break;
			case TYPE_CHECK_FEE_DOWNLOAD:
				download(info);
				break;
			case TYPE_CHECK_FEE_PLAY:
				play(info, position);
				break;
			default:
				break;
			}
			clean();
		}
	}

	/**
	 * The selection rows look up their radio button through the clicked view's grandparent, cast
	 * to RelativeLayout. The submit button casts its grandparent to LinearLayout, so these lookups
	 * depend on the dialog layouts.
	 */
	private View.OnClickListener popClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.pop_fee_select_song_bg:
				RadioButton rb_song = ((RelativeLayout) v.getParent().getParent()).findViewById(R.id.pop_fee_song_radio);
				if (rb_song != null) {
					setFeePriceColor(v, 1);
					rb_song.setChecked(true);
				}

				break;
			case R.id.pop_fee_select_album_bg:
				RadioButton rb_album = ((RelativeLayout) v.getParent().getParent()).findViewById(R.id.pop_fee_album_radio);
				if (rb_album != null) {
					setFeePriceColor(v, 2);
					rb_album.setChecked(true);
				}

				break;

			case R.id.pop_monthly_select_album_bg:
				RadioButton rb_monthly_album = ((RelativeLayout) v.getParent().getParent()).findViewById(R.id.pop_monthly_album_radio);
				if (rb_monthly_album != null) {
					setFeePriceColor(v, 3);
					rb_monthly_album.setChecked(true);
				}
				break;
			case R.id.pop_fee_bg:
			case R.id.pop_fee_cancel:
				// onCancelBuy must come before clean(), because it reads type, position,
				// numUpdateType and baseInfo, which clean() resets.
				onCancelBuy();
				clean();
				DialogUtil.getInstance().dismissFee();
				break;

			case R.id.pop_fee_submit:
				DialogUtil.getInstance().dismissFee();

				RadioButton rb_submit_album = ((LinearLayout) v.getParent().getParent()).findViewById(R.id.pop_fee_album_radio);

				RadioButton rb_submit_song = ((LinearLayout) v.getParent().getParent()).findViewById(R.id.pop_fee_song_radio);

				// "2" buys the album, "4" the single song, and anything else sends "100", the same
				// code payMonthlyMethod sends.
				String payType = "100";
				if (rb_submit_album != null) {
					if (rb_submit_album.isChecked()) {
						payType = "2";
					} else if (rb_submit_song.isChecked()) {
						payType = "4";
					} else {
						payType = "100";
					}
				}

				BaseInfo info = (BaseInfo) v.getTag(R.string.tag_key_obj);
				// The dialog tags the button with the item and the type; the type is read back
				// through toString and parsed.
				int type = Integer.valueOf(v.getTag(R.string.tag_key_int).toString());
				// 先获取公钥，返回后再支付
				getKey();
				// The key reply is delivered through handler, which is bound to the thread that
				// built this object. When that is the click thread, the bundle is filled before
				// case CMD_KEY reads it.
				bPay.putSerializable("info", info) ;
				bPay.putString("payType", payType) ;
				bPay.putInt("type", type) ;
				break;
			case R.id.pop_login_bg:
				onCancelBuy();
				clean();
				DialogUtil.getInstance().dismissLogin();
				break;
			case R.id.pop_login_submit:
				BaseInfo info_login = (BaseInfo) v.getTag(R.string.tag_key_obj);
				int type_login = Integer.valueOf(v.getTag(R.string.tag_key_int).toString());
				DialogUtil.getInstance().dismissLogin();
				// Stored so that update() can refresh this item with this type once a login
				// succeeds.
				FeeManager.this.baseInfo = info_login;
				FeeManager.this.type = type_login;
				if (type_login == TYPE_CHECK_FEE_FREE_LIMIT_EXPIRED && checkLogin()) {
					if(isShowDialog())
						DialogUtil.getInstance().showFee(context, info_login, type_login, popClickListener);
				} else {
					// update() removes this observer again after a login success or cancel event.
					MyApplication.getInstance().getLoginCtrl().addObserver(FeeManager.this);
					context.startActivity(new Intent(context, QuickRegistActivity.class));
				}
				break;
			case R.id.pop_login_cancel:
				// While the player screen is open, a cancel here also clears isReShowFee in the
				// shared config.
				if(MyApplication.getInstance().getSysCfg().isInPlayActivity) {
					MyApplication.getInstance().getSysCfg().isReShowFee = false;
				}
				onCancelBuy();
				clean();
				DialogUtil.getInstance().dismissLogin();

				break;
			default:
				break;
			}
		}

	};
    /**
     * Carries the item, pay type and type from the submit click to the CMD_KEY reply; each submit
     * overwrites the previous values.
     */
    Bundle bPay =new Bundle();

	/**
	 * Built without a Looper argument, so it runs on the Looper of the thread that constructed
	 * this object. Every reply first dismisses the loading dialog, unless the operation was
	 * cancelled.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (isCancelOperating)
				return;
			if (isShowDialog())
				DialogUtil.getInstance().dismissLoading();

			switch (msg.what) {
			// On status 0 the reply's id is removed, so the merge never overwrites the item's own
			// id. When both flag and albumflag are "", the merge is skipped. A blank flag is
			// removed, so the old flag survives. Except for behavior refreshes, the monthly state
			// is updated, the fields are merged, and onFee runs again when arg1 holds a type.
			case GetDateThread.CMD_NUM_UPDATE: {// 刷新数据返回
				HttpResult num_result = (HttpResult) msg.obj;
				if (num_result != null) {
					switch (num_result.getStatus()) {
					case 0: {
						BaseInfo bi = null;
						if (num_result.getResultObject() != null)
							bi = (BaseInfo) num_result.getResultObject();
						boolean needUpdate = true;
						if (bi != null) {
							bi.removeInfo("id");
							// "".equals(null) is false, so missing keys do not count as empty
							// here.
							if ("".equals(bi.getInfo("flag")) && "".equals(bi.getInfo("albumflag"))) {
								needUpdate = false;
							} else {
								if (StringUtils.isBlank((String) bi.getInfo("flag")))
									bi.removeInfo("flag");
								EvtInfo event = new EvtInfo();
								event.mEvt = 10004;
								event.mExtra = numUpdateType;
								event.mArg = msg.arg2;
								event.mObject = bi;
								postNotify(event);
							}
						}
						if (msg.arg1 != TYPE_BEHAVIOR) {
							if (baseInfo == null) {
								logcat("handleMessage() baseInfo is null");
								break;
							}
							if (num_result.getMonthly() != null) {
								if (Integer.parseInt(num_result.getMonthly()) == 1)
									MyApplication.getInstance().getSysCfg().setMonthly(true);
								else
									MyApplication.getInstance().getSysCfg().setMonthly(false);
							}
							// Merge rules by item type and reply type: a null item type takes
							// everything, and album into album takes everything. For a song, an
							// album reply gives only albumflag, and a song reply gives everything.
							// Example: song item with an album reply whose albumflag is "3" copies
							// only albumflag, so the next checkFee sees "3" and the action runs.
							if (needUpdate) {
								String type = (String) baseInfo.getInfo("type");
								String updateType = (String) bi.getInfo("type");
								if (type == null) {
									baseInfo.getInfoMap().putAll(bi.getInfoMap());
								} else if (type.equals("2") && updateType.equals("2")) {
									baseInfo.getInfoMap().putAll(bi.getInfoMap());
								} else if (type.equals("4")) {
									if (updateType.equals("2")) {
										baseInfo.saveInfo("albumflag", bi.getInfo("albumflag"));
									} else if (updateType.equals("4")) {
										baseInfo.getInfoMap().putAll(bi.getInfoMap());
									}
								}
							}
							// Zero means no type was attached, so only the login dialog is closed.
							if (msg.arg1 != 0) {
								onFee(baseInfo, msg.arg1, new DialogInterface.OnDismissListener() {

									@Override
									public void onDismiss(DialogInterface dialog) {
										MyApplication.getInstance().getPlayerControl().setPauseByFee(false);
									}
								});
								break;
							}
							DialogUtil.getInstance().dismissLogin();
						}
						break;
					}
					case 999:
						ToastUtil.showMessage(context, R.string.http_system_maintain);
						break;
					default:
						break;
					}
				}
				break;
			}
			// On status 0 the bought item is refreshed, the monthly state may switch on, and the
			// server message is shown. The item is then marked bought locally: an album purchase
			// sets both flags to "3". For a song item, the update is also posted, pushed to the
			// player list, and written to its TB_PLAYLIST row.
			case GetDateThread.CMD_PAY: {// 支付返回
				logcat("handler  GetDateThread.CMD_PAY");
				HttpResult pay_result = (HttpResult) msg.obj;
				if (pay_result != null) {
					logcat("pay_result.getStatus():" + pay_result.getStatus());
					switch (pay_result.getStatus()) {
					case 0: {
						BaseInfo updateInfo = (BaseInfo) pay_result.getResultObject3();
						// numUpdate replaces baseInfo with the bought item, so the refresh reply
						// will call onFee on it with this type.
						numUpdate(updateInfo, msg.arg1, numUpdateType, position);
						String monthly = pay_result.getMonthly();
						if (monthly != null && monthly.equals("1"))
							MyApplication.getInstance().getSysCfg().setMonthly(true);
						ToastUtil.showMessage(context, pay_result.getErrorMsg());
						if (updateInfo != null) {
							String updateId = (String) updateInfo.getInfo("id");
							if (updateId != null) {
								String type = (String) updateInfo.getInfo("type");
								if ("2".equals(type) && numUpdateType.equals("2")) {
									updateInfo.saveInfo("albumflag", "3");
									updateInfo.saveInfo("flag", "3");
									break;
								}
								if ("4".equals(type)) {
									if (numUpdateType.equals("2")) {
										updateInfo.saveInfo("albumflag", "3");
										updateInfo.saveInfo("flag", "3");
									} else if (numUpdateType.equals("4")) {
										updateInfo.saveInfo("flag", "3");
									}
									EvtInfo event = new EvtInfo();
									event.mEvt = 10003;
									event.mExtra = numUpdateType;
									event.mObject = updateInfo;
									postNotify(event);
									MyApplication.getInstance().getPlayerControl().updatePlayList(JSONUtils.getInstance().toJsonObj(updateInfo.getInfoMap()));
									SQLiteManager.getInstance().updateBaseInfo("TB_PLAYLIST", updateInfo, "id='" + updateId.replace("'", "''") + "'");
								}
							}
						}
						break;
					}
					// Most failure statuses cancel and clear the purchase, then differ only in the
					// toast or dialog they show.
					case 999:
						onCancelBuy();
						clean();
						ToastUtil.showMessage(context, R.string.http_system_maintain);
						break;
					case 9004:
						onCancelBuy();
						clean();
						ToastUtil.showMessage(context, R.string.buy_fail);
						break;
					case 800000:
					case 800001:
					case 800002:
						onCancelBuy();
						clean();
						if (isShowDialog())
							DialogUtil.getInstance().showPayFail(context, pay_result.getErrorMsg());
						break;
					case 800003:
					case 800004:
					case 800005:
					case 800018:
					case 800020:
					case 800022:
					case 800024:
					// These statuses show showPunishment and keep the pending state, unlike the
					// other failures. With dialogs off, it is still shown when the reply's pay
					// type is "100".
					case 800026: {
						BaseInfo info = (BaseInfo) pay_result.getResultObject3();
						if (!((String) pay_result.getResultObject2()).equals("100") && !isShowDialog())
							break;
						DialogUtil.getInstance().showPunishment(context, info, (String) pay_result.getResultObject4(),
								(String) pay_result.getResultObject2(), (String) pay_result.getResultObject(), msg.arg1, this);
						break;
					}
					case 800010:
					case 800016:
						onCancelBuy();
						clean();
						DialogUtil.getInstance().showPayFail(context, pay_result.getErrorMsg());
						break;
					case 800011:
					case 800012:
					case 800013:
					case 800014:
					case 800017:
						onCancelBuy();
						clean();
						ToastUtil.showMessage(context, R.string.toast_pay_erro);
						break;
					case 800015:
						onCancelBuy();
						clean();
						ToastUtil.showMessage(context, R.string.toast_pay_erro_payed);
						break;
					case 800019:
					case 800021:
						onCancelBuy();
						clean();
						ToastUtil.showMessage(context, R.string.toast_pay_erro_data_limit_day);
						break;
					case 800023:
					case 800025:
						onCancelBuy();
						clean();
						ToastUtil.showMessage(context, R.string.toast_pay_erro_data_limit_month);
						break;
					default: {
						onCancelBuy();
						clean();
						String errormsg = pay_result.getErrorMsg();
						if (StringUtils.isBlank(errormsg))
							errormsg = context.getString(R.string.buy_fail);
						ToastUtil.showMessage(context, errormsg);
						break;
					}
					}
				}
				break;
			}
			// Stores the public key for later encrypted requests, then continues the purchase that
			// payType names. A non-zero status only dismisses the loading dialog.
			case GetDateThread.CMD_KEY: {// 获取公钥返回
				HttpResult key_result = (HttpResult) msg.obj;
				if (key_result != null) {
					switch (key_result.getStatus()) {
					case 0:
						RSAHttpTools.PUBLIC_KEY = (String) key_result.getResultObject();
						if (payType == 0) {
							BaseInfo info = (BaseInfo) bPay.getSerializable("info");
							String payTypeStr = bPay.getString("payType");
							int type = bPay.getInt("type");
							// The captcha is sent empty, and the dialog's type goes in the
							// bFreeMonth slot.
							onPay(info, payTypeStr, "", type);
							break;
						}
						if (payType == 1)
							payMonthlyMethod();
						break;
					default:
						break;
					}
				}
				break;
			}
			case HANDLER_CANCEL:
				DialogUtil.getInstance().dismissLoading();
				onCancelBuy();
				clean();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * checkedPrice picks which price pair is highlighted: 1 song, 2 album, 3 monthly. The others are
	 * drawn unchecked.
	 */
	private void setFeePriceColor(View v, int checkedPrice) {
		((TextView) ((ViewGroup) v.getParent()).findViewById(R.id.pop_fee_song_price)).setTextColor(checkedPrice == 1 ? FEE_PRICE_CHECKED : FEE_PRICE_UNCHECKED);
		((TextView) ((ViewGroup) v.getParent()).findViewById(R.id.pop_fee_song_price_tip)).setTextColor(checkedPrice == 1 ? FEE_PRICE_CHECKED : FEE_PRICE_UNCHECKED);
		((TextView) ((ViewGroup) v.getParent()).findViewById(R.id.pop_fee_album_price)).setTextColor(checkedPrice == 2 ? FEE_PRICE_CHECKED : FEE_PRICE_UNCHECKED);
		((TextView) ((ViewGroup) v.getParent()).findViewById(R.id.pop_fee_album_price_tip)).setTextColor(checkedPrice == 2 ? FEE_PRICE_CHECKED : FEE_PRICE_UNCHECKED);

		((TextView) ((ViewGroup) v.getParent()).findViewById(R.id.pop_monthly_album_price_tip)).setTextColor(checkedPrice == 3 ? FEE_PRICE_CHECKED : FEE_PRICE_UNCHECKED);
		((TextView) ((ViewGroup) v.getParent()).findViewById(R.id.pop_monthly_album_price)).setTextColor(checkedPrice == 3 ? FEE_PRICE_CHECKED : FEE_PRICE_UNCHECKED);
	}

	/**
	 * Opaque ARGB text colors for the selected and unselected price pairs, used by
	 * setFeePriceColor.
	 */
	public static final int FEE_PRICE_CHECKED = 0xFFE40077;
	public static final int FEE_PRICE_UNCHECKED = 0xFF000000;

	/**
	 * Runs on the work thread. A null or empty list only dismisses the loading dialog. Otherwise
	 * it loads the list into the player and starts PlayerMainActivity at the given index, passing
	 * the stored ui position. Dialog dismissal is posted back to handler's thread.
	 */
	private void playList(final List<BaseInfo> playlist, final int position) {
		// operating() calls clean() right after this, so the work thread must not read the field.
		final String numUpdateType = this.numUpdateType;
		HBaseApp.post2WorkRunnable(new Runnable() {

			@Override
			public void run() {
				if (playlist != null && playlist.size() != 0) {

					FeeManager.this.list = playlist;
					// update时专辑传2，单曲传4
					if (!StringUtils.isBlank(numUpdateType))
						if (numUpdateType.equals("2")) {
							MyApplication.getInstance().getBehavMgr().saveBehavior(albumId, "2", "9");//播放专辑
							numUpdate(baseInfo, FeeManager.TYPE_BEHAVIOR, "2", -1);
						}

					MyApplication.getInstance().getPlayerControl().loadFromJSONArray(ConstantTools.listToJsonArray(playlist));
					Intent i = new Intent(context, PlayerMainActivity.class);
					i.putExtra("position", position);
					i.putExtra("uiposition", mUiPosition) ;
					i.setFlags(1001);
					context.startActivity(i);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (isShowDialog())
								DialogUtil.getInstance().dismissLoading();
						}
					});
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (isShowDialog())
								DialogUtil.getInstance().dismissLoading();
						}
					});
				}
			}
		});

	}

	/**
	 * Resets only the pending-request state. list, albumId, isShowDialog, isCancelOperating,
	 * payType and mUiPosition keep their values.
	 */
	public void clean() {
		if (thread != null) {
			thread.cancel();
			thread = null;
		}
		baseInfo = null;
		numUpdateType = null;
		err_result = false;
		position = -1;
		type = -1;
	}

	/**
	 * Acts only for expired limited-free requests: it posts the current item to observers with
	 * event 10004 and the stored position. It must run before clean(), and it needs baseInfo to be
	 * non-null.
	 */
	private void onCancelBuy() {
		if (type == FeeManager.TYPE_CHECK_FEE_FREE_LIMIT_EXPIRED) {
			EvtInfo event = new EvtInfo();
			event.mEvt = 10004;
			event.mExtra = numUpdateType;
			event.mArg = position;
			event.mObject = baseInfo;
			postNotify(event);
			logcat("onCancelBuy() flag:" + baseInfo.getInfo("flag"));
		}
	}

	/**
	 * Logs on every read, because most dialog calls go through here.
	 */
	private boolean isShowDialog() {
		logcat("isShowDialog:" + isShowDialog);
		return isShowDialog;
	}

	/**
	 * 重新播放收费弹框
	 */
	public void reShowFee(final BaseInfo info) {
		reShowFee(info, -1);
	}

	/**
	 * 重新播放收费弹框
	 */
	public void reShowFee(final BaseInfo info, int position) {
		// Replaces any pending request with an expired limited-free single-song request and forces
		// dialogs on. checkFee in onFee then applies the playfree rule. Closing the dialog clears
		// the player's fee pause.
		if (info == null) {
			logcat("reShowFee() baseinfo is null");
		} else {
			clean();
			setShowDialog(true);
			baseInfo = info;
			numUpdateType = "4";
			type = TYPE_CHECK_FEE_FREE_LIMIT_EXPIRED;
			this.position = position;
			logcat("reShowFee() flag:" + info.getInfo("flag"));
			onFee(info, type, new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface arg0) {
					MyApplication.getInstance().getPlayerControl().setPauseByFee(false);
				}
			});
		}
	}

	/**
	 * A login success resumes the stored request with a refresh; a cancel ends it like a dialog
	 * cancel. Both remove this observer. Other events leave it registered.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (data != null) {
			EvtInfo event = (EvtInfo) data;
			switch (event.mEvt) {
			case LoginCtrl.EVT_LOGIN_SUCCESS:
				logcat("update() login success!");
				numUpdate(baseInfo, type, numUpdateType, position);
				MyApplication.getInstance().getLoginCtrl().deleteObserver(this);
				break;
			case LoginCtrl.EVT_LOGIN_CANCEL:
				logcat("update() cancel login!");
				onCancelBuy();
				clean();
				MyApplication.getInstance().getLoginCtrl().deleteObserver(this);
				break;
			}
		}
	}

	/**
	 * setChanged is required, because Observable.notifyObservers only notifies when the changed
	 * flag is set.
	 */
	void postNotify(EvtInfo event) {
		if (countObservers() > 0) {
			setChanged();
			notifyObservers(event);
		}
	}

}

/*
 * Runs one server request in the background, chosen by a numeric command id, and posts the
 * resulting HttpResult back to a Handler as a Message. A caller builds the task with a handler, a
 * command and positional arguments, then calls start() to queue it on ThreadPoolManager. run()
 * switches on controlId, checks the argument count, casts the arguments, works out a page number
 * for paged lists and fills msg.obj, arg1 and arg2. Missing arguments give status 9002 and thrown
 * errors give 9001. cancel() sets a flag and drops the handler, arguments and context; run()
 * checks that flag before the request and again before replying.
 */
package com.brinofen.ivrclient.control;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.brinofen.ivrclient.MyApplication;
import com.brinofen.ivrclient.config.SysConfig;
import com.brinofen.ivrclient.db.BaseInfo;
import com.brinofen.ivrclient.net.HttpResult;

import java.util.List;

import org.yfzx.utils.LogUtil;
import org.yfzx.utils.ToastUtil;
import org.yfzx.utils.thread.SimpleTask;
import org.yfzx.utils.thread.ThreadPoolManager;

/**
 * The CMD_* values are also the Message.what of the reply, so a receiving Handler can switch on
 * the same constants.
 */
public class GetDateThread extends SimpleTask {
	/** 1: 检查版本 */
	public final static int CMD_CHECK_VERSION = 1;

	/** 2: 获取首页广告信息列表 */
	public final static int CMD_AD_List = 2;

	/** 3: 获取首页内容信息列表 */
	public final static int CMD_HOME_MAIN = 3;

	/** 4: 获取单期杂志内容信息 */
	public final static int CMD_MAGAZINE_DETAIL = 4;

	/** 5: 获取分类信息列表 */
	public final static int CMD_SORT = 5;

	/** 6: 获取分类内富媒体内容信息列表 */
	public final static int CMD_CATEGORY_LIST = 6;

	/** 7 获取纸质章信息列表 */
	public final static int CMD_ZZ_RECORD_LIST = 7;

	/** 8 搜索富媒体内容信息列表 */
	public final static int CMD_SEARCH = 8;

	/** 9 获得热门搜索信息列表 */
	public final static int CMD_TIPS = 9;

	/** 10:上传用户行为 */
	public final static int CMD_UPLOAD_BEHAVIOR = 10;

	/** 12: 获得原创周边CP列表 */
	public final static int CMD_CP_LIST = 12;

	/** 13: 获得验证码 */
	public final static int CMD_LOGIN_CODE = 13;

	/** 14: 登录 */
	public final static int CMD_LOGIN = 14;

	/** 16 获得播放/阅读列表 */
	public final static int CMD_MEDIA_LIST = 16;

	/** 17 获得播放/阅读信息 */
	public final static int CMD_MEDIA_DETAIL = 17;

	/** 18: 用户信息修改 */
	public final static int CMD_USER_MODIFY = 18;

	/** 19 获得用户收藏列表 */
	public final static int CMD_USER_COLLECTION = 19;

	/** 20 获取用户协议 */
	public final static int CMD_USER_XIEYI = 20;

	/** 21: 用户收藏提交 */
	public final static int CMD_SUBMIT_COLLECTION = 21;

	/** 22: 更新播放/阅读数量 */
	public final static int CMD_NUM_UPDATE = 22;

	/**23:获取广播频道列表*/
	public final static int CMD_RADIO = 23;

	/**27:意见反馈*/
	public final static int CMD_FEEDBACK = 27;

	/**28:消息推送*/
	public final static int CMD_MESSAGE_PUSH = 28;

	/**40:获取专题列表*/
	public final static int CMD_SPECIAL_LIST = 40;

	/**41:获取专题详情*/
	public final static int CMD_SPECIALDETAIL = 41;

	/**42:获取专题广告列表*/
	public final static int CMD_SPECIAL_ADLIST = 42;

	/**46:获取是否已认证*/
	public final static int CMD_AUTHENTICATION = 46;

	/**47:获取单期广播信息*/
	public final static int CMD_RADIODETAIL = 47;

	/**
	 * Takes no arguments and is sent to HttpManager.getKey.
	 */
	public final static int CMD_KEY = 666;

	/**44:支付*/
	public final static int CMD_PAY = 44;

	/**45:获取用户购买列表*/
	public final static int CMD_USER_PURCHASED = 45;

	/**101:获取客户端SP信息*/
	public final static int CMD_SP_INFO = 101;

	/**102:获取有声杂志列表*/
	public final static int CMD_VOICEMAGAZINE_LIST = 102;

	/**103:获取全部付费/购买列表*/
	public final static int CMD_ALL_PURCHASED_LIST = 103;

	/**43:获取免费列表*/
	public final static int CMD_FREE_LIST = 43;

	/**
	 * Receives the reply message. cancel() sets it to null, so run() reads it only once, in
	 * finally.
	 */
	Handler handler;

	/**
	 * Selects the switch branch in run() and is copied into msg.what.
	 */
	int controlId;

	/**
	 * Positional arguments whose meaning and types depend on controlId. A wrong type throws
	 * ClassCastException, and a null in an Integer slot throws NullPointerException on unboxing;
	 * both end as status 9001.
	 */
	public Object[] objects;

	/**
	 * Set by cancel(). run() checks it at entry, before the request and in finally.
	 */
	boolean isCancel = false;

	/**
	 * Application context taken at construction and passed to every HttpManager call; cancel()
	 * sets it to null.
	 */
	private Context context;

	/**
	 * Called with no varargs, objects is an empty array, so every command that checks
	 * objects.length falls into its 9002 branch.
	 */
	public GetDateThread(Handler handler, int controlId, Object... objects) {
		super();
		this.handler = handler;
		this.controlId = controlId;
		this.objects = objects;
		this.context = MyApplication.getInstance().getApplicationContext();
	}

	@Override
	public void run() {

		// This return comes before the try, so no message is sent and ThreadPoolManager.complete
		// is not called.
		if(isCancel){
			return;
		}
		// Created before the try so the catch blocks and finally can fill and send the same
		// message.
		Message msg = new Message();
		try {

			if (isCancel) {
				return;
			}

			HttpResult hr;

			// Default flag 3 falls into the default branch of calculatePageIndex, so the page is 1
			// unless the caller supplies a flag.
			int flag = 3;
			// Used only by the ZZ record list and special detail commands. It stays 0 for the
			// record list when fewer than four arguments are given.
			int screenId = 0;

			switch (controlId) {

			case CMD_AD_List:
				hr = HttpManager.getInstance().getAdList(context);
				msg.obj = hr;
				break;
			case CMD_HOME_MAIN:
				// Arguments are [0] the current page and [1] the refresh flag, and arg1 echoes
				// that flag. For example, {4, 2} requests page 5 and sends arg1 = 2.
				if (objects != null && objects.length >= 2) {
					hr = HttpManager.getInstance().getHomeMainList(context,
							calculatePageIndex((Integer) objects[1], (Integer)objects[0]));
					msg.obj = hr;
					msg.arg1 = (Integer) objects[1];
				} else {
					// Status 9002 marks too few arguments; no request is made.
					hr = new HttpResult();
					hr.setStatus(9002);
					msg.obj = hr;
				}
				break;
			case CMD_MAGAZINE_DETAIL:
				if (objects != null && objects.length >= 1) {
					hr = HttpManager.getInstance().getMagazineDetail(context,
							(String) objects[0]);
					msg.obj = hr;
				} else {
					hr = new HttpResult();
					hr.setStatus(9002);
					msg.obj = hr;
				}
				break;
			case CMD_SORT:
				hr = HttpManager.getInstance().getCategoryList(context);
				msg.obj = hr;
				break;
			case CMD_CATEGORY_LIST:
				// Arguments are [0] a String, [1] the current page, [2] a String and [3] the
				// refresh flag.
				if (objects != null && objects.length >= 4) {
					hr = HttpManager.getInstance().getOneCategoryList(context,
							(String) objects[0],
							calculatePageIndex((Integer) objects[3], (Integer)objects[1]),
							(String) objects[2]);
					msg.obj = hr;
					msg.arg1 = (Integer) objects[3];
				} else {
					hr = new HttpResult();
					hr.setStatus(9002);
					msg.obj = hr;
				}
				break;
			case CMD_ZZ_RECORD_LIST:
				if (objects != null && objects.length >= 1) {
					// With one argument the page is 1, screenId 0 and flag 3. With two or three,
					// the page is computed with flag 3, which still gives 1. With four, for
					// example {"id", 3, 7, 2}, the page is 4, arg1 = 7 and arg2 = 2.
					if (objects.length >= 4) {
						screenId = (Integer) objects[2];
						flag = (Integer) objects[3];
					}
					hr = HttpManager.getInstance().getRecordList(
							context,
							(String) objects[0],
							objects.length > 1 ? calculatePageIndex(flag, (Integer)objects[1])
									: 1, screenId);
					msg.obj = hr;
					msg.arg1 = screenId;
					msg.arg2 = flag;

				} else {
					hr = new HttpResult();
					hr.setStatus(9002);
					msg.obj = hr;
				}
				break;
			case CMD_SEARCH:
				// The optional fourth Integer is passed through and defaults to 0.
				if (objects != null && objects.length >= 3) {
					hr = HttpManager.getInstance().searchList(
							context,
							(String) objects[0],
							calculatePageIndex((Integer) objects[2],
									(Integer) objects[1]),
							objects.length > 3 ? (Integer) objects[3] : 0);
					msg.obj = hr;
					msg.arg1 = (Integer) objects[2];
				} else {
					hr = new HttpResult();
					hr.setStatus(9002);
					msg.obj = hr;
				}
				break;
			case CMD_TIPS:
				hr = HttpManager.getInstance().getHotTags(context);
				msg.obj = hr;
				break;
			case CMD_UPLOAD_BEHAVIOR:
				if (objects != null && objects.length >= 1) {
					hr = HttpManager.getInstance().saveBehaviour(context,
							(List) objects[0]);
					msg.obj = hr;
				} else {
					hr = new HttpResult();
					hr.setStatus(9002);
					msg.obj = hr;
				}
				break;
			case CMD_CP_LIST:
				// Arguments are [0] a String, [1] the current page and [2] the refresh flag.
				if (objects != null && objects.length >= 3) {
					hr = HttpManager.getInstance().getCPList(
							context,
							(String) objects[0],
							calculatePageIndex((Integer) objects[2],
									(Integer) objects[1]));
					msg.obj = hr;
					msg.arg1 = (Integer) objects[2];
				} else {
					hr = new HttpResult();
					hr.setStatus(9002);
					msg.obj = hr;
				}

				break;
			case CMD_MEDIA_LIST:
				// Arguments are [0] the current page, [1] the refresh flag, and [2] and [3]
				// Strings.
				if (objects != null && objects.length >= 4) {
					hr = HttpManager.getInstance().getMediaList(
							context,
							calculatePageIndex((Integer) objects[1],
									(Integer) objects[0]),
							(String) objects[2], (String) objects[3]);
					msg.obj = hr;
					msg.arg1 = (Integer) objects[1];
				} else {
					hr = new HttpResult();
					hr.setStatus(9002);
					msg.obj = hr;
				}
				break;
			case CMD_MEDIA_DETAIL:
				if (objects != null && objects.length >= 1) {
					hr = HttpManager.getInstance().getMediaDetail(context,
							(String) objects[0]);
					msg.obj = hr;
				} else {
					hr = new HttpResult();
					hr.setStatus(9002);
					msg.obj = hr;
				}
				break;
			case CMD_USER_MODIFY:
				if (objects != null && objects.length >= 1) {
					hr = HttpManager.getInstance().getUserModify(context,
							(String)objects[0]);
					msg.obj = hr;
				} else {
					hr = new HttpResult();
					hr.setStatus(9002);
					msg.obj = hr;
				}
				break;
			case CMD_USER_COLLECTION:
				// Arguments are [0] the current page, [1] the refresh flag and [2] a String.
				if (objects != null && objects.length >= 3) {
					hr = HttpManager.getInstance().getUserCollection(
							context,
							calculatePageIndex((Integer) objects[1],
									(Integer) objects[0]), (String) objects[2]);
					msg.obj = hr;
					msg.arg1 = (Integer) objects[1];
				} else {
					hr = new HttpResult();
					hr.setStatus(9002);
					msg.obj = hr;
				}
				break;
			case CMD_SUBMIT_COLLECTION:
				// The instanceof test turns a wrong argument type into status 9002 instead of a
				// ClassCastException.
				if (objects != null && objects.length >= 1
						&& objects[0] instanceof BaseInfo) {
					BaseInfo data = (BaseInfo) objects[0];
					String operateType = (String) data.getInfo("flag");
					hr = HttpManager.getInstance().submitCollection(context, data);
					msg.obj = hr;
					// The BaseInfo "flag" value goes into arg1; null or empty gives 0. A
					// non-numeric string throws NumberFormatException after the request was
					// already made, and the reply becomes status 9001.
					msg.arg1 = (operateType == null || operateType.equals("")) ? 0 : Integer.valueOf(operateType);
					if (objects.length > 1){
						msg.arg2 = (Integer) objects[1];
					}
				} else {
					hr = new HttpResult();
					hr.setStatus(9002);
					msg.obj = hr;
				}
				break;
			case CMD_NUM_UPDATE:
				if (objects != null && objects.length >= 2) {
					hr = HttpManager.getInstance().getNumUpdate(context,(String)objects[0],(String)objects[1]);
					// The first argument rides back inside the result so the handler can tell
					// which item was updated.
					hr.setResultObject4(objects[0]);
					msg.obj = hr;
					// arg1 and arg2 are set only when SysConfig.bNewVersion is true and exactly
					// four arguments are given; a null becomes -1. Values are parsed from
					// toString(), so both Strings and Integers work.
					if(SysConfig.bNewVersion && objects.length == 4){
						Object type = objects[2];
						Object position = objects[3];
						msg.arg1 = type == null ? -1 : Integer.valueOf(type.toString());
						msg.arg2 = position == null ? -1 : Integer.valueOf(position.toString());
					}
				} else {
					hr = new HttpResult();
					hr.setStatus(9002);
					msg.obj = hr;
				}
				break;
			case CMD_RADIO:
				if (objects != null && objects.length >= 2) {
					hr = HttpManager.getInstance().getRadioList(
							context,
							calculatePageIndex((Integer) objects[1],
									(Integer) objects[0]));
					msg.obj = hr;
					msg.arg1 = (Integer) objects[1];
				} else {
					hr = new HttpResult();
					hr.setStatus(9002);
					msg.obj = hr;
				}
				break;
			// No request is made: the reply has what = 1 and a null obj.
			case CMD_CHECK_VERSION:
				break;
			case CMD_FEEDBACK:
				if (objects != null && objects.length >= 1) {
					hr = HttpManager.getInstance().SubmitFeedBack(context, (List) objects[0]);
					msg.obj = hr;
				} else {
					hr = new HttpResult();
					hr.setStatus(9002);
					msg.obj = hr;
				}
				break;
			case CMD_MESSAGE_PUSH:
				hr = HttpManager.getInstance().getMessagePush(context);
				msg.obj = hr;
				break;
			case CMD_SPECIAL_LIST:
				if (objects != null && objects.length >= 2) {
					hr = HttpManager.getInstance().getSpecialList(
							context,
							calculatePageIndex((Integer) objects[1],
									(Integer) objects[0]));
					msg.obj = hr;
					msg.arg1 = (Integer) objects[1];
				} else {
					hr = new HttpResult();
					hr.setStatus(9002);
					msg.obj = hr;
				}
				break;
			case CMD_SPECIALDETAIL:
				if (objects != null && objects.length >= 1) {
					// The default screenId here is 3, unlike 0 for the record list; the argument
					// layout is the same.
					screenId = 3;
					if (objects.length >= 4) {
						screenId = (Integer) objects[2];
						flag = (Integer) objects[3];
					}
					hr = HttpManager.getInstance().getSpecialDetail(
							context,
							(String) objects[0],
							objects.length > 1 ? calculatePageIndex(flag,
									(Integer) objects[1]) : 1,
							screenId);
					msg.obj = hr;
					msg.arg1 = screenId;
					msg.arg2 = flag;
				} else {
					hr = new HttpResult();
					hr.setStatus(9002);
					msg.obj = hr;
				}
				break;
			case CMD_FREE_LIST:
				if (objects != null && objects.length >= 3) {
					// The order differs from the other lists: [0] is the current page, [1] a
					// String and [2] the refresh flag.
					hr = HttpManager.getInstance().getFreeList(context,
							calculatePageIndex((Integer) objects[2],
									(Integer) objects[0]),
							(String) objects[1]);
					msg.obj = hr;
					msg.arg1 = (Integer) objects[2];
				} else {
					hr = new HttpResult();
					hr.setStatus(9002);
					msg.obj = hr;
				}
				break;
			case CMD_SPECIAL_ADLIST:
				hr = HttpManager.getInstance().getSpecialAdList(context);
				msg.obj = hr;
				break;
			case CMD_AUTHENTICATION:{
				hr = HttpManager.getInstance().getAuthentication(context);
				msg.obj = hr;
			}
			break;
			case CMD_RADIODETAIL:
				if (objects != null && objects.length >= 2) {
					// dayIndex must be a numeric String. Otherwise Integer.valueOf throws after
					// the request and the reply is status 9001.
					String dayIndex = (String) objects[1];
					hr = HttpManager.getInstance().getRadioDetail(context,
							(String) objects[0], dayIndex);
					msg.obj = hr;
					msg.arg1 = Integer.valueOf(dayIndex);
				} else {
					hr = new HttpResult();
					hr.setStatus(9002);
					msg.obj = hr;
				}
				break;
			case CMD_KEY:{
				hr = HttpManager.getInstance().getKey(context);
				msg.obj = hr;
			}
			break;
			case CMD_PAY:{
				if (objects != null && objects.length >= 3) {
					// The first two arguments are copied into the result for the handler. A fifth
					// argument is read only when there are exactly five: [3] goes into the result
					// and [4] into arg1.
					hr = HttpManager.getInstance().getPay(context, (String) objects[0], (String) objects[1],(String) objects[2]);
					hr.setResultObject2(objects[1]);
					hr.setResultObject4(objects[0]);
					if(objects.length == 5){
						hr.setResultObject3(objects[3]);
						msg.arg1 = (Integer) objects[4];
					}
					msg.obj = hr;
				} else {
					hr = new HttpResult();
					hr.setStatus(9002);
					msg.obj = hr;
				}
			}
			break;
			case CMD_USER_PURCHASED:{
				if (objects != null && objects.length >= 3) {
					// Arguments are [0] the current page, [1] the refresh flag and [2] an Integer
					// passed to the request.
					hr = HttpManager.getInstance().getUserPurchased(context,
						calculatePageIndex((Integer) objects[1],(Integer) objects[0]),(Integer) objects[2]);
					msg.obj = hr;
					msg.arg1 = (Integer) objects[1];
				} else {
					hr = new HttpResult();
					hr.setStatus(9002);
					msg.obj = hr;
				}
			}
			break;
			case CMD_SP_INFO:{
				hr = HttpManager.getInstance().getSPInfo(context);
				msg.obj = hr;
			}
			break;
			case CMD_VOICEMAGAZINE_LIST:{
				if (objects != null && objects.length >= 2) {
					hr = HttpManager.getInstance().getMagazineList(context,
						calculatePageIndex((Integer) objects[1],(Integer) objects[0]));
					msg.obj = hr;
					msg.arg1 = (Integer) objects[1];
				} else {
					hr = new HttpResult();
					hr.setStatus(9002);
					msg.obj = hr;
				}
			}
			break;
			case CMD_ALL_PURCHASED_LIST:{
				if (objects != null && objects.length >= 1) {
					hr = HttpManager.getInstance().getAllUserPurchased(context, (Integer) objects[0]);
					msg.obj = hr;
				} else {
					hr = new HttpResult();
					hr.setStatus(9002);
					msg.obj = hr;
				}
			}
			break;
			// Unknown ids still reply, with a null obj and what set to the id.
			default:
				break;
			}

		} catch (OutOfMemoryError e) {
			// Memory exhaustion is reported as status 9001, like other failures, but also shows a
			// toast and requests garbage collection.
			msg.obj = new HttpResult();
			((HttpResult)msg.obj).setStatus(9001);
			ToastUtil.showMessage(context, "我要累SHI了,休息一下,一会再干吧！");
			System.gc();
			LogUtil.e("GetDateThread", "OutOfMemoryError");
		} catch (Exception e) {
			HttpResult hr = new HttpResult();
			hr.setStatus(9001);
			msg.obj = hr;
			LogUtil.e(e);
		} finally {
			// 已取消的任务不再回调（上传用户行为除外）
			if (isCancel && controlId != CMD_UPLOAD_BEHAVIOR) {
				return;
			}
			// Only reached when the task was not canceled, or when it is a behavior upload, which
			// is still sent only if the handler survived.
			msg.what = controlId;
			// Read once: cancel() may clear the field from another thread after the check.
			Handler receiver = handler;
			if (receiver != null) {
				receiver.sendMessage(msg);
			}
			// Skipped by the cancel return above, so a canceled task does not report completion
			// here.
			ThreadPoolManager.getInstance().complete(this);
		}
	}

	/**
	 * A run already inside an HttpManager call carries on, but its reply is dropped in finally. A
	 * run that has not started yet meets a null context.
	 */
	public void cancel() {
		super.cancel();
		isCancel = true;
		handler = null;
		objects = null;
		context = null;
	}

	/**
	 * Only queues the task; run() executes later on a pool thread, so the reply always arrives
	 * asynchronously.
	 */
	public synchronized void start() {
		ThreadPoolManager.getInstance().addTask(this);
	}

	//根据刷新标志计算页码：2为加载更多，其余从第一页开始
	private int calculatePageIndex(int refreshFlag, int parentPageIndex){
		// Flags 0 and 1 have their own cases but give the same result as default, and run()'s
		// default flag 3 also lands here. For example, flag 2 with page 3 gives 4.
		switch(refreshFlag){
			case 0:
				return 1;
			case 2:
				return parentPageIndex + 1;
			case 1:
			default:
				return 1;
		}
	}
}

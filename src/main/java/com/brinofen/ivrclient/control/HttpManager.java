/*
 * Builds one form-encoded POST per server request: the command name, the user's phone number and
 * the page size, followed by the request's own name-value pairs. It parses the JSON answer into an
 * HttpResult. Each public method only names its command and its argument keys, and all network and
 * parsing work happens in request(). form() does the URL encoding for both the request body and
 * the RSA-encrypted pay order. The calls block and throw on network or JSON errors, so they must
 * not run on the main thread.
 */
package com.brinofen.ivrclient.control;

import android.content.Context;

import com.brinofen.ivrclient.MyApplication;
import com.brinofen.ivrclient.config.SysConfig;
import com.brinofen.ivrclient.data.ConstantTools;
import com.brinofen.ivrclient.data.RSAHttpTools;
import com.brinofen.ivrclient.db.BaseInfo;
import com.brinofen.ivrclient.net.HttpResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One method per server request. Each posts the request's name, its arguments and the user's
 * phone number to SysConfig.serverUrl, and turns the JSON answer into an HttpResult.
 */
public class HttpManager {

	/**
	 * Sent as "size" with every request, so each paged list asks for ten records per page.
	 */
	public static final int PAGE_SIZE = 10;

	/**
	 * Created eagerly; getInstance() always returns this same object.
	 */
	private static final HttpManager instance = new HttpManager();

	public static HttpManager getInstance() {
		return instance;
	}

	public HttpResult getAdList(Context context) throws Exception {
		return request("getAdList");
	}

	public HttpResult getHomeMainList(Context context, int page) throws Exception {
		// The page number is sent as "page"; for example, page 2 adds "page=2" to the body.
		return request("getHomeMainList", "page", page);
	}

	public HttpResult getMagazineDetail(Context context, String id) throws Exception {
		return request("getMagazineDetail", "id", id);
	}

	public HttpResult getCategoryList(Context context) throws Exception {
		return request("getCategoryList");
	}

	public HttpResult getOneCategoryList(Context context, String category, int page, String type) throws Exception {
		// A null category or type is left out of the body by form().
		return request("getOneCategoryList", "category", category, "page", page, "type", type);
	}

	public HttpResult getRecordList(Context context, String albumId, int page, int screenId) throws Exception {
		// The album id goes under "albumid" and the screen id under "screen".
		return request("getRecordList", "albumid", albumId, "page", page, "screen", screenId);
	}

	public HttpResult searchList(Context context, String key, int page, int type) throws Exception {
		return request("searchList", "key", key, "page", page, "type", type);
	}

	public HttpResult getHotTags(Context context) throws Exception {
		return request("getHotTags");
	}

	public HttpResult saveBehaviour(Context context, List<BaseInfo> list) throws Exception {
		// The list becomes a JSON array whose text is sent URL-encoded as the single "list" value.
		return request("saveBehaviour", "list", ConstantTools.listToJsonArray(list));
	}

	public HttpResult getCPList(Context context, String category, int page) throws Exception {
		return request("getCPList", "category", category, "page", page);
	}

	public HttpResult getMediaList(Context context, int page, String cp, String type) throws Exception {
		return request("getMediaList", "page", page, "cp", cp, "type", type);
	}

	public HttpResult getMediaDetail(Context context, String id) throws Exception {
		return request("getMediaDetail", "id", id);
	}

	public HttpResult getUserModify(Context context, String nickname) throws Exception {
		return request("getUserModify", "nickname", nickname);
	}

	public HttpResult getUserCollection(Context context, int page, String type) throws Exception {
		return request("getUserCollection", "page", page, "type", type);
	}

	public HttpResult submitCollection(Context context, BaseInfo data) throws Exception {
		// Reads "id" and "flag" from the record; a field the record lacks is null and is not sent.
		return request("submitCollection", "id", data.getInfo("id"), "flag", data.getInfo("flag"));
	}

	public HttpResult getNumUpdate(Context context, String id, String type) throws Exception {
		return request("getNumUpdate", "id", id, "type", type);
	}

	public HttpResult getRadioList(Context context, int page) throws Exception {
		return request("getRadioList", "page", page);
	}

	public HttpResult SubmitFeedBack(Context context, List<BaseInfo> list) throws Exception {
		return request("SubmitFeedBack", "list", ConstantTools.listToJsonArray(list));
	}

	public HttpResult getMessagePush(Context context) throws Exception {
		return request("getMessagePush");
	}

	public HttpResult getSpecialList(Context context, int page) throws Exception {
		return request("getSpecialList", "page", page);
	}

	public HttpResult getSpecialDetail(Context context, String id, int page, int screenId) throws Exception {
		// The special's id is sent under "special", not "id".
		return request("getSpecialDetail", "special", id, "page", page, "screen", screenId);
	}

	public HttpResult getFreeList(Context context, int page, String type) throws Exception {
		return request("getFreeList", "page", page, "type", type);
	}

	public HttpResult getSpecialAdList(Context context) throws Exception {
		return request("getSpecialAdList");
	}

	public HttpResult getAuthentication(Context context) throws Exception {
		return request("getAuthentication");
	}

	public HttpResult getRadioDetail(Context context, String id, String day) throws Exception {
		// The radio id is sent under "radio", the day under "day".
		return request("getRadioDetail", "radio", id, "day", day);
	}

	public HttpResult getKey(Context context) throws Exception {
		return request("getKey");
	}

	/** The order is encrypted with RSAHttpTools.PUBLIC_KEY, fetched by getKey just before. */
	public HttpResult getPay(Context context, String code, String payType, String captcha) throws Exception {
		// The order is form-encoded on its own, so only the encrypted result appears in the
		// request body.
		String order = form("id", code, "paytype", payType, "captcha", captcha);
		// RSAHttpTools.encrypt fails if PUBLIC_KEY has not been set, so getKey's answer must be
		// stored before this call.
		return request("getPay", "order", RSAHttpTools.encrypt(order));
	}

	public HttpResult getUserPurchased(Context context, int page, int type) throws Exception {
		return request("getUserPurchased", "page", page, "type", type);
	}

	public HttpResult getSPInfo(Context context) throws Exception {
		return request("getSPInfo");
	}

	public HttpResult getMagazineList(Context context, int page) throws Exception {
		return request("getMagazineList", "page", page);
	}

	public HttpResult getAllUserPurchased(Context context, int type) throws Exception {
		return request("getAllUserPurchased", "type", type);
	}

	/** Names and values in turn; a null value is left out. */
	private static String form(Object... params) throws Exception {
		// Pairs are read two at a time; an odd number of arguments throws
		// ArrayIndexOutOfBoundsException on the missing value.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			// For example, form("page", 2, "type", null, "key", "a b") gives "page=2&key=a+b": the
			// null pair is dropped and URLEncoder turns the space into "+".
			if (params[i + 1] != null)
				sb.append(sb.length() == 0 ? "" : "&").append(params[i]).append('=')
						.append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
		}
		return sb.toString();
	}

	/**
	 * Posts the request and reads {"status", "msg", "monthly", "result"}; the result is an object
	 * (a BaseInfo), an array (a List of BaseInfo) or a string.
	 */
	private HttpResult request(String cmd, Object... params) throws Exception {
		// The fixed fields always come first. For example, getHomeMainList with page 1 and phone P
		// sends "cmd=getHomeMainList&phone=P&size=10&page=1". A call without parameters leaves a
		// trailing "&".
		String body = form("cmd", cmd, "phone", MyApplication.getInstance().getSysCfg().phone, "size", PAGE_SIZE)
				+ "&" + form(params);
		// A new connection per request; setDoOutput(true) makes HttpURLConnection send a POST.
		HttpURLConnection conn = (HttpURLConnection) new URL(SysConfig.serverUrl).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		// HttpURLConnection throws an IOException here for HTTP error statuses, so only successful
		// responses are parsed.
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			answer.write(buf, 0, n);
		in.close();

		// An answer that is not a JSON object throws a JSONException to the caller.
		JSONObject json = new JSONObject(answer.toString("UTF-8"));
		HttpResult hr = new HttpResult();
		// A missing or non-numeric "status" throws, so every returned result has a real status.
		hr.setStatus(json.getInt("status"));
		// optString gives an empty string when "msg" is absent.
		hr.setErrorMsg(json.optString("msg"));
		// Null when absent, which QuickRegistActivity treats as not monthly.
		hr.setMonthly(json.has("monthly") ? json.getString("monthly") : null);
		// Null when "result" is absent; the last branch then stores null.
		Object result = json.opt("result");
		if (result instanceof JSONObject) {
			// A single object becomes one BaseInfo whose values are all strings.
			hr.setResultObject(ConstantTools.jsonToBaseInfo((JSONObject) result));
		} else if (result instanceof JSONArray) {
			JSONArray array = (JSONArray) result;
			List<BaseInfo> list = new ArrayList<BaseInfo>();
			for (int i = 0; i < array.length(); i++)
				list.add(ConstantTools.jsonToBaseInfo(array.getJSONObject(i)));
			hr.setResultObject(list);
		} else {
			// Any other value, such as a string or number, is stored as the JSON library returned
			// it.
			hr.setResultObject(result);
		}
		return hr;
	}
}

/*
 * Runs each GetDateThread command against IvrServer through call and result, and checks the
 * decoded HttpResult: the ids of list results, the fields of single results, statuses, and the
 * arg1 and arg2 that come back on the Message. The phone number in SysConfig selects the
 * IvrServer.User whose purchases, collection, behaviours, feedback and messages the commands read
 * and write. Tests therefore reach into server.user(PHONE) to seed purchases or to check what was
 * stored. No activity is built: each request runs on its own GetDateThread and answers on the main
 * looper.
 */
package com.brinofen.ivrclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.brinofen.ivrclient.control.GetDateThread;
import com.brinofen.ivrclient.data.RSAHttpTools;
import com.brinofen.ivrclient.db.BaseInfo;
import com.brinofen.ivrclient.net.HttpResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import server.IvrServer;

/** Every GetDateThread command against the server stand-in, as the app runs it. */
public class ServerCommandsTest extends ServerTestBase {

	private static final String PHONE = "13900000000";

	@Before
	public void logIn() {
		// Only the phone is set, not isLoginSuccess; these commands identify the user by the phone
		// alone.
		MyApplication.getInstance().getSysCfg().phone = PHONE;
	}

	@Test
	public void homeAdsAndCatalogue() throws Exception {
		assertEquals(List.of("ad1"), ids(GetDateThread.CMD_AD_List));
		assertEquals(List.of("ad2"), ids(GetDateThread.CMD_SPECIAL_ADLIST));
		assertEquals(List.of("s1", "s2", "s3", "s4", "s5", "s6"), ids(GetDateThread.CMD_HOME_MAIN, 0, 1));
		Message more = call(GetDateThread.CMD_HOME_MAIN, 1, 2);
		// For the page arguments 1 and 2, the test expects arg1 to carry the 2, and the page
		// beyond the six songs to be an empty list.
		assertEquals(2, more.arg1);
		assertEquals(List.of(), ((HttpResult) more.obj).getResultObject());
		assertEquals(List.of("c1", "c2"), ids(GetDateThread.CMD_SORT));
		assertEquals(List.of("w1"), ids(GetDateThread.CMD_TIPS));
		assertEquals("10086", info(GetDateThread.CMD_SP_INFO).getInfo("servicephone"));
		assertEquals("有声杂志第一期", info(GetDateThread.CMD_MAGAZINE_DETAIL, "m1").getInfo("name"));
		assertEquals(List.of("m1"), ids(GetDateThread.CMD_VOICEMAGAZINE_LIST, 0, 1));
	}

	@Test
	public void listsFollowTheirArgument() throws Exception {
		// Category c2 with pay type "4" lists exactly s3 to s6.
		assertEquals(List.of("s3", "s4", "s5", "s6"), ids(GetDateThread.CMD_CATEGORY_LIST, "c2", 0, "4", 1));
		assertEquals(List.of("s1", "s2"), ids(GetDateThread.CMD_ZZ_RECORD_LIST, "a1"));
		assertEquals(List.of("cp1"), ids(GetDateThread.CMD_CP_LIST, "c1", 0, 1));
		assertEquals(List.of("a1"), ids(GetDateThread.CMD_MEDIA_LIST, 0, 1, "cp1", "2"));
		assertEquals(List.of("sp1"), ids(GetDateThread.CMD_SPECIAL_LIST, 0, 1));
		assertEquals(List.of("s2", "s3"), ids(GetDateThread.CMD_SPECIALDETAIL, "sp1"));
		assertEquals(List.of("r1"), ids(GetDateThread.CMD_RADIO, 0, 1));
		assertEquals(List.of("p2"), ids(GetDateThread.CMD_RADIODETAIL, "r1", "1"));
		assertEquals(List.of("a2", "s3", "s4", "s5", "s6"), ids(GetDateThread.CMD_SEARCH, "三国", 0, 1));
		// The extra argument 2 narrows the search from the album and its four songs to album a2
		// alone.
		assertEquals(List.of("a2"), ids(GetDateThread.CMD_SEARCH, "三国", 0, 1, 2));
		assertEquals(List.of("s1", "s2", "s4"), ids(GetDateThread.CMD_FREE_LIST, 0, "4", 1));
		BaseInfo song = result(GetDateThread.CMD_MEDIA_DETAIL, "s1");
		assertEquals("静夜思", song.getInfo("name"));
		// The audio URL points back at this server's port, so playback and downloads fetch from
		// IvrServer.
		assertEquals("http://localhost:" + server.getPort() + "/audio/s1", song.getInfo("voiceurl"));
	}

	@Test
	public void collectionBehaviourFeedbackProfileAndMessagesAreKeptPerUser() throws Exception {
		BaseInfo add = new BaseInfo();
		add.saveInfo("id", "s1");
		add.saveInfo("flag", "1");
		// Flag "1" adds the item to the collection; the test expects arg1 1 for this call.
		assertEquals(1, call(GetDateThread.CMD_SUBMIT_COLLECTION, add, 5).arg1);
		assertEquals(List.of("s1"), ids(GetDateThread.CMD_USER_COLLECTION, 0, 1, "4"));
		// Flag "2" on the same item removes it, leaving the collection empty.
		add.saveInfo("flag", "2");
		call(GetDateThread.CMD_SUBMIT_COLLECTION, add);
		assertEquals(List.of(), ids(GetDateThread.CMD_USER_COLLECTION, 0, 1, "4"));

		List<BaseInfo> records = List.of(add);
		call(GetDateThread.CMD_UPLOAD_BEHAVIOR, records);
		call(GetDateThread.CMD_FEEDBACK, records);
		IvrServer.User user = server.user(PHONE);
		// The uploaded records are stored as JSON text per user, so a field check is a substring
		// match.
		assertTrue(user.behaviours.get(0).contains("\"id\":\"s1\""));
		assertTrue(user.feedback.get(0).contains("\"id\":\"s1\""));
		assertEquals("小明", info(GetDateThread.CMD_USER_MODIFY, "小明").getInfo("nickname"));
		assertEquals(List.of("msg1"), ids(GetDateThread.CMD_MESSAGE_PUSH));
		// Pushed messages are delivered once; a second fetch returns none.
		assertEquals(List.of(), ids(GetDateThread.CMD_MESSAGE_PUSH));
	}

	@Test
	public void numUpdateCountsAndShowsFlagsAsThisUserSeesThem() throws Exception {
		// The extra arguments 7 and 2 come back as arg1 and arg2, and the id comes back as
		// getResultObject4.
		Message ended = call(GetDateThread.CMD_NUM_UPDATE, "s5", "4", 7, 2);
		assertEquals("4", ((BaseInfo) ((HttpResult) ended.obj).getResultObject()).getInfo("flag"));
		assertEquals("s5", ((HttpResult) ended.obj).getResultObject4());
		assertEquals(7, ended.arg1);
		assertEquals(2, ended.arg2);
		// The first update counted one play, so the second reports "2".
		assertEquals("2", info(GetDateThread.CMD_NUM_UPDATE, "s5", "4").getInfo("playcount"));
		// Type "2" returns the song's album: s3 answers with a2.
		assertEquals("a2", info(GetDateThread.CMD_NUM_UPDATE, "s3", "2").getInfo("id"));

		server.user(PHONE).purchases.add("4:s3");
		// Buying s3 turns its flag to "3" for this user only.
		assertEquals("3", info(GetDateThread.CMD_NUM_UPDATE, "s3", "4").getInfo("flag"));
		assertEquals("4", info(GetDateThread.CMD_NUM_UPDATE, "s4", "2").getInfo("flag"));
		// The "100" purchase key is what payMonthly records in FeeFlowTest; with it, albumflag
		// becomes "3" and getMonthly returns "1".
		server.user(PHONE).purchases.add("100");
		HttpResult monthly = (HttpResult) call(GetDateThread.CMD_NUM_UPDATE, "s4", "2").obj;
		assertEquals("3", ((BaseInfo) monthly.getResultObject()).getInfo("albumflag"));
		assertEquals("1", monthly.getMonthly());
	}

	@Test
	public void signInAndBilling() throws Exception {
		MyApplication.getInstance().getSysCfg().phone = "12345";
		HttpResult refused = (HttpResult) call(GetDateThread.CMD_AUTHENTICATION).obj;
		// A malformed number is refused with status 9005 and that error text, the same text
		// FeeFlowTest expects as a toast.
		assertEquals(9005, refused.getStatus());
		assertEquals("手机号码格式不正确", refused.getErrorMsg());
		logIn();
		assertEquals(0, ((HttpResult) call(GetDateThread.CMD_AUTHENTICATION).obj).getStatus());

		// The key from CMD_KEY is stored in RSAHttpTools.PUBLIC_KEY before any pay request is
		// made.
		RSAHttpTools.PUBLIC_KEY = (String) ((HttpResult) call(GetDateThread.CMD_KEY).obj).getResultObject();
		// The default pay answer gives 800001; after payAnswer is set to 0 the same call succeeds,
		// and a repeat gives 800015.
		assertEquals(800001, pay("s3", "4"));
		server.payAnswer = 0;
		assertEquals(0, pay("s3", "4"));
		assertEquals(800015, pay("s3", "4"));
		assertEquals(0, pay("a1", "2"));
		// With type 4, only the single song is listed; the full purchased list holds both items in
		// the order they were bought.
		assertEquals(List.of("s3"), ids(GetDateThread.CMD_USER_PURCHASED, 0, 1, 4));
		assertEquals(List.of("s3", "a1"), ids(GetDateThread.CMD_ALL_PURCHASED_LIST, 0));
	}

	@Test
	public void tooFewArgumentsAndFailedRequest() throws Exception {
		// CMD_HOME_MAIN without its page arguments gives status 9002.
		assertEquals(9002, ((HttpResult) call(GetDateThread.CMD_HOME_MAIN).obj).getStatus());
		server.stop();
		// Once the server is stopped, the request itself fails with status 9001.
		assertEquals(9001, ((HttpResult) call(GetDateThread.CMD_SORT).obj).getStatus());
	}

	private static int pay(String code, String payType) throws Exception {
		// The third pay argument is always empty here.
		return ((HttpResult) call(GetDateThread.CMD_PAY, code, payType, "").obj).getStatus();
	}

	private static BaseInfo info(int controlId, Object... objects) throws Exception {
		return result(controlId, objects);
	}

	private static List<Object> ids(int controlId, Object... objects) throws Exception {
		List<Object> ids = new ArrayList<Object>();
		// The explicit type witness is needed because, in an enhanced for, T has no target type,
		// would be inferred as Object, and Object cannot be iterated.
		for (BaseInfo info : ServerTestBase.<List<BaseInfo>> result(controlId, objects))
			ids.add(info.getInfo("id"));
		return ids;
	}
}

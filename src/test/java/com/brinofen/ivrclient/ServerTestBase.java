/*
 * Base for these tests: each test gets a new IvrServer on a port the system chooses, with
 * SysConfig.serverUrl pointed at it, and ShadowMediaPlayer is given media info for any data source
 * so that playback can prepare. call starts a GetDateThread and captures its answering Message on
 * the main looper. waitFor advances Robolectric's main looper while really sleeping, so answers
 * posted from background threads get handled. letTimePass also moves the clock and drains
 * HBaseApp's work queue before the next check.
 */
package com.brinofen.ivrclient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brinofen.ivrclient.config.SysConfig;
import com.brinofen.ivrclient.control.GetDateThread;
import com.brinofen.ivrclient.net.HttpResult;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.IvrServer;

/** Runs the app against a fresh server stand-in on a free port of this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

	protected IvrServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; getPort reads the chosen one.
		server = new IvrServer(0);
		SysConfig.serverUrl = "http://localhost:" + server.getPort() + "/";
		// MediaInfo takes a duration of 100 ms and a preparation delay of 0 for every data source.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Lets the app's clock pass FeeManager's 500 ms window against repeated checks. */
	protected static void letTimePass() throws InterruptedException {
		// 600 ms of looper time, which is more than the 500 ms window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		CountDownLatch workDone = new CountDownLatch(1);
		HBaseApp.post2WorkRunnable(workDone::countDown);
		// Waits without a timeout for a runnable posted behind the work queued so far.
		workDone.await();
	}

	/** Runs a request as the app does and waits for the message that answers it. */
	protected static Message call(int controlId, Object... objects) throws InterruptedException {
		// A one-element array, because the anonymous Handler can only assign through an
		// effectively final reference.
		final Message[] reply = new Message[1];
		new GetDateThread(new Handler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				// Copied because the looper recycles the dispatched Message once handleMessage
				// returns.
				reply[0] = Message.obtain(msg);
			}
		}, controlId, objects).start();
		waitFor(() -> reply[0] != null);
		return reply[0];
	}

	/** The result object of the command's answer. */
	@SuppressWarnings("unchecked")
	protected static <T> T result(int controlId, Object... objects) throws InterruptedException {
		return (T) ((HttpResult) call(controlId, objects).obj).getResultObject();
	}

	/** Idles the main looper, where pool and work threads answer, with the clock keeping pace, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of 10 ms looper time plus 10 ms real sleep, about five seconds,
		// before the final check fails the test.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}
}

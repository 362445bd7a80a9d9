package com.brinofen.ivrclient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brinofen.ivrclient.config.SysConfig;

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
		server = new IvrServer(0);
		SysConfig.serverUrl = "http://localhost:" + server.getPort() + "/";
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Idles the main looper, where pool and work threads answer, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}
}

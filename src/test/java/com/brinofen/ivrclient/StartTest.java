/*
 * Builds HomeActivity against IvrServer and waits for its list adapter, then checks the six home
 * items with "静夜思" first. It clicks item 0 and builds PlayerMainActivity from the started intent
 * to check the player's title and SysConfig.isInPlayActivity. The printed lines show both screens
 * in the test output.
 */
package com.brinofen.ivrclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.brinofen.ivrclient.activity.HomeActivity;
import com.brinofen.ivrclient.activity.player.PlayerMainActivity;
import com.brinofen.sxzg01ivrclient.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The app's start as README runs it: the launcher lists the home items and a tap plays a free one. */
public class StartTest extends ServerTestBase {

	@Test
	public void launcherListsHomeItemsAndPlaysAFreeOne() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The adapter appears only after the home items arrive from the server.
		waitFor(() -> home.getListAdapter() != null);
		ListAdapter list = home.getListAdapter();
		for (int i = 0; i < list.getCount(); i++)
			System.out.println("home screen: " + list.getItem(i));
		assertEquals(6, list.getCount());
		assertEquals("静夜思", list.getItem(0));

		shadowOf(home.getListView()).performItemClick(0);
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent intent = shadowOf(home).getNextStartedActivity();
		// Robolectric only records the intent, so the player is built from it to receive the
		// chosen item.
		PlayerMainActivity player = Robolectric.buildActivity(PlayerMainActivity.class, intent).setup().get();
		assertEquals("静夜思", ((TextView) player.findViewById(R.id.player_name)).getText().toString());
		assertTrue(MyApplication.getInstance().getSysCfg().isInPlayActivity);
		System.out.println("player: " + ((TextView) player.findViewById(R.id.player_name)).getText());
	}
}

package com.dalvitix.dev10.englishaudiobiblecev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collection;

/**
 * Screens that read an asset track's tags through a callback of their own shape (mended to MetadataCallback), or
 * through their own helper classes (Audio39394, Audio39396: $17, with $18 as the fallback): track info on an untagged
 * asset track opens the info dialog with its description.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoDialogTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][]{{"Audio39387"}, {"Audio39389"}, {"Audio39390"}, {"Audio39395"},
				{"Audio39397"}, {"Audio39398"}, {"Audio39400"}, {"Audio39394"}, {"Audio39396"},
				{"Audio39402"}, {"Audio39403"}, {"Audio39404"}, {"Audio39405"}, {"Audio39406"}, {"Audio39407"},
				{"Audio39408"}, {"Audio39411"}, {"Audio39413"}, {"Audio39414"}, {"Audio39421"}, {"Audio39423"}});
	}

	private final String screen;

	public TrackInfoDialogTest(String screen) {
		this.screen = screen;
	}

	@Test
	public void trackInfoOfAnAssetTrackShowsItsDescription() throws Exception {
		final TestHost host = new TestHost();
		final ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class)).setup();
		try {
			showsTrackInfo(host, controller.get());
		} finally {
			controller.pause().stop().destroy();
			host.close();
		}
	}

	private void showsTrackInfo(TestHost host, Activity activity) {
		host.run();
		final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		TestHost.rowTitles(recycler);
		final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		recycler.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
		MenuItem trackInfo = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == 6) {
				trackInfo = menu.getItem(i);
			}
		}
		assertNotNull(trackInfo);
		activity.onContextItemSelected(trackInfo);
		host.run();

		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Track 1", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}
}

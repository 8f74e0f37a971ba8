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
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collection;

/**
 * Audio39394 and Audio39396 read an asset track's tags through their own helper classes ($17, with $18 as the
 * fallback): track info on an untagged asset track opens the info dialog with its description.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensMissBTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][]{{"Audio39394"}, {"Audio39396"}});
	}

	private final String screen;

	public ScreensMissBTest(String screen) {
		this.screen = screen;
	}

	@Test
	public void trackInfoOfAnAssetTrackShowsItsDescription() throws Exception {
		final TestHost host = new TestHost();
		final Activity activity = Robolectric.buildActivity(
				Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class)).setup().get();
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

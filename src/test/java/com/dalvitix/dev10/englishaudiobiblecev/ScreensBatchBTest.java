package com.dalvitix.dev10.englishaudiobiblecev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import com.android.internal.view.menu.ContextMenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Screens 39402-39423: each writes its own track-info callbacks (a shape of its own, mended to MetadataCallback and
 * MediaLoader.LoadCallback). Through the context menu's Track info item, the dialog opens for an asset track and shows
 * the track's description.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensBatchBTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ "Audio39402" }, { "Audio39403" }, { "Audio39404" }, { "Audio39405" }, { "Audio39406" }, { "Audio39407" },
				{ "Audio39408" }, { "Audio39411" }, { "Audio39413" }, { "Audio39414" }, { "Audio39421" }, { "Audio39423" } });
	}

	private final String screen;

	public ScreensBatchBTest(String screen) {
		this.screen = screen;
	}

	@Test
	public void trackInfoShowsTheAssetTrack() throws Exception {
		final TestHost host = new TestHost();
		final ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class)).setup();
		final Activity activity = controller.get();
		try {
			host.run();
			final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
			TestHost.rowTitles(recycler);
			final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
			recycler.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
			activity.onContextItemSelected(inGroup(menu, 6));
			host.run();

			final Dialog dialog = ShadowDialog.getLatestDialog();
			assertNotNull(dialog);
			assertTrue(dialog.isShowing());
			assertEquals("Track 1", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
		} finally {
			controller.pause().stop().destroy();
			host.close();
		}
	}

	private static MenuItem inGroup(Menu menu, int group) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}
}

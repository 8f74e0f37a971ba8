/*
 * Set up once per test. The constructor installs the media and AsyncTask shadows, creates
 * AudioService, makes binding return its binder and starts recording state broadcasts. Tests then
 * call run after each action and close at the end. Services are created lazily by class name and
 * kept in one map, so each class has a single instance that run reuses and close destroys.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part under Robolectric (tests and start harness only): MediaPlayer plays every data source, binding
 * AudioService hands out the real service, started-service intents reach their services, AsyncTasks run at once.
 */
final class TestHost {
	/**
	 * These must equal the action and extra that AudioService uses for its state broadcasts, or
	 * states stays empty.
	 */
	static final String STATE_CHANGED = "com.dalvitix.dev10.englishaudiobiblecev.broadcast.STATE_CHANGED";
	static final String EXTRA_STATE = "com.dalvitix.dev10.englishaudiobiblecev.extra.STATE";

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	/** The playback states AudioService broadcast, in order. */
	final List<String> states = new ArrayList<>();
	private final Map<String, Service> services = new HashMap<>();
	private int startId;
	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			states.add(intent.getStringExtra(EXTRA_STATE));
		}
	};

	TestHost() {
		// Every data source reports a duration of 90,000 ms (90 s) and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(90_000, 0));
		// AsyncTasks run on the calling thread as soon as they are executed.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Created through service so that it sits in the map and close destroys it, and binding
		// then hands out this instance's binder.
		audioService = (AudioService) service(AudioService.class.getName());
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audioService.onBind(new Intent(app, AudioService.class)));
		LocalBroadcastManager.getInstance(app).registerReceiver(stateReceiver, new IntentFilter(STATE_CHANGED));
	}

	/** Ends the services and the receiver: LocalBroadcastManager outlives a test, so nothing may be left on it. */
	void close() {
		for (Service service : services.values()) {
			service.onDestroy();
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(stateReceiver);
		// Idling lets any messages the destroyed services posted run before the next test.
		shadowOf(Looper.getMainLooper()).idle();
	}

	Service service(String className) {
		Service service = services.get(className);
		if (service == null) {
			try {
				// Built with create only, and later intents reach the service through deliver.
				service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(className, service);
		}
		return service;
	}

	/** Delivers every started-service intent to its service and runs the main looper until nothing is left. */
	void run() {
		// Each round drains the looper and takes one started-service intent. A delivery that
		// starts another service is picked up in the next round, and after 100 rounds the loop
		// stops even if intents remain.
		for (int round = 0; round < 100; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			final Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			// An intent without a component names no service and is dropped.
			if (intent.getComponent() != null) {
				deliver(service(intent.getComponent().getClassName()), intent);
			}
		}
	}

	private void deliver(Service service, Intent intent) {
		if (service instanceof IntentService) {
			try {
				// onHandleIntent is protected in IntentService, so it is reached by reflection.
				// Calling it here runs the work on this thread, and the work is finished when
				// deliver returns.
				final Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				onHandleIntent.setAccessible(true);
				onHandleIntent.invoke(service, intent);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		} else {
			// Other services get onStartCommand with start ids 1, 2, 3 and so on across the host's
			// life.
			service.onStartCommand(intent, 0, ++startId);
		}
	}

	/** Lays the list out and returns the row views' titles. */
	static List<String> rowTitles(RecyclerView recycler) {
		// Uses a fixed 1080 × 4000 px layout, so only rows that fit within it are created. A row
		// without row_title reports an empty string.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 1080, 4000);
		final List<String> titles = new ArrayList<>();
		for (int i = 0; i < recycler.getChildCount(); i++) {
			final TextView title = (TextView) recycler.getChildAt(i).findViewById(R.id.row_title);
			titles.add(title != null ? title.getText().toString() : "");
		}
		return titles;
	}

	static String text(android.app.Activity activity, int id) {
		final View view = activity.findViewById(id);
		return view instanceof TextView ? ((TextView) view).getText().toString() : "";
	}

	static boolean visible(android.app.Activity activity, int id) {
		final View view = activity.findViewById(id);
		return view != null && view.getVisibility() == View.VISIBLE;
	}
}

/*
 * Prepares each test and gives it tools to drive screens. setUp must run before any screen is
 * built. It swaps the static Flags.FEATURE_FLAGS for a fake with one flag off, clears the static
 * Session.cookieStore, copies the display size into MyApp and resets the server. waitFor pumps the
 * main looper while replies arrive on other threads. onScreenCreated hooks every activity created
 * later, and visibleText flattens a view tree into the lines a user would read.
 */
package com.dordatia.qdpjzjs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;
import com.dordatia.qdpjzjs.common.http.Session;
import com.dordatia.qdpjzjs.index.MyApp;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import shopserver.ShopServer;

/**
 * The app's host here: starts the shop server stand-in (stubs/server) once, turns off the SDK
 * sandbox flag Robolectric's LocalActivityManager trips on, and waits on the main looper for the
 * app's background requests.
 */
public final class ShopHost {

	private ShopHost() {
	}

	/** Call before each screen is started: the server's data and the app's session start afresh. */
	public static ShopServer setUp() throws Exception {
		// FEATURE_FLAGS is a static field reached by reflection. The fake is built around the
		// current flags object and written back, so the change holds for the whole process.
		Field field = Flags.class.getDeclaredField("FEATURE_FLAGS");
		field.setAccessible(true);
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl((FeatureFlags) field.get(null));
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		field.set(null, flags);
		Session.cookieStore = null;
		// the screen size the launcher records for the other screens when the app starts
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		app.screenWidth = app.getResources().getDisplayMetrics().widthPixels;
		app.screenHeight = app.getResources().getDisplayMetrics().heightPixels;
		// a phone's user touches the screen: lists then keep no focus to scroll to
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		ShopServer server = ShopServer.ensureStarted();
		// reset runs even when ensureStarted found the server already running.
		server.reset();
		return server;
	}

	/** Runs the main looper until the condition holds (the server answers on other threads). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is wall-clock time, not looper time. Each round runs every task due on the
		// main looper, checks the condition, then sleeps 20 ms so other threads can post, which
		// gives at most about 500 rounds. The condition is checked only after an idle, so even an
		// already-true condition such as () -> true first drains the looper once.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("condition not met in 10 s");
	}

	/** Runs the action on every screen created from now on, once its onCreate has run. */
	public static void onScreenCreated(Consumer<Activity> action) {
		// The callback is never unregistered, so the action runs for every later activity of the
		// test. onActivityPostCreated is called after onCreate returns, so the views set up there
		// already exist.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityPostCreated(Activity activity, Bundle state) {
				action.accept(activity);
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle state) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	/** The texts a user sees on the view tree, one per line. */
	public static String visibleText(View view) {
		StringBuilder text = new StringBuilder();
		collect(view, text);
		return text.toString();
	}

	/**
	 * Walks the tree depth-first in child order. A view that is not VISIBLE hides its whole
	 * subtree, and a TextView with empty text adds nothing. For a layout holding TextView "A" and
	 * an INVISIBLE TextView "B", the result is "A\n".
	 */
	private static void collect(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), text);
			}
		}
	}
}

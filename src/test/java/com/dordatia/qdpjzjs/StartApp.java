/*
 * Builds the launcher and the four tab screens in turn and prints the visible text of each. The
 * test asserts nothing, so it fails only if a screen throws while it is built.
 */
package com.dordatia.qdpjzjs;

import android.app.Activity;

import com.dordatia.qdpjzjs.classification.TypeActivity;
import com.dordatia.qdpjzjs.dailywine.TodayBeerActivity;
import com.dordatia.qdpjzjs.home.HomeActivity;
import com.dordatia.qdpjzjs.index.MainActivity;
import com.dordatia.qdpjzjs.personal.PersonCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way its host here does (README: mvn -B test -Dtest=StartApp ...): the
 * launcher with MyApp, then its four tab screens, each printed as the text a user sees.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ShopHost.setUp();
		show(MainActivity.class);
		show(HomeActivity.class);
		show(TypeActivity.class);
		show(TodayBeerActivity.class);
		show(PersonCenterActivity.class);
	}

	private static void show(Class<? extends Activity> screen) throws Exception {
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		// The fixed 1.5 s lets the server's replies arrive. waitFor(() -> true) then idles the
		// main looper once, so their posted results are shown before printing.
		Thread.sleep(1500);
		ShopHost.waitFor(() -> true);
		System.out.println("==== " + screen.getSimpleName() + " ====");
		System.out.println(ShopHost.visibleText(activity.getWindow().getDecorView()));
	}
}

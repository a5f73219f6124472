/*
 * Checks the launcher's version offer by setting the system property shop.version before each
 * check and restoring it afterwards. One test accepts the offer and follows the download to its
 * refusal. The other calls UpdateVersion.loadSerVer directly with many versions, and offered
 * reports whether a new offer dialog came up, declining it if so.
 */
package com.dordatia.qdpjzjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;

import com.dordatia.qdpjzjs.common.UpdateVersion;
import com.dordatia.qdpjzjs.common.http.AsyncNetRequest;
import com.dordatia.qdpjzjs.index.MainActivity;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The launcher's version check against the server's shop.version (the app is 1.0.0). */
@RunWith(RobolectricTestRunner.class)
public class UpdateVersionTest {

	private String version;

	@Before
	public void setUp() throws Exception {
		ShopHost.setUp();
		version = System.getProperty("shop.version");
	}

	@After
	public void restoreVersion() {
		// A property that was absent before the test is cleared, not set, so later tests see the
		// same absence.
		if (version == null) {
			System.clearProperty("shop.version");
		} else {
			System.setProperty("shop.version", version);
		}
	}

	/** Waits until no request of the app's is running, then handles what they posted. */
	static void waitForRequests() throws Exception {
		// Matches live threads whose class name starts with AsyncNetRequest's, so nested and
		// anonymous classes declared inside it count too. The final idle handles what the last
		// thread posted after the last check.
		ShopHost.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.isAlive() && t.getClass().getName().startsWith(AsyncNetRequest.class.getName())));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newerVersionOffersUpdateAndTheUnsignedPackageIsRefused() throws Exception {
		System.setProperty("shop.version", "1.0.1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShopHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("有新版本更新", shadowOf(offer).getTitle().toString());
		// The toasts are emptied so the wait below sees only a toast raised by the download.
		ShadowToast.reset();
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("正在下载", shadowOf(progress).getTitle().toString());
		ShopHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
		// The whole file came (100%), then the signature check refused and deleted it.
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());
		// The downloaded package is named after the app and must be gone from external storage,
		// and no installer screen was started.
		assertFalse(new File(Environment.getExternalStorageDirectory(), main.getString(R.string.app_name)).exists());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void onlyANewerThreePartVersionOffersUpdate() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForRequests();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Each of these is newer in one of the three parts, down to 1.0.10 over 1.0.0.
		for (String newer : new String[] { "2.0.0", "1.1.0", "1.0.10" }) {
			assertTrue(newer, offered(main, newer));
		}
		// "": the reply has no version
		for (String notNewer : new String[] { "1.0.0", "0.9.9", "2.0", "1.0.0.1", "" }) {
			assertFalse(notNewer, offered(main, notNewer));
		}
	}

	private static boolean offered(MainActivity main, String serverVersion) throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		System.setProperty("shop.version", serverVersion);
		new UpdateVersion(main).loadSerVer();
		waitForRequests();
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		// This compares identity, not equality: the same dialog object as before means no new
		// offer came.
		if (latest == before) {
			return false;
		}
		assertEquals("有新版本更新", shadowOf(latest).getTitle().toString());
		// Declining must close the offer without opening any further dialog, such as a download's
		// progress.
		latest.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(latest.isShowing());
		assertSame(latest, ShadowDialog.getLatestDialog());
		return true;
	}
}

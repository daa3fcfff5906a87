/*
 * Robolectric tests of MainActivity's calls outside billing: the signing check, permissions, store
 * and social links, dialogs, exit and restart, toasts and the screenshot. Every test launches the
 * activity through Start.launch. A SecurityManager installed for the class turns System.exit into
 * a SecurityException and records the status. exits() runs a call and asserts the recorded status,
 * started() reads the data URI of the next started activity, and click() presses a dialog button
 * and drains the main looper.
 */
package com.aldalin.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	// SHA-1 of src/test/resources/cert.der, the app's signing certificate
	static final String FP = "f999d73a9178363dfa8597187ec85317d1e32a2f";
	/**
	 * Static because the SecurityManager writes it; it is reset in setUp and after each exits() so
	 * that one exit can't satisfy a later check.
	 */
	static Integer exitStatus;
	MainActivity main;
	SharedPreferences prefs;

	// ExitApp and RestartApp end the process: the exit is recorded and refused so that the test run goes on
	@BeforeClass
	public static void trapExit() {
		// Newer JDKs refuse a security manager set at run time unless java.security.manager=allow
		// is given.
		System.setSecurityManager(new SecurityManager() {
			// The empty body allows every other permission, so only exit is refused.
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				exitStatus = status;
				throw new SecurityException("exit " + status);
			}
		});
	}

	@AfterClass
	public static void releaseExit() {
		// Putting null back lets later test classes exit normally.
		System.setSecurityManager(null);
	}

	@Before
	public void setUp() throws Exception {
		exitStatus = null;
		main = Start.launch();
		prefs = main.getSharedPreferences("com.aldalin.plugin.v2.playerprefs", 0);
	}

	String started() {
		return shadowOf(main).getNextStartedActivity().getDataString();
	}

	void exits(int status, Runnable call) {
		try {
			// The SecurityException thrown from checkExit ends here; any other RuntimeException is
			// swallowed too, so the status assert is what detects a failure.
			call.run();
		} catch (RuntimeException e) {
			// the refused exit
		}
		assertEquals(Integer.valueOf(status), exitStatus);
		exitStatus = null;
	}

	void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// The button's handler and the dialog dismissal run from the main looper, so it is drained
		// before the next assert.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launchSetsStaticsAndPrefs() {
		assertEquals(main, MainActivity.ctx);
		assertEquals(main, UnityPlayer.currentActivity);
		assertEquals("com.aldalin.plugin", MainActivity.bundleId);
		assertEquals(Locale.getDefault().getLanguage(), prefs.getString("system_lang", null));
		assertTrue(main.mServiceConn != null);
	}

	@Test
	public void signingCheck() {
		assertEquals(FP, MainActivity.FP());
		// Each byte becomes two lowercase hex digits, read unsigned: -1 gives ff and -128 gives
		// 80.
		assertEquals("00ff7f80", MainActivity.b2H(new byte[]{0, -1, 127, -128}));
		prefs.edit().putString("ClientData", "saved").apply();
		// Passes when the first argument is "debug" (which logs a warning) or when the second or
		// third equals FP; ClientData is kept in these cases.
		main.FillScreen("debug", "x", "y");
		main.FillScreen("x", FP, "y");
		main.FillScreen("x", "y", FP);
		assertNull(exitStatus);
		assertEquals("saved", prefs.getString("ClientData", null));
		assertTrue(BillingTest.logged("Unity", "ParsisDebug : Warning FP is DEBUG! - FP : " + FP));
		// With no match, ClientData is cleared and the app exits with status 1.
		exits(1, () -> main.FillScreen("x", "y", "z"));
		assertFalse(prefs.contains("ClientData"));
	}

	@Test
	public void permissions() {
		String camera = "android.permission.CAMERA";
		assertFalse(MainActivity.hasPermission(camera));
		MainActivity.requestPermission(camera);
		assertArrayEquals(new String[]{camera}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
		// The result reaches Unity as "Android Plugin".onPermissionFinished with true or false.
		main.onRequestPermissionsResult(0, new String[]{camera}, new int[]{PackageManager.PERMISSION_DENIED});
		assertTrue(BillingTest.logged("UnitySendMessage", "Android Plugin.onPermissionFinished(false)"));
		// The grant is needed as well, since hasPermission asks the app and not the result array.
		shadowOf(main.getApplication()).grantPermissions(camera);
		main.onRequestPermissionsResult(0, new String[]{camera}, new int[]{PackageManager.PERMISSION_GRANTED});
		assertTrue(BillingTest.logged("UnitySendMessage", "Android Plugin.onPermissionFinished(true)"));
		assertTrue(MainActivity.hasPermission(camera));
	}

	@Test
	public void storePages() {
		main.showApp("a.b", "CafeBazaar");
		Intent bazaar = shadowOf(main).getNextStartedActivity();
		assertEquals("bazaar://details?id=a.b", bazaar.getDataString());
		assertEquals("com.farsitel.bazaar", bazaar.getPackage());
		main.rateUsOnStore("a.b", "CafeBazaar");
		// Rating on CafeBazaar is checked only by its ACTION_EDIT action, not by a URI.
		assertEquals(Intent.ACTION_EDIT, shadowOf(main).getNextStartedActivity().getAction());
		main.ourGames("7", "CafeBazaar");
		assertEquals("bazaar://collection?slug=by_author&aid=7", started());
		main.showApp("a.b", "Myket");
		assertEquals("myket://details?id=a.b", started());
		main.rateUsOnStore("a.b", "Myket");
		assertEquals("myket://comment?id=a.b", started());
		main.ourGames("7", "Myket");
		assertEquals("myket://developer/7", started());
		main.rateUsOnStore("a.b", "GooglePlay");
		assertEquals("market://details?id=a.b", started());
		// checkActivities(true) makes startActivity throw when nothing resolves, so showApp falls
		// back to a toast.
		shadowOf(main.getApplication()).checkActivities(true);
		main.showApp("a.b", "GooglePlay");
		assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void socialLinks() {
		main.inviteFriend("Play with me");
		// The started intent carries the Telegram share intent under EXTRA_INTENT, the way a
		// chooser does.
		Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("org.telegram.messenger", share.getPackage());
		assertEquals("Play with me", share.getStringExtra(Intent.EXTRA_TEXT));
		main.showTelegramChannel("chan");
		assertEquals("tg://resolve?domain=chan", started());
		main.showInstagramChannel("chan");
		assertEquals("http://instagram.com/_u/chan", started());
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Main";
		// Only the https page resolves, so with checkActivities on, the app-scheme link fails and
		// the https link opens instead.
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/chan")), browser);
		shadowOf(main.getApplication()).checkActivities(true);
		main.showInstagramChannel("chan");
		assertEquals("https://www.instagram.com/chan", started());
	}

	@Test
	public void installedAppCheck() {
		PackageInfo telegram = new PackageInfo();
		telegram.packageName = "org.telegram.messenger";
		// Only installed packages are found; com.instagram.android is absent, so the check gives
		// false.
		shadowOf(main.getPackageManager()).installPackage(telegram);
		main.isAppAvailable("Menu", "org.telegram.messenger");
		assertTrue(BillingTest.logged("UnitySendMessage", "Menu.onAppCheckedInstall(true)"));
		main.isAppAvailable("Menu", "com.instagram.android");
		assertTrue(BillingTest.logged("UnitySendMessage", "Menu.onAppCheckedInstall(false)"));
		assertTrue(main.isAppAvailablePrivate("org.telegram.messenger"));
		assertFalse(main.isAppAvailablePrivate("com.instagram.android"));
	}

	@Test
	public void dialogs() {
		main.showExitMessage("Bye", "Closing", "Exit");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bye", shadowOf(dialog).getTitle().toString());
		assertEquals("Closing", shadowOf(dialog).getMessage().toString());
		assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// The exit dialog's positive button exits with status 1.
		exits(1, () -> click(AlertDialog.BUTTON_POSITIVE));

		main.showCheatMessage("Cheat", "Found", "Support", "helpdesk");
		// The cheat dialog first opens the support Telegram channel and then exits with 1.
		exits(1, () -> click(AlertDialog.BUTTON_POSITIVE));
		assertEquals("tg://resolve?domain=helpdesk", started());

		main.showRestartMessage("Restart", "Needed", "Restart", "Exit");
		// Negative exits with 1; positive goes through RestartApp, which exits with 0.
		exits(1, () -> click(AlertDialog.BUTTON_NEGATIVE));
		main.showRestartMessage("Restart", "Needed", "Restart", "Exit");
		exits(0, () -> click(AlertDialog.BUTTON_POSITIVE));
		main.showForceRestartMessage("Restart", "Needed", "OK");
		exits(0, () -> click(AlertDialog.BUTTON_POSITIVE));

		main.showUpgradeMessage("a.b", "Update", "New version", "OK", "Myket");
		exits(1, () -> click(AlertDialog.BUTTON_POSITIVE));
		assertEquals("myket://details?id=a.b", started());

		main.showOptionalUpgradeMessage("a.b", "Update", "New version", "Update", "Later", "Myket");
		// "Later" starts nothing and does not exit.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(main).getNextStartedActivity());
		main.showOptionalUpgradeMessage("a.b", "Update", "New version", "Update", "Later", "Myket");
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("myket://details?id=a.b", started());
		// The positive button starts the store page exactly once.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertNull(exitStatus);
	}

	@Test
	public void exitAndRestart() {
		exits(1, main::ExitApp);
		// ExitApp also kills its own process, which ShadowProcess records.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		exits(0, main::RestartApp);
		AlarmManager alarms = main.getSystemService(AlarmManager.class);
		// RestartApp schedules an alarm whose PendingIntent relaunches MainActivity as a launcher
		// entry, and then exits with 0.
		Intent launch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
	}

	@Test
	public void toast() {
		main.showToast("Saved", 1);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		// The duration is passed through unchanged; 1 is Toast.LENGTH_LONG.
		assertEquals(1, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void screenshot() throws IOException {
		main.takeScreenshot();
		byte[] shot = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "me.jpg").toPath());
		BitmapFactory.Options jpeg = new BitmapFactory.Options();
		BitmapFactory.decodeByteArray(shot, 0, shot.length, jpeg);
		assertEquals("image/jpeg", jpeg.outMimeType);
		// The image width equals the decor view's width, so the shot is not scaled.
		assertEquals(main.getWindow().getDecorView().getWidth(), jpeg.outWidth);
	}
}

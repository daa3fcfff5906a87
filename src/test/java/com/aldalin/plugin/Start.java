/*
 * Starts MainActivity the way a launcher would. Before that, the installed package is given the
 * signing certificate from cert.der, so the activity's certificate fingerprint check sees a real
 * signature. launch() is shared by BillingTest and MainActivityTest. The start test only launches,
 * with the log printed.
 */
package com.aldalin.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// The start: Android (here Robolectric) launches the game's activity from the launcher, with the Unity stand-in,
// and what it logs and sends to Unity is printed. Run it with: mvn -q test -Dtest=Start
@RunWith(RobolectricTestRunner.class)
public class Start {

	// The host's part: the app is installed with its signing certificate, and the launcher's activity is started
	static MainActivity launch() throws IOException, ClassNotFoundException {
		Context app = RuntimeEnvironment.getApplication();
		// Without these signatures, MainActivity.FP() would have no certificate to hash, and
		// MainActivityTest's FP check would fail.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[]{new Signature(Start.class.getResourceAsStream("/cert.der").readAllBytes())};
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the launcher entry in the manifest; the cast below fails if that
		// entry is not MainActivity.
		Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() drives the activity through create, start and resume and makes it visible.
		return (MainActivity) Robolectric.buildActivity(activity, launcher).setup().get();
	}

	@Test
	public void start() throws Exception {
		// Every Log line, including the messages sent to Unity, goes to standard output as it
		// happens.
		ShadowLog.stream = System.out;
		launch();
	}
}

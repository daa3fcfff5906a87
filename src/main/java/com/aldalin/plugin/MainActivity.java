/*
 * Bridges a Unity game to Android for in-app billing through a bound billing service, app-store
 * and social links, runtime permissions, dialogs, restarts and a signing-certificate check. Unity
 * calls the public methods by name, and results go back through UnityPlayer.UnitySendMessage to
 * named game objects. Startup must go in order: onCreate fills the static fields and builds the
 * service connection, and only then can InitIAP bind with it. When the connection arrives, a
 * worker thread refreshes products and subscriptions and resends any stored purchase. Purchases
 * are saved in the player preferences as purchase JSON, a semicolon, then the signature, and later
 * steps split that string apart again.
 */
package com.aldalin.plugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog.Builder;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.aldalin.plugin.util.Security;
import com.android.vending.billing.IInAppBillingService;
import com.unity.ab.p;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static fields hold the activity, context, preferences and billing settings so static helpers
 * such as FP and hasPermission can reach them. They stay null until onCreate or InitIAP runs.
 */
public class MainActivity extends UnityPlayerActivity {

	static Activity MyActivity;
	static Context ctx;
	static SharedPreferences playerPref;
	static String bundleId;
	static String IABIntent;
	static String IABPackage;
	static String RSAKey;
	/**
	 * Filled only by InitIAP, and sent as the product list to query in RefreshShopItems.
	 */
	static ArrayList<String> shopItemSKUs;
	/**
	 * Null until onServiceConnected sets it, and null again after a disconnect; the billing
	 * methods call through it.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Guards onDestroy, so unbindService is called at most once per InitIAP.
	 */
	boolean boundToService = false;

	// SHA-1 fingerprint (lowercase hex) of the app's signing certificate
	public static String FP() {
		String sha1 = null;
		Context ctx2 = ctx;
		PackageManager pm = ctx2.getPackageManager();
		String packageName = ctx2.getPackageName();
		PackageInfo info = null;
		try {
			info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Only the first signer's certificate is hashed, so the result is one 40-character hex
		// string from a 20-byte SHA-1 digest.
		byte[] cert = info.signatures[0].toByteArray();
		InputStream input = new ByteArrayInputStream(cert);
		CertificateFactory cf = null;
		try {
			cf = CertificateFactory.getInstance("X509");
		} catch (CertificateException e) {
			e.printStackTrace();
		}
		X509Certificate c = null;
		try {
			c = (X509Certificate) cf.generateCertificate(input);
		} catch (CertificateException e) {
			e.printStackTrace();
		}
		try {
			MessageDigest md = MessageDigest.getInstance("SHA1");
			// The digest covers the whole DER encoding of the certificate, not just its public
			// key, despite the variable's name.
			byte[] publicKey = md.digest(c.getEncoded());
			sha1 = b2H(publicKey);
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}
		return sha1;
	}

	public static void ParsisDebug(String tag, String msg) {
		Log.i("Unity", "ParsisDebug : " + msg);
	}

	/**
	 * Turns bytes into lowercase hex, two characters per byte.
	 */
	public static String b2H(byte[] block) {
		StringBuilder buf = new StringBuilder(2 * block.length);
		for (int i = 0; i < block.length; i++) {
			// Integer.toHexString sign-extends negative bytes, so the fix-ups below trim or pad
			// the text: -1 gives "ffffffff", cut to its last two characters "ff"; 10 gives "a",
			// padded to "0a"; 127 gives "7f", which stays as it is.
			String s = Integer.toHexString(block[i]);
			int l = s.length();
			if (l == 1) {
				s = "0" + s;
			}
			if (l > 2) {
				s = s.substring(l - 2, l);
			}
			buf.append(s.toLowerCase());
		}
		return buf.toString();
	}

	private boolean copyFile(File src, File dst) throws IOException {
		// Returns at once when both paths are the same, because opening the output stream would
		// empty the file before it could be read.
		if (src.getAbsolutePath().equals(dst.getAbsolutePath())) {
			return true;
		}
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);
		byte[] buff = new byte[1024];
		int len;
		while ((len = in.read(buff)) > 0) {
			out.write(buff, 0, len);
		}
		in.close();
		out.close();
		return true;
	}

	public static boolean hasPermission(String permName) {
		// Before Android M, permissions are granted at install time, so they always count as held.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		Context ctx = UnityPlayer.currentActivity.getApplicationContext();
		if (ctx.checkCallingOrSelfPermission(permName) != PackageManager.PERMISSION_GRANTED) {
			return false;
		} else {
			return true;
		}
	}

	public static void requestPermission(String permName) {
		// The request is made only when the permission is missing, so onRequestPermissionsResult
		// never fires for a permission that is already granted, and Unity then gets no callback.
		if (!hasPermission(permName)) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				return;
			} else {
				// Request code 0 is the one onRequestPermissionsResult checks for.
				UnityPlayer.currentActivity.requestPermissions(new String[]{permName}, 0);
			}
		}
	}

	/**
	 * Takes one purchase JSON string, without the signature suffix, and consumes it by its
	 * purchaseToken through billing API version 3.
	 */
	public void ConsumeSingleItem(String unfinishedPurchase) {
		try {
			JSONObject jo = new JSONObject(unfinishedPurchase);
			String sku = jo.getString("productId");
			// Reading developerPayload makes parsing fail with a JSONException when the field is
			// absent, even though the value is never used.
			jo.getString("developerPayload");
			String token = jo.getString("purchaseToken");
			ParsisDebug("ContentValues", "Buy Item Completed: " + sku);
			// A response of 0 means success; any other code is only logged, and the purchase stays
			// unconsumed.
			int response = mService.consumePurchase(3, bundleId, token);
			ParsisDebug("ContentValues", "Consume Finished: Code " + response);
			if (response == 0) {
				ParsisDebug("ContentValues", "Purchase consume finished!");
			}
		} catch (JSONException e) {
			ParsisDebug("ContentValues", "Failed to parse purchase data." + e.getMessage());
		} catch (RemoteException e) {
			ParsisDebug("ContentValues", "Failed to parse purchase data." + e.getMessage());
		}
	}

	/**
	 * Replays a stored purchase to Unity instead of consuming it here; this method never removes
	 * the iap_item entry, so it is sent again on every service connection.
	 */
	public void ConsumeUnfinishedPurchases() {
		ParsisDebug("ContentValues", "Checking unfinished Purchases...");
		String unfinishedItem = playerPref.getString("iap_item", "");
		if (!unfinishedItem.isEmpty()) {
			ParsisDebug("ContentValues", "Unfinished Purchase was Founded : " + unfinishedItem);
			// lastIndexOf splits at the final semicolon, so a semicolon inside the JSON stays in
			// the purchase part. For "{...};abc" the data is "{...}" and the signature is "abc".
			int separator = unfinishedItem.lastIndexOf(';');
			if (separator < 0) {
				ParsisDebug("ContentValues", "Unfinished Purchase has no signature");
				return;
			}
			String purchaseData = unfinishedItem.substring(0, separator);
			String signature = unfinishedItem.substring(separator + 1);
			if (!Security.verifyPurchase(RSAKey, purchaseData, signature)) {
				ParsisDebug("ContentValues", "Unfinished Purchase signature verification failed");
				return;
			}
			// Unity gets the whole stored string, the signature included, in the same format
			// onActivityResult sends.
			UnityPlayer.UnitySendMessage("IAP Manager", "onBuyMarketItemFinished", unfinishedItem);
		} else {
			ParsisDebug("ContentValues", "No Unfinished Purchase Founded ...");
		}
	}

	public void ExitApp() {
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(1);
	}

	// Exits the app when none of the given fingerprints match the signing certificate
	public void FillScreen(String debugKey, String publicKey, String privateKey) {
		// The literal "debug" skips the fingerprint check altogether and only logs the current
		// fingerprint.
		if (debugKey.equals("debug")) {
			ParsisDebug("ContentValues", "Warning FP is DEBUG! - FP : " + FP());
			return;
		}
		// Any one of the three arguments equal to the fingerprint is enough to pass; FP() is
		// recomputed for each comparison.
		if (!debugKey.equals(FP())) {
			if (!publicKey.equals(FP())) {
				if (!privateKey.equals(FP())) {
					// The ClientData preference is removed before the process is killed.
					playerPref.edit().remove("ClientData").apply();
					ExitApp();
					return;
				}
			}
		}
	}

	/**
	 * Must run after onCreate, since it binds with mServiceConn, which onCreate creates. The skus
	 * argument is comma-separated: "a,b" gives [a, b], and an empty string gives one empty entry.
	 */
	public void InitIAP(String rsaKey, String serviceAction, String skus) {
		ParsisDebug("ContentValues", "Initializing IAP...");
		RSAKey = rsaKey;
		IABIntent = serviceAction;
		shopItemSKUs = new ArrayList<>();
		for (String shopItemSKU : skus.split(",")) {
			shopItemSKUs.add(shopItemSKU);
		}
		ParsisDebug("ContentValues", "Start Binding Services...");
		Intent serviceIntent = new Intent(IABIntent);
		// With no package set, every installed service that handles the action is listed, and the
		// first one found is used.
		serviceIntent.setPackage(null);
		List<ResolveInfo> resolveInfos = getPackageManager().queryIntentServices(serviceIntent, 0);
		if (!(resolveInfos == null || resolveInfos.isEmpty())) {
			IABPackage = resolveInfos.get(0).serviceInfo.packageName;
			// The matched package is set on the intent, so bindService gets an explicit intent,
			// which newer Android versions require for binding.
			serviceIntent.setPackage(resolveInfos.get(0).serviceInfo.packageName);
			bindService(serviceIntent, mServiceConn, BIND_AUTO_CREATE);
		}
		ParsisDebug("ContentValues", "IAP Intent : " + IABIntent);
		ParsisDebug("ContentValues", "IAP Package : " + IABPackage);
		// This is set even when no service matched and nothing was bound.
		boundToService = true;
	}

	/**
	 * Request code 100 sends the purchase result to the in-app branch of onActivityResult.
	 */
	public void LaunchPurchaseFlow(String sku, String payload) {
		ParsisDebug("ContentValues", "Launching Purchase Flow : " + sku + " , " + payload);
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, bundleId, sku, "inapp", payload);
			// The pending intent in the BUY_INTENT extra opens the store's purchase screen; the
			// fill-in intent and flag arguments are empty.
			startIntentSenderForResult(((PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT")).getIntentSender(), 100, new Intent(), 0, 0, 0);
		} catch (RemoteException e) {
			ParsisDebug("ContentValues", e.getMessage());
		} catch (SendIntentException e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * Same as LaunchPurchaseFlow, but for the "subs" type, with request code 200 for the
	 * subscription branch of onActivityResult.
	 */
	public void LaunchSubsFlow(String sku, String payload) {
		ParsisDebug("ContentValues", "Launching Subscription Flow : " + sku + " , " + payload);
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, bundleId, sku, "subs", payload);
			startIntentSenderForResult(((PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT")).getIntentSender(), 200, new Intent(), 0, 0, 0);
		} catch (RemoteException e) {
			ParsisDebug("ContentValues", e.getMessage());
		} catch (SendIntentException e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * Sends Unity only the productId of each item returned, formatted by ArrayList.toString, for
	 * example "[coin1, coin2]"; prices and other details are dropped.
	 */
	public void RefreshShopItems() {
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", shopItemSKUs);
		try {
			Bundle skuDetails = mService.getSkuDetails(3, bundleId, "inapp", querySkus);
			// A non-zero response code produces no message to Unity at all.
			if (skuDetails.getInt("RESPONSE_CODE") == 0) {
				ArrayList<String> detailsJsonStrings = skuDetails.getStringArrayList("DETAILS_LIST");
				ArrayList<String> productIds = new ArrayList<>();
				for (String obj : detailsJsonStrings) {
					String sku = new JSONObject(obj).getString("productId");
					productIds.add(sku);
				}
				UnityPlayer.UnitySendMessage("IAP Manager", "onMarketItemsRefreshFinished", productIds.toString());
			}
		} catch (RemoteException e) {
			ParsisDebug("ContentValues", e.getMessage());
		} catch (JSONException e2) {
			ParsisDebug("ContentValues", e2.getMessage());
		}
	}

	/**
	 * Mirrors the store's subscription state into the subs_item preference; nothing happens when
	 * the service is not connected or the response code is non-zero.
	 */
	public void RefreshSubscibtions() {
		try {
			ParsisDebug("ContentValues", "Checking Subscriptions ... ");
			if (mService != null) {
				Bundle ownedItems = mService.getPurchases(3, bundleId, "subs", null);
				if (ownedItems.getInt("RESPONSE_CODE") == 0) {
					ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					// Only the first owned subscription is saved, in the same "data;signature"
					// format as iap_item.
					if (purchaseDataList.size() > 0) {
						String purchaseData = purchaseDataList.get(0);
						String signature = signatureList.get(0);
						playerPref.edit().putString("subs_item", purchaseData + ";" + signature).apply();
						ParsisDebug("ContentValues", "Subscription Founded:");
						ParsisDebug("ContentValues", "Purchase Data : " + purchaseData);
						ParsisDebug("ContentValues", "Data Signature : " + signature);
					} else {
						// With no subscriptions, the stored entry is cleared, so a lapsed
						// subscription stops being reported.
						playerPref.edit().remove("subs_item").apply();
						ParsisDebug("ContentValues", "No Subscription Founded");
					}
				}
			}
		} catch (RemoteException e) {
			ParsisDebug("ContentValues", e.getMessage());
		}
	}

	/**
	 * Restarts by scheduling the launch intent on an alarm and then ending the process.
	 */
	public void RestartApp() {
		try {
			if (ctx != null) {
				PackageManager pm = ctx.getPackageManager();
				if (pm != null) {
					Intent mStartActivity = pm.getLaunchIntentForPackage(ctx.getPackageName());
					if (mStartActivity != null) {
						mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// FLAG_CANCEL_CURRENT replaces any pending intent left by an earlier
						// restart that used the same request code.
						PendingIntent mPendingIntent = PendingIntent.getActivity(ctx, 223344, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
						((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
						// The alarm fires 100 ms after the current wall-clock time, so the
						// launcher activity starts again once this process has exited.
						System.exit(0);
						return;
					}
					ParsisDebug("ContentValues", "Was not able to restart application, mStartActivity null");
					return;
				}
				ParsisDebug("ContentValues", "Was not able to restart application, PM null");
				return;
			}
			ParsisDebug("ContentValues", "Was not able to restart application, Context null");
		} catch (Exception ex) {
			ParsisDebug("ContentValues", "Was not able to restart application");
		}
	}

	/**
	 * The share intent is tied to the Telegram package, so the chooser lists only that app;
	 * startActivity throws if Telegram is missing.
	 */
	public void inviteFriend(String appName) {
		Intent shareIntent = new Intent("android.intent.action.SEND");
		shareIntent.setType("text/plain");
		shareIntent.setPackage("org.telegram.messenger");
		shareIntent.putExtra("android.intent.extra.TEXT", appName);
		ctx.startActivity(Intent.createChooser(shareIntent, "دعوت دوستان"));
	}

	/**
	 * Reports through Unity to the object named by who, with "true" or "false" as a string,
	 * depending on whether the package is installed.
	 */
	public void isAppAvailable(String who, String package_name) {
		PackageManager pm = ctx.getPackageManager();
		try {
			pm.getPackageInfo(package_name, PackageManager.GET_ACTIVITIES);
			UnityPlayer.UnitySendMessage(who, "onAppCheckedInstall", "true");
		} catch (NameNotFoundException e) {
			UnityPlayer.UnitySendMessage(who, "onAppCheckedInstall", "false");
		}
	}

	/**
	 * Same check as isAppAvailable, but the answer is returned directly to the Java caller.
	 */
	public boolean isAppAvailablePrivate(String package_name) {
		PackageManager pm = ctx.getPackageManager();
		try {
			pm.getPackageInfo(package_name, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Handles the results of the purchase flows: 100 is a one-off item and 200 is a subscription.
	 */
	protected void onActivityResult(int requestCode, int responseCode, Intent data) {
		super.onActivityResult(requestCode, responseCode, data);
		// A null intent, which can come back when the flow is cancelled, is ignored.
		if (data != null) {
			if (requestCode == 100) {
				// The RESPONSE_CODE extra is read but discarded; success is judged by the activity
				// result code instead.
				data.getIntExtra("RESPONSE_CODE", 0);
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				ParsisDebug("ContentValues", "Buy Item Result: " + responseCode);
				if (responseCode == RESULT_OK) {
					ParsisDebug("ContentValues", "Purchase Data : " + purchaseData);
					ParsisDebug("ContentValues", "Data Signature : " + signature);
					if (!Security.verifyPurchase(RSAKey, purchaseData, signature)) {
						ParsisDebug("ContentValues", "failed to sign: " + RSAKey);
						return;
					}
					// The verified purchase is saved before Unity is told, so if the game never
					// finishes handling it, ConsumeUnfinishedPurchases sends it again on the next
					// connection.
					playerPref.edit().putString("iap_item", purchaseData + ";" + signature).apply();
					UnityPlayer.UnitySendMessage("IAP Manager", "onBuyMarketItemFinished", purchaseData + ";" + signature);
				}
			} else if (requestCode == 200) {
				data.getIntExtra("RESPONSE_CODE", 0);
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				ParsisDebug("ContentValues", "Buy Item Result: " + responseCode);
				if (responseCode == RESULT_OK) {
					ParsisDebug("ContentValues", "Purchase Data : " + purchaseData);
					ParsisDebug("ContentValues", "Data Signature : " + signature);
					if (!Security.verifyPurchase(RSAKey, purchaseData, signature)) {
						ParsisDebug("ContentValues", "failed to sign: " + RSAKey);
						return;
					}
					// A verified subscription is not passed to Unity directly; it is reread from
					// the service and stored as subs_item.
					RefreshSubscibtions();
				}
			}
		}
	}

	/**
	 * Fills the static fields before anything else can use them. The preferences file is named
	 * from the package, for example "com.example.game.v2.playerprefs", and the device language is
	 * stored under system_lang.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		p.r(this);
		super.onCreate(savedInstanceState);
		MyActivity = this;
		ctx = this;
		bundleId = ctx.getPackageName();
		playerPref = getSharedPreferences(bundleId + ".v2.playerprefs", MODE_PRIVATE);
		String language = Locale.getDefault().getLanguage();
		ParsisDebug("ContentValues", "Language is " + language);
		playerPref.edit().putString("system_lang", language).apply();
		// Built here but only used once InitIAP binds, so binding before onCreate would pass a
		// null connection.
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				MainActivity.ParsisDebug("ContentValues", "Iab Service Connecting...");
				MainActivity.this.mService = IInAppBillingService.Stub.asInterface(service);
				// Binder calls block, so the three refreshes run off the main thread, in order:
				// products, subscriptions, then any stored purchase.
				new Thread(new Runnable() {
					public void run() {
						MainActivity.this.RefreshShopItems();
						MainActivity.this.RefreshSubscibtions();
						MainActivity.this.ConsumeUnfinishedPurchases();
					}
				}).start();
				MainActivity.ParsisDebug("ContentValues", "Iab Service Connected Successfully.");
			}

			public void onServiceDisconnected(ComponentName name) {
				// Clearing mService lets RefreshSubscibtions see the disconnect and do nothing.
				MainActivity.this.mService = null;
			}
		};
	}

	public void onDestroy() {
		super.onDestroy();
		if (boundToService && mServiceConn != null) {
			unbindService(mServiceConn);
			boundToService = false;
		}
	}

	/**
	 * Only request code 0 from requestPermission is answered. An empty grant array, as when the
	 * request is interrupted, counts as a denial, and the result goes to the "Android Plugin"
	 * object.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 0) {
			if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				UnityPlayer.UnitySendMessage("Android Plugin", "onPermissionFinished", "false");
			} else {
				UnityPlayer.UnitySendMessage("Android Plugin", "onPermissionFinished", "true");
			}
		}
	}

	/**
	 * Opens the developer's app list for the two store values matched here; "GooglePlay" and any
	 * other value do nothing.
	 */
	public void ourGames(String developerId, String storePlatform) {
		if (storePlatform.equals("CafeBazaar")) {
			Intent i = new Intent("android.intent.action.VIEW");
			i.setData(Uri.parse("bazaar://collection?slug=by_author&aid=" + developerId));
			i.setPackage("com.farsitel.bazaar");
			ctx.startActivity(i);
		} else if (!storePlatform.equals("GooglePlay") && storePlatform.equals("Myket")) {
			Intent i2 = new Intent("android.intent.action.VIEW");
			i2.setData(Uri.parse("myket://developer/" + developerId));
			ctx.startActivity(i2);
		}
	}

	/**
	 * The first store branch uses an EDIT intent for its rating screen, the Google Play branch
	 * reuses showApp, and the third opens a comment link; unknown values do nothing.
	 */
	public void rateUsOnStore(String packageName, String storePlatform) {
		if (storePlatform.equals("CafeBazaar")) {
			Intent i = new Intent("android.intent.action.EDIT");
			i.setData(Uri.parse("bazaar://details?id=" + packageName));
			i.setPackage("com.farsitel.bazaar");
			ctx.startActivity(i);
		} else if (storePlatform.equals("GooglePlay")) {
			showApp(packageName, storePlatform);
		} else if (storePlatform.equals("Myket")) {
			String rateUrl = "myket://comment?id=" + packageName;
			Intent i2 = new Intent();
			i2.setAction("android.intent.action.VIEW");
			i2.setData(Uri.parse(rateUrl));
			startActivity(i2);
		}
	}

	/**
	 * Opens the app's store page. Only the Google Play branch catches a missing market app, and it
	 * shows a toast instead.
	 */
	public void showApp(String packageName, String storePlatform) {
		if (storePlatform.equals("CafeBazaar")) {
			Intent i = new Intent("android.intent.action.VIEW");
			i.setData(Uri.parse("bazaar://details?id=" + packageName));
			i.setPackage("com.farsitel.bazaar");
			ctx.startActivity(i);
		} else if (storePlatform.equals("GooglePlay")) {
			Intent i2 = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName));
			try {
				startActivity(i2);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, " unable to find market app", Toast.LENGTH_LONG).show();
			}
		} else if (storePlatform.equals("Myket")) {
			String detailsUrl = "myket://details?id=" + packageName;
			Intent i3 = new Intent();
			i3.setAction("android.intent.action.VIEW");
			i3.setData(Uri.parse(detailsUrl));
			startActivity(i3);
		}
	}

	/**
	 * Shows a dialog that cannot be dismissed; its one button opens a Telegram chat with supportid
	 * and then ends the process.
	 */
	public void showCheatMessage(final String title, final String text, final String contactSupport, final String supportid) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Showing a dialog for an activity that is finishing would fail, so the check
				// comes first.
				if (!MainActivity.this.isFinishing()) {
					new Builder(MainActivity.this).setTitle(title).setMessage(text).setCancelable(false).setPositiveButton(contactSupport, new OnClickListener() {
						public void onClick(DialogInterface p1, int p2) {
							Intent i = new Intent("android.intent.action.VIEW", Uri.parse("tg://resolve?domain=" + supportid));
							MainActivity.ctx.startActivity(i);
							MainActivity.this.ExitApp();
						}
					}).create().show();
				}
			}
		});
	}

	/**
	 * Same dialog pattern, but the button only ends the process.
	 */
	public void showExitMessage(final String title, final String text, final String strButton) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (!MainActivity.this.isFinishing()) {
					new Builder(MainActivity.this).setTitle(title).setMessage(text).setCancelable(false).setPositiveButton(strButton, new OnClickListener() {
						public void onClick(DialogInterface p1, int p2) {
							MainActivity.this.ExitApp();
						}
					}).create().show();
				}
			}
		});
	}

	/**
	 * Same dialog pattern, but the button calls RestartApp.
	 */
	public void showForceRestartMessage(final String title, final String text, final String strOk) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (!MainActivity.this.isFinishing()) {
					new Builder(MainActivity.this).setTitle(title).setMessage(text).setCancelable(false).setPositiveButton(strOk, new OnClickListener() {

						public void onClick(DialogInterface p1, int p2) {
							MainActivity.this.RestartApp();
						}
					}).create().show();
				}
			}
		});
	}

	/**
	 * Tries the Instagram app first; when it is not installed, the ActivityNotFoundException falls
	 * back to the web profile in any browser.
	 */
	public void showInstagramChannel(String channelID) {
		try {
			Intent likeIng = new Intent("android.intent.action.VIEW");
			likeIng.setData(Uri.parse("http://instagram.com/_u/" + channelID));
			likeIng.setPackage("com.instagram.android");
			ctx.startActivity(likeIng);
		} catch (ActivityNotFoundException e) {
			ctx.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://www.instagram.com/" + channelID)));
		}
	}

	/**
	 * The negative button has no listener, so it only closes the dialog and the game continues.
	 */
	public void showOptionalUpgradeMessage(final String bundleID, final String title, final String text, final String upgrade, final String conti, final String store) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (!MainActivity.this.isFinishing()) {
					new Builder(MainActivity.this).setTitle(title).setMessage(text).setCancelable(false).setPositiveButton(upgrade, new OnClickListener() {
						public void onClick(DialogInterface p1, int p2) {
							MainActivity.this.showApp(bundleID, store);
						}
					}).setNegativeButton(conti, null).create().show();
				}
			}
		});
	}

	/**
	 * Offers two outcomes, restarting through RestartApp or exiting through ExitApp; the dialog
	 * cannot be cancelled, so one of them must be chosen.
	 */
	public void showRestartMessage(final String title, final String text, final String strRestart, final String strExit) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (!MainActivity.this.isFinishing()) {
					new Builder(MainActivity.this).setTitle(title).setMessage(text).setCancelable(false).setPositiveButton(strRestart, new OnClickListener() {
						public void onClick(DialogInterface p1, int p2) {
							MainActivity.this.RestartApp();
						}
					}).setNegativeButton(strExit, new OnClickListener() {
						public void onClick(DialogInterface p1, int p2) {
							MainActivity.this.ExitApp();
						}
					}).create().show();
				}
			}
		});
	}

	/**
	 * Opens a Telegram resolve link; there is no fallback if nothing handles the tg scheme.
	 */
	public void showTelegramChannel(String channelID) {
		Intent i = new Intent("android.intent.action.VIEW", Uri.parse("tg://resolve?domain=" + channelID));
		ctx.startActivity(i);
	}

	/**
	 * The length value goes straight to Toast, so Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1)
	 * are the expected values.
	 */
	public void showToast(final String info, final int length) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (!MainActivity.this.isFinishing()) {
					Toast.makeText(MainActivity.ctx, info, length).show();
				}
			}
		});
	}

	/**
	 * After showApp starts the store page, the process ends at once, so the game cannot continue
	 * past this dialog.
	 */
	public void showUpgradeMessage(final String bundleID, final String title, final String text, final String ok, final String store) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (!MainActivity.this.isFinishing()) {
					new Builder(MainActivity.this).setTitle(title).setMessage(text).setCancelable(false).setPositiveButton(ok, new OnClickListener() {
						public void onClick(DialogInterface p1, int p2) {
							MainActivity.this.showApp(bundleID, store);
							MainActivity.this.ExitApp();
						}
					}).create().show();
				}
			}
		});
	}

	/**
	 * Captures the window's drawing cache as a full-quality JPEG and overwrites one fixed file at
	 * the root of external storage. Any error is printed and swallowed, and Unity is not told
	 * either way.
	 */
	public void takeScreenshot() {
		try {
			String path = Environment.getExternalStorageDirectory().toString() + "/me.jpg";
			View v = getWindow().getDecorView().getRootView();
			v.setDrawingCacheEnabled(true);
			// The bitmap is copied before the cache is turned off, because disabling the cache can
			// free the bitmap that getDrawingCache returned.
			Bitmap b = Bitmap.createBitmap(v.getDrawingCache());
			v.setDrawingCacheEnabled(false);
			OutputStream fout = new FileOutputStream(new File(path));
			b.compress(CompressFormat.JPEG, 100, fout);
			fout.flush();
			fout.close();
		} catch (Throwable e2) {
			e2.printStackTrace();
		}
	}
}

/*
 * Robolectric tests of the plug-in's billing path against StoreService. setUp launches
 * MainActivity and makes an RSA key pair. It then registers StoreService so that an Intent with
 * ACTION both resolves to package "store.app" and binds to its binder. connect() calls InitIAP and
 * waits on the log for the connect thread's last step. buy() plays the store's buy screen from the
 * last IntentSender request and hands its result to onActivityResult. Outcomes are read from the
 * plug-in's SharedPreferences and from the "Unity" and "UnitySendMessage" log tags.
 */
package com.aldalin.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.util.Base64;

import com.aldalin.plugin.util.Security;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import store.StoreService;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	/**
	 * The same action string is used for the resolve entry, for the bind and for InitIAP, so the
	 * connection only forms if all three match.
	 */
	static final String ACTION = "store.billing.BIND";
	MainActivity main;
	SharedPreferences prefs;
	StoreService store;
	KeyPair keys;
	String publicKey;

	@Before
	public void setUp() throws Exception {
		main = Start.launch();
		// The test reads the plug-in's stored purchases (iap_item, subs_item) from this file, so
		// its name must match the one MainActivity writes to.
		prefs = main.getSharedPreferences("com.aldalin.plugin.v2.playerprefs", 0);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keys = generator.generateKeyPair();
		// NO_WRAP keeps the key on one line; the private half only signs purchases once a test
		// sets store.payWith.
		publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
		// the store app is installed as Android would have it: its service is found for the action and bound
		store = Robolectric.setupService(StoreService.class);
		store.sold.addAll(List.of("coins", "vip"));
		ComponentName service = new ComponentName("store.app", StoreService.class.getName());
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = service.getPackageName();
		info.serviceInfo.name = service.getClassName();
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(ACTION), info);
		// The bind answers only an intent that also carries setPackage("store.app"), so the
		// plug-in has to take the package from the resolve result.
		shadowOf(main.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(ACTION).setPackage(service.getPackageName()), service, store.onBind(null));
	}

	static boolean logged(String tag, String message) {
		// The whole message must match exactly, not just a part of it.
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
	}

	// InitIAP, then the connect thread's refreshes, whose last step is the unfinished-purchase check
	void connect() throws InterruptedException {
		main.InitIAP(publicKey, ACTION, "coins,gems,vip");
		// Runs the work posted to the main looper, including the service-connected callback that
		// starts the connect thread.
		shadowOf(Looper.getMainLooper()).idle();
		String lastStep = "ParsisDebug : No Unfinished Purchase Founded ...";
		// The refreshes run on their own thread, so this polls for up to 200 × 50 ms = 10 s; the
		// assert after the loop fails the test if the last step never logs.
		for (int i = 0; i < 200 && !logged("Unity", lastStep); i++) {
			Thread.sleep(50);
		}
		assertTrue(logged("Unity", lastStep));
	}

	// The host's part of a buy flow: the store's buy screen runs and its result goes back to the plug-in
	Intent buy(int requestCode) {
		ShadowActivity.IntentSenderRequest request = shadowOf(main).getLastIntentSenderRequest();
		// 100 is expected for in-app buys and 200 for subscriptions.
		assertEquals(requestCode, request.requestCode);
		// The saved intent is the BuyScreen intent that StoreService packed into BUY_INTENT.
		Intent screen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
		Activity buyScreen = Robolectric.buildActivity(StoreService.BuyScreen.class, screen).create().get();
		// The result is RESULT_CANCELED with RESPONSE_CODE 1 when payWith is null, else RESULT_OK
		// with the purchase data and its signature.
		main.onActivityResult(requestCode, shadowOf(buyScreen).getResultCode(), shadowOf(buyScreen).getResultIntent());
		return shadowOf(buyScreen).getResultIntent();
	}

	String boughtItem() {
		store.payWith = keys.getPrivate();
		main.LaunchPurchaseFlow("coins", "payload-1");
		Intent result = buy(100);
		// Joined as data;signature, the form the plug-in stores under iap_item and sends to Unity.
		return result.getStringExtra("INAPP_PURCHASE_DATA") + ";" + result.getStringExtra("INAPP_DATA_SIGNATURE");
	}

	@Test
	public void connectRunsRefreshesAndDestroyUnbinds() throws Exception {
		connect();
		assertEquals("store.app", MainActivity.IABPackage);
		// Of the three skus asked for, only coins and vip are sold, so gems is dropped.
		assertTrue(logged("UnitySendMessage", "IAP Manager.onMarketItemsRefreshFinished([coins, vip])"));
		assertTrue(logged("Unity", "ParsisDebug : No Subscription Founded"));
		main.onDestroy();
		assertTrue(shadowOf(main.getApplication()).getUnboundServiceConnections().contains(main.mServiceConn));
		assertFalse(main.boundToService);
	}

	@Test
	public void shopItemsAreThoseTheStoreSells() throws Exception {
		connect();
		store.sold.remove("coins");
		main.RefreshShopItems();
		assertTrue(logged("UnitySendMessage", "IAP Manager.onMarketItemsRefreshFinished([vip])"));
	}

	@Test
	public void buyStoresAndSendsOnlyAPaidVerifiedPurchase() throws Exception {
		connect();
		// The first buy is cancelled (payWith is null) and the second is signed by an unrelated
		// key; neither may be stored or sent.
		main.LaunchPurchaseFlow("coins", "payload-1");
		buy(100);
		assertFalse(prefs.contains("iap_item"));
		store.payWith = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
		main.LaunchPurchaseFlow("coins", "payload-1");
		buy(100);
		assertFalse(prefs.contains("iap_item"));
		assertTrue(ShadowLog.getLogsForTag("UnitySendMessage").stream().noneMatch(log -> log.msg.contains("onBuyMarketItemFinished")));

		String item = boughtItem();
		// Base64 has no ';', so the last ';' always splits the JSON from the signature.
		JSONObject purchase = new JSONObject(item.substring(0, item.lastIndexOf(';')));
		assertEquals("coins", purchase.getString("productId"));
		assertEquals("payload-1", purchase.getString("developerPayload"));
		assertEquals(item, prefs.getString("iap_item", null));
		assertTrue(logged("UnitySendMessage", "IAP Manager.onBuyMarketItemFinished(" + item + ")"));
	}

	@Test
	public void subscriptionIsStoredOrRemoved() throws Exception {
		// The store reports no subscriptions, so a subs_item left over from before is expected to
		// be removed on connect.
		prefs.edit().putString("subs_item", "expired;sig").apply();
		connect();
		assertNull(prefs.getString("subs_item", null));
		store.payWith = keys.getPrivate();
		main.LaunchSubsFlow("vip", "payload-2");
		Intent result = buy(200);
		assertEquals(result.getStringExtra("INAPP_PURCHASE_DATA") + ";" + result.getStringExtra("INAPP_DATA_SIGNATURE"),
				prefs.getString("subs_item", null));
	}

	@Test
	public void unfinishedPurchaseIsResentOnlyWhenItVerifies() throws Exception {
		connect();
		String item = boughtItem();
		ShadowLog.clear();
		// Changing coins to gems alters the signed bytes and fails verification; the next item has
		// no ';' and so no signature. Only the untouched item is sent.
		prefs.edit().putString("iap_item", item.replace("coins", "gems")).apply();
		main.ConsumeUnfinishedPurchases();
		prefs.edit().putString("iap_item", "{\"productId\":\"coins\"}").apply();
		main.ConsumeUnfinishedPurchases();
		assertTrue(logged("Unity", "ParsisDebug : Unfinished Purchase signature verification failed"));
		assertTrue(logged("Unity", "ParsisDebug : Unfinished Purchase has no signature"));
		assertTrue(ShadowLog.getLogsForTag("UnitySendMessage").isEmpty());

		prefs.edit().putString("iap_item", item).apply();
		main.ConsumeUnfinishedPurchases();
		assertTrue(logged("UnitySendMessage", "IAP Manager.onBuyMarketItemFinished(" + item + ")"));
	}

	@Test
	public void consumeOwnedToken() throws Exception {
		connect();
		String item = boughtItem();
		String purchase = item.substring(0, item.lastIndexOf(';'));
		// The first consume removes the token from the store's owned map (code 0); the second
		// finds nothing there (code 8).
		main.ConsumeSingleItem(purchase);
		assertTrue(logged("Unity", "ParsisDebug : Consume Finished: Code 0"));
		main.ConsumeSingleItem(purchase);
		assertTrue(logged("Unity", "ParsisDebug : Consume Finished: Code 8"));
	}

	@Test
	public void verifyPurchaseRefusesMalformedInput() {
		// A null key, bytes that are no key, and a signature that is not Base64 must all give
		// false without throwing.
		assertFalse(Security.verifyPurchase(null, "data", "c2ln"));
		assertFalse(Security.verifyPurchase("bm90IGEga2V5", "data", "c2ln"));
		assertFalse(Security.verifyPurchase(publicKey, "data", "@@not base64@@"));
	}
}

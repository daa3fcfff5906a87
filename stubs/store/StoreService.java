// Stand-in for the app store's billing app (not rebuilt): a bound service whose binder answers the in-app
// billing calls (API 3) over transact, and a buy screen that cancels (unpaid) unless a test's own call sets payWith.
package store;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class StoreService extends Service {

	static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
	static StoreService current;

	// skus on sale
	public final Set<String> sold = new HashSet<>();
	// null: the buy screen answers cancelled; else it pays and signs the purchase with this key
	public PrivateKey payWith;
	// purchase token -> {type, purchase data, signature}
	final Map<String, String[]> owned = new LinkedHashMap<>();

	private final Binder binder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code < 2 || code > 5) {
				return super.onTransact(code, data, reply, flags);
			}
			data.enforceInterface(DESCRIPTOR);
			// The API version and package name are read and ignored here; Google Play's service
			// checks them and can answer with an error code.
			data.readInt();
			data.readString();
			String arg = data.readString();
			reply.writeNoException();
			if (code == 5) {
				reply.writeInt(owned.remove(arg) != null ? 0 : 8);
				return true;
			}
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", 0);
			if (code == 2) {
				ArrayList<String> details = new ArrayList<>();
				data.readInt();
				for (String sku : Bundle.CREATOR.createFromParcel(data).getStringArrayList("ITEM_ID_LIST")) {
					if (sold.contains(sku)) {
						// Each detail here holds only productId and type; Google Play's details
						// also carry price, title and description.
						details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":" + JSONObject.quote(arg) + "}");
					}
				}
				result.putStringArrayList("DETAILS_LIST", details);
			} else if (code == 3) {
				// The buy intent is issued even for an item already owned, where Google Play
				// answers with response code 7.
				Intent buy = new Intent(StoreService.this, BuyScreen.class).putExtra("sku", arg)
						.putExtra("type", data.readString()).putExtra("payload", data.readString());
				result.putParcelable("BUY_INTENT", PendingIntent.getActivity(StoreService.this, 0, buy, PendingIntent.FLAG_UPDATE_CURRENT));
			} else {
				ArrayList<String> purchases = new ArrayList<>();
				ArrayList<String> signatures = new ArrayList<>();
				for (String[] purchase : owned.values()) {
					if (purchase[0].equals(arg)) {
						purchases.add(purchase[1]);
						signatures.add(purchase[2]);
					}
				}
				// Unlike Google Play, no INAPP_PURCHASE_ITEM_LIST or continuation token is
				// returned, so all owned items come in one page.
				result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
				result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			}
			reply.writeInt(1);
			result.writeToParcel(reply, 0);
			return true;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		current = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public static class BuyScreen extends Activity {

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Intent request = getIntent();
			if (current.payWith == null) {
				setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
			} else {
				try {
					String token = UUID.randomUUID().toString();
					String purchase = new JSONObject().put("productId", request.getStringExtra("sku"))
							.put("developerPayload", request.getStringExtra("payload")).put("purchaseToken", token).toString();
					Signature signer = Signature.getInstance("SHA1withRSA");
					signer.initSign(current.payWith);
					signer.update(purchase.getBytes(StandardCharsets.UTF_8));
					String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
					current.owned.put(token, new String[]{request.getStringExtra("type"), purchase, signature});
					setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
							.putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", signature));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
			finish();
		}
	}
}

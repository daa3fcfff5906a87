/*
 * Binder client for the store's billing service. Stub.asInterface returns the in-process
 * implementation when the binder has one; otherwise it wraps the binder in a Proxy. Each Proxy
 * method opens a Parcel with start(), which writes the interface token, API version, package name
 * and one more string. The method appends its other arguments and transacts with a fixed code from
 * 2 to 5 through call(). It then reads either a flagged Bundle via bundle() or a bare int, and
 * recycles the reply. The codes and the field order must match the service's onTransact exactly.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

// Client of the store's in-app billing service (API 3)
public interface IInAppBillingService extends IInterface {

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub {

		/**
		 * Written as the interface token of every request; the service's enforceInterface rejects
		 * any other string.
		 */
		static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public static IInAppBillingService asInterface(IBinder binder) {
			// A null binder gives null, so callers must check the result before use.
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			// When the service is in the same process, its object is used directly and no
			// parceling happens.
			if (local instanceof IInAppBillingService) {
				return (IInAppBillingService) local;
			}
			return new Proxy(binder);
		}

		// Sends each call over the binder in the service's AIDL wire format
		private static class Proxy implements IInAppBillingService {

			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			public IBinder asBinder() {
				return remote;
			}

			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
				Parcel data = start(apiVersion, packageName, type);
				// A 1 or 0 flag ahead of the Bundle tells the reader whether one follows; replies
				// are read with the same convention in bundle().
				if (skusBundle != null) {
					data.writeInt(1);
					skusBundle.writeToParcel(data, 0);
				} else {
					data.writeInt(0);
				}
				return bundle(2, data);
			}

			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
				// Here the sku, not the type, is the first string after the package name, so the
				// wire order is version, package, sku, type, payload.
				Parcel data = start(apiVersion, packageName, sku);
				data.writeString(type);
				data.writeString(developerPayload);
				return bundle(3, data);
			}

			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
				Parcel data = start(apiVersion, packageName, type);
				data.writeString(continuationToken);
				return bundle(4, data);
			}

			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
				Parcel reply = call(5, start(apiVersion, packageName, purchaseToken));
				// Consume replies with a bare response code, not a Bundle: 0 when the token was
				// owned and consumed, 8 when it was not, as BillingTest expects.
				int response = reply.readInt();
				reply.recycle();
				return response;
			}

			private Parcel start(int apiVersion, String packageName, String first) {
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				data.writeInt(apiVersion);
				data.writeString(packageName);
				data.writeString(first);
				return data;
			}

			private Parcel call(int code, Parcel data) throws RemoteException {
				Parcel reply = Parcel.obtain();
				// Flags 0 make this a blocking call that returns only once the service has filled
				// the reply.
				remote.transact(code, data, reply, 0);
				// The request is recycled here, so a caller must not touch data after passing it
				// to call().
				data.recycle();
				// Rethrows, on this side, any exception the service wrote into the reply.
				reply.readException();
				return reply;
			}

			private Bundle bundle(int code, Parcel data) throws RemoteException {
				Parcel reply = call(code, data);
				// A 0 flag means the service sent no Bundle, and the caller gets null.
				Bundle result = reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
				reply.recycle();
				return result;
			}
		}
	}
}

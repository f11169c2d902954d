// Stand-in for the interface of the app store's billing service (IInAppBillingService.aidl, version 3),
// which no package registry serves: only the two calls the app makes, and Stub.asInterface for
// a binder in the same process. StandInBillingService is the store that answers them.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	// Bundle with RESPONSE_CODE and DETAILS_LIST (one JSON string per product asked in ITEM_ID_LIST)
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	// Bundle with RESPONSE_CODE and, when the purchase may go on, BUY_INTENT (a PendingIntent)
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		// The service itself when it lives in this process; null otherwise (no remote proxy here)
		public static IInAppBillingService asInterface(IBinder obj) {
			return obj instanceof IInAppBillingService ? (IInAppBillingService) obj : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}

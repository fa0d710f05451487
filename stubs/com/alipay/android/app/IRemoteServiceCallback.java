/*
 * Stand-in for the installed payment plugin's binder interface
 * com.alipay.android.app.IRemoteServiceCallback, written by hand: the callback that a payer
 * registers, for a binder in the same process.
 */
package com.alipay.android.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IRemoteServiceCallback extends IInterface {

	abstract class Stub extends Binder implements IRemoteServiceCallback {
		private static final String DESCRIPTOR = "com.alipay.android.app.IRemoteServiceCallback";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IRemoteServiceCallback asInterface(IBinder binder) {
			return binder == null ? null : (IRemoteServiceCallback) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}

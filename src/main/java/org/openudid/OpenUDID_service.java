/*
 * Answers every binder transaction, whatever its code, by echoing the caller's first int and then
 * the "openudid" string from private preferences, or null if unset.
 */
package org.openudid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

public class OpenUDID_service extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return new Binder() {
			@Override
			public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
				SharedPreferences preferences = getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
				reply.writeInt(data.readInt());
				reply.writeString(preferences.getString("openudid", null));
				// Returning true marks the transaction as handled for any code.
				return true;
			}
		};
	}
}

/*
 * Binds OpenUDID_service by its action and checks that the action resolves to that class and that
 * the service is exported. Through binder transaction code 1, the test checks that the reply
 * echoes the caller's int and then gives the ID stored under "openudid" in the "openudid_prefs"
 * preferences: first null, before any ID is stored, then the value written between the two calls.
 */
package org.openudid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenUDIDServiceTest {
    @Test
    public void boundByItsActionAnswersTheCallersIntAndTheStoredId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("org.openudid.GETUDID");
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        assertEquals(OpenUDID_service.class.getName(), info.serviceInfo.name);
        assertTrue(info.serviceInfo.exported);

        IBinder binder = Robolectric.buildService(OpenUDID_service.class, intent).create().get().onBind(intent);
        Object[] none = transact(binder, 7);
        assertEquals(7, none[0]);
        assertNull(none[1]);
        // commit writes synchronously, so the very next transaction already finds "abc123".
        app.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE).edit().putString("openudid", "abc123").commit();
        Object[] answer = transact(binder, 42);
        assertEquals(42, answer[0]);
        assertEquals("abc123", answer[1]);
    }

    /**
     * data is rewound after writing so the service reads the int from the start, and reply is
     * rewound before reading the int and then the string back; flags 0 makes the call wait for
     * that reply.
     */
    private static Object[] transact(IBinder binder, int value) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInt(value);
        data.setDataPosition(0);
        assertTrue(binder.transact(1, data, reply, 0));
        reply.setDataPosition(0);
        Object[] answer = {reply.readInt(), reply.readString()};
        data.recycle();
        reply.recycle();
        return answer;
    }
}

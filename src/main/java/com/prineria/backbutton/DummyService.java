/*
 * A service that does no work: each start stops itself through its own start id, START_NOT_STICKY
 * keeps the system from restarting it, and binding returns null.
 */
package com.prineria.backbutton;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Started by TopOverlayService up to API 24, just before it goes foreground;
// it has no work of its own and stops at once
public class DummyService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

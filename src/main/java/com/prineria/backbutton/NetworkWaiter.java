/*
 * Blocks a caller until the device has an active network, a timeout passes or cancelWait is
 * called. The constructor registers a connectivity receiver that sets state once connected and
 * notifies the lock that awaitConnection waits on; cancelWait uses the same lock. The receiver
 * stays registered until unregister is called.
 */
package com.prineria.backbutton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkWaiter {
    enum ConnectionState {
        Connected,
        Timeout,
        Cancelled
    }

    private final Object lock = new Object();
    private BroadcastReceiver connectivityReceiver;
    private IntentFilter connectivityFilter;
    private final ConnectivityManager connectivityManager;
    /**
     * volatile so that the waiting thread sees values written by the receiver or by cancelWait.
     */
    private volatile ConnectionState state;

    public NetworkWaiter(Context context) {
        connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isConnected()) {
                    state = ConnectionState.Connected;

                    synchronized (lock) {
                        // notify wakes only one waiting awaitConnection call for each connectivity
                        // broadcast.
                        lock.notify();
                    }
                }
            }
        };
        connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        register(context);
    }

    /**
     * timeout is in milliseconds; a negative value waits without limit, and so does 0, because
     * Object.wait(0) also waits indefinitely. An interrupt ends the wait with whatever state is
     * current. The receiver is delivered on the main thread, so waiting on that thread would keep
     * it from ever running.
     */
    public ConnectionState awaitConnection(int timeout) {
        if (isConnected()) return ConnectionState.Connected;

        // Timeout is the default result, which the receiver or cancelWait overwrite before
        // notifying.
        state = ConnectionState.Timeout;

        synchronized (lock) {
            try {
                // A connection or cancelWait that came before this lock was taken is not waited
                // for.
                if (isConnected()) state = ConnectionState.Connected;
                else if (state == ConnectionState.Timeout) {
                    if (timeout < 0) lock.wait();
                    else lock.wait(timeout);
                }
            }
            catch (Exception ex) {}
        }

        return state;
    }

    public void cancelWait() {
        state = ConnectionState.Cancelled;
        synchronized (lock) {
            lock.notify();
        }
    }

    public void register(Context context) {
        context.registerReceiver(connectivityReceiver, connectivityFilter);
    }

    public void unregister(Context context) {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is ignored here, so repeated calls do no harm.
        try {
            context.unregisterReceiver(connectivityReceiver);
        }
        catch (Exception ex) {}
    }

    public boolean isConnected() {
        try {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A network that is still connecting counts as connected, and a failed lookup counts
            // as not connected.
            return (networkInfo != null && networkInfo.isConnectedOrConnecting());
        }
        catch (Exception ex) {
            return false;
        }
    }
}

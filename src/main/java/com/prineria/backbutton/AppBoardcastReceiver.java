/*
 * Handles system broadcasts in three ways: phone state updates the in-call flag in
 * SettingsActivity, boot restarts the overlay service, and any other action saves the side bar
 * gesture count and stops the overlay as a user-initiated stop.
 */
package com.prineria.backbutton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

public class AppBoardcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // A missing context, intent or action ends handling before any state is touched.
        if (context == null || intent == null) return;

        String action = intent.getAction();
        if (action == null) return;

        // Ringing or off-hook sets SettingsActivity.inPhoneCall and idle clears it. Any other
        // state leaves the flag unchanged.
        if (action.equalsIgnoreCase("android.intent.action.PHONE_STATE")) {
            String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)
                    || phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING))
                SettingsActivity.inPhoneCall = true;
            else if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                SettingsActivity.inPhoneCall = false;
            }
        }
        else if (action.equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {
            // Phone rebooted

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Restarts after boot only when AutoStart is on, which it is by default, and
            // FreshInstall is stored as false; with no stored FreshInstall value the service stays
            // off.
            if (sharedPreferences.getBoolean("AutoStart", true) && !sharedPreferences.getBoolean("FreshInstall", true))
                context.startService(new Intent(context, TopOverlayService.class));
        }
        else {
            SideBar.saveGestureCount();
            // Passing true clears the SideBarStart preference, so the overlay is recorded as
            // deliberately stopped.
            TopOverlayService.stopOverlay(true);
        }
    }
}

/*
 * Whenever this receiver fires, whatever the intent, a stored TrialLicenseValid state is rewritten
 * as TrialLicenseInvalid and a live LicenseManager is told the new status; any other stored state
 * is left alone.
 */
package com.prineria.backbutton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class LicenseReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The state is stored as an enum ordinal, so reordering LicenseState changes how saved
        // values are read back.
        if (LicenseManager.LicenseState.fromOrdinal(prefs.getInt("a", LicenseManager.LicenseState.NoLicense.ordinal())) == LicenseManager.LicenseState.TrialLicenseValid) {
            prefs.edit().putInt("a", LicenseManager.LicenseState.TrialLicenseInvalid.ordinal()).commit();

            LicenseManager licenseManager = LicenseManager.getInstance();
            if (licenseManager != null)
                licenseManager.setStatus(new ActionItem(LicenseManager.LicenseState.TrialLicenseInvalid, prefs.getString("b", "")));
        }
    }
}

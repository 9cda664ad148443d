/*
 * Backs up the settings, removes this app's device admin, starts the system uninstall screen for
 * its own package and closes itself.
 */
package com.prineria.backbutton;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class UninstallActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        

        SettingsActivity.backupSettings("", "bb.tmp_", this, false);

        DevicePolicyManager dpm = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
        // An app with an active device admin cannot be uninstalled, so admin is removed before
        // ACTION_DELETE starts.
        dpm.removeActiveAdmin(new ComponentName(this, AdminReceiver.class));


        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse(String.format("package:%s", getPackageName())));
        startActivity(intent);


        finish();

    }

}

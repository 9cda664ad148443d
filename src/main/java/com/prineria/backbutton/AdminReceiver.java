/*
 * Device admin receiver that adds nothing to the default DeviceAdminReceiver behaviour.
 */
package com.prineria.backbutton;

import android.app.admin.DeviceAdminReceiver;

public class AdminReceiver extends DeviceAdminReceiver {
}

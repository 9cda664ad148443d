/*
 * Gives other code a static handle on the running accessibility service so it can trigger global
 * actions such as Back through performAction. onServiceConnected publishes the instance and sets
 * connected, and onDestroy clears the instance. performAction checks the instance before the
 * connected flag, so a stale flag left after onDestroy is never used.
 */
package com.prineria.backbutton;

import android.accessibilityservice.AccessibilityService;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

public class AccessibilityActionService extends AccessibilityService {
    public static AccessibilityActionService instance;
    public static boolean connected;

    /**
     * Returns true only when the action was handed to the system. With no bound service it returns
     * false, and it also shows a short permission toast through the overlay service when that
     * service is running.
     */
    public static boolean performAction(int action) {
        if (instance != null) {
            if (connected) {
                instance.performGlobalAction(action);
                return true;
            }
            else return false;
        }
        else {
            if (TopOverlayService.instance != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                BackButtonHelper.showToastResource(TopOverlayService.instance, R.string.no_accessibility_permission, Toast.LENGTH_SHORT, 1);
            return false;
        }
    }

    @Override
    public void onDestroy() {
        instance = null;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {}

    @Override
    public void onInterrupt() {}

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();

        instance = this;
        // performGlobalAction needs Jelly Bean, so on older releases the service binds but
        // performAction keeps returning false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            connected = true;
        else connected = false;
    }
}

/*
 * An activity with no layout that passes a launch on to TopOverlayService. It starts the service
 * when no instance exists. Otherwise it resumes the paused overlays or shows the side bar and
 * enables it in the license manager, then closes itself.
 */
package com.prineria.backbutton;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// Starts the overlay service if it isn't running;
// otherwise resumes or shows the overlays, then finishes
public class TogglerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A tap on the "side bar stopped" notification lands here, so the notification goes.
        BackButtonHelper.init(this);
        BackButtonHelper.cancelNotification();
        if (TopOverlayService.instance == null) {
            Intent serviceIntent = new Intent(this, TopOverlayService.class);
            startService(serviceIntent);
        }
        else {
            // A paused service is resumed as a whole; otherwise the side bar is shown and marked
            // enabled when a license manager exists.
            if (TopOverlayService.isPaused()) {
                TopOverlayService.resumeOverlays();
            }
            else {
                TopOverlayService.sideBarManager.show();
                if (TopOverlayService.licenseManager != null) {
                    TopOverlayService.licenseManager.sideBar.setServiceEnabled(true);
                }
            }
            TopOverlayService.sideBarManager.fadeHighlightIfHidden();
        }
        // Finishing at once keeps this activity from staying on screen or in the back stack.
        finish();
    }
}

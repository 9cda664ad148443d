/*
 * Plays the host's part for the Robolectric tests. newProcess clears the app's static state;
 * startApp and firstRun launch the app through AppStart, with firstRun also accepting the EULA.
 * runStartedServices creates the services the app asked for, and license pushes a status through
 * LicenseManager. Tests call newProcess first, then startApp or firstRun, and every helper that
 * acts runs the main looper afterwards so posted work is done.
 */
package com.prineria.backbutton;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.DialogInterface;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** The host's part for the tests: start the app from its launcher entry and run what it starts. */
final class TestSupport {
    private TestSupport() {}

    /**
     * A new app process: the app keeps its state in static fields, which a test JVM would otherwise
     * carry from one test's start to the next.
     */
    static void newProcess() {
        // The dialog is disposed first, before the reflective writes below clear the static
        // fields.
        LicenseDialog.dispose();
        // Private static fields are cleared through ReflectionHelpers, and fields that the package
        // can see are assigned directly.
        ReflectionHelpers.setStaticField(LicenseManager.class, "instance", null);
        ReflectionHelpers.setStaticField(LicenseDialog.class, "instance", null);
        ReflectionHelpers.setStaticField(AppInitializer.class, "initialized", false);
        ReflectionHelpers.setStaticField(OptionsActivity.class, "editInProgress", false);
        ReflectionHelpers.setStaticField(OptionsActivity.class, "editingBinding", null);
        ReflectionHelpers.setStaticField(OptionsActivity.class, "bindings", null);
        OptionsActivity.pendingEdit = null;
        ReflectionHelpers.setStaticField(TopOverlayService.class, "paused", false);
        TopOverlayService.instance = null;
        TopOverlayService.sideBarManager = null;
        TopOverlayService.menuOverlay = null;
        TopOverlayService.buttonOverlay = null;
        TopOverlayService.licenseManager = null;
        AccessibilityActionService.instance = null;
        AccessibilityActionService.connected = false;
        ScreenshotActivity.filePath = ScreenshotActivity.fileName = null;
        ScreenshotViewActivity.isVisible = false;
        SettingsActivity.inPhoneCall = false;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the LAUNCHER activity as a phone does (on a host with a home screen and the store's billing service). */
    static SettingsActivity startApp() throws Exception {
        AppStart.registerHost(app());
        return (SettingsActivity) AppStart.launch(app());
    }

    /** Presses a button of the dialog on top. */
    static void press(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A fresh install with the EULA accepted: the settings screen and the running overlay service. */
    static SettingsActivity firstRun() throws Exception {
        SettingsActivity activity = startApp();
        press(DialogInterface.BUTTON_POSITIVE);
        runStartedServices();
        return activity;
    }

    /** Android's part of startService: creates and starts each service the app asked for. */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws Exception {
        Intent intent;
        // Drains the queue one intent at a time, so a start asked for while a service runs is
        // handled in the same call.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Starts that name another package are taken off the queue and dropped.
            if (!app().getPackageName().equals(intent.getComponent().getPackageName())) continue;
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // A running overlay gets onStartCommand again rather than a second service object, as
            // Android delivers a repeated start to the running service.
            if (cls == TopOverlayService.class && TopOverlayService.instance != null) {
                TopOverlayService.instance.onStartCommand(intent, 0, 1);
                continue;
            }
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        }
        // Runs what the started services posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Hands the code a licence status through its own listener path (LicenseManager to its
     * listeners). A trial status carries a date, as the code's own trial statuses do.
     */
    static void license(LicenseManager.LicenseState state) {
        boolean dated = state == LicenseManager.LicenseState.TrialLicenseValid || state == LicenseManager.LicenseState.TrialLicenseInvalid;
        // A trial label is the date 30 days ahead in yyyy-MM-dd, US locale; 30 * 24 * 3600 * 1000
        // = 2,592,000,000 ms exceeds the int maximum of 2,147,483,647, hence the long literal.
        // Other states get an empty label.
        String label = !dated ? "" : new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
                .format(new java.util.Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
        LicenseManager.getInstance().setStatus(new ActionItem(state, label));
        // Runs the listener calls that setStatus posts to the main looper, so screens show the new
        // status before the next assertion.
        ShadowLooper.idleMainLooper();
    }
}

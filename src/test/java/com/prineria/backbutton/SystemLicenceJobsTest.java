/*
 * Robolectric tests that drive the app from its launcher entry through TestSupport and check boot,
 * phone and shutdown broadcasts, the accessibility service's global actions, the licence states
 * and expiry alarm, the licence dialog, the payment screens and the gating of gestures on a valid
 * licence. Every test begins with the static reset in freshProcess, then reaches the app only
 * through TestSupport and UI events. Licence requests run on their own threads and post dialogs to
 * the main looper, so the tests poll for those dialogs with awaitDialog, and every request to the
 * licence server is expected to end in the connection-failed message.
 */
package com.prineria.backbutton;

import android.accessibilityservice.AccessibilityService;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs Y1, Y2 (system) and L1-L4 (licence and purchase), from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SystemLicenceJobsTest {

    /** Each test is a fresh process: the app's static singletons from an earlier test are gone. */
    @Before
    public void freshProcess() throws Exception {
        // Without this reset, LicenseManager.getInstance and the overlay service's static fields
        // would still hold the objects of the test that ran before in the same JVM.
        TestSupport.newProcess();
    }

    private static String text(int id) {
        // Expected strings come from the app's own resources, so the assertions compare against
        // exactly the text the code shows.
        return TestSupport.app().getString(id);
    }

    /** Waits for the next dialog with this title that a request thread posts, after the seen ones. */
    private static AlertDialog awaitDialog(int title, int seen) throws Exception {
        // Polls up to 200 times with a 50 ms sleep after each pass, about ten seconds in all, and
        // runs the main looper each time so that dialogs posted by request threads get shown.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            // The count starts again on every pass because the shown-dialog list is scanned from
            // its start each time; seen 1 skips the first matching dialog and returns the second.
            int earlier = seen;
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog instanceof AlertDialog && text(title).equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())) && earlier-- == 0) {
                    Thread.sleep(200); // the request thread ends after posting its dialog
                    // Runs again whatever the thread posted after its dialog, so the caller sees
                    // the final screen state.
                    ShadowLooper.idleMainLooper();
                    return (AlertDialog) dialog;
                }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog came");
    }

    private static String message(AlertDialog dialog) {
        // String.valueOf turns a null message into the text "null", so callers' contains checks
        // fail as assertions instead of throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The licence dialog shown last (it has the status summary). */
    private static AlertDialog licenceDialog() {
        AlertDialog licence = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.findViewById(R.id.textViewLicenseStatusSummary) != null) licence = (AlertDialog) dialog;
        assertNotNull("no licence dialog", licence);
        return licence;
    }

    /** A finger's tap: down and up on the view. */
    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Both events share the down time t, and the up comes 50 ms later at the same point (5,
        // 5), so the view gets a short touch with no movement.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // Runs the handlers the view posted while handling the touch, such as dialogs or started
        // activities.
        ShadowLooper.idleMainLooper();
    }

    /** A swipe down then back up on the view (the default binding "JB" for home). */
    private static void swipeDownUp(View view) {
        long t = SystemClock.uptimeMillis();
        int x = 10, y = 100;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Forty moves 5 ms apart: the offset grows by 6 px a step to 120 px at i = 20, then
        // shrinks back, so i = 10 and i = 30 both sit at y = 160 and i = 40 is back at 100, where
        // the up is sent at t + 205.
        for (int i = 1; i <= 40; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 5, MotionEvent.ACTION_MOVE, x, y + (i <= 20 ? i : 40 - i) * 6, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 205, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The first run, once the start-up check's silent trial request has failed (its dialog shown). */
    private static SettingsActivity firstRunChecked() throws Exception {
        SettingsActivity activity = TestSupport.firstRun();
        // Index 0 picks the first start_a_trial dialog, the one posted by the check that the first
        // run starts.
        assertTrue(message(awaitDialog(R.string.start_a_trial, 0)).contains(text(R.string.license_server_connection_failed)));
        return activity;
    }

    /**
     * Sends the manifest broadcasts straight to the app and checks that boot starts the overlay
     * only after the EULA is accepted, that phone state sets and clears
     * SettingsActivity.inPhoneCall, and that shutdown stops the service and stores SideBarStart as
     * false.
     */
    @Test
    public void broadcastsFromTheManifestStartStopAndFlagTheOverlay() throws Exception {
        Context app = TestSupport.app();
        TestSupport.startApp();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull("no start before the EULA is accepted", shadowOf(TestSupport.app()).getNextStartedService());
        // Accepts the EULA dialog that startApp left on top; only after this does a boot broadcast
        // ask for the service.
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        TestSupport.runStartedServices();
        // Kept from this start: the start asked for by the later boot broadcast is only queued and
        // never run, so this remains the service that shutdown must stop.
        TopOverlayService service = TopOverlayService.instance;

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(TopOverlayService.class.getName(), shadowOf(TestSupport.app()).getNextStartedService().getComponent().getClassName());

        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        ShadowLooper.idleMainLooper();
        assertTrue(SettingsActivity.inPhoneCall);
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        ShadowLooper.idleMainLooper();
        assertFalse(SettingsActivity.inPhoneCall);

        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The default of true makes this assertion prove that shutdown wrote false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SideBarStart", true));
    }

    /**
     * A created but unconnected accessibility service must refuse global actions; after
     * onServiceConnected the static performAction reaches it in call order, and after destroy it
     * refuses again with a toast.
     */
    @Test
    public void accessibilityServicePerformsGlobalActionsOnlyOnceConnected() throws Exception {
        TestSupport.firstRun();
        ServiceController<AccessibilityActionService> controller = Robolectric.buildService(AccessibilityActionService.class).create();
        AccessibilityActionService service = controller.get();
        // performAction is static, so it is called on the class; before the connection it returns
        // false and records nothing.
        assertFalse(AccessibilityActionService.performAction(AccessibilityService.GLOBAL_ACTION_BACK));
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());

        service.onServiceConnected(); // the system's part once the user allows the service
        assertTrue(AccessibilityActionService.performAction(AccessibilityService.GLOBAL_ACTION_BACK));
        assertTrue(AccessibilityActionService.performAction(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS));
        assertEquals(java.util.Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS),
                shadowOf(service).getGlobalActionsPerformed());

        // Destroying the service ends the connection; the next request gives false and the
        // no-permission toast.
        controller.destroy();
        assertFalse(AccessibilityActionService.performAction(AccessibilityService.GLOBAL_ACTION_BACK));
        assertEquals(text(R.string.no_accessibility_permission), ShadowToast.getTextOfLatestToast());
    }

    /**
     * After the first run's failed check the state is NoLicense and restricted; a valid trial
     * lifts the restriction, the expiry alarm turns it into an invalid trial, and a restart by
     * boot restores that state.
     */
    @Test
    public void startUpCheckFailsOnItsRequestAndTheExpiryAlarmEndsATrial() throws Exception {
        SettingsActivity activity = firstRunChecked();
        LicenseManager manager = LicenseManager.getInstance();
        assertEquals(LicenseManager.LicenseState.NoLicense, manager.getLicenseStatus().type);
        assertTrue(manager.isRestricted());

        new Instrumentation().callActivityOnDestroy(activity); // the user leaves the settings screen
        TestSupport.license(LicenseManager.LicenseState.TrialLicenseValid);
        assertFalse(manager.isRestricted());
        AlarmManager alarms = (AlarmManager) TestSupport.app().getSystemService(Context.ALARM_SERVICE);
        // One day in milliseconds, 24 * 60 * 60 * 1000 = 86,400,000.
        new ExpiryTimer(TestSupport.app()).scheduleAlarm(24 * 60 * 60 * 1000L);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The pending intent's action is the package name followed by ".a".
        assertEquals(TestSupport.app().getPackageName() + ".a", shadowOf(alarm.operation).getSavedIntent().getAction());
        // Firing delivers the saved intent, after which the trial is expected to be invalid and
        // restricted again.
        shadowOf(alarms).fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        assertEquals(LicenseManager.LicenseState.TrialLicenseInvalid, manager.getLicenseStatus().type);
        assertTrue(manager.isRestricted());

        freshProcess(); // the phone restarts: the boot starts the service, whose check restores the stored state
        TestSupport.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        TestSupport.runStartedServices();
        // A different instance proves that the invalid state came from what was stored, not from
        // the previous manager in memory.
        assertNotSame(manager, LicenseManager.getInstance());
        assertEquals(LicenseManager.LicenseState.TrialLicenseInvalid, LicenseManager.getInstance().getLicenseStatus().type);
        assertTrue(LicenseManager.getInstance().isRestricted());
    }

    /**
     * Opens the licence dialog from its settings preference and checks the summary, a failed trial
     * start, a blank and an invalid key, and that tapping the status copies nothing when no key is
     * known.
     */
    @Test
    public void licenceDialogShowsStateStartsTrialAndRejectsKeys() throws Exception {
        SettingsActivity activity = firstRunChecked();
        // Closes the licence dialog that the first run left open, so that the preference opens it
        // again.
        licenceDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The settings fragment sits in android.R.id.content; the licence preference is found by
        // its key in prefKeys.
        Preference preference = ((PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content))
                .findPreference(SettingsActivity.prefKeys[SettingsActivity.LICENSE]);
        // Calls the click listener directly, as a tap on the preference would.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        awaitDialog(R.string.start_a_trial, 1); // opening it replays the store's answer: no purchase, so a silent trial, which fails
        Dialog licence = licenceDialog();
        TextView summary = licence.findViewById(R.id.textViewLicenseStatusSummary);
        assertEquals(text(R.string.no_license), summary.getText().toString());

        tap(licence.findViewById(R.id.linearlayoutStartTrial));
        // Index 2: the first run's and the reopening's start_a_trial dialogs come before this one.
        assertTrue(message(awaitDialog(R.string.start_a_trial, 2)).contains(text(R.string.license_server_connection_failed)));
        assertEquals(LicenseManager.LicenseState.NoLicense, LicenseManager.getInstance().getLicenseStatus().type);

        tap(licence.findViewById(R.id.textViewEnterLicense));
        AlertDialog enter = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) enter.findViewById(R.id.editText)).setText("  ");
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        // The blank key leaves the entry dialog on top, so no new dialog was shown for it.
        assertSame("a blank key is ignored", enter, ShadowDialog.getLatestDialog());
        tap(licence.findViewById(R.id.textViewEnterLicense));
        enter = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) enter.findViewById(R.id.editText)).setText("2-abcde-fghij");
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        // The typed key gives the invalid_license message, and the state stays NoLicense.
        assertEquals(text(R.string.invalid_license), message((AlertDialog) ShadowDialog.getLatestDialog()));
        assertEquals(LicenseManager.LicenseState.NoLicense, LicenseManager.getInstance().getLicenseStatus().type);

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        licence.findViewById(R.id.linearlayoutStatus).performClick();
        assertFalse("nothing to copy without a key", clipboard.hasPrimaryClip());
        TestSupport.license(LicenseManager.LicenseState.PaidLicenseValid);
        // The summary changes at once, through the listener path that TestSupport.license uses.
        assertEquals(text(R.string.licensed), summary.getText().toString());
        licence.findViewById(R.id.linearlayoutStatus).performClick();
        // TestSupport.license gives a paid status an empty label, so there is still nothing to
        // copy.
        assertFalse("a licence without a key copies nothing", clipboard.hasPrimaryClip());
    }

    /**
     * With the store present, buying opens the store's page for the app, and renewing an invalid
     * paid licence asks the billing service for a buy intent and ends in a toast with the state
     * unchanged.
     */
    @Test
    public void googlePlayPurchaseGoesThroughTheBillingStandInThatAnswersUnpaid() throws Exception {
        SettingsActivity activity = firstRunChecked();
        // Billing is active because startApp registers a host that has the store's billing
        // service.
        assertTrue(LicenseManager.getInstance().isBillingActive());
        Dialog licence = licenceDialog();
        tap(licence.findViewById(R.id.textViewBuyLicense));
        assertEquals(text(R.string.buy_the_paid_edition), String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.example.backbutton2", shadowOf(TestSupport.app()).getNextStartedActivity().getDataString());

        TestSupport.license(LicenseManager.LicenseState.PaidLicenseInvalid);
        View renew = licence.findViewById(R.id.buttonRenewLicense);
        assertEquals(View.VISIBLE, renew.getVisibility());
        renew.performClick();
        ShadowLooper.idleMainLooper();
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        // No buy intent is set on the billing service, so it answers response code 6, and the test
        // expects the cannot-start toast.
        assertEquals(text(R.string.cannot_start_google_play_billing), ShadowToast.getTextOfLatestToast());
        assertEquals(LicenseManager.LicenseState.PaidLicenseInvalid, LicenseManager.getInstance().getLicenseStatus().type);
    }

    /**
     * Without the store, the buy entry offers Alipay and PayPal, which open PaymentActivity and
     * PayPalActivity, and a failed request for a purchased licence leaves PayPalActivity open with
     * its button enabled again.
     */
    @Test
    public void withoutAStoreThePaymentChoicesOpenAlipayAndPayPalScreens() throws Exception {
        TestSupport.startApp();
        // Removed after startApp but before the EULA is accepted, so the service started by
        // accepting finds no billing service to bind.
        shadowOf(TestSupport.app().getPackageManager()).removeResolveInfosForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND"), "com.android.vending"); // a phone without the store
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        TestSupport.runStartedServices();
        awaitDialog(R.string.start_a_trial, 0);
        Dialog licence = licenceDialog();
        TextView buy = licence.findViewById(R.id.textViewBuyLicense);
        // Without billing, the buy entry reads buy_a_license rather than buy_the_paid_edition.
        assertEquals(text(R.string.buy_a_license), buy.getText().toString());

        tap(buy);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.imageViewAlipay));
        Intent alipay = shadowOf(TestSupport.app()).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), alipay.getComponent().getClassName());
        // The started intent is only recorded, so the test builds the activity from it; right
        // after setup the amount still shows retrieving_price.
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, alipay).setup().get();
        assertEquals(text(R.string.retrieving_price), ((TextView) payment.findViewById(R.id.textViewAmount)).getText().toString());

        tap(buy);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.imageViewPayPal));
        Intent paypal = shadowOf(TestSupport.app()).getNextStartedActivity();
        assertEquals(PayPalActivity.class.getName(), paypal.getComponent().getClassName());
        PayPalActivity payPal = Robolectric.buildActivity(PayPalActivity.class, paypal).setup().get();
        payPal.findViewById(R.id.buttonGetLicense).performClick();
        assertTrue(message(awaitDialog(R.string.get_purchased_license, 0)).contains(text(R.string.license_server_connection_failed)));
        // Closing the failure dialog with its negative button must re-enable the button and leave
        // the activity running.
        TestSupport.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(payPal.findViewById(R.id.buttonGetLicense).isEnabled());
        assertFalse(payPal.isFinishing());
    }

    /**
     * Checks that, while unlicensed, taps and swipes on the side bar perform no action and start
     * no activity, and the direction detector reports nothing; with a valid trial the same
     * gestures give back and home.
     */
    @Test
    public void gesturesAreOffUnlicensedAndOnWithAValidLicence() throws Exception {
        SettingsActivity activity = firstRunChecked();
        new Instrumentation().callActivityOnDestroy(activity); // the user leaves the settings screen
        AccessibilityActionService service = Robolectric.buildService(AccessibilityActionService.class).create().get();
        service.onServiceConnected();
        // The side bar's view is a private field of the overlay's sideBarManager, so it is read by
        // reflection.
        View bar = (View) getField(TopOverlayService.sideBarManager, "sideBarView");
        SwipeDirectionDetector detector = new SwipeDirectionDetector(activity, SwipeDirectionDetector.DirectionMode.EightDirections, false);
        // Clears earlier starts so that the later home check sees only the swipe's intent.
        shadowOf(TestSupport.app()).clearNextStartedActivities();

        tap(bar);
        swipeDownUp(bar);
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());
        assertNull(shadowOf(TestSupport.app()).getNextStartedActivity());
        // Seven points straight down, y from 0 to 600 in steps of 100; unlicensed, none of them is
        // accepted.
        for (int y = 0; y <= 600; y += 100) assertFalse(detector.addPoint(0, y));
        assertTrue(detector.getDirections().isEmpty());

        TestSupport.license(LicenseManager.LicenseState.TrialLicenseValid);
        tap(bar);
        assertEquals(java.util.Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).getGlobalActionsPerformed());
        swipeDownUp(bar);
        // The down-and-up swipe is bound to home, so it starts an activity with the home category.
        assertTrue(shadowOf(TestSupport.app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // Clears the points the detector kept from the first run, so the same seven points are
        // judged afresh.
        detector.reset();
        for (int y = 0; y <= 600; y += 100) detector.addPoint(0, y);
        assertFalse(detector.getDirections().isEmpty());
    }

    private static Object getField(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, so a field declared in a
        // superclass gives NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}

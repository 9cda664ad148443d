/*
 * Robolectric tests that drive the settings screen the way a user would and check the outcome of
 * each step: the intents it sends and their request codes, the values written to the default
 * shared preferences, the preference summaries, and the dialogs it shows. Each test starts after
 * TestSupport.newProcess, with external storage pointed at a per-test temporary folder, and
 * usually opens the screen through TestSupport.firstRun. The helpers tap preferences and find
 * dialogs by their text. After every action they idle the main looper so that posted work finishes
 * before the assertions run. Several checks read static state kept outside the activity: the
 * paused flag of TopOverlayService, the binding count of AppInitializer and the LicenseManager
 * singleton.
 */
package com.prineria.backbutton;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Settings screen jobs S9-S15: permissions, screenshot type, backup/restore, uninstall, help, share/feedback, licence. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActionsTest {
    /**
     * The temporary folder becomes the external storage root, so a backup named
     * "BackButton/settings.txt" is written under storage.getRoot() and deleted after each test.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /** A fresh process whose external storage is a temp folder. */
    @Before
    public void freshProcess() throws Exception {
        // Resets the test process first, then points external storage at the new temporary folder,
        // so no test sees files left by another.
        TestSupport.newProcess();
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
    }

    private static SharedPreferences prefs() {
        // The screen under test reads and writes these same default preferences, so assertions on
        // them see what its dialogs stored.
        return PreferenceManager.getDefaultSharedPreferences(TestSupport.app());
    }

    private static PreferenceFragment screen(SettingsActivity activity) {
        // The preference fragment is found through the content container id, so this helper
        // assumes SettingsActivity adds its fragment there.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static Preference pref(SettingsActivity activity, String key) {
        // Returns null when the screen does not show that key, which the rate test uses to check
        // that "OurOtherApps" is hidden.
        return screen(activity).findPreference(key);
    }

    /** Taps a preference of the settings screen. */
    private static void click(SettingsActivity activity, String key) {
        // Clicking through the preference screen sends the tap to the same handler a real tap
        // reaches, and idling afterwards lets any dialog or intent the handler posts appear before
        // the caller checks it.
        pref(activity, key).performClick(screen(activity).getPreferenceScreen());
        ShadowLooper.idleMainLooper();
    }

    /** The showing dialog that holds this text, or null. */
    private static Dialog shownWith(String text) {
        // Only dialogs still showing count, so a dialog that has been dismissed but is still in
        // Robolectric's shown list never matches a later search.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && holds(dialog.getWindow().getDecorView(), text)) return dialog;
        // Null lets callers assert that a warning was not shown.
        return null;
    }

    /**
     * A depth-first walk of the view tree that stops at the first TextView whose whole text equals
     * the target; a partial match does not count.
     */
    private static boolean holds(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        // Buttons and EditTexts are TextView subclasses, so their labels and contents can match as
        // well as plain labels.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (holds(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    private static String str(int id) {
        return TestSupport.app().getString(id);
    }

    /**
     * Presses a button of a dialog the caller already holds, unlike TestSupport.press, then idles
     * so the button's handler and anything it posts have run.
     */
    private static void pressOn(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void accessibilityPreferenceOpensSystemSettingsAndShowsTheGrant() throws Exception {
        // firstRun starts the app with no permissions granted, so every permission summary below
        // begins in its not-permitted state.
        SettingsActivity activity = TestSupport.firstRun();
        Preference accessibility = pref(activity, SettingsActivity.prefKeys[SettingsActivity.ACCESSIBILITY]);
        assertTrue(accessibility.getSummary().toString().startsWith(str(R.string.accessibility_not_permitted)));
        click(activity, accessibility.getKey());
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, sent.intent.getAction());
        // The request code must match the one the screen checks when the result comes back;
        // otherwise the return would not refresh the summary or resume the overlay.
        assertEquals(3, sent.requestCode);
        // The overlay is paused while the system settings screen is in front and unpaused only
        // once the result arrives.
        assertTrue(TopOverlayService.isPaused());
        // the user turns the service on; Android connects it and returns to the screen
        Robolectric.buildService(AccessibilityActionService.class).create().get().onServiceConnected();
        // The result is delivered after the service connects, so the refreshed summary can already
        // show the granted state.
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, null);
        assertFalse(TopOverlayService.isPaused());
        assertEquals(str(R.string.accessibility_permitted), accessibility.getSummary().toString());
    }

    @Test
    public void lockScreenPreferenceAddsAndRemovesDeviceAdmin() throws Exception {
        SettingsActivity activity = TestSupport.firstRun();
        Preference lock = pref(activity, SettingsActivity.prefKeys[SettingsActivity.LOCK_SCREEN]);
        assertEquals(str(R.string.lock_screen_summary_not_permitted), lock.getSummary().toString());
        click(activity, lock.getKey());
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, sent.intent.getAction());
        // The admin component passed to the system must be AdminReceiver, since the shadow
        // DevicePolicyManager is then told that exact component is active.
        ComponentName admin = sent.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        assertEquals(AdminReceiver.class.getName(), admin.getClassName());
        DevicePolicyManager dpm = activity.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, null);
        assertEquals(str(R.string.lock_screen_summary_permitted), lock.getSummary().toString());

        click(activity, lock.getKey());
        // While admin is active, tapping the preference again asks for confirmation before
        // removing the admin.
        assertNotNull(shownWith(str(R.string.disable_lock_screen_permission)));
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        // Advances the main looper's clock by one second so that work posted with a delay runs
        // before the checks below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(dpm.isAdminActive(admin));
        assertEquals(str(R.string.lock_screen_summary_not_permitted), lock.getSummary().toString());
    }

    @Test
    public void usageAccessPreferenceOpensSettingsAndIsCheckedOnReturn() throws Exception {
        SettingsActivity activity = TestSupport.firstRun();
        Preference usage = pref(activity, "AppUsageAccess");
        assertEquals(str(R.string.app_usage_access_summary_not_permitted), usage.getSummary().toString());
        click(activity, "AppUsageAccess");
        // Usage access is opened with startActivity and not for result, so the screen checks it
        // again in onResume.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // the user grants usage access: the system then has usage stats for the app
        long now = System.currentTimeMillis();
        // Usage stats recorded for any package are enough for the screen to treat access as
        // granted; without them the summary stays not permitted.
        shadowOf(activity.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_WEEKLY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.example.mail")
                        .setFirstTimeStamp(now - 60000).setLastTimeStamp(now - 1000).setLastTimeUsed(now - 1000).build());
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
        assertEquals(str(R.string.app_usage_access_summary_permitted), usage.getSummary().toString());
    }

    @Test
    public void permissionWarningsKeepDoNotShowAgainAndLeadToTheirSettings() throws Exception {
        SettingsActivity activity = TestSupport.firstRun();
        // On first run the missing usage access warning is shown straight away, and it carries a
        // do-not-show-again checkbox.
        Dialog usageWarning = shownWith(str(R.string.no_app_usage_access_permission_content));
        ((CheckBox) usageWarning.findViewById(R.id.checkBox)).setChecked(true);
        pressOn(usageWarning, DialogInterface.BUTTON_NEGATIVE);
        // Ticking the box and pressing the negative button stores this flag, which suppresses the
        // warning on later starts.
        assertTrue(prefs().getBoolean("AppUsageAccessNotShowAgain", false));

        // a lock screen gesture needs device admin: the next start warns about it, not about usage access
        AppInitializer.addBinding(new GestureSequence("NJ"), new SystemFunction(activity, 2, "2"));
        // Clears the dialogs of the first start so shownWith searches only the dialogs shown by
        // the restart.
        ShadowDialog.reset();
        SettingsActivity again = TestSupport.startApp();
        assertNull(shownWith(str(R.string.no_app_usage_access_permission_content)));
        pressOn(shownWith(str(R.string.no_lock_screen_permission_content)), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult admin = shadowOf(again).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.intent.getAction());
        // The admin request sent from the start-up warning uses code 4, unlike code 3 used by the
        // accessibility preference.
        assertEquals(4, admin.requestCode);

        // the overlay window failed to attach: the service asks for the overlay permission
        SettingsActivity.requestOverlayPermissionIfNeeded();
        pressOn(shownWith(str(R.string.draw_over_other_app_not_permitted)), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult overlay = shadowOf(again).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", overlay.intent.getAction());
        // Clears the services already started so the next started service can only be the one the
        // overlay result triggers.
        shadowOf(TestSupport.app()).clearStartedServices();
        shadowOf(again).receiveResult(overlay.intent, Activity.RESULT_OK, null);
        // Granting the overlay permission restarts TopOverlayService.
        assertEquals(TopOverlayService.class.getName(), shadowOf(TestSupport.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void screenshotQualityDialogSetsFileTypeAndJpgQuality() throws Exception {
        SettingsActivity activity = TestSupport.firstRun();
        click(activity, "ScreenshotQuality");
        Dialog dialog = ShadowDialog.getLatestDialog();
        RadioButton png = dialog.findViewById(R.id.radioButtonPNG);
        SeekBar quality = dialog.findViewById(R.id.seekBarQuality);
        // With no stored choice the dialog opens on JPG at quality 50.
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioButtonJPG)).isChecked());
        assertEquals(50, quality.getProgress());
        png.performClick();
        // Choosing PNG disables the quality bar, because quality applies only to JPG.
        assertFalse(quality.isEnabled());
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        // PNG is stored as 1; the default of 2 passed here differs, so the assertion fails if
        // nothing is written.
        assertEquals(1, prefs().getInt("ScreenshotFiletype", 2));
        assertEquals(str(R.string.png), pref(activity, "ScreenshotQuality").getSummary().toString());

        click(activity, "ScreenshotQuality");
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.radioButtonJPG).performClick();
        quality = dialog.findViewById(R.id.seekBarQuality);
        assertTrue(quality.isEnabled());
        quality.setProgress(80);
        // The label follows the bar as it moves, and the summary later shows the same value as
        // "JPG (80%)".
        assertEquals("80%", ((TextView) dialog.findViewById(R.id.textViewQuality)).getText().toString());
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(str(R.string.jpg) + " (80%)", pref(activity, "ScreenshotQuality").getSummary().toString());
        // cancel keeps the stored type and quality
        click(activity, "ScreenshotQuality");
        ShadowDialog.getLatestDialog().findViewById(R.id.radioButtonPNG).performClick();
        TestSupport.press(DialogInterface.BUTTON_NEGATIVE);
        // After cancel the stored type is still 2, the value the JPG choice wrote, and the quality
        // stays 80, so the PNG click inside the cancelled dialog changed nothing.
        assertEquals(2, prefs().getInt("ScreenshotFiletype", 0));
        assertEquals(80, prefs().getInt("JpgQuality", 0));
    }

    /** Opens backup (0) or restore (1) from the backup and restore preference, with these names. */
    private static void backupOrRestore(SettingsActivity activity, int choice, String folder, String file) {
        // The backup and restore preference first shows a list; the chosen item opens a dialog
        // with folder and file name fields, and the positive press runs the chosen job.
        click(activity, SettingsActivity.prefKeys[SettingsActivity.BACKUP_RESTORE]);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(choice);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editFolderName)).setText(folder);
        ((EditText) dialog.findViewById(R.id.editFilename)).setText(file);
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void backupWritesSettingsWithoutLicenceKeysAndRestoreBringsThemBack() throws Exception {
        SettingsActivity activity = TestSupport.firstRun();
        // Dismisses the licence dialog shown on first run before the licence state is changed.
        pressOn(licenceDialog(), DialogInterface.BUTTON_NEGATIVE);
        TestSupport.license(LicenseManager.LicenseState.TrialLicenseValid);
        prefs().edit().putInt("JpgQuality", 70).commit();
        backupOrRestore(activity, 0, "BackButton", "settings.txt");
        assertEquals(str(R.string.backup_success), ShadowToast.getTextOfLatestToast());
        File file = new File(storage.getRoot(), "BackButton/settings.txt");
        String text = new String(Files.readAllBytes(file.toPath()));
        // Each setting is written as a line of key, a type field and the value, separated by '!'
        // and ended by '\r'; an int of 70 becomes "JpgQuality!1!70".
        assertTrue(text.contains("JpgQuality!1!70\r"));
        // Gesture bindings are saved too, as keys starting with "_g" whose values are split by
        // '|'.
        assertTrue(text.contains("_g0!JB|2|1\r"));
        // No line may start with any of these keys followed by '!', so the licence entries stored
        // under them never reach the backup file.
        for (String line : text.split("\r"))
            for (String key : new String[] {"a", "b", "c", "d", "i", "z10"})
                assertFalse(line, line.startsWith(key + "!"));

        prefs().edit().putInt("JpgQuality", 20).commit();
        // Changing the quality and clearing the gesture map make the restore visible: both must
        // come back from the file.
        activity.getSharedPreferences("gesture_action_map", 0).edit().clear().commit();
        backupOrRestore(activity, 1, "BackButton", "settings.txt");
        assertEquals(str(R.string.restore_success), ShadowToast.getTextOfLatestToast());
        assertEquals(70, prefs().getInt("JpgQuality", 0));
        assertEquals(str(R.string.jpg) + " (70%)", pref(activity, "ScreenshotQuality").getSummary().toString());
        // Restoring rebuilds the bindings from the file, giving nine again.
        assertEquals(9, AppInitializer.count());
        // A successful job remembers the file name so the dialog can offer it next time.
        assertEquals("settings.txt", prefs().getString("backup_filename", ""));
    }

    @Test
    public void restoreFromAMissingFileOrBackupWithoutAFileNameFailsAndBadLinesAreSkipped() throws Exception {
        SettingsActivity activity = TestSupport.firstRun();
        prefs().edit().putInt("JpgQuality", 30).commit();
        // A missing file gives a failure dialog and leaves every setting, the nine bindings and
        // the remembered file name untouched.
        backupOrRestore(activity, 1, "BackButton", "missing.txt");
        assertNotNull(shownWith(str(R.string.restore_failed)));
        assertEquals(30, prefs().getInt("JpgQuality", 0));
        assertEquals(9, AppInitializer.count());
        assertFalse(prefs().contains("backup_filename"));

        // A blank file name makes the backup fail, and a failed job stores no file name.
        backupOrRestore(activity, 0, "BackButton", " ");
        assertNotNull(shownWith(str(R.string.backup_failed)));
        assertFalse(prefs().contains("backup_filename"));

        // a hand-edited file: bad lines are skipped, the good ones restored
        File folder = storage.newFolder("Edited");
        Files.write(new File(folder, "edited.txt").toPath(),
                "JpgQuality!1!high\r\rRecognitionTimeout!1!900\r_ap9x!y\r_g0!G|3|0\r".getBytes());
        backupOrRestore(activity, 1, "Edited", "edited.txt");
        assertEquals(str(R.string.restore_success), ShadowToast.getTextOfLatestToast());
        // JpgQuality keeps 30 because its line was skipped, not reset to a default.
        assertEquals(30, prefs().getInt("JpgQuality", 0));
        assertEquals(900, prefs().getInt("RecognitionTimeout", 0));
        // The restore replaced all nine existing bindings with the one in the file.
        assertEquals(1, AppInitializer.count());
    }

    @Test
    public void uninstallRemovesDeviceAdminAndOpensTheSystemUninstallScreen() throws Exception {
        SettingsActivity activity = TestSupport.firstRun();
        DevicePolicyManager dpm = activity.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(activity, AdminReceiver.class);
        // Admin is made active first so the test can show that uninstall removes it before leaving
        // for the system screen.
        shadowOf(dpm).setActiveAdmin(admin);
        click(activity, "Uninstall");
        pressOn(shownWith(str(R.string.confirm_uninstall)), DialogInterface.BUTTON_POSITIVE);
        // The admin is removed before Intent.ACTION_DELETE is sent; while admin is active the
        // package cannot be removed.
        assertFalse(dpm.isAdminActive(admin));
        ShadowActivity.IntentForResult delete = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_DELETE, delete.intent.getAction());
        // The data URI names this app's own package, so the system screen offers to uninstall only
        // this app.
        assertEquals("package:com.prineria.backbutton", delete.intent.getDataString());
    }

    @Test
    public void helpShowsUsageTipsEulaAndAboutWithVersionAndWhatsNew() throws Exception {
        SettingsActivity activity = TestSupport.firstRun();
        click(activity, SettingsActivity.prefKeys[SettingsActivity.USAGE_TIPS]);
        Intent tips = shadowOf(activity).getNextStartedActivity();
        assertEquals(UsageTipsActivity.class.getName(), tips.getComponent().getClassName());
        UsageTipsActivity tipsScreen = Robolectric.buildActivity(UsageTipsActivity.class, tips).setup().get();
        // Opened from settings, the tips screen hides this view.
        assertEquals(View.GONE, tipsScreen.findViewById(R.id.textView61).getVisibility());

        click(activity, SettingsActivity.prefKeys[SettingsActivity.EULA]);
        AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.eula_title), shadowOf(eula).getTitle().toString());
        // Shown from settings the EULA is only for reading: its accept button is hidden.
        assertEquals(View.GONE, eula.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());

        click(activity, SettingsActivity.prefKeys[SettingsActivity.ABOUT]);
        Dialog about = ShadowDialog.getLatestDialog();
        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        // The about dialog shows versionName as read from the package manager.
        assertEquals(version, ((TextView) about.findViewById(R.id.textViewVersion)).getText().toString());
        about.findViewById(R.id.textViewWhatsnew).performClick();
        assertNotNull(shownWith(str(R.string.whatsnew_content)));
    }

    @Test
    public void rateOtherAppsShareAndFeedbackSendTheirIntents() throws Exception {
        SettingsActivity noStore = TestSupport.firstRun();
        Preference rate = pref(noStore, SettingsActivity.prefKeys[SettingsActivity.RATE]);
        // With no Play Store installed, the rate item becomes a video demo link and the other-apps
        // item is left out.
        assertEquals(str(R.string.video_demo), rate.getTitle().toString());
        assertNull(pref(noStore, "OurOtherApps"));
        click(noStore, rate.getKey());
        assertTrue(shadowOf(noStore).getNextStartedActivity().getDataString().startsWith("http"));
        // the screen is left (its billing connection goes with it); later it is opened on a phone with the Play Store
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(noStore);
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        shadowOf(TestSupport.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.android.vending"), store);
        SettingsActivity activity = TestSupport.startApp();
        click(activity, SettingsActivity.prefKeys[SettingsActivity.RATE]);
        // With the store present, rating uses a market URI for this package instead of a web link.
        assertEquals("market://details?id=com.prineria.backbutton", shadowOf(activity).getNextStartedActivity().getDataString());
        click(activity, "OurOtherApps");
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://search"));
        click(activity, SettingsActivity.prefKeys[SettingsActivity.SHARE]);
        // Sharing goes through a chooser; the real ACTION_SEND intent is carried as its
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.prineria.backbutton", share.getStringExtra(Intent.EXTRA_TEXT));
        // feedback waits for billing to connect again, then sends the e-mail
        assertFalse(LicenseManager.getInstance().isBillingActive());
        click(activity, SettingsActivity.prefKeys[SettingsActivity.EMAIL]);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail goes to the address returned by BackButtonHelper.getName(61), and the subject
        // begins with the app name and a space.
        assertEquals(BackButtonHelper.getName(61), mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(str(R.string.app_name) + " "));
    }

    /**
     * Finds the licence dialog by its status view, since its text depends on the licence state.
     */
    private static Dialog licenceDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog.findViewById(R.id.textViewLicenseStatus) != null) return dialog;
        return null;
    }

    @Test
    public void licencePreferenceOpensTheLicenceDialogAndARestrictedLicenceShowsItOnResume() throws Exception {
        SettingsActivity activity = TestSupport.firstRun();
        pressOn(licenceDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Once dismissed, the licence dialog stays closed until something opens it again.
        assertNull(licenceDialog());
        click(activity, SettingsActivity.prefKeys[SettingsActivity.LICENSE]);
        pressOn(licenceDialog(), DialogInterface.BUTTON_NEGATIVE);

        TestSupport.license(LicenseManager.LicenseState.TrialLicenseValid);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
        // With a valid trial licence, resuming the screen shows no licence dialog.
        assertNull(licenceDialog());
        TestSupport.license(LicenseManager.LicenseState.NoLicense);
        // Switching to NoLicense brings the dialog up at once; after it is dismissed, the next
        // resume shows it again, so a restricted licence cannot be waved away for good.
        pressOn(licenceDialog(), DialogInterface.BUTTON_NEGATIVE);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
        assertNotNull(licenceDialog());
    }
}

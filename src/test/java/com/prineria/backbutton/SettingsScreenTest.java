/*
 * Checks each settings screen job from a cold start: the EULA and what-new dialogs, the side bar
 * switch, the sliders and lists that reach the running overlays, and picking or clearing gallery
 * images. Rows are driven through the real preference fragment: click taps a row, slide and choose
 * work its dialog, and TestSupport.press answers the latest dialog. Each test then reads the
 * result back from SharedPreferences or, by reflection, from the static TopOverlayService
 * managers. Those statics outlive a test, so the teardown destroys the service and resets the
 * process state before the next test starts.
 */
package com.prineria.backbutton;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen's jobs (S1-S8), each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    @After
    public void stopServices() {
        // The service is destroyed by hand so that its windows and static managers do not leak
        // into the next test; newProcess then resets the rest of the app's static state.
        if (TopOverlayService.instance != null) TopOverlayService.instance.onDestroy();
        TestSupport.newProcess();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(TestSupport.app());
    }

    private static PreferenceFragment screen(Activity activity) {
        // The settings fragment is the one placed in the activity's content view, which is where
        // findPreference lookups must go.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference row, as the list of the settings screen does. */
    private static void click(Activity activity, String key) {
        Preference preference = screen(activity).findPreference(key);
        // Passing the fragment's own PreferenceScreen is how the list would deliver the tap; the
        // main looper is idled afterwards so that dialogs and other posted work actually run.
        preference.performClick(screen(activity).getPreferenceScreen());
        ShadowLooper.idleMainLooper();
    }

    /** Opens a slider preference's dialog and drags it to the value; the dialog stays open. */
    private static void slide(Activity activity, String key, int value) {
        click(activity, key);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The seek bar's progress is an offset from the minimum that the dialog shows, so the
        // target value is shifted by it; with a shown minimum of 10, a value of 30 becomes
        // progress 20.
        int min = Integer.parseInt(((TextView) dialog.findViewById(R.id.min_value)).getText().toString());
        ((SeekBar) dialog.findViewById(R.id.seek_bar)).setProgress(value - min);
    }

    /** Opens a list preference's dialog and picks the item. */
    private static void choose(Activity activity, String key, int item) {
        click(activity, key);
        // Only AlertDialog shadows can click a list item, so this assumes the row opens a list
        // dialog; the looper is idled so the choice reaches the preference and its listeners.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    private static String title(Dialog dialog) {
        return String.valueOf(shadowOf((android.app.AlertDialog) dialog).getTitle());
    }

    private static int count(String title) {
        int n = 0;
        // getShownDialogs keeps every dialog shown during the test, including dismissed ones, so
        // this count proves how many times a dialog appeared, not how many are open now.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (title.equals(title(dialog))) n++;
        return n;
    }

    private static Object field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }

    private static int background(View view) {
        // This assumes the view's background is a plain ColorDrawable and throws
        // ClassCastException otherwise; callers read its alpha with >>> 24.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** The gallery's part: a picked photo (a JPEG with its EXIF orientation) served by the media provider. */
    private static Uri galleryImage() throws Exception {
        File file = new File(TestSupport.app().getCacheDir(), "photo.jpg");
        // ImageIO is used because the test runs on the JVM; the photo is 40 by 80 RGB pixels,
        // taller than it is wide.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 80, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // An explicit normal orientation tag is written so the app's EXIF read finds a value and
        // must apply no rotation.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
        exif.saveAttributes();
        final String path = file.getAbsolutePath();
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
                // Only the id 1 yields a row with the file path; any other id gets an empty
                // cursor, which is how imageUnknownToTheGalleryChangesNothing fakes a photo the
                // gallery does not know.
                if (uri.getLastPathSegment().equals("1")) cursor.addRow(new Object[] {path});
                return cursor;
            }
            @Override public String getType(Uri uri) { return "image/jpeg"; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        return Uri.parse("content://media/external/images/media/1");
    }

    /** Answers the image picker the activity started with the picked image. */
    private static void pick(Activity activity, Uri image) {
        // This consumes the activity's pending start-for-result, so it must follow the click that
        // opens the picker; the action check fails if something other than ACTION_PICK was
        // started.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));
    }

    @Test
    public void firstRunShowsEulaAcceptSetsDefaultBindingsStartsBarAndShowsLicenceDeclineFinishes() throws Exception {
        // On a first start the EULA is shown; declining must finish the activity and start no
        // service.
        SettingsActivity declined = TestSupport.startApp();
        assertEquals("End user licence agreement", title(ShadowDialog.getLatestDialog()));
        TestSupport.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(declined.isFinishing());
        assertNull(shadowOf(TestSupport.app()).getNextStartedService());

        TestSupport.startApp();
        // Both EULA dialogs are counted because dismissed dialogs stay in the shown list; the
        // second start shows it again because the decline recorded no acceptance.
        assertEquals(2, count("End user licence agreement"));
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(9, AppInitializer.count());
        assertEquals(TopOverlayService.class.getName(), shadowOf(TestSupport.app()).getNextStartedService().getComponent().getClassName());
        // After acceptance the licence manager dialog appears exactly once.
        assertEquals(1, count(TestSupport.app().getString(R.string.license_manager)));
        assertFalse(prefs().getBoolean("FreshInstall", true));
        // The started service must actually be created before the side bar manager exists.
        TestSupport.runStartedServices();
        assertNotNull(TopOverlayService.sideBarManager);
    }

    @Test
    public void whatsNewShowsOnceAfterAnUpgrade() throws Exception {
        // an install of an earlier version: EULA accepted, its version stored, this version's notice never shown
        prefs().edit().putBoolean("FreshInstall", false).putInt("VersionCode", 0).commit();
        String caption = TestSupport.app().getString(R.string.whatsnew_caption);
        TestSupport.startApp();
        // The what's-new caption must appear once on the first start after the upgrade.
        assertEquals(1, count(caption));
        // The licence dialog from the first start is disposed before starting again.
        LicenseDialog.dispose();
        TestSupport.startApp();
        // The count still includes the first notice, so a value of 1 means the second start showed
        // nothing new.
        assertEquals(1, count(caption));
    }

    @Test
    public void sideBarSwitchStartsAndStopsTheOverlayService() throws Exception {
        SettingsActivity activity = TestSupport.firstRun();
        // The first click switches the row on: the overlay service starts and "start" is stored as
        // true; the second click stops the service through stopSelf and stores false.
        click(activity, "n90");
        assertEquals(TopOverlayService.class.getName(), shadowOf(TestSupport.app()).getNextStartedService().getComponent().getClassName());
        assertTrue(prefs().getBoolean("start", false));
        click(activity, "n90");
        assertTrue(shadowOf(TopOverlayService.instance).isStoppedBySelf());
        assertFalse(prefs().getBoolean("start", true));
    }

    @Test
    public void sideBarSlidersPreviewOnTheRunningBarAndCancelRestores() throws Exception {
        SettingsActivity activity = TestSupport.firstRun();
        SideBar bar = TopOverlayService.sideBarManager;
        View view = (View) field(bar, "sideBarView");
        int before = background(view);
        // The dialog is still open, so the bar previews the new transparency at once: 255 - 20 *
        // 2.55 = 204, the same mapping the launcher check uses.
        slide(activity, "n84", 20);
        assertEquals(204, background(view) >>> 24);
        TestSupport.press(DialogInterface.BUTTON_NEGATIVE);
        // Cancelling restores the bar's colour and leaves n84 stored as 50 or absent, since 50 is
        // also the fallback.
        assertEquals(before, background(view));
        assertEquals(50, prefs().getInt("n84", 50));

        slide(activity, "DistanceFromEdge", 30);
        // The edge distance is previewed directly in the window's layout x while the slider is
        // still open, and stored only after OK.
        assertEquals(30, ((WindowManager.LayoutParams) view.getLayoutParams()).x);
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(30, prefs().getInt("DistanceFromEdge", 0));

        slide(activity, "n101", 300);
        assertEquals(300, view.getLayoutParams().height);
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(300, prefs().getInt("n101", 0));
    }

    @Test
    public void sideBarBehaviourSettingsReachTheRunningBar() throws Exception {
        SettingsActivity activity = TestSupport.firstRun();
        SideBar bar = TopOverlayService.sideBarManager;
        // Picking item 0 of n89 must leave the gesture recognizer with four sectors.
        choose(activity, "n89", 0);
        assertEquals(4, ((java.util.List<?>) field(field(bar, "gestureRecognizer"), "sectors")).size());
        slide(activity, "n105", 0);
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        // A value of 0 for n105 removes the long-press detector altogether instead of setting a
        // zero delay.
        assertNull(field(bar, "longPressDetector"));
        slide(activity, "RecognitionTimeout", 2500);
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2500, (int) (Integer) field(bar, "recognitionTimeout"));
        choose(activity, "ShowGestureRecognitionError2", 0);
        assertEquals(0, (int) (Integer) field(bar, "errorMode"));
        choose(activity, "TouchFeedback", 2);
        // This list stays open after the pick and only takes effect once the positive button
        // confirms it.
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue((Boolean) ReflectionHelpers.getStaticField(SideBar.class, "tapHapticFeedback"));
        click(activity, "ShiftUpWhenUsingKeyboard");
        // Toggling the keyboard row must clear FLAG_ALT_FOCUSABLE_IM on the bar's window.
        assertEquals(0, ((WindowManager.LayoutParams) field(bar, "layoutParams")).flags & WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        click(activity, "MaintainSameVerticalPosition");
        assertTrue((Boolean) field(bar, "maintainVerticalPosition"));
        click(activity, "DistinguishLongShortswipe");
        // The swipe-length switch lives in a static of SwipeDirectionDetector, not on the bar.
        assertFalse(SwipeDirectionDetector.enabled);
    }

    @Test
    public void sideBarBackgroundImagePickedAndCleared() throws Exception {
        SettingsActivity activity = TestSupport.firstRun();
        Uri image = galleryImage();
        click(activity, "n94");
        // The n94 row first offers a dialog whose negative button goes on to the image picker.
        TestSupport.press(DialogInterface.BUTTON_NEGATIVE);
        pick(activity, image);
        // The stored value is the file path returned by the media provider.
        assertTrue(prefs().getString("n94", "").endsWith("photo.jpg"));
        assertNotNull(field(TopOverlayService.sideBarManager, "sideBarImage"));

        click(activity, "n94");
        // Item 1 of the same row's list clears the image, leaving an empty string and no bitmap on
        // the bar.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("", prefs().getString("n94", "x"));
        assertNull(field(TopOverlayService.sideBarManager, "sideBarImage"));
    }

    @Test
    public void appLauncherSettingsReachTheLauncher() throws Exception {
        SettingsActivity activity = TestSupport.firstRun();
        slide(activity, "n79", 40);
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        // Slider 40 maps to alpha 255 - 40 * 2.55 = 153 on the launcher's root view.
        assertEquals((int) (255.0 - 40 * 2.55), background((View) field(TopOverlayService.menuOverlay, "rootView")) >>> 24);
        slide(activity, "AppLauncherAutoCloseDelay", 300);
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(300, ((RepeatingTimer) field(TopOverlayService.menuOverlay, "autoCloseTimer")).delayMillis);
        click(activity, "n95");
        assertFalse((Boolean) field(TopOverlayService.menuOverlay, "showSwitcher"));
        AppLauncher old = TopOverlayService.menuOverlay;
        slide(activity, "NumberOfPages", 3);
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        // Changing the page count rebuilds the launcher, so the static now holds a new instance.
        assertNotSame(old, TopOverlayService.menuOverlay);
        assertEquals(3, (int) (Integer) field(TopOverlayService.menuOverlay, "pageCount"));

        Uri image = galleryImage();
        // Unlike n94, the n96 row goes straight to the picker, with no dialog in between.
        click(activity, "n96");
        pick(activity, image);
        assertTrue(prefs().getString("n96", "").endsWith("photo.jpg"));
        assertNotNull(field(AppLauncher.instance, "backgroundBitmap"));
    }

    @Test
    public void appSwitcherSettingsReachTheSwitcher() throws Exception {
        SettingsActivity activity = TestSupport.firstRun();
        AppSwitcherOverlay switcher = TopOverlayService.buttonOverlay;
        View root = (View) field(switcher, "rootView");
        click(activity, "n103");
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seekBarTransparency)).setProgress(0);
        assertEquals(0xff, background(root) >>> 24);
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        // n103 stores the whole colour int, alpha included, exactly as the switcher shows it.
        assertEquals(background(root), prefs().getInt("n103", 0));

        choose(activity, "IconAlignment", 0);
        assertEquals(0, (int) (Integer) field(switcher, "iconAlignment"));
        click(activity, "n106");
        assertTrue((Boolean) field(switcher, "shortSwipeCloseApp"));
        click(activity, "LongPressIconToManageApp");
        assertFalse((Boolean) field(switcher, "longPressManage"));
    }

    @Test
    public void imageUnknownToTheGalleryChangesNothing() throws Exception {
        SettingsActivity activity = TestSupport.firstRun();
        galleryImage();
        click(activity, "n94");
        TestSupport.press(DialogInterface.BUTTON_NEGATIVE);
        // Id 2 gets an empty cursor, so no path is found and both the preference and the bar stay
        // unchanged.
        pick(activity, Uri.parse("content://media/external/images/media/2"));
        assertEquals("", prefs().getString("n94", ""));
        assertNull(field(TopOverlayService.sideBarManager, "sideBarImage"));
    }
}

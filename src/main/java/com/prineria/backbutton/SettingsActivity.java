/*
 * Hosts the app's settings screen, along with static helpers and defaults that the rest of the app
 * reads through it. onCreate sizes the defaults from the display. On a fresh install it then shows
 * the agreement dialog; otherwise it calls initPreferences. initPreferences binds the preference
 * screen (directly below API 14, through SettingsFragment otherwise), starts the overlay service
 * and asks for missing permissions. bindPreferences fills summaries from SharedPreferences,
 * attaches click handlers and registers one change listener that pushes each edited value to the
 * live overlays held in TopOverlayService. Settings can be written to a text file on external
 * storage and read back, and permission and image-picker screens report back through
 * onActivityResult by request code.
 */
package com.prineria.backbutton;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Map;

/**
 * Implements SeekBarPreference.SeekBarListener so slider dialogs preview their value live on the
 * side bar. Implements LicenseManager.StatusListener so a restricted license state brings up the
 * license dialog.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity implements SeekBarPreference.SeekBarListener, LicenseManager.StatusListener {
	// preference keys
	/** The index of the transparency preference key in the array {@link #prefKeys} */
	public static final int ALPHA = 0;
	/** The index of the rate preference key in the array {@link #prefKeys} */
	public static final int RATE = 1;
	/** The index of the gestures preference key in the array {@link #prefKeys} */
	public static final int GESTURES = 2;
	/** The index of the auto stop list preference key in the array {@link #prefKeys} */
	public static final int AUTO_STOP_LIST = 3;
	/** The index of the accessibility preference key in the array {@link #prefKeys} */
	public static final int ACCESSIBILITY = 4;
	/** The index of the opacity preference key in the array {@link #prefKeys} */
	public static final int OPACITY = 5;
	/** The index of the usage tips preference key in the array {@link #prefKeys} */
	public static final int USAGE_TIPS = 6;
	/** The index of the show icon preference key in the array {@link #prefKeys} */
	public static final int SHOW_ICON = 7;
	/** The index of the height preference key in the array {@link #prefKeys} */
	public static final int HEIGHT = 8;
	/** The index of the email preference key in the array {@link #prefKeys} */
	public static final int EMAIL = 9;
	/** The index of the swipe direction preference key in the array {@link #prefKeys} */
	public static final int SWIPE_DIRECTION = 10;
	/** The index of the enable layout preference key in the array {@link #prefKeys} */
	public static final int ENABLE_LAYOUT = 11;
	/** The index of the button size preference key in the array {@link #prefKeys} */
	public static final int BUTTON_SIZE = 12;
	/** The index of the auto stop list check interval preference key in the array {@link #prefKeys} */
	public static final int AUTO_STOP_LIST_CHECK_INTERVAL = 13;
	/** The index of the about preference key in the array {@link #prefKeys} */
	public static final int ABOUT = 14;
	/** The index of the background image preference key in the array {@link #prefKeys} */
	public static final int BACKGROUND_IMAGE = 15;
	/** The index of the toggle application preference key in the array {@link #prefKeys} */
	public static final int TOGGLE_APPLICATION = 16;
	/** The index of the application launcher background image preference key in the array {@link #prefKeys} */
	public static final int APP_LAUNCHER_BACKGROUND_IMAGE = 17;
	/** The index of the buttons location preference key in the array {@link #prefKeys} */
	public static final int BUTTONS_LOCATION = 18;
	/** The index of the license preference key in the array {@link #prefKeys} */
	public static final int LICENSE = 19;
	/** The index of the lock screen preference key in the array {@link #prefKeys} */
	public static final int LOCK_SCREEN = 20;
	/** The index of the layout preference key in the array {@link #prefKeys} */
	public static final int LAYOUT = 21;
	/** The index of the width preference key in the array {@link #prefKeys} */
	public static final int WIDTH = 22;
	/** The index of the share preference key in the array {@link #prefKeys} */
	public static final int SHARE = 23;
	/** The index of the app switcher color preference key in the array {@link #prefKeys} */
	public static final int APP_SWITCHER_COLOR = 24;
	/** The index of the hide on fullscreen preference key in the array {@link #prefKeys} */
	public static final int HIDE_ON_FULLSCREEN = 25;
	/** The index of the long press delay preference key in the array {@link #prefKeys} */
	public static final int LONG_PRESS_DELAY = 26;
	/** The index of the short swipe close app preference key in the array {@link #prefKeys} */
	public static final int SHORT_SWIPE_CLOSE_APP = 27;
	/** The index of the backup and restore preference key in the array {@link #prefKeys} */
	public static final int BACKUP_RESTORE = 28;
	/** The index of the icon opacity preference key in the array {@link #prefKeys} */
	public static final int ICON_OPACITY = 29;
	/** The index of the EULA preference key in the array {@link #prefKeys} */
	public static final int EULA = 30;
	/** The index of the auto check preference key in the array {@link #prefKeys} */
	public static final int AUTO_CHECK = 31;

	/**
	 * Stores the keys of the preferences. 
	 * */
	public static String[] prefKeys = new String[32];

	// Filled when the class loads, so that whatever reads the keys first, in any process, finds them.
	static {
		// initialize preference keys
		for ( int i = 0; i <= 31; ++ i ){
			// Index i maps to name number i + 79, so ALPHA (0) reads name 79 and AUTO_CHECK (31)
			// reads name 110; the index constants above and this offset must stay in step.
			prefKeys[i] = BackButtonHelper.getName(i + 79);
		}
	}

	// package name
	public static String packageName = "com.prineria.backbutton";

	// resource string
	private Resources resources;
	// shared preferences
	private SharedPreferences prefs;
	// default button size
	public static int defaultButtonSize;
	// default side bar width
	public static int defaultSideBarWidth;
	// default side bar height
	public static int defaultSideBarHeight;
	// default opacity
	public static int defaultOpacity;
	// default transparency
	public static int defaultTransparency;
	// sensitivity warning threshold
	public static int sensitivityWarningThreshold;
	// default sensitivity
	public static float defaultSensitivity;
	// default gesture recognition sensitivity (1..100), the whole part of defaultSensitivity
	public static int defaultRecognitionSensitivity;
	// screen metrics
	public static DisplayMetrics screenMetrics;
	// lock screen permission
	private static boolean lockScreenPermitted;

	// initialize display metrics only once
	public static boolean metricsInitialized;

	// pixels per millimeter
	public static float pixelsPerMm;

	// minimum value of slider
	public static int minSliderValue;
	// maximum value of slider
	public static int maxSliderValue;

	// maximum screen dimension
	public static int maxScreenDimension;
	// maximum distance from edge
	public static int maxDistanceFromEdge;

	// default recognition timeout
	public static int defaultRecognitionTimeout;
	// default long press delay
	public static int defaultLongPressDelay;
	// default app launcher auto close delay
	public static int defaultAutoCloseDelay;
	// default color for the application switcher background
	public static int defaultAppSwitcherColor;
	// default app switcher background transparency
	public static int defaultAppSwitcherTransparency;
	// default side bar icon opacity
	public static int defaultIconOpacity;
	
	// default distance from screen edge
	public static int defaultDistanceFromEdge;

	public static boolean inPhoneCall;
	
	// static reference of instance
	public static SettingsActivity instance;

	// preference category
	private PreferenceCategory helpCategory;
	/**
	 * Together with helpCategory, these are the parents from which bindPreferences removes entries
	 * that do not apply, such as the usage access entry when recents are disabled.
	 */
	private PreferenceCategory appSwitcherCategory;
	private PreferenceCategory permissionCategory;
	/**
	 * Preference key of the flag marking the what's-new notice as seen; a fresh install sets it
	 * immediately, so only existing installs that lack it see the notice.
	 */
	private static String whatsNewShownKey = "whatsnew_shown_3_2";

	// saved orientation
	private static int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	/**
	 * Set in onCreate for existing installs whose what's-new flag is not yet stored; when true the
	 * license dialog is shown on start.
	 */
	public static boolean showWhatsNew;

	// predefined preferences
    private Preference ratePref;
    private Preference gesturesPref;
    /**
     * These three are static so the static update*Summary methods can reach them without an
     * instance; onDestroy sets them back to null, and those methods return early when they are
     * null.
     */
    private static Preference autoStopListPref;
    private static Preference accessibilityPref;
    private static Preference lockScreenPref;
    private SeekBarPreference opacitySeekPref;
    private Preference feedbackEmailPref;
    private Preference sharePref;
    private ListPreference layoutPref;
    /**
     * Only one of these two is assigned: the checkbox by bindOldPlatformPreferences below API 14,
     * the switch by SettingsFragment otherwise; every use picks one by the same API check.
     */
    private CheckBoxPreference serviceEnabledPref;
    private SwitchPreference serviceSwitchPref;
    private SeekBarPreference buttonSizePref;
    private SeekBarPreference autoStopIntervalPref;
    private Preference aboutPref;
    private Preference backgroundImagePref;
    private CheckBoxPreference autoCheckPref;
    private CheckBoxPreference showIconPref;
    private CheckBoxPreference shortSwipeCloseAppPref;
    private CheckBoxPreference keepVerticalPositionPref;
    private CheckBoxPreference shiftUpKeyboardPref;
    private Preference launcherBackgroundPref;
    private Preference usageTipsPref;
    private Preference licensePref;
    private Preference ourOtherAppsPref;
    private CheckBoxPreference hideOnFullscreenPref;
    private ListPreference directionsPref;
    private ListPreference buttonsLocationPref;
    private ListPreference gestureErrorPref;
    private ListPreference iconAlignmentPref;
    private CheckBoxPreference topmostPref;
    private CheckBoxPreference toggleAppPref;
    private SeekBarPreference widthSeekPref;
    private SeekBarPreference heightSeekPref;
    private SeekBarPreference transparencyPref;
    private SeekBarPreference numberOfPagesPref;    
    private SeekBarPreference distanceFromEdgePref;
    private SeekBarPreference iconOpacitySeekPref;
    private Preference backupRestorePref;
    private CheckBoxPreference dragIconToEndAppPref;
    private CheckBoxPreference longPressManagePref;
    private CheckBoxPreference distinguishSwipePref;
    private SeekBarPreference recognitionTimeoutPref;
    private Preference eulaPref;
    private Preference screenshotQualityPref;
    private Preference uninstallPref;
    /**
     * Assigned only by SettingsFragment; restoreSettings writes restored touch feedback values
     * straight into it rather than through an editor.
     */
    private MultiSelectListPreference touchFeedbackPref;
    /**
     * Becomes true at the end of initPreferences; until then the ENABLE_LAYOUT listener branch
     * does not write the "start" flag.
     */
    private boolean prefsLoaded;

    private Preference appUsageAccessPref;
    /**
     * Cached result of the last checkUsageAccess call, read by checkPermissions and
     * updateUsageAccessSummary.
     */
    private static boolean usageAccessPermitted;
    /**
     * Set when the usage access settings screen is opened, so onResume re-checks the permission
     * once on return and then clears it.
     */
    private boolean awaitingUsageAccess;

    // preference listener
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    // backup and restore dialog
	private AlertDialog backupDialog;
	
	// colors
    private ColorPickerPreference colorPref;

	// long press delay
	private SeekBarPreference longPressDelayPref;
	private SeekBarPreference autoCloseDelayPref;

	/**
	 * The LicenseManager singleton if one exists, otherwise one created in onCreate or on
	 * agreement acceptance; it also carries the sideBar used by the auto stop list code.
	 */
	private LicenseManager overlayManager;
	// feedback email is sent once billing becomes available
	private boolean pendingFeedbackEmail;

	
	/**
	 * File type 1 shows the png label. Any other value, including the default 2, shows the jpg
	 * label with its quality: quality 50 gives the jpg label followed by "(50%)", because "%%" in
	 * the format prints a single percent sign.
	 */
	private void updateScreenshotSummary(){
		int fileType = prefs.getInt("ScreenshotFiletype", 2);
		int jpgQuality = prefs.getInt("JpgQuality", 50);
		String summary = fileType == 1 ? resources.getString(R.string.png) : String.format("%s (%s%%)", resources.getString(R.string.jpg), jpgQuality);
		screenshotQualityPref.setSummary(summary);
	}
	
	/**
	 * Returns true when there is no service or menu overlay to check, so a permission request
	 * follows only when an existing overlay window failed to attach.
	 */
	private boolean isOverlayReady(){
		if ( TopOverlayService.instance == null || TopOverlayService.menuOverlay == null ) return true;
		return TopOverlayService.menuOverlay.isWindowAttached();
	}
	
	/**
	 * Explains the missing draw-over-apps permission in a dialog and opens the system overlay
	 * permission screen only if the user proceeds.
	 */
	private void requestOverlayPermission(){
		new CheckBoxDialog(this, new CheckBoxDialog.CheckBoxDialogListener(){
			@Override
			public void onResult(boolean positiveButtonPressed, boolean checked) {
				if ( positiveButtonPressed ){
					Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
					// Request code 15 brings control back to onActivityResult, which restarts the
					// overlay service so the new permission takes effect.
					startActivityForResult(intent, 15);				
				}
			}
		}, R.string.requesting_permission, R.string.draw_over_other_app_not_permitted, -1, R.string.proceed, R.string.close, false).show();
	}
	
	/**
	 * Converts the value in dp to the value in pixels using the horizontal density
	 */
	public static float dpToPixelsX(int dp){
		// Scales by the physical horizontal dpi rather than the density bucket: at xdpi 320, 40 dp
		// gives 40 / 160 * 320 = 80 px. Like dpToPx, it needs initDisplayMetrics to have run,
		// since screenMetrics is null before that.
		return dp / 160.0f * screenMetrics.xdpi;
	}

	/**
	 * Converts the value in dp to pixels using the display density
	 */
	public static float dpToPx(int dp){
		// Uses the logical density, which can differ from dpToPixelsX on the same device: with
		// density 2.625 and xdpi 403, 40 dp is 105 px here but about 100.75 px there.
		return dp * screenMetrics.density;
	}

	/**
	 * Truncates toward zero, so 10 dp at density 1.5 gives 15, while 3 dp gives 4 because the .5
	 * of 4.5 is dropped.
	 */
	public static int dpToPxInt(int dp){
		return (int) dpToPx(dp);
	}

	/**
	 * Rotates a bitmap by the given angle
	 */
	public static Bitmap rotateBitmap(Bitmap screenshot, float angle){
		// A null input returns null, so callers can pass a failed decode straight through.
		if ( screenshot == null ) return null;
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		// The final true enables filtering; for 90 or 270 degrees the returned bitmap has width
		// and height swapped.
		return Bitmap.createBitmap(screenshot, 0, 0, screenshot.getWidth(), screenshot.getHeight(), matrix, true);
	}

	/**
	 * Loads a bitmap from a file and rotates it according to its EXIF orientation
	 * */
	public static Bitmap loadRotatedBitmap(String screenshotFilename){
		Bitmap screenshot = null;
		try{
			// An empty or null name returns null before any decoding is tried.
			if ( screenshotFilename == null || screenshotFilename.length() == 0 ) return null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 2 halves each side, so a 1080x1920 image decodes to 540x960, a
			// quarter of the pixels.
			options.inSampleSize = 2;
			screenshot = BitmapFactory.decodeFile(screenshotFilename, options);
			ExifInterface exif;
			// The orientation is read from the file's EXIF data, not from the decoded bitmap; a
			// missing tag counts as normal and leaves the image unrotated.
			exif = new ExifInterface(screenshotFilename);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				screenshot = rotateBitmap(screenshot, 90f);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				screenshot = rotateBitmap(screenshot, 180f);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				screenshot = rotateBitmap(screenshot, 270f);
			}
		}
		catch (Exception exp){
			// Any failure, from a missing file to a decode error, yields null rather than a partly
			// processed bitmap.
			screenshot = null;
		}
		return screenshot;
	}

	/**
	 * Restores the original orientation
	 */
	public static void restoreOrientation(){
		// Does nothing when no settings screen exists. savedOrientation holds the value captured
		// before initPreferences forced portrait, or unspecified if it never did.
		if ( instance != null )
			instance.setRequestedOrientation(savedOrientation);
	}

	static void openAccessibilitySettings(Activity activity, int requestCode){
		// On API 26 and above the overlays are paused while the user is in the accessibility
		// screen; onActivityResult resumes them for request code 3.
		if ( ! isAccessibilityEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
			TopOverlayService.pauseOverlays();
		}
		activity.startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), requestCode);
	}

	/**
	 * Shows the permission explanation unless the user ticked do-not-show-again, which noLimit
	 * overrides. It needs a live settings screen because it reads prefs and resources through
	 * instance.
	 */
	public static void showAccessibilityWarning(final Activity activity, final int requestCode, boolean noLimit){
		if ( instance == null ) return;
		if ( ! noLimit && instance.prefs.getBoolean("AccessibilityWarningNotShowAgain", false) ) return;
		// On API 26 and above a second paragraph is appended to the same dialog text.
		String content = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? instance.resources.getString(R.string.no_accessibility_permission_content) + "\n\n" + instance.resources.getString(R.string.accessibility_not_permitted_api26) : instance.resources.getString(R.string.no_accessibility_permission_content);
		new CheckBoxDialog(activity, new CheckBoxDialog.CheckBoxDialogListener(){
			@Override
			public void onResult(boolean positiveButtonPressed, boolean checked) {
				// The checkbox state is stored whichever button closes the dialog, so unticking it
				// and pressing close allows future warnings again.
				if ( positiveButtonPressed ) openAccessibilitySettings(activity, requestCode);
				// save do not show again settings
				instance.prefs.edit().putBoolean("AccessibilityWarningNotShowAgain", checked).commit();
			}}, R.string.requesting_permission, content, R.string.do_not_show_again, R.string.proceed, R.string.close, false).show();
	}

	/**
	 * The body runs once per process; later calls with other metrics, for example after a
	 * rotation, leave every default unchanged.
	 */
	public static void initDisplayMetrics(DisplayMetrics dm){
		if ( ! metricsInitialized ){

			metricsInitialized = true;

			screenMetrics = dm;
			// The cast truncates before the value is stored in a float, so xdpi 320 gives 12.598
			// per mm, stored as 12.0.
			pixelsPerMm = (int) (screenMetrics.xdpi / 25.4);

			// Screens under 200 dpi get 43 dp, the listed large models 45 dp, and all others 40
			// dp; at xdpi 420 that last case gives 105 px.
			if ( screenMetrics.xdpi < 200.0f ){
				defaultButtonSize = (int) dpToPixelsX(43);
			}				
			else if ( isSamsungLarge() ){
				defaultButtonSize = (int) dpToPixelsX(45);
			}
			else{		
				defaultButtonSize = (int) dpToPixelsX(40);
			}
			// Side bar sizes use the vertical dpi and are already whole pixels, since dpToPixelsY
			// rounds down.
			defaultSideBarWidth = dpToPixelsY(55);
			defaultSideBarHeight = dpToPixelsY(110);
			defaultOpacity = 50;
			defaultTransparency = 0;
			defaultAppSwitcherTransparency = 30;
			defaultSensitivity = 43.99f;
			// Truncation keeps the whole part, so 43.99 becomes 43.
			defaultRecognitionSensitivity = (int) defaultSensitivity;
			defaultAppSwitcherColor = -1308594085;
			defaultIconOpacity = 72;
			defaultRecognitionTimeout = 1500;
			defaultLongPressDelay = 500;
			defaultDistanceFromEdge = 0;
			sensitivityWarningThreshold = 72;
			
			// Newer API levels get shorter launcher auto-close delays: 50 on API 24 and up, 100 on
			// 23, 150 on 21 and 22, 250 below.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ){
				defaultAutoCloseDelay = 50;
			}
			else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
				defaultAutoCloseDelay = 100;
			}
			else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
				defaultAutoCloseDelay = 150;
			}
			else{
				defaultAutoCloseDelay = 250;
			}

			// maximum slider value does not exceed half of the screen dimension
			maxSliderValue = Math.min(dm.widthPixels/2, dm.heightPixels/2);
			// Example at xdpi 420: 8 dp is 21 px, rounded down to 20. At xdpi 160 it is 8 px,
			// which is raised to the floor of 10.
			minSliderValue = (int) dpToPixelsX(8);

			// keep a minimum of 10px, rounded down to a multiple of 10
			minSliderValue = Math.max(10, minSliderValue / 10 * 10);

			// The larger side regardless of orientation. It is the upper bound of the width and
			// height sliders and is used by isSamsungHighRes.
			maxScreenDimension = Math.max(dm.heightPixels, dm.widthPixels);

			// With a 1080 px wide screen and an 80 px button this is 540 - 80 = 460. widthPixels
			// is the width in the orientation at the first call, so the bound depends on how the
			// device was held then.
			maxDistanceFromEdge = dm.widthPixels/2 - defaultButtonSize;

		}
	}

	/**
	 * Checks for lock screen permission, lock screen requires device admin permission.
	 * */
	public static boolean checkLockScreenPermission(Activity activity){
		// Stores the result in the static flag that updateLockScreenSummary and the lock screen
		// click handler read.
		lockScreenPermitted = BackButtonHelper.isAdminActive(activity);
		return lockScreenPermitted;
	}

	// Restores the settings from the backup file in the specified backup folder.
	private boolean restoreSettings(String backupFolderName, String backupFilename){

		// Returns false when the file cannot be read; nothing is committed in that case, because
		// all editors commit only after parsing ends.
		boolean restored = false;

		try{
			File folder = new File(Environment.getExternalStorageDirectory().toString() + "/" + backupFolderName);
			File file = new File(folder, backupFilename);
			FileInputStream fis = new FileInputStream(file);
			// Reads the whole file into a buffer of its length in one call; the text is decoded
			// with the platform default charset, as backupSettings encodes it.
			int size = (int)file.length();
			byte[] buffer = new byte[size];
			fis.read(buffer, 0, size);
			fis.close();

			// buffer contains the text to be restored
			String lines = new String(buffer);

			// get the preferences
	        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			SharedPreferences.Editor gestureEditor = getSharedPreferences("gesture_action_map", Context.MODE_PRIVATE).edit();
			SharedPreferences.Editor autoStopListEditor = getSharedPreferences("autostoplist", Context.MODE_PRIVATE).edit();
			// One editor per launcher page: page 0 uses the bare file name and page i appends i.
			// Each is cleared first, so pages absent from the backup end up empty.
			SharedPreferences.Editor[] appLauncherEditor = new SharedPreferences.Editor[AppLauncher.maxPages];
			for ( int i = 0; i < AppLauncher.maxPages; ++ i ){
				appLauncherEditor[i] = getSharedPreferences("applauncher_actions" + ( i == 0 ? "" : String.valueOf(i) ), Context.MODE_PRIVATE).edit();
				appLauncherEditor[i].clear();
			}

			// Gesture and auto stop list maps are replaced wholesale, while the default
			// preferences are not cleared, so keys missing from the backup keep their current
			// values.
			gestureEditor.clear();
			autoStopListEditor.clear();
			
			// License id and text are held back instead of written directly, so they are applied
			// together, and only under the rule below.
			int licenseKeyId = -1;
			String licenseKeyText = null;			
			
			// split to lines
			for (String  line: lines.split("\r")){
				try{
					// Lines end with a carriage return and fields are split on '!'. Ordinary
					// settings are key!type!value, and map entries are _<tag><key>!value. A line
					// that fails to parse, for example a missing field or a non-numeric number, is
					// dropped by the catch below without stopping the rest.
					String[] items = line.split("\\!");
					// A leading '_' marks a map entry: 'g' for gestures, 'a' for the launcher, and
					// any other tag (backups write 's') for the auto stop list.
					if ( items[0].charAt(0) == '_' ){
						if ( items[0].charAt(1) == 'g' ){ // gesture
							gestureEditor.putString( items[0].substring(2), items[1] );
						}
						else if ( items[0].charAt(1) == 'a' ){ // app launcher
							int page = 0;
							int offset = 2;
							// The page is the one character after 'p': "_ap3Name" gives '3' - 0x30
							// = 3 and key "Name". Without 'p' the entry goes to page 0.
							if ( items[0].charAt(2) == 'p' ){ // contains page information
								page = items[0].charAt(3) - 0x30;
								offset = 4;
							}
							String text = items[1];
							// convert actions that refer to the backbutton2 package
							if ( text.contains("prineria.backbutton2") ){
								// Actions stored under the backbutton2 package are rewritten to
								// this package. Example: "com.prineria.backbutton2.X" becomes
								// "com.prineria.backbutton.X". Only "n2" followed by '&' or
								// '.' is changed.
								text = text.replace("n2&", "n&").replace("n2.", "n.");
							}							
							appLauncherEditor[page].putString( items[0].substring(offset), text);
						}
						else { // auto stop list
							autoStopListEditor.putString( items[0].substring(2), items[1] );
						}
					}
					else{
						String valueType = items[1];
						// A line with only two fields restores an empty value: a boolean then
						// becomes false, while Integer.valueOf throws and the line is skipped.
						String key = items.length == 2 ? "" : items[2];
						if ( valueType.equals("0") ){ // boolean
							editor.putBoolean(items[0], Boolean.valueOf(key));
						}
						else if ( valueType.equals("1") ){ // integer
							if ( items[0].equals("a") ){
								// Key "a" is kept aside as the license id rather than written now.
								licenseKeyId = Integer.valueOf(key);
							}
							else{
								editor.putInt(items[0], Integer.valueOf(key));
							}
						}
						else if ( valueType.equals("2") ){ // string
							if ( items[0].equals("c") ){
								// Key "c" is kept aside as the license text rather than written
								// now.
								licenseKeyText = key;								
							}
							else{
								editor.putString(items[0], key);
							}
						}
						else if ( valueType.equals("3") ){ // float
							editor.putFloat(items[0], Float.valueOf(key));
						}
						else if ( valueType.equals("4") ){ // hash set - supported only after API 11
							if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ){
								HashSet<String> values = new HashSet<String>();
								// Each character becomes one set member, mirroring backupSettings,
								// which joins members with no separator: "ab" restores as {"a",
								// "b"}.
								for ( int i = 0; i < key.length(); ++ i ){
									values.add( key.substring(i, i+1) );
								}
								if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ){
									// The set goes to the touch feedback preference, which stores
									// it itself, instead of through the editor.
									touchFeedbackPref.setValues(values);
								}
							}
						}
					}
				}
				catch (Exception exp){
					// ignore invalid lines
				}
			}
			
			// set the license key only when no key is already entered
			boolean trialUpdated = false;
			// Both parts must be present. If a key is already stored, the backup's license is
			// ignored.
			if ( licenseKeyId != -1 && licenseKeyText != null ){
				if ( prefs.getString("c", "").length() == 0 ){
					editor.putInt("a", licenseKeyId);
					editor.putString("c", licenseKeyText);
					trialUpdated = true;
				}
			}			
			
			// write the changes to disk
			editor.commit();
			gestureEditor.commit();
			autoStopListEditor.commit();
			for ( int i = 0; i < AppLauncher.maxPages; ++ i ){
				appLauncherEditor[i].commit();
			}
			if ( trialUpdated ){
				if ( overlayManager != null ){
					// After a license is taken from the backup, the manager reloads its trial
					// state from the new values.
					overlayManager.restoreTrialState();
				}
			}
			
			restored = true;
		}
		catch ( Exception exp ){
		}
		return restored;
	}

	/**
	 * Saves the settings to a backup file
	 */
	public static boolean backupSettings(String backupFolderName, String backupFilename, Context context, boolean remainOnDefaultLocation){
		boolean backupSuccessful = false;
		try {

			StringBuilder sb = new StringBuilder();
			SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);

			// store well known values to the shared preferences
	        Editor defaultEditor = defaultPrefs.edit();
	        // Writes each of these settings back with its current value, or its default if unset,
	        // so that getAll below includes it and a restore reproduces the defaults computed on
	        // this device.
	        defaultEditor.putInt(prefKeys[BUTTON_SIZE], defaultPrefs.getInt(prefKeys[BUTTON_SIZE], SettingsActivity.defaultButtonSize));
	        defaultEditor.putInt(prefKeys[HEIGHT], defaultPrefs.getInt(prefKeys[HEIGHT], SettingsActivity.defaultSideBarHeight));
	        defaultEditor.putInt(prefKeys[WIDTH], defaultPrefs.getInt(prefKeys[WIDTH], SettingsActivity.defaultSideBarWidth));
	        defaultEditor.putInt("DistanceFromEdge", defaultPrefs.getInt("DistanceFromEdge", SettingsActivity.defaultDistanceFromEdge));
	        defaultEditor.putInt(prefKeys[OPACITY], defaultPrefs.getInt(prefKeys[OPACITY], SettingsActivity.defaultOpacity));	        
	        defaultEditor.putInt(prefKeys[ALPHA], defaultPrefs.getInt(prefKeys[ALPHA], 0));
	        defaultEditor.putInt("RecognitionTimeout", defaultPrefs.getInt("RecognitionTimeout", defaultRecognitionTimeout));
	        defaultEditor.putInt(prefKeys[ICON_OPACITY], defaultPrefs.getInt(prefKeys[ICON_OPACITY], SettingsActivity.defaultIconOpacity));
	        defaultEditor.putInt(prefKeys[LONG_PRESS_DELAY], defaultPrefs.getInt(prefKeys[LONG_PRESS_DELAY], defaultLongPressDelay));
	        defaultEditor.putInt(prefKeys[AUTO_STOP_LIST_CHECK_INTERVAL], defaultPrefs.getInt(prefKeys[AUTO_STOP_LIST_CHECK_INTERVAL], 0));
	        defaultEditor.putString(prefKeys[APP_LAUNCHER_BACKGROUND_IMAGE], defaultPrefs.getString(prefKeys[APP_LAUNCHER_BACKGROUND_IMAGE], ""));
	        defaultEditor.putInt("AppLauncherAutoCloseDelay", defaultPrefs.getInt("AppLauncherAutoCloseDelay", SettingsActivity.defaultAutoCloseDelay));	        
	        defaultEditor.putInt(prefKeys[APP_SWITCHER_COLOR], defaultPrefs.getInt(prefKeys[APP_SWITCHER_COLOR], SettingsActivity.defaultAppSwitcherColor));
	        defaultEditor.putInt("ScreenshotFiletype", defaultPrefs.getInt("ScreenshotFiletype", 2));
	        defaultEditor.putInt("JpgQuality", defaultPrefs.getInt("JpgQuality", 50));
	        defaultEditor.putInt("NumberOfPages", defaultPrefs.getInt("NumberOfPages", 1));
	        defaultEditor.commit();

	        Map<String, ?> settings = defaultPrefs.getAll();
	        for (Map.Entry<String, ? > setting : settings.entrySet()) {
	        	String key = setting.getKey();
	        	// The test below leaves bookkeeping, license and layout-state keys out of the
	        	// backup, so a restore cannot overwrite them.
	        	Object value = setting.getValue();
	        	// skip the following
	        	if ( key.equals("FreshInstall") 
	        			|| key.equals("VersionCode") 
	        			|| key.equals(TopOverlayService.serviceStartedKey) 
	        			|| key.equals("SideBarStart") 
	        			|| key.equals("start")
	        			|| key.equals("a")
	        			|| key.equals("b") 
	        			|| key.equals("c")
	        			|| key.equals("d")
	        			|| key.equals("i")
	        			|| key.equals("z10")
	        			|| key.equals("app_launcher_cols_count")
	        			|| key.equals("app_launcher_rows_count")
	        			|| key.equals("app_launcher_items_count")
	        			|| key.equals("app_launcher_items_count2")
	        			|| key.equals("LastActivePage")
	        			|| key.equals("AppLauncherBackgroundImage_r")
	        			|| key.equals("ns")
	        			|| key.equals("LastFrameBottomProtrait")
	        			|| key.equals("LastFrameBottomLandscape") ){
	        		continue;
	        	}
	        	if ( remainOnDefaultLocation ){
	        		if ( key.equals("a") ){
	        			if ( LicenseManager.getInstance().hasExtraLicense() && value.toString().equals("5") ){
	        			}
	        			else{
	        				continue;
	        			}        				
	        		}
	        		else if ( key.equals("c") ){
	        			LicenseManager manager = LicenseManager.getInstance();
	        			if ( ! manager.hasExtraLicense() ) continue;
	        			LicenseChecker licenseKey = new LicenseChecker( manager.getProductId(), value.toString(), manager.isAlternate() );
	        			if ( licenseKey.getStatus() == LicenseChecker.LicenseStatus.Valid ){
	        				value = licenseKey.getFormattedKey();
	        			}
	        		}
	        	}
	        	// Type codes: 0 boolean, 1 integer, 2 string, 3 float, 4 string set. Any other
	        	// type, such as long, keeps "5" and is left out.
	        	String valueType = "5";
	        	if ( value instanceof Boolean ){
	        		valueType = "0";
	        	}
	        	else if ( value instanceof Integer ){
	        		valueType = "1";
	        	}
	        	else if ( value instanceof String ){
	        		valueType = "2";
	        	}
	        	else if ( value instanceof Float ){
	        		valueType = "3";
	        	}
	        	else if ( value instanceof HashSet<?> ){
	        		// convert to string
	        		String str = "";
	        		// Members are joined with no separator, in iteration order, so the set
	        		// {"1","3"} may be written as "13".
	        		for ( Object item : (HashSet<?>) value ){
	        			str += (String) item;
	        		}
	        		value = str;
	        		valueType = "4";
	        	}	        	
	        	if ( ! valueType.equals("5") ){
		        	// Example: a boolean key K set to true becomes "K!0!true" followed by a
		        	// carriage return.
		        	sb.append( String.format("%s!%s!%s\r", key, valueType, value.toString()) );
	        	}
	        }
	        // gesture setting
	        settings = context.getSharedPreferences("gesture_action_map", Context.MODE_PRIVATE).getAll();
	        for (Map.Entry<String, ? > setting : settings.entrySet()) {
	        	// Gesture entries carry no type field: "_g" + key + "!" + value, always restored
	        	// as strings.
	        	sb.append( String.format("_g%s!%s\r", setting.getKey(), setting.getValue().toString()) );
	        }            

	        // app launcher
	        int numberOfPages = PreferenceManager.getDefaultSharedPreferences(context).getInt("NumberOfPages", 1);
	        // Only the configured number of pages is saved; launcher files beyond that count stay
	        // out of the backup.
	        for ( int i = 0; i < numberOfPages; ++ i ){
	        	String pageMarker = i == 0 ? "" : "p";
	        	String pageSuffix = i == 0 ? "" : String.valueOf(i);
	        	settings = context.getSharedPreferences("applauncher_actions" + pageSuffix, Context.MODE_PRIVATE).getAll();
	        	for (Map.Entry<String, ? > setting : settings.entrySet()) {
	        		// Page 0 has no marker; page 2 with key K becomes "_ap2K!value".
	        		sb.append( String.format("_a%s%s%s!%s\r", pageMarker, pageSuffix, setting.getKey(), setting.getValue().toString()) );
	        	}	        	
	        }

	        // auto stop list
	        settings = context.getSharedPreferences("autostoplist", Context.MODE_PRIVATE).getAll();
	        for (Map.Entry<String, ? > setting : settings.entrySet()) {
	        	// Auto stop list entries use the "_s" tag.
	        	sb.append( String.format("_s%s!%s\r", setting.getKey(), setting.getValue().toString()) );
	        }

            File dir = new File(Environment.getExternalStorageDirectory().toString() + "/" + backupFolderName );
			// mkdir creates only the last folder level and its result is ignored; if the folder
			// still does not exist, the stream below throws and the method returns false.
			dir.mkdir();
	        File file = new File(dir, backupFilename);
	        try
	        {
	            FileOutputStream f = new FileOutputStream(file);
	            try {
	                // getBytes uses the platform default charset, matching the new String(buffer)
	                // decode in restoreSettings.
	                byte[] bytes = sb.toString().getBytes();
	                f.write(bytes, 0, bytes.length);
	                f.flush();
	            }
	            finally {
	                f.close();
	            }
	            // Reached only after the bytes were written, flushed and the stream closed.
	            backupSuccessful = true;
	        }
	        catch (Exception e) 
	        {
	            // ignore unable to write to file exception 
	        }
		} catch (Exception exp) {
		}
		return backupSuccessful;
	}

	/**
	 * Rounds down: at ydpi 480, 110 dp gives 330 px.
	 */
	public static int dpToPixelsY(int dp){
		return (int) (dp / 160.0f * screenMetrics.ydpi);
	}

	/**
	 * The result returns through onActivityResult with requestCode; code 4 makes this screen
	 * re-check the admin state on return.
	 */
	static void requestDeviceAdmin(Activity activity, int requestCode){
		Intent intent = new Intent();
		intent.setAction( DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN );
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(activity, AdminReceiver.class));
		activity.startActivityForResult(intent, requestCode);
	}
	
    /**
     * Same pattern as the accessibility warning, with its own do-not-show-again key; proceeding
     * starts the device admin request.
     */
    public static void showLockScreenWarning(final Activity activity, final int requestCode, boolean noLimit) {
		if ( instance == null ) return;
    	if ( ! noLimit && instance.prefs.getBoolean("LockScreenWarningNotShowAgain", false) ) return;
		new CheckBoxDialog(activity, new CheckBoxDialog.CheckBoxDialogListener(){
			@Override
			public void onResult(boolean positiveButtonPressed, boolean checked) {
				if ( positiveButtonPressed ) requestDeviceAdmin(activity, requestCode);
				// save do not show again settings
				instance.prefs.edit().putBoolean("LockScreenWarningNotShowAgain", checked).commit();
			}}, R.string.requesting_permission, R.string.no_lock_screen_permission_content, R.string.do_not_show_again, R.string.proceed, R.string.close, false).show();    	
    }

    /**
     * Shows the End User Agreement dialog
     */
	private void showEula(final boolean readOnly){

		// readOnly shows only a close button. Otherwise, accepting completes setup and declining
		// closes the settings screen.
		AlertDialog.Builder builder  = new AlertDialog.Builder(this);

		builder.setTitle(R.string.eula_title);
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.eula_dialog, null);
		builder.setView(view);
		if ( readOnly ){
			builder.setNegativeButton(R.string.close, null);
		}			
		else{
			builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// On a fresh install onCreate skips the LicenseManager setup, so it is done
					// here once the agreement is accepted.
					if ( overlayManager == null ){	        
						overlayManager = new LicenseManager(SettingsActivity.this, SettingsActivity.this, 2);
					}
					else{
						overlayManager.attachActivity(SettingsActivity.this);
					}

					LicenseDialog.show(SettingsActivity.this);
					overlayManager.addListener(SettingsActivity.this);
					
					// start the background service
					startService(new Intent(SettingsActivity.this, TopOverlayService.class));         			        	
					// "start" is set before initPreferences so that its auto-start check sees the
					// service as enabled.
					prefs.edit().putBoolean("start", true).commit();
					initPreferences();       			    
					int versionCode = 0;
					try {
						versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
					} catch (Exception exp){
					}

					// Below API 23 the tip is shown from resource ids; from 23 on, a second tip
					// string is appended to it.
					if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ){
						DialogUtils.showDialog(SettingsActivity.this, R.string.usage_tips, R.string.startup_usage_tip, R.string.close, -1);
					}
					else{						
						DialogUtils.showDialog(SettingsActivity.this, resources.getString(R.string.usage_tips), resources.getString(R.string.startup_usage_tip) + resources.getString(R.string.startup_usage_tip2), resources.getString(R.string.close), null);
					}
					// FreshInstall is cleared only on acceptance, so a declined agreement shows
					// the dialog again on the next launch.
					Editor editor = prefs.edit();
					editor.putBoolean("FreshInstall", false);
					editor.putInt("VersionCode", versionCode);					
					editor.commit();
				}
			});
			builder.setNegativeButton(R.string.not_accept, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {      	        	
					finish();
				}
			});
			// Consumes every BACK key event so the dialog cannot be dismissed without choosing;
			// other keys pass through.
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// prevent the cancellation of dialog using the BACK button
					return (event.getKeyCode() == KeyEvent.KEYCODE_BACK);
				}
			});
		}			 

		AlertDialog dialog  = builder.create();
		dialog.show();
	}

	private boolean isScreenWidthChanged(DisplayMetrics dm){
		// Uses the shorter side, so rotating the device does not count as a change: 1080x1920 and
		// 1920x1080 both give 1080.
		int screenWidth = dm.widthPixels <= dm.heightPixels ? dm.widthPixels : dm.heightPixels;
       	int prevWidth = prefs.getInt("ScreenWidth", 0);       	
       	// 0 means no width has been stored yet, which counts as unchanged.
       	if ( prevWidth == 0 ) return false;
       	return prevWidth != screenWidth;
	}
	
	// show backup restore dialog
	private void showBackupDialog(final int titleResourceId){
		// title
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	// One dialog serves both directions; titleResourceId decides whether the positive button
    	// backs up or restores.
    	builder.setTitle(titleResourceId);
    	// load view
    	LayoutInflater inflater = LayoutInflater.from(this);
    	final View view = inflater.inflate(R.layout.backup_restore, null);
    	final EditText folderNameEdit = (EditText) view.findViewById(R.id.editFolderName);
    	final EditText fileNameEdit = (EditText) view.findViewById(R.id.editFilename);
    	// The fields start with the last successful folder and file names, or the defaults from
    	// resources.
    	folderNameEdit.setText(prefs.getString("backup_foldername", resources.getString(R.string.app_name) ));
    	fileNameEdit.setText(prefs.getString("backup_filename", resources.getString(R.string.backup_restore_filename) ));
    	builder.setView(view);
    	final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	// positive button
		builder.setPositiveButton(titleResourceId == R.string.backup_setting_to ? R.string.backup : R.string.restore, new DialogInterface.OnClickListener() {
			@Override
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	boolean success = true;
	        	Editable folderNameText = folderNameEdit.getText();
	        	Editable fileNameText = fileNameEdit.getText();
	        	if ( folderNameText != null  && fileNameText != null ){
	        		// Names are trimmed; an empty folder name puts the file directly under the
	        		// external storage root.
	        		String backupFolderName = folderNameText.toString().trim();
	        		String backupFilename = fileNameText.toString().trim();
	        		if ( titleResourceId == R.string.backup_setting_to ){
	        			if ( backupSettings(backupFolderName, backupFilename, SettingsActivity.this, true) ){
	        				Toast.makeText(SettingsActivity.this, R.string.backup_success, Toast.LENGTH_LONG).show();
	        			}
	        			else{
		    				DialogUtils.showDialog(SettingsActivity.this, R.string.backup_setting, R.string.backup_failed, -1, R.string.close);
		    				success = false;
		    			}
	        		}
	        		else{
	        			// The change listener is detached during a restore so the many writes do
	        			// not each restart or reconfigure overlays; the overlay is stopped first
	        			// and restarted at the end.
	        			prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
	        			TopOverlayService.stopOverlay(false);
	        			if ( restoreSettings(backupFolderName, backupFilename) ){
	        				Toast.makeText(SettingsActivity.this, R.string.restore_success, Toast.LENGTH_LONG).show();
	        				success = true;
	        			}
	        			else{
	        				DialogUtils.showDialog(SettingsActivity.this, R.string.restore_setting, R.string.restore_failed, -1, R.string.close);
	        				success = false;
	        			}
	        			// UI sync, listener re-registration and the service restart run whether or
	        			// not the restore succeeded, since a failed read commits nothing and the
	        			// old values remain.
	        			syncPreferencesToUi();
	        			prefs.registerOnSharedPreferenceChangeListener(prefsListener);
	        			AppInitializer.loadFromPreferences();
	        			// Gesture bindings are reloaded from storage before their count is shown.
	        			gesturesPref.setSummary(String.format(resources.getString(R.string.gestures_summary), AppInitializer.count() ) );
	        			// update auto stop list
	        			if ( overlayManager != null && overlayManager.sideBar != null ){
	        				overlayManager.sideBar.loadEntries();
		       				overlayManager.sideBar.setCheckInterval( prefs.getInt("AutoStopListCheckInterval", 0) );
		       			}      			
		       			// restart service
		       			startService( new Intent(SettingsActivity.this, TopOverlayService.class) );
		       			// noLimit true shows permission warnings even where the user opted out,
		       			// since restored gestures may need permissions not yet granted.
		       			SettingsActivity.this.checkPermissions(true);
	    			}
	        		// Only a successful operation remembers the folder and file names for next
	        		// time.
	        		if ( success ){
	        			Editor editor = prefs.edit();
	        			editor.putString("backup_foldername", backupFolderName);
	        			editor.putString("backup_filename", backupFilename);
	        			editor.commit();
	        		}
	        		// hide software keyboard
	        		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	        		// Closes the backup-or-restore chooser created by showBackupRestoreDialog;
	        		// this form closes itself through its button.
	        		backupDialog.dismiss();
        		}
	        }
	    });
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	// hide software keyboard
	        	inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	        }
	    });
	    AlertDialog dialog = builder.create();
    	dialog.show();
	}
	
    /**
     * Warns only above sensitivityWarningThreshold (72): 72 passes silently, while 73 warns unless
     * the user opted out.
     */
    public static void showRecognitionSensitivityWarning(Activity activity, int newValue) {
		if ( activity == null ) return;
    	if ( newValue <= sensitivityWarningThreshold ) return;
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    	if ( prefs.getBoolean("RecognitionSensitivityWarningNotShowAgain", false) ) return;
		new CheckBoxDialog(activity, new CheckBoxDialog.CheckBoxDialogListener(){
			@Override
			public void onResult(boolean positiveButtonPressed, boolean checked) {
				// save do not show again settings
				prefs.edit().putBoolean("RecognitionSensitivityWarningNotShowAgain", checked).commit();
			}}, R.string.recognition_sensitivity, R.string.recognition_sensitivity_warning, R.string.do_not_show_again, -1, R.string.close, false).show();    	

    }

    
	/**
	 * Asks only for permissions that the current gesture bindings or features need; noLimit
	 * overrides each do-not-show-again flag.
	 */
	private void checkPermissions(boolean noLimit){
		// check accessibility permission
		SystemFunction home = new SystemFunction(this, 2, "0");
		SystemFunction doubleClickScreenLock = new SystemFunction(this, 2, "3");
		SystemFunction notification = new SystemFunction(this, 2, "4");
		SystemFunction panel = new SystemFunction(this, 2, "9"); 
		SystemFunction longPressLockScreen = new SystemFunction(this, 2, "17");
		// Any one matching binding is enough; the action with code "3" only counts on API 21 and
		// above.
		if ( AppInitializer.findMatchingAction(home) != null
				|| AppInitializer.findMatchingAction(notification) != null
				|| AppInitializer.findMatchingAction(panel) != null
				|| ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && AppInitializer.findMatchingAction(doubleClickScreenLock) != null ) 
				|| AppInitializer.findMatchingAction(longPressLockScreen) != null ){
			// Below API 16 no warning is shown, matching the unsupported state in
			// updateAccessibilitySummary.
			if ( AccessibilityActionService.instance == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ){
				SettingsActivity.showAccessibilityWarning(this, 3, noLimit);
			}
			else{
				// With the permission granted, the opt-out flag is reset, so a later loss of the
				// permission warns again.
				instance.prefs.edit().putBoolean("AccessibilityWarningNotShowAgain", false).commit();
			}
		}
		// check lock screen permission
		SystemFunction lockScreen = new SystemFunction(this, 2, "2"); 
		// The lock screen action needs device admin; the same grant-resets-opt-out rule applies.
		if ( AppInitializer.findMatchingAction(lockScreen) != null ){
			checkLockScreenPermission(this);
			if ( ! SettingsActivity.lockScreenPermitted ){
				// bring up lock screen permission dialog
				SettingsActivity.showLockScreenWarning(this, 4, noLimit);    		
			}
			else{
				instance.prefs.edit().putBoolean("LockScreenWarningNotShowAgain", false).commit();
			}
		}
		// Usage access is checked only when recents are enabled.
		if ( RecentApps.isRecentsEnabled() ){
			checkUsageAccess();			
			if ( ! usageAccessPermitted ){
				// show usage access warning
				showUsageAccessWarning(noLimit);
			}
			else{
				prefs.edit().putBoolean("AppUsageAccessNotShowAgain", false).commit();
			}
		}
	}

	/**
	 * Refreshes the cached flag from RecentApps and returns it.
	 */
	public static boolean checkUsageAccess() {
		usageAccessPermitted = RecentApps.updateRecentsMode();
		return usageAccessPermitted;
	}	
	
	public static void updateAppCountSummary(){
		if ( instance == null ) return;
		if ( autoStopListPref == null ) return;
		// The count comes from the license manager's side bar. With no manager it is 0 and the
		// summary reads none; 1 uses the singular string, 2 or more the plural.
		int count = instance.overlayManager != null ? instance.overlayManager.sideBar.getStopCount() : 0;
		String summary = count == 0 ? instance.resources.getString(R.string.none) : (
				count == 1 ? String.format(instance.resources.getString(R.string.no_of_apps_single), count)  : String.format( instance.resources.getString(R.string.no_of_apps), count)
				);
		autoStopListPref.setSummary( summary );
	}	

	/**
	 * Results come back to onActivityResult: code 2 is the launcher background, 5 the side bar
	 * background.
	 */
	private void pickImage(int requestCode){
		Intent intent = new Intent( Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult( intent, requestCode );		
	}
	
	/**
	 * An instance method using this screen's prefs, so unlike the static warnings it needs no
	 * instance check.
	 */
	private void showUsageAccessWarning(boolean noLimit){
		if ( ! noLimit && prefs.getBoolean("AppUsageAccessNotShowAgain", false) ) return;
		new CheckBoxDialog(this, new CheckBoxDialog.CheckBoxDialogListener(){
			@Override
			public void onResult(boolean positiveButtonPressed, boolean checked) {
				if ( positiveButtonPressed ){ 
					openUsageAccessSettings();					
				}
				// save do not show again settings
				prefs.edit().putBoolean("AppUsageAccessNotShowAgain", checked).commit();
			}}, R.string.requesting_permission, R.string.no_app_usage_access_permission_content, R.string.do_not_show_again, R.string.proceed, R.string.close, false).show();	
	}

	/**
	 * Displays the lock screen permission
	 * */
    public static void updateLockScreenSummary() {
		// Shows the cached flag from checkLockScreenPermission; callers refresh it first when the
		// admin state may have changed.
		if ( instance == null ) return;
		if ( lockScreenPref == null ) return;
		if ( lockScreenPermitted ){
			lockScreenPref.setSummary( R.string.lock_screen_summary_permitted );
		}
		else{
			lockScreenPref.setSummary( R.string.lock_screen_summary_not_permitted );
		}
	}

    
	/**
	 * Three states: unsupported below API 16; permitted when the accessibility service has an
	 * instance; otherwise not permitted, with an extra note from API 26.
	 */
	public static void updateAccessibilitySummary(){
		if ( instance == null ) return;
		if ( accessibilityPref == null ) return;
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ){
			accessibilityPref.setSummary( R.string.accessibility_not_supported ); // accessibility feature is only supported from API 16
		}
		else if ( SettingsActivity.isAccessibilityEnabled() ){
			accessibilityPref.setSummary( R.string.accessibility_permitted );
		}
		else{
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
				accessibilityPref.setSummary( instance.resources.getString(R.string.accessibility_not_permitted) + ". " + instance.resources.getString(R.string.accessibility_not_permitted_api26) );		
			}
			else{
				accessibilityPref.setSummary( R.string.accessibility_not_permitted );
			}
		}
	}

	/**
	 * Treats a live service instance as enabled; a service switched on in system settings but not
	 * yet running counts as off.
	 */
	public static boolean isAccessibilityEnabled(){
		return AccessibilityActionService.instance != null;
	}
	
	/**
	 * No-op without a live settings screen; it asks unconditionally, without checking
	 * isOverlayReady first.
	 */
	public static void requestOverlayPermissionIfNeeded(){
		if ( instance != null ) instance.requestOverlayPermission();
	}

	public static boolean isSamsungLarge(){
		// Matches the brand case-insensitively and the model by substring, so any model name
		// containing one of the listed codes qualifies.
		if ( Build.BRAND.compareToIgnoreCase("Samsung") == 0 ){
			String model = Build.MODEL;
			if ( model.contains("G925") || model.contains("G928") || model.contains("G935") || model.contains("G950") || model.contains("G955")
					|| model.contains("N915") || model.contains("N950") ){
				return true;
			}			
		}
		return false;
	}
	
	public static boolean isSamsungHighRes(){
		// Depends on maxScreenDimension, so it is false until initDisplayMetrics has run.
		return Build.BRAND.compareToIgnoreCase("Samsung") == 0 && maxScreenDimension >= 2560;
	}
	
	/**
	 * Binds the preference screen, auto-starts the service and checks permissions.
	 */
	private void initPreferences() {

		// Without saved launcher items the screen is held in portrait, and the previous request is
		// kept for restoreOrientation.
		if ( ! AppLauncher.hasSavedItems( prefs ) ){
			// if there are no saved items, lock the screen orientation to portrait mode
			savedOrientation = getRequestedOrientation(); // save orientation and restore it later
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		checkUsageAccess();

		// Below API 14 preferences bind synchronously here. Otherwise the fragment binds them
		// later, when its transaction runs.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ){
			bindOldPlatformPreferences();
		}
		else{
			showSettingsFragment();
		}

		// auto start service
		if ( TopOverlayService.sideBarManager == null && prefs.getBoolean(TopOverlayService.serviceStartedKey, false) ){
			// The service is restarted only if it is not running, has started before, the user
			// left it enabled ("start") and AutoStart (default true) is on.
			if ( prefs.getBoolean("start", false) ){
				if ( prefs.getBoolean("AutoStart", true) ){
					startService( new Intent(this, TopOverlayService.class) );
				}
			}
		}
		
		// Warnings here respect the do-not-show-again flags.
		checkPermissions(false);
		
    	// check overlay permission
    	if ( ! isOverlayReady() ){
    		requestOverlayPermission();
    	}    	
		
		// Set last so that switch changes caused by binding do not write the "start" flag.
		prefsLoaded = true;		
	}

	/**
	 * 0 bindings shows none; any other count is formatted into the summary.
	 */
	private void updateGesturesSummary(){
		if ( gesturesPref != null ){
			int gestureCount = AppInitializer.count();
			if ( gestureCount == 0 ){
				gesturesPref.setSummary(resources.getString(R.string.none));
			}
			else{
				gesturesPref.setSummary(String.format(resources.getString(R.string.gestures_summary), gestureCount));
			}
		}		
	}
	
	/**
	 *  Bind controls to preferences
	 */
	private void bindPreferences() {
		// UI values are filled before the change listener exists, so syncing does not trigger its
		// side effects; the listener is registered at the end.
		syncPreferencesToUi();
		updateGesturesSummary();

        // select image file as the background image of the side bar
		backgroundImagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The first click shows an explanation once, marking it shown before the picker
				// opens; later clicks go straight to the picker.
				if ( ! prefs.getBoolean("image", false) ){
					prefs.edit().putBoolean("image", true).commit(); 
					new CheckBoxDialog(SettingsActivity.this, new CheckBoxDialog.CheckBoxDialogListener(){
						@Override
						public void onResult(boolean positiveButtonPressed, boolean checked) {
							pickBackgroundImage();
						}						
					}, R.string.image, R.string.image_select_message, -1, -1, R.string.close, false).show();
				}
				else{
					pickBackgroundImage();
				}
				return false;
			}
		});
		
		uninstallPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				new CheckBoxDialog(SettingsActivity.this, new CheckBoxDialog.CheckBoxDialogListener() {
					@Override
					public void onResult(boolean positiveButtonPressed, boolean checked) {
						if ( positiveButtonPressed ){
							// The device admin is removed before the uninstall request, because
							// the platform will not uninstall a package that is an active device
							// admin.
							DevicePolicyManager devicePolicyManager = ( DevicePolicyManager ) getSystemService(Context.DEVICE_POLICY_SERVICE);
					    	ComponentName adminComponent = new ComponentName( SettingsActivity.this, AdminReceiver.class );
							devicePolicyManager.removeActiveAdmin( adminComponent );
							lockScreenPermitted = false;
							updateLockScreenSummary();
							
							Intent intent = new Intent(Intent.ACTION_DELETE);
							intent.setData(Uri.parse( String.format("package:%s", packageName) ));
							// Request code 10 re-runs checkPermissions when the uninstall screen
							// returns, for example after the user cancels.
							startActivityForResult(intent, 10);
						}
					}}, -1, R.string.confirm_uninstall, -1, R.string.continue1, R.string.cancel, true).show(); 
    			return false;
    		}
		});		

		// Attached only when none is set, so a repeated bind does not replace an existing handler.
		if ( gesturesPref.getOnPreferenceClickListener() == null ){
			gesturesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// show gestures screen
					Intent intent = new Intent(SettingsActivity.this, OptionsActivity.class);
					startActivity(intent);
					return false;
				}
			});
		}
		
		appUsageAccessPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				openUsageAccessSettings();				
				return false;
			}
		});		
		
		// Icon alignment is removed below API 11; syncPreferencesToUi skips it there too.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ){ // only supported in Honeycomb (3.0) and above
			appSwitcherCategory.removePreference(iconAlignmentPref);
		}
		
		checkUsageAccess();
		updateUsageAccessSummary();
		
		checkLockScreenPermission(this);
		updateLockScreenSummary();
		lockScreenPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// When the permission is held, a click offers to give it up; otherwise it requests
				// device admin with code 4.
				if ( lockScreenPermitted ){
					AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
					builder.setTitle(R.string.lock_screen);
					builder.setMessage(R.string.disable_lock_screen_permission);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							removeDeviceAdmin();
						}
					});
					builder.setNegativeButton(R.string.cancel, null);
					builder.create().show();
				}
				else{
					requestDeviceAdmin(SettingsActivity.this, 4);
				}
				return false;
			}
		});

		eulaPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showEula(true);
				return false;
			}
		});
        
		// select image file as the background image of the app launcher
		launcherBackgroundPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if ( prefs.getString( prefKeys[APP_LAUNCHER_BACKGROUND_IMAGE], "" ).length() == 0 ){
					pickImage(2);
				}
				else{
		        	AlertDialog.Builder builder  = new AlertDialog.Builder(SettingsActivity.this);
	    			builder.setTitle(R.string.background_image);
	    			builder.setSingleChoiceItems(R.array.app_launcher_background_image_choices, -1, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if ( which == 0 ){
								pickImage(2);
							}
							else{
								// The second item clears the launcher image: the live launcher
								// drops it, the path is emptied and the stored rotation is reset
								// to 0.
								if ( AppLauncher.instance != null ) AppLauncher.instance.setBackgroundImage(null, 0);
								launcherBackgroundPref.setSummary(resources.getString(R.string.none));
								Editor editor = prefs.edit();
								editor.putString( prefKeys[APP_LAUNCHER_BACKGROUND_IMAGE], "");
								editor.putInt( prefKeys[APP_LAUNCHER_BACKGROUND_IMAGE] + "_r", 0 );
								editor.commit();
							}
							dialog.dismiss();
						}    	        	
		        	});    	        	
		        	builder.setNegativeButton(R.string.cancel, null);
		        	builder.create().show();
				}
				return false;
			}
		});				
		
		// check play store
		if ( ! LicenseDialog.isPlayStoreAvailable(this) ){
			// Without the store app, the other-apps entry is removed.
			helpCategory.removePreference(ourOtherAppsPref);
		}
		else{		
			ourOtherAppsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://search?q=pub:Sample Publisher"));
	                try {
	                	startActivity(intent);
	                }
	                catch ( Exception exp ){
	                	Toast.makeText(SettingsActivity.this, R.string.cannot_start_google_play_store, Toast.LENGTH_LONG).show();
	                }
					return false;
				}
			});
		}
		
		// With recents enabled, the usage access entry stays and the drag-to-end option is
		// removed; without recents it is the other way round.
		if ( ! RecentApps.isRecentsEnabled() ){
			permissionCategory.removePreference(appUsageAccessPref);
		}
		else{
			appSwitcherCategory.removePreference(dragIconToEndAppPref);
		}
		
		// The long-press manage option is removed on API 8 and below.
		if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO ){
			appSwitcherCategory.removePreference(longPressManagePref);
		}
		
       	backupRestorePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
       		@Override
			public boolean onPreferenceClick(Preference preference) {
				showBackupRestoreDialog();
				return false;
			}
		});

       	updateAccessibilitySummary();
        // open accessibility settings
		accessibilityPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
        	public boolean onPreferenceClick(Preference preference){
        		// Below API 16 the click does nothing, matching the unsupported summary.
        		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ){
        			openAccessibilitySettings(SettingsActivity.this, 3);
        		}
        		return false;
        	}
        });
		
		// While the color dialog is open, the button overlay is shown at the bottom for a live
		// preview, and onColorPreviewShown restores its saved state. With no overlay, the
		// preference draws its own preview.
		colorPref.setListener(new ColorPickerPreference.ColorPickerListener() {
			@Override
			public void onColorPreviewShown(){
				if ( TopOverlayService.buttonOverlay != null ){
					TopOverlayService.buttonOverlay.restoreState();
				}
			}
			@Override
			public void onColorChanged(int color) {
				if ( TopOverlayService.buttonOverlay != null ){
					TopOverlayService.buttonOverlay.setBackgroundColor(color);
				}
			}
			@Override
			public void onDialogOpened(ColorPickerPreference preference){
				if ( TopOverlayService.buttonOverlay != null ){
					TopOverlayService.buttonOverlay.saveVisibility();
					TopOverlayService.buttonOverlay.show(null);
					TopOverlayService.buttonOverlay.saveWindowY();
					TopOverlayService.buttonOverlay.moveToBottom();
				}
				else{				
					preference.showColorPreview();
				}
			}
		});
		
		screenshotQualityPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference){
				AlertDialog.Builder builder  = new AlertDialog.Builder(SettingsActivity.this);
    			builder.setTitle(R.string.screenshot_quality);
    			final LayoutInflater inflater = LayoutInflater.from(SettingsActivity.this);
    			final View view = inflater.inflate(R.layout.screenshot_quality, null);
    			builder.setView(view);
    			final RadioButton pngButton = (RadioButton) view.findViewById(R.id.radioButtonPNG);
    			final RadioButton jpgButton = (RadioButton) view.findViewById(R.id.radioButtonJPG);
    			final SeekBar qualitySeek = (SeekBar) view.findViewById(R.id.seekBarQuality);
    			final TextView qualityText = (TextView) view.findViewById(R.id.textViewQuality);
				int fileType = prefs.getInt("ScreenshotFiletype", 2);
				int jpgQuality = prefs.getInt("JpgQuality", 50);
				// File type 1 is png, which has no quality, so the slider starts disabled;
				// checking the jpg button enables it again.
				if ( fileType == 1 ){
					pngButton.setChecked(true);					
					qualitySeek.setEnabled(false);
				}
				else{
					jpgButton.setChecked(true);
				}
				qualitySeek.setProgress(jpgQuality);
				qualityText.setText( String.format("%s%%", jpgQuality) );
				jpgButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						qualitySeek.setEnabled(isChecked);
					}
				});
				qualitySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						qualityText.setText( String.format("%s%%", progress) );
					}
				});
				
    			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// write settings to preference
						Editor editor = prefs.edit();
						// Nothing is written until OK; the write triggers the listener, which
						// refreshes the summary.
						editor.putInt("ScreenshotFiletype", pngButton.isChecked() ? 1 : 2 );
						editor.putInt("JpgQuality", qualitySeek.getProgress() );
						editor.commit();
					}
		        	
		        });
    			builder.setNegativeButton(R.string.cancel, null);
                AlertDialog dialog = builder.create();
                dialog.show();
				return false;
			}
		});
		
        aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	@Override
			public boolean onPreferenceClick(Preference preference) {
				// build dialog
	        	AlertDialog.Builder builder  = new AlertDialog.Builder(SettingsActivity.this);
    			builder.setTitle(R.string.about);
    			final LayoutInflater inflater = LayoutInflater.from(SettingsActivity.this);
    			final View view = inflater.inflate(R.layout.about_dialog, null);
    			final TextView version = (TextView) view.findViewById(R.id.textViewVersion);
    			TextView whatsnew = (TextView) view.findViewById(R.id.textViewWhatsnew);
    			// show version name
    			try {
    				PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
    	    		version.setText(info.versionName);
    			} catch (Exception exp) {
    			}  			     
    			whatsnew.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new CheckBoxDialog(instance, null, R.string.whatsnew_caption, R.string.whatsnew_content, -1, -1, R.string.close, false).show();
					}
				});
    			builder.setView(view);
    			builder.setNegativeButton(R.string.close, null);
                AlertDialog dialog = builder.create();
                dialog.show();
				return false;

			}
		});

        autoStopListPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference preference){
                // show first time only message
        		if ( ! prefs.getBoolean("auto_stop_list_message", false) ){
        			// The first visit shows a one-time message; whichever button closes it, the
        			// flag is stored and the list opens.
        			new CheckBoxDialog(SettingsActivity.this, new CheckBoxDialog.CheckBoxDialogListener(){
						@Override
						public void onResult(boolean positiveButtonPressed, boolean checked) {
							prefs.edit().putBoolean("auto_stop_list_message", true).commit();
							Intent intent = new Intent(SettingsActivity.this, AutoStopListActivity.class);
							startActivity(intent);
						}        				
	        		}, R.string.auto_stop_list, R.string.auto_stop_list_message, -1, -1, R.string.close, false).show();
        		}
        		else{
        			Intent intent = new Intent(SettingsActivity.this, AutoStopListActivity.class);
    				startActivity(intent);
        		}
				return false;
        	}
        });
        
        usageTipsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(SettingsActivity.this, UsageTipsActivity.class));
				return false;
			}
		});
        
        // The same availability test decides below whether a click opens the rating page or the
        // demo page.
        if ( LicenseDialog.isPlayStoreAvailable(SettingsActivity.this) ){
        	ratePref.setTitle(R.string.rate);    		
    	}
        else{
        	ratePref.setTitle(R.string.video_demo);
        }
        
    	ratePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    		@Override
			public boolean onPreferenceClick(Preference preference) {
				if ( LicenseDialog.isPlayStoreAvailable(SettingsActivity.this) ){
					openPlayStoreRating();
	        	}
				else{
					openDemoWebsite();
				}
				return false;
			}
		});
    	
    	feedbackEmailPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    		@Override
			public boolean onPreferenceClick(Preference preference) {
				LicenseManager manager = LicenseManager.getInstance();
				if ( manager == null ){
					manager = new LicenseManager(SettingsActivity.this, SettingsActivity.this, 2);
				}				
				// If billing is active the mail goes now. If billing can be opened, the mail waits
				// for resumePendingFeedbackEmail. If it cannot be opened, the mail goes anyway.
				if ( manager.isBillingActive() ){
					sendFeedbackEmail();				
				}
				else if ( manager.openBilling() ){
					// send the email once billing is ready
					pendingFeedbackEmail = true;
				}
				else{
					sendFeedbackEmail();
				}
				
				return false;
			}
		});
				
    	buttonsLocationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    		@Override
			public boolean onPreferenceClick(Preference preference) {
				// The note shows on the first click only; returning false lets the list dialog
				// open as well.
				if ( ! prefs.getBoolean("buttons_location_note", false) ){
					DialogUtils.showDialog(SettingsActivity.this, R.string.buttons_location, R.string.buttons_location_note, -1, R.string.close);					
					prefs.edit().putBoolean("buttons_location_note", true).commit();
				}
				return false;
			}
		});
    	
    	licensePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    		@Override
			public boolean onPreferenceClick(Preference preference) {
				LicenseDialog.show(SettingsActivity.this);
				return false;
			}
		});
    	
    	sharePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    		@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_SEND);		    		
				intent.setType("text/plain");
				
				intent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.share_subject));		    		
    			// The shared link depends on whether the store app is available.
    			if ( LicenseDialog.isPlayStoreAvailable(SettingsActivity.this) ){
    				intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.prineria.backbutton");
    			}
    			else{
    				intent.putExtra(Intent.EXTRA_TEXT, "http://app.mi.com/detail/68733");
    			}			
    			startActivity(Intent.createChooser(intent, resources.getString(R.string.share_via)));
 			    
		    	return false;
    		}
    	});
    	
		// initialize listeners
		prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			// listen for changes
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				// One listener serves every key: each branch refreshes that key's summary and
				// pushes the value to whichever overlay is running. Keys without a branch are
				// ignored.
				if (key.compareTo(prefKeys[ENABLE_LAYOUT]) == 0) {
					boolean enabled = sharedPreferences.getBoolean(prefKeys[ENABLE_LAYOUT], true);
					if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ){
						serviceEnabledPref.setChecked(enabled);
					}
					else{
						serviceSwitchPref.setChecked(enabled);
					}
					// Enabling starts the service and disabling stops the overlays. "start" is
					// saved only after initialization, so the bind-time sync does not change it.
					if ( enabled ){
						startService( new Intent(SettingsActivity.this, TopOverlayService.class) );									
					}
					else{
						TopOverlayService.stopOverlay(false);
					}
					if ( prefsLoaded ){
						prefs.edit().putBoolean("start", enabled).commit();
					}
				}
				else if ( key.compareTo(prefKeys[BUTTONS_LOCATION]) == 0) {
					String value = sharedPreferences.getString(prefKeys[BUTTONS_LOCATION], "1");
					// Top buttons ("0") need API 11. Below that a toast is shown and setValue
					// stores "1", which calls this branch again with a valid value.
					if ( value.compareTo("0") == 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ){
						Toast.makeText(SettingsActivity.this, R.string.top_buttons_cannot_be_used, Toast.LENGTH_LONG).show();
						value = "1";
					}
					// update summary and value display
					buttonsLocationPref.setValue(value);
					buttonsLocationPref.setSummary(buttonsLocationPref.getEntry()); // set summary to the text corresponding to the selected value
				}
				else if ( key.compareTo(prefKeys[SWIPE_DIRECTION]) == 0 ){
					String value = sharedPreferences.getString( prefKeys[SWIPE_DIRECTION], "1");
					// update summary and value display
					directionsPref.setValue( value );
					directionsPref.setSummary(directionsPref.getEntry());
					if ( TopOverlayService.sideBarManager != null ){
						// "1" selects eight directions; any other value selects four.
						TopOverlayService.sideBarManager.setDirections(value.compareTo("1") == 0 ? SwipeDirectionDetector.DirectionMode.EightDirections : SwipeDirectionDetector.DirectionMode.FourDirections);
					}
				}
				else if ( key.compareTo(prefKeys[LAYOUT]) == 0) {
					// update summary and value display
					layoutPref.setValue( sharedPreferences.getString(prefKeys[LAYOUT], "1") );
					layoutPref.setSummary(layoutPref.getEntry());
				}
				else if ( key.compareTo(prefKeys[APP_SWITCHER_COLOR]) == 0) {
					// preset or custom color
					if ( prefs.getInt("AppSwitcherColor", defaultAppSwitcherColor) == defaultAppSwitcherColor ){
						// A color equal to the default shows preset; anything else shows custom.
						colorPref.setSummary(R.string.preset);
					}
					else{
						colorPref.setSummary(R.string.custom);
					}					
				}
				else if ( key.compareTo("ShowGestureRecognitionError2") == 0){
					// An empty value falls back to the older boolean key: true gives "1", false
					// "0".
					String value = prefs.getString("ShowGestureRecognitionError2", "");
					if ( value.length() == 0 ){
						value = prefs.getBoolean("ShowGestureRecognitionError", true) ? "1" : "0";    					
					}
					gestureErrorPref.setValue( value );
					gestureErrorPref.setSummary(gestureErrorPref.getEntry());
				}
				else if (key.compareTo(prefKeys[HIDE_ON_FULLSCREEN]) == 0) {
					hideOnFullscreenPref.setChecked(sharedPreferences.getBoolean(prefKeys[HIDE_ON_FULLSCREEN], true));
				}
				else if (key.compareTo(prefKeys[BUTTON_SIZE]) == 0) {
					int value = sharedPreferences.getInt(prefKeys[BUTTON_SIZE], defaultButtonSize);
					buttonSizePref.setSummary( String.valueOf(value) + resources.getString(R.string.pixels) );
				}
				else if (key.compareTo(prefKeys[WIDTH]) == 0) {
					int value = sharedPreferences.getInt(prefKeys[WIDTH], defaultSideBarWidth);
					widthSeekPref.setSummary( String.valueOf(value) + resources.getString(R.string.pixels) );
				}
				else if (key.compareTo(prefKeys[HEIGHT]) == 0) {
					int value = sharedPreferences.getInt(prefKeys[HEIGHT], defaultSideBarHeight);
					heightSeekPref.setSummary( String.valueOf(value) + resources.getString(R.string.pixels) );		
					// update side bar
					if ( TopOverlayService.sideBarManager != null ){
						TopOverlayService.sideBarManager.setInvisibleHeight(value);
					}
				}				
				else if (key.compareTo(prefKeys[AUTO_STOP_LIST_CHECK_INTERVAL]) == 0) {
					// auto stop list check interval
					int value = sharedPreferences.getInt(prefKeys[AUTO_STOP_LIST_CHECK_INTERVAL], 0);
					// 0 means no periodic check; 1 uses the singular string, more the plural.
					if ( value == 0 ){ // None
						autoStopIntervalPref.setSummary(R.string.none);
					}
					else if ( value == 1 ){
						autoStopIntervalPref.setSummary( String.format(resources.getString(R.string.auto_stop_list_check_interval_summary_single), value) );
					}
					else{
						autoStopIntervalPref.setSummary( String.format(resources.getString(R.string.auto_stop_list_check_interval_summary), value) );
					}
					// update auto stop list
					if ( overlayManager != null ){
						// The new interval is pushed to the side bar held by the license manager.
						overlayManager.sideBar.setCheckInterval(value);
					}
				}
				else if (key.compareTo(prefKeys[OPACITY]) == 0) {
					int value = sharedPreferences.getInt(prefKeys[OPACITY], defaultOpacity);
					opacitySeekPref.setSummary( String.valueOf(value) + "%%" );
				}
				else if (key.compareTo(prefKeys[BACKGROUND_IMAGE]) == 0) {
					// update the summary				
					String backgoundImageFilename = sharedPreferences.getString(prefKeys[BACKGROUND_IMAGE], "");
					if ( backgoundImageFilename.length() == 0 ){
						backgroundImagePref.setSummary( R.string.none );
					}
					else{
						backgroundImagePref.setSummary( backgoundImageFilename );
					}				    
				}
				else if (key.compareTo(prefKeys[ICON_OPACITY]) == 0) {
					int value = sharedPreferences.getInt(prefKeys[ICON_OPACITY], defaultIconOpacity);
					iconOpacitySeekPref.setSummary( String.valueOf(value) + "%%" );
					if ( TopOverlayService.sideBarManager != null ){
						TopOverlayService.sideBarManager.setIconOpacity(value);
					}
				}				
				else if (key.compareTo(prefKeys[LONG_PRESS_DELAY]) == 0) {
					int value = sharedPreferences.getInt(prefKeys[LONG_PRESS_DELAY], defaultLongPressDelay);
					if ( value == 0 ){
						longPressDelayPref.setSummary( resources.getString(R.string.long_press_delay_disabled_summary) );
					}
					else{
						longPressDelayPref.setSummary( String.format(resources.getString(R.string.long_press_delay_summary), value ) );
					}	
					// update side bar
					if ( TopOverlayService.sideBarManager != null ){
						TopOverlayService.sideBarManager.setLongPressDelay(value);
					}
				}
				else if (key.compareTo("AppLauncherAutoCloseDelay") == 0) {
					int value = sharedPreferences.getInt("AppLauncherAutoCloseDelay", defaultAutoCloseDelay);
					autoCloseDelayPref.setSummary( String.valueOf(value) + resources.getString(R.string.msec) );
					if ( TopOverlayService.menuOverlay != null ){
						TopOverlayService.menuOverlay.setAutoCloseDelay(value);
					} 
					if ( TopOverlayService.buttonOverlay != null ){
						TopOverlayService.buttonOverlay.setAutoCloseDelay(value);
					}
				}
				else if (key.compareTo(prefKeys[ALPHA]) == 0) {
					int value = sharedPreferences.getInt(prefKeys[ALPHA], defaultTransparency);
					transparencyPref.setSummary( String.valueOf(value) + "%%" );
					// convert transparency percentage to alpha
					int alpha = (int) (255.0 - value * 2.55);
					// Example: transparency 40% gives 255 - 102 = 153; 0% stays fully opaque at
					// 255 and 100% gives 0.
					if ( TopOverlayService.menuOverlay != null ){
						TopOverlayService.menuOverlay.setBackgroundAlpha(alpha);
					}
				}
				else if (key.compareTo("NumberOfPages") == 0) {
					int count = sharedPreferences.getInt("NumberOfPages", 1);
					// languageCode 0 shows the bare count; other codes append the page word.
					if ( LicenseManager.languageCode == 0 ){
						numberOfPagesPref.setSummary( String.valueOf(count) );
					}
					else{
						numberOfPagesPref.setSummary( String.format("%s %s", count, resources.getString(R.string.page) ));
					}
					if ( TopOverlayService.instance != null ){
						// Changing the page count rebuilds the menu overlay.
						TopOverlayService.instance.recreateMenuOverlay();
					}
				}				
				else if (key.compareTo(prefKeys[APP_LAUNCHER_BACKGROUND_IMAGE]) == 0) {
					// update the summary				
					String backgoundImageFilename = sharedPreferences.getString(prefKeys[APP_LAUNCHER_BACKGROUND_IMAGE], "");
					if ( backgoundImageFilename.length() == 0 ){
						launcherBackgroundPref.setSummary( R.string.none );
					}
					else{
						launcherBackgroundPref.setSummary( backgoundImageFilename );
					}				    
				}
				else if ( key.compareTo(prefKeys[TOGGLE_APPLICATION]) == 0 ){
					boolean enabled = sharedPreferences.getBoolean(prefKeys[TOGGLE_APPLICATION], false);
					if ( TopOverlayService.menuOverlay != null ){
						TopOverlayService.menuOverlay.setShowSwitcher( enabled );
					}					
				}
				else if ( key.compareTo(prefKeys[SHORT_SWIPE_CLOSE_APP]) == 0 ){
					boolean enabled = sharedPreferences.getBoolean(prefKeys[SHORT_SWIPE_CLOSE_APP], false);
					if ( TopOverlayService.buttonOverlay != null ){
						TopOverlayService.buttonOverlay.setShortSwipeCloseApp(enabled);
					}
				}
				else if ( key.compareTo("ScreenshotFiletype") == 0 || key.compareTo("JpgQuality") == 0 ){		
					updateScreenshotSummary();		
				}
				else if ( key.compareTo("DragIconToEndApp") == 0 ){
					boolean value = sharedPreferences.getBoolean("DragIconToEndApp", false);
					if ( TopOverlayService.buttonOverlay != null ){
						TopOverlayService.buttonOverlay.setDragIconToEnd(value);
					}
				}
				else if ( key.compareTo("LongPressIconToManageApp") == 0 ){
					boolean value = sharedPreferences.getBoolean("LongPressIconToManageApp", false);
					if ( TopOverlayService.buttonOverlay != null ){
						TopOverlayService.buttonOverlay.setLongPressManage(value);
					}
				}
				else if ( key.compareTo("DistanceFromEdge") == 0 || key.compareTo("DistanceFromEdgeAdjustableOnLongPress") == 0) {					
					int distance = sharedPreferences.getInt("DistanceFromEdge", defaultDistanceFromEdge);						
					// update the summary
					int id = distance <= 1 ? R.string.pixel: R.string.pixels;					
					// 0 or 1 uses the singular pixel string; the suffix tells whether the distance
					// can be adjusted on long press.
					distanceFromEdgePref.setSummary( String.format("%s%s%s", distance, resources.getString(id) , distanceFromEdgePref.checked ? resources.getString(R.string.distance_from_edge_adjustable_on_long_press) : resources.getString(R.string.distance_from_edge_not_adjustable_on_long_press) ) );
				}
				else if ( key.compareTo("IconAlignment") == 0 ){
					String value = sharedPreferences.getString("IconAlignment", "2");
					iconAlignmentPref.setValue(value);
					// update summary
					iconAlignmentPref.setSummary(iconAlignmentPref.getEntry());
					if ( TopOverlayService.buttonOverlay != null ){
						// The stored value must be numeric, since it is passed on as an integer.
						TopOverlayService.buttonOverlay.setIconAlignment( Integer.valueOf(value) );
					} 
				}
				else if ( key.compareTo("RecognitionTimeout") == 0 ){
					int timeout = sharedPreferences.getInt("RecognitionTimeout", SettingsActivity.defaultRecognitionTimeout);
					recognitionTimeoutPref.setSummary( String.valueOf(timeout) + resources.getString(R.string.msec) );
					if ( TopOverlayService.sideBarManager != null ){
						TopOverlayService.sideBarManager.setRecognitionTimeout(timeout);
					} 
				}				
			}
		};
		
		// register preference changed event listener
		prefs.registerOnSharedPreferenceChangeListener(prefsListener);
		// check whether the side bar is already displayed
		boolean enabled = TopOverlayService.sideBarManager != null ? true : false;
		// Only one of these is assigned: the checkbox below API 14, the switch otherwise. Its
		// state reflects whether a side bar exists now, not the stored value.
		// From API 14 this runs after initPreferences has set prefsLoaded, so the flag is held
		// off here: the sync must not write "start", as below API 14.
		boolean loaded = prefsLoaded;
		prefsLoaded = false;
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ){
			serviceEnabledPref.setChecked(enabled);
		}
		else{
			serviceSwitchPref.setChecked(enabled);
		}
		prefsLoaded = loaded;
	}


	/**
	 * Builds a send-to intent with app name, version and buildFeedbackInfo in the subject and a
	 * data URI from BackButtonHelper.getName(61). Any failure, such as no app to handle it, is
	 * silently ignored.
	 */
	private void sendFeedbackEmail(){
		// launch email client with mail address data embedded	
		try {
			PackageInfo info = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);			    	        	
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s %s (%s)", resources.getString(R.string.app_name), info.versionName, buildFeedbackInfo() ));
			intent.setData(Uri.parse(BackButtonHelper.getName(61)));
			instance.startActivity(intent);
		}
		catch ( Exception exp ){}
	}
	
	/**
	 * Packs five yes/no checks into bit flags: rooted 1, signature check result not 6 gives 2, no
	 * in-app billing 4, no store app 8, not installed from the store 16. A rooted device without
	 * the store app gives 1 + 8 = 9.
	 */
	private String buildFeedbackInfo(){
		int value = 0;
		if ( LicenseDialog.isDeviceRooted() ){ // 1
			value += 1;
		}
		if ( LicenseManager.verifySignature() != 6 ){ // 2
			value += 2;
		}
		if ( overlayManager != null && ! overlayManager.isInAppBilling() ){ // 4
			value += 4;
		}
		if ( ! LicenseDialog.isPlayStoreAvailable(this) ){ // 8
			value += 8;
		}
		if ( ! LicenseDialog.isInstalledFromPlayStore(this) ){ // 16
			value += 16;
		}
		long sinceTime = 1498320000000L;
		long currentTime = System.currentTimeMillis();
		// This counts minutes (60000 ms each) since a fixed reference time. The
		// absolute difference keeps it non-negative when the clock is earlier than the reference.
		// The wrap below repeats every 1024*1024 = 1048576 minutes, about 728 days.
		long minutes = (currentTime >= sinceTime ? ( currentTime - sinceTime ) / 60000L : ( sinceTime - currentTime ) / 60000L );
		// minutes from the reference time, wrapped to 20 bits
		minutes = minutes % (1024*1024);
		// The flag value and minute count are joined as decimal text before encryptString: value 9
		// and minute 1000 give "91000".
		String hash = BackButtonHelper.encryptString(String.format("%s%s", value, minutes));
		// The flag sum never exceeds 31, so it fits in the single byte encoded here.
		String valueText = BackButtonHelper.encodeBase32Grouped(new byte[]{ (byte) value }, 5, false, "", 0, false);
		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		// The minute count, below 2^20 after the wrap, fills four little-endian bytes, so 1000
		// becomes E8 03 00 00.
		buffer.putInt((int) minutes);
		String minuteText = BackButtonHelper.encodeBase32Grouped(buffer.array(), 20, false, "", 0, false);
		hash = BackButtonHelper.encodeBase32Grouped(hash.getBytes(), 20, false, "", 0, false);
		// Output order is hash, then flags, then minutes.
		return String.format("%s%s%s", hash, valueText, minuteText);
	}

	/**
	 * Called from bindPreferences before the change listener is registered, and from the restore
	 * path while it is unregistered. Value setters that store their value therefore do not fire
	 * the listener's side effects.
	 */
	private void syncPreferencesToUi() {		
		dragIconToEndAppPref.setChecked(prefs.getBoolean("DragIconToEndApp", false));
		longPressManagePref.setChecked(prefs.getBoolean("LongPressIconToManageApp", true));
		// side bar background image
		String backgroundImageFilename = prefs.getString(prefKeys[BACKGROUND_IMAGE], "");
		if ( backgroundImageFilename.length() == 0 ){
			backgroundImagePref.setSummary( R.string.none );
		}
		else{
			backgroundImagePref.setSummary( backgroundImageFilename );
		}		

		// A null value is first given index 1, then the stored value overrides it. Stored list
		// values are indices, so "1" selects the second entry and a non-numeric value throws.
		if ( directionsPref.getValue() == null ){
			directionsPref.setValueIndex(1);
		}
		directionsPref.setValueIndex( Integer.valueOf( prefs.getString("RecognizableDirections", "1") ) );
		directionsPref.setSummary(directionsPref.getEntry()); // set summary to the text corresponding to the selected value

		// app launcher background image
		String navBackgroundImageFilename = prefs.getString(prefKeys[APP_LAUNCHER_BACKGROUND_IMAGE], "");
		if ( navBackgroundImageFilename.length() == 0 ){
			launcherBackgroundPref.setSummary( R.string.none );
		}
		else{
			launcherBackgroundPref.setSummary( navBackgroundImageFilename );
		}
		showIconPref.setChecked(prefs.getBoolean(prefKeys[SHOW_ICON], true));
		int opacity = prefs.getInt(prefKeys[OPACITY], defaultOpacity);
		opacitySeekPref.setDefaultValue(opacity);
		opacitySeekPref.setSummary( String.valueOf(opacity) + "%%" );
		opacitySeekPref.setListener(this);
		// set summary according to the selection value for preset or custom color
		if ( prefs.getInt("AppSwitcherColor", defaultAppSwitcherColor) == defaultAppSwitcherColor ){
			colorPref.setSummary(R.string.preset);
		}
		else{
			colorPref.setSummary(R.string.custom);
		}
		
		int autoCloseDelay = prefs.getInt("AppLauncherAutoCloseDelay", defaultAutoCloseDelay);
		autoCloseDelayPref.setDefaultValue(autoCloseDelay);
		autoCloseDelayPref.setSummary( String.valueOf(autoCloseDelay) + resources.getString(R.string.msec) );
		autoCloseDelayPref.setListener(this);
		
		layoutPref.setValueIndex(Integer.valueOf(prefs.getString(prefKeys[LAYOUT], "1")));
		layoutPref.setSummary(layoutPref.getEntry()); // set summary to the text corresponding to the selected value		
		int buttonSize = prefs.getInt(prefKeys[BUTTON_SIZE], defaultButtonSize);
		// The button size slider runs from minSliderValue to maxSliderValue (half the shorter
		// screen side); the width and height sliders go up to the longer side.
		buttonSizePref.setMinValue(minSliderValue);				
		buttonSizePref.setMaxValue( maxSliderValue );
		buttonSizePref.setDefaultValue( buttonSize );
		buttonSizePref.setSummary( String.valueOf( buttonSize ) + resources.getString(R.string.pixels) );
		buttonSizePref.setListener(this);
		
		shortSwipeCloseAppPref.setChecked(prefs.getBoolean(prefKeys[SHORT_SWIPE_CLOSE_APP], false));
		distinguishSwipePref.setChecked(prefs.getBoolean("DistinguishLongShortswipe", false));
		
		buttonsLocationPref.setValueIndex(Integer.valueOf(prefs.getString(prefKeys[BUTTONS_LOCATION], "1")));
		buttonsLocationPref.setSummary(buttonsLocationPref.getEntry()); // set summary to the text corresponding to the selected value
		int height = prefs.getInt(prefKeys[HEIGHT], defaultSideBarHeight);
		heightSeekPref.setMinValue(minSliderValue);
		heightSeekPref.setMaxValue( maxScreenDimension );
		heightSeekPref.setDefaultValue(height);
		heightSeekPref.setSummary( String.valueOf(height) + resources.getString(R.string.pixels) );
		heightSeekPref.setListener(this);
		hideOnFullscreenPref.setChecked(prefs.getBoolean(prefKeys[HIDE_ON_FULLSCREEN], false));

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ){ // only supported from API 11		
			iconAlignmentPref.setValueIndex(Integer.valueOf(prefs.getString("IconAlignment", "2")));
			iconAlignmentPref.setSummary(iconAlignmentPref.getEntry()); // set summary to the text corresponding to the selected value
		}
		
		int transparency = prefs.getInt(prefKeys[ALPHA], defaultTransparency);
		transparencyPref.setSummary( String.valueOf(transparency) + "%%" );
		transparencyPref.setDefaultValue(transparency);

		int distanceFromEdge = prefs.getInt("DistanceFromEdge", defaultDistanceFromEdge);
		distanceFromEdgePref.setMinValue(0);
		distanceFromEdgePref.setMaxValue( maxDistanceFromEdge );
		distanceFromEdgePref.setDefaultValue(distanceFromEdge);
		// checked holds the long-press option shown inside the distance dialog; onDialogResult
		// saves it on OK.
		distanceFromEdgePref.checked = prefs.getBoolean("DistanceFromEdgeAdjustableOnLongPress", false);

		// update the summary
		int id = distanceFromEdge <= 1 ? R.string.pixel: R.string.pixels;				
		distanceFromEdgePref.setSummary( String.format("%s%s%s", distanceFromEdge, resources.getString(id) , distanceFromEdgePref.checked ? resources.getString(R.string.distance_from_edge_adjustable_on_long_press) : resources.getString(R.string.distance_from_edge_not_adjustable_on_long_press) ) );
		distanceFromEdgePref.setListener(this);
		
		// An empty value falls back to the older boolean key, as in the listener.
		String errorMode = prefs.getString("ShowGestureRecognitionError2", "");
		if ( errorMode.length() == 0 ){
			errorMode = prefs.getBoolean("ShowGestureRecognitionError", true) ? "1" : "0";					
		}
		gestureErrorPref.setValue(errorMode);
		gestureErrorPref.setSummary(gestureErrorPref.getEntry());

		int numberOfPages = prefs.getInt("NumberOfPages", 1);
		if ( LicenseManager.languageCode == 0 ){
			numberOfPagesPref.setSummary( String.valueOf(numberOfPages) );
		}
		else{
			numberOfPagesPref.setSummary( String.format("%s %s", numberOfPages, resources.getString(R.string.page) ));
		}		
		numberOfPagesPref.setDefaultValue(numberOfPages);

		topmostPref.setChecked(prefs.getBoolean("TopmostWindow", false));
		shiftUpKeyboardPref.setChecked(prefs.getBoolean("ShiftUpWhenUsingKeyboard", true));
		keepVerticalPositionPref.setChecked(prefs.getBoolean("MaintainSameVerticalPosition", false));

		// convert the old transparency setting into the color
		if ( prefs.contains("AppSwitcherTransparency")){
			// Example: old transparency 30 gives (int)(255 - 76.5) = 178 as the new alpha byte,
			// combined with the RGB part of the default color. The old key is then removed, so
			// this runs only once.
			int oldTransparency = prefs.getInt("AppSwitcherTransparency", defaultAppSwitcherTransparency);
			int newColor = ( (int) (255.0 - oldTransparency * 2.55) << 24) + ( defaultAppSwitcherColor & 0x00ffffff);
			Editor editor = prefs.edit();
			editor.putInt("AppSwitcherColor", newColor);
    		editor.remove("AppSwitcherTransparency");
			editor.commit();
		}
		
		autoCheckPref.setChecked(prefs.getBoolean(prefKeys[AUTO_CHECK], true));
		int iconOpacity = prefs.getInt(prefKeys[ICON_OPACITY], defaultIconOpacity);
		iconOpacitySeekPref.setDefaultValue(iconOpacity);
		iconOpacitySeekPref.setSummary( String.valueOf(iconOpacity) + "%%" );

		int recognitionTimeout = prefs.getInt("RecognitionTimeout", SettingsActivity.defaultRecognitionTimeout);
		recognitionTimeoutPref.setDefaultValue(recognitionTimeout);
		recognitionTimeoutPref.setSummary( String.valueOf(recognitionTimeout) + resources.getString(R.string.msec) );
		
		updateScreenshotSummary();
		
		updateAppCountSummary();
		toggleAppPref.setChecked(prefs.getBoolean(prefKeys[TOGGLE_APPLICATION], true));
		int width = prefs.getInt(prefKeys[WIDTH], defaultSideBarWidth);
		widthSeekPref.setMinValue(minSliderValue);
		widthSeekPref.setMaxValue( maxScreenDimension );
		widthSeekPref.setDefaultValue(width);
		widthSeekPref.setSummary( String.valueOf(width) + resources.getString(R.string.pixels));
		widthSeekPref.setListener(this);		

		// auto stop list check interval
		int autoStopListCheckInterval = prefs.getInt(prefKeys[AUTO_STOP_LIST_CHECK_INTERVAL], 0);
		autoStopIntervalPref.setDefaultValue(autoStopListCheckInterval);
		if ( autoStopListCheckInterval == 0 ){ // None
			autoStopIntervalPref.setSummary(R.string.none);
		}
		else if ( autoStopListCheckInterval == 1 ){
			autoStopIntervalPref.setSummary( String.format(resources.getString(R.string.auto_stop_list_check_interval_summary_single), autoStopListCheckInterval) );
		}
		else{
			autoStopIntervalPref.setSummary( String.format(resources.getString(R.string.auto_stop_list_check_interval_summary), autoStopListCheckInterval) );
		}
		
		int longPressDelay = prefs.getInt(prefKeys[LONG_PRESS_DELAY], defaultLongPressDelay);
		longPressDelayPref.setDefaultValue(longPressDelay);	
		if ( longPressDelay == 0 ){
			longPressDelayPref.setSummary( resources.getString(R.string.long_press_delay_disabled_summary) );
		}
		else{
			longPressDelayPref.setSummary( String.format(resources.getString(R.string.long_press_delay_summary), longPressDelay ) );
		}		
	}

	/**
	 * Picking an item opens the backup or restore form; this chooser stays open behind it until
	 * that form closes it.
	 */
	private void showBackupRestoreDialog(){
		// backup restore dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.backup_and_restore);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setSingleChoiceItems(R.array.backup_and_restore_choices, -1, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if ( which == 0 ){ // backup to
					showBackupDialog(R.string.backup_setting_to);
				}
				else{ // restore from
					showBackupDialog(R.string.restore_setting_from);
				}						
			}    	        	
    	});
		
		backupDialog = builder.create();
		backupDialog.show();
	}

	private void pickBackgroundImage(){
		// With no side bar image set, the picker opens directly; otherwise a choice offers a new
		// image or removal.
		if ( prefs.getString(prefKeys[BACKGROUND_IMAGE], "").length() == 0 ){
			pickImage(5);
		}
		else{
        	AlertDialog.Builder builder  = new AlertDialog.Builder(this);
			builder.setTitle(R.string.image);
			builder.setSingleChoiceItems(R.array.app_launcher_background_image_choices, -1, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if ( which == 0 ){
						pickImage(5);
					}
					else{
						// restore original background
		        		if ( TopOverlayService.sideBarManager != null ){
		        			// Passing null reverts the live side bar to its normal background.
		        			TopOverlayService.sideBarManager.loadImage(null);
		        		}
		        		backgroundImagePref.setSummary(resources.getString(R.string.none));
		        		SettingsActivity.this.prefs.edit().putString(prefKeys[BACKGROUND_IMAGE], "").commit();
					}
		        	dialog.dismiss();
				}    	        	
	        });    	        	
	        builder.setNegativeButton(R.string.cancel, null);
	        builder.create().show();
		}
	}

	/**
	 * Opens this package's store page; a missing store app shows a toast.
	 */
	private void openPlayStoreRating(){
		Intent intent = new Intent(Intent.ACTION_VIEW);
    	intent.setData(Uri.parse(String.format("market://details?id=%s", packageName)));
        try {
        	startActivity(intent);
        }
        catch ( Exception exp ){
        	Toast.makeText(this, R.string.cannot_start_google_play_store, Toast.LENGTH_LONG).show();
        }		
	}
	
	/**
	 * Failure to open a viewer is ignored.
	 */
	private void openDemoWebsite(){
		Intent intent = new Intent(Intent.ACTION_VIEW);
    	intent.setData(Uri.parse("http://vendor.example/shop/demo.php?a=2"));
        try {
        	startActivity(intent);
        }
        catch ( Exception exp ){
        }					
	}
	
	/**
	 * Removal takes effect asynchronously, so the admin state is polled afterwards.
	 */
	private void removeDeviceAdmin(){
		DevicePolicyManager devicePolicyManager = ( DevicePolicyManager ) getSystemService(Context.DEVICE_POLICY_SERVICE);
    	ComponentName adminComponent = new ComponentName( this, AdminReceiver.class );
		devicePolicyManager.removeActiveAdmin( adminComponent );
    	
		// wait until the application is no longer a device admin
		new RepeatingTimer(5, 100, true){
    		// Counts only checks that still find the admin active; the 31st such check stops the
    		// timer and leaves the summary unchanged.
    		int attempts = 0;
			@Override
			public void run() {
		    	checkLockScreenPermission(SettingsActivity.this);
				if ( ! lockScreenPermitted ) {
					SettingsActivity.updateLockScreenSummary();
			    	stop();
				}
				else{
					if ( ++ attempts > 30 ){ // timeout, fail silently
				        stop();
					}
				}
			}
		}
	    .start();
		// Runs at once and may still show the permitted state; the timer refreshes the summary
		// once removal is seen.
		updateLockScreenSummary();
	}
	
	private void openUsageAccessSettings(){		
		try {
        	// The flag is set before launching so onResume re-checks on return; a device without
        	// that settings screen, or a denied launch, clears it again.
        	awaitingUsageAccess = true;
        	startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException | SecurityException e) {
        	awaitingUsageAccess = false;
        }			
	}

	/**
	 * Returns the absolute path of a media taken from an Uri, or null if it is not found
	 */
	public String getPathFromUri(Uri uri){
		// Relies on the media store's DATA column. Returns null for a null uri, a failed query or
		// an empty result; a provider without that column throws from getColumnIndexOrThrow, which
		// callers catch.
		String path = null;
		if ( uri != null ){
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					path = cursor.getString(column_index);
				}
				cursor.close();
			}
		}
		return path;
	}

	@Override
	public void onDialogOpened(SeekBarPreference preference) {
		// Before a slider dialog opens, the side bar is shown or hidden so the change previews
		// live. visibilityChanged records whether this method changed the bar, so onDialogResult
		// can undo it.
		if ( TopOverlayService.sideBarManager == null ) return;
		if ( preference == widthSeekPref || preference == opacitySeekPref ){
			if ( ! TopOverlayService.sideBarManager.isVisible() ){				
				TopOverlayService.sideBarManager.setVisible(true);
				preference.visibilityChanged = true;
			}
		}
		else if ( preference == buttonSizePref || preference == distanceFromEdgePref ){
			// Acts only when the bar is hidden: it is shown, its background is reset, and the
			// flag makes the close hide it again.
			if ( ! TopOverlayService.sideBarManager.isVisible() ){
				TopOverlayService.sideBarManager.setVisible(true);
				preference.visibilityChanged = true;
				TopOverlayService.sideBarManager.restoreBackground();
			}				
		}
		else if ( preference == heightSeekPref ){
			// Height is previewed with the bar hidden, the reverse of the others: a visible bar is
			// hidden and marked, and the background is reset either way.
			if ( TopOverlayService.sideBarManager.isVisible() ){
				TopOverlayService.sideBarManager.setVisible(false);
				preference.visibilityChanged = true;
			}
			TopOverlayService.sideBarManager.restoreBackground();
		}
	}

	@Override
	public void onValueChanged(SeekBarPreference preference, int value) {
		if ( TopOverlayService.sideBarManager == null ) return;
		// Maps sliders to side bar setters: button size to setWidth, width to setVisibleHeight,
		// height to setInvisibleHeight, distance to setXPosition, and opacity to an alpha (50%
		// gives (int)127.5 = 127).
		if ( preference == buttonSizePref ){
			TopOverlayService.sideBarManager.setWidth(value);
		}
		else if ( preference == widthSeekPref ){
			TopOverlayService.sideBarManager.setVisibleHeight(value);
		}
		else if ( preference == heightSeekPref ){
			TopOverlayService.sideBarManager.setInvisibleHeight(value);
		}
		else if ( preference == distanceFromEdgePref ){
			TopOverlayService.sideBarManager.setXPosition(value);
		}
		else if ( preference == opacitySeekPref ){
			TopOverlayService.sideBarManager.setBackgroundAlpha( (int) (255.0 - value * 2.55) );
		}
	}

	@Override
	public void onDialogResult(SeekBarPreference preference, boolean okButtonPressed) {
		// The long-press option is saved even when no side bar exists, and only when OK was
		// pressed.
		if ( okButtonPressed && preference == distanceFromEdgePref ){
			prefs.edit().putBoolean("DistanceFromEdgeAdjustableOnLongPress", preference.checked).commit();
		}
		if ( TopOverlayService.sideBarManager == null ) return;
		if ( preference == buttonSizePref || preference == widthSeekPref || preference == distanceFromEdgePref || preference == opacitySeekPref ){
			// visibilityChanged may be null if no open call set it, which counts as unchanged.
			if ( preference.visibilityChanged != null && (Boolean) preference.visibilityChanged ){
				TopOverlayService.sideBarManager.setVisible(false);
			}
		}
		else if ( preference == heightSeekPref ){
			// A height dialog that hid a visible bar shows it again; otherwise the bar is left
			// hidden.
			if ( preference.visibilityChanged != null && (Boolean) preference.visibilityChanged ){
				TopOverlayService.sideBarManager.setVisible(true);
			}
			else{
				TopOverlayService.sideBarManager.setVisible(false);
			}
		}
		// Reset so the next dialog starts unmarked.
		preference.visibilityChanged = false;
	}

	@Override
	public void onStatusChanged(ActionItem item) {
		// The dialog is posted with runOnUiThread, so it works from whichever thread calls this
		// listener.
		if ( overlayManager.isRestricted() ){
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					LicenseDialog.show(SettingsActivity.this);					
				}})
			;
		}
	}

	/**
	 * Sends the mail deferred by the feedback click; the flag is cleared first, so each click
	 * produces at most one mail.
	 */
	public void resumePendingFeedbackEmail() {
		if ( pendingFeedbackEmail ){
			pendingFeedbackEmail = false;
			sendFeedbackEmail();
		}
	}

	
	public void updateUsageAccessSummary() {
		if ( instance == null ) return;
		if ( appUsageAccessPref == null ) return;
		if ( usageAccessPermitted ){
			appUsageAccessPref.setSummary( R.string.app_usage_access_summary_permitted );
		}
		else{
			appUsageAccessPref.setSummary( R.string.app_usage_access_summary_not_permitted );
		}
	}
	
	/**
	 * Obtains preferences for platforms below API 14
	 */
	void bindOldPlatformPreferences(){
		// Binds the old-platform layout, looks up each field by key, then calls bindPreferences.
		// touchFeedbackPref and serviceSwitchPref stay unassigned on this path.
		addPreferencesFromResource(R.xml.app_preference_old_platform);
		transparencyPref = (SeekBarPreference) findPreference(prefKeys[ALPHA]);
		ratePref = findPreference(prefKeys[RATE]);
		gesturesPref = findPreference(prefKeys[GESTURES]);
		autoStopListPref = findPreference(prefKeys[AUTO_STOP_LIST]);
		accessibilityPref = findPreference(prefKeys[ACCESSIBILITY]);
		opacitySeekPref = (SeekBarPreference) findPreference(prefKeys[OPACITY]);
		usageTipsPref = findPreference(prefKeys[USAGE_TIPS]);
		showIconPref = (CheckBoxPreference) findPreference(prefKeys[SHOW_ICON]);
		heightSeekPref = (SeekBarPreference) findPreference(prefKeys[HEIGHT]);
		feedbackEmailPref = findPreference(prefKeys[EMAIL]);
		directionsPref = (ListPreference) findPreference(prefKeys[SWIPE_DIRECTION]);
		serviceEnabledPref = (CheckBoxPreference) findPreference(prefKeys[ENABLE_LAYOUT]);
		buttonSizePref = (SeekBarPreference) findPreference(prefKeys[BUTTON_SIZE]);
		autoStopIntervalPref = (SeekBarPreference) findPreference(prefKeys[AUTO_STOP_LIST_CHECK_INTERVAL]);
		aboutPref = findPreference(prefKeys[ABOUT]);
		backgroundImagePref = findPreference(prefKeys[BACKGROUND_IMAGE]);
		toggleAppPref = (CheckBoxPreference) findPreference(prefKeys[TOGGLE_APPLICATION]);
		launcherBackgroundPref = findPreference(prefKeys[APP_LAUNCHER_BACKGROUND_IMAGE]);
		buttonsLocationPref = (ListPreference) findPreference(prefKeys[BUTTONS_LOCATION]);
		licensePref = findPreference(prefKeys[LICENSE]);
		lockScreenPref = findPreference(prefKeys[LOCK_SCREEN]);
		layoutPref = (ListPreference) findPreference(prefKeys[LAYOUT]);
		gestureErrorPref = (ListPreference) findPreference("ShowGestureRecognitionError2");
		widthSeekPref = (SeekBarPreference) findPreference(prefKeys[WIDTH]);
		sharePref = findPreference(prefKeys[SHARE]);
		colorPref = (ColorPickerPreference) findPreference(prefKeys[APP_SWITCHER_COLOR]);
		hideOnFullscreenPref = (CheckBoxPreference) findPreference(prefKeys[HIDE_ON_FULLSCREEN]);
		longPressDelayPref = (SeekBarPreference) findPreference(prefKeys[LONG_PRESS_DELAY]);
		autoCloseDelayPref = (SeekBarPreference) findPreference("AppLauncherAutoCloseDelay");
		shortSwipeCloseAppPref = (CheckBoxPreference) findPreference(prefKeys[SHORT_SWIPE_CLOSE_APP]);
		distinguishSwipePref = (CheckBoxPreference) findPreference("DistinguishLongShortswipe");
		backupRestorePref = findPreference(prefKeys[BACKUP_RESTORE]);
		iconOpacitySeekPref = (SeekBarPreference) findPreference(prefKeys[ICON_OPACITY]);
		eulaPref = findPreference(prefKeys[EULA]);
		autoCheckPref = (CheckBoxPreference) findPreference(prefKeys[AUTO_CHECK]);
		screenshotQualityPref = findPreference("ScreenshotQuality");
		uninstallPref = findPreference("Uninstall");
		topmostPref = (CheckBoxPreference) findPreference("TopmostWindow");
		dragIconToEndAppPref = (CheckBoxPreference) findPreference("DragIconToEndApp");
		longPressManagePref = (CheckBoxPreference) findPreference("LongPressIconToManageApp");
		ourOtherAppsPref = findPreference("OurOtherApps");
		helpCategory = (PreferenceCategory) findPreference("Help");
		appSwitcherCategory = (PreferenceCategory) findPreference("AppSwitcher");
		permissionCategory = (PreferenceCategory) findPreference("Permission");
		numberOfPagesPref = (SeekBarPreference) findPreference("NumberOfPages");
		distanceFromEdgePref = (SeekBarPreference) findPreference("DistanceFromEdge");
		shiftUpKeyboardPref = (CheckBoxPreference) findPreference("ShiftUpWhenUsingKeyboard");
		keepVerticalPositionPref = (CheckBoxPreference) findPreference("MaintainSameVerticalPosition");
		iconAlignmentPref = (ListPreference) findPreference("IconAlignment");
		appUsageAccessPref = findPreference("AppUsageAccess");
		recognitionTimeoutPref = (SeekBarPreference) findPreference("RecognitionTimeout");
		// set preference status
		bindPreferences();
	}

	// obtain preferences for API 11 and above
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void showSettingsFragment() {
		// replace puts the fragment over the activity content; its onCreate runs when the
		// transaction executes, after this method has returned.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class SettingsFragment extends PreferenceFragment{
		@Override
		public void onCreate(Bundle savedInstanceState ) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.app_preference);
			// Writes into the activity's fields through the static instance, so it must run while
			// that activity is the current instance.
			instance.transparencyPref = (SeekBarPreference) findPreference(prefKeys[ALPHA]);
			instance.ratePref = findPreference(prefKeys[RATE]);
			instance.gesturesPref = findPreference(prefKeys[GESTURES]);
			autoStopListPref = findPreference(prefKeys[AUTO_STOP_LIST]);
			accessibilityPref = findPreference(prefKeys[ACCESSIBILITY]);
			instance.opacitySeekPref = (SeekBarPreference) findPreference(prefKeys[OPACITY]);
			instance.usageTipsPref = findPreference(prefKeys[USAGE_TIPS]);
			instance.showIconPref = (CheckBoxPreference) findPreference(prefKeys[SHOW_ICON]);
			instance.heightSeekPref = (SeekBarPreference) findPreference(prefKeys[HEIGHT]);
			instance.feedbackEmailPref = findPreference(prefKeys[EMAIL]);
			instance.directionsPref = (ListPreference) findPreference(prefKeys[SWIPE_DIRECTION]);
			instance.serviceSwitchPref = (SwitchPreference) findPreference(prefKeys[ENABLE_LAYOUT]);
			instance.buttonSizePref = (SeekBarPreference) findPreference(prefKeys[BUTTON_SIZE]);
			instance.autoStopIntervalPref = (SeekBarPreference) findPreference(prefKeys[AUTO_STOP_LIST_CHECK_INTERVAL]);
			instance.aboutPref = findPreference(prefKeys[ABOUT]);
			instance.backgroundImagePref = findPreference(prefKeys[BACKGROUND_IMAGE]);
			instance.toggleAppPref = (CheckBoxPreference) findPreference(prefKeys[TOGGLE_APPLICATION]);
			instance.launcherBackgroundPref = findPreference(prefKeys[APP_LAUNCHER_BACKGROUND_IMAGE]);
			instance.buttonsLocationPref = (ListPreference) findPreference(prefKeys[BUTTONS_LOCATION]);
			instance.gestureErrorPref = (ListPreference) findPreference("ShowGestureRecognitionError2");
			instance.licensePref = findPreference(prefKeys[LICENSE]);
			lockScreenPref = findPreference(prefKeys[LOCK_SCREEN]);
			instance.layoutPref = (ListPreference) findPreference(prefKeys[LAYOUT]);
			instance.widthSeekPref = (SeekBarPreference) findPreference(prefKeys[WIDTH]);
			instance.sharePref = findPreference(prefKeys[SHARE]);
			instance.colorPref = (ColorPickerPreference) findPreference(prefKeys[APP_SWITCHER_COLOR]);
			instance.hideOnFullscreenPref = (CheckBoxPreference) findPreference(prefKeys[HIDE_ON_FULLSCREEN]);
			instance.longPressDelayPref = (SeekBarPreference) findPreference(prefKeys[LONG_PRESS_DELAY]);
			instance.autoCloseDelayPref = (SeekBarPreference) findPreference("AppLauncherAutoCloseDelay");
			instance.shortSwipeCloseAppPref = (CheckBoxPreference) findPreference(prefKeys[SHORT_SWIPE_CLOSE_APP]);
			instance.distinguishSwipePref = (CheckBoxPreference) findPreference("DistinguishLongShortswipe");
			instance.backupRestorePref = findPreference(prefKeys[BACKUP_RESTORE]);
			instance.iconOpacitySeekPref = (SeekBarPreference) findPreference(prefKeys[ICON_OPACITY]);
			instance.eulaPref = findPreference(prefKeys[EULA]);
			instance.autoCheckPref = (CheckBoxPreference) findPreference(prefKeys[AUTO_CHECK]);
			instance.touchFeedbackPref = (MultiSelectListPreference) findPreference("TouchFeedback");
			instance.screenshotQualityPref = findPreference("ScreenshotQuality");
			instance.uninstallPref = findPreference("Uninstall");
			instance.topmostPref = (CheckBoxPreference) findPreference("TopmostWindow");
			instance.dragIconToEndAppPref = (CheckBoxPreference) findPreference("DragIconToEndApp");
			instance.longPressManagePref = (CheckBoxPreference) findPreference("LongPressIconToManageApp");
			instance.ourOtherAppsPref = findPreference("OurOtherApps");
			instance.helpCategory = (PreferenceCategory) findPreference("Help");
			instance.appSwitcherCategory = (PreferenceCategory) findPreference("AppSwitcher");
			instance.permissionCategory = (PreferenceCategory) findPreference("Permission");
			instance.numberOfPagesPref = (SeekBarPreference) findPreference("NumberOfPages");
			instance.distanceFromEdgePref = (SeekBarPreference) findPreference("DistanceFromEdge");
			instance.shiftUpKeyboardPref = (CheckBoxPreference) findPreference("ShiftUpWhenUsingKeyboard");
			instance.keepVerticalPositionPref = (CheckBoxPreference) findPreference("MaintainSameVerticalPosition");
			instance.iconAlignmentPref = (ListPreference) findPreference("IconAlignment");
			instance.appUsageAccessPref = findPreference("AppUsageAccess");
			instance.recognitionTimeoutPref = (SeekBarPreference) findPreference("RecognitionTimeout");
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
				// On API 26 and above the topmost option is removed from the screen; the field
				// still refers to it, so syncPreferencesToUi can still set it.
				getPreferenceScreen().removePreference(instance.topmostPref);
			}
			// set preference status
			instance.bindPreferences();
		}
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes used by this screen: 3 accessibility settings, 4 device admin, 2 launcher
		// image, 5 side bar image, 10 uninstall, 1001 purchase, 15 overlay permission.
		if  ( requestCode == 3 ){
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
				TopOverlayService.resumeOverlays();
			}			
			updateAccessibilitySummary();
		}
		else if ( requestCode == 4 ){
			checkLockScreenPermission(this);
			updateLockScreenSummary();    							
		}
		// app launcher background image selected
		else if(requestCode == 2){
			// The picked content URI is turned into a file path; if the picker gives no media
			// path, the setting stays unchanged.
			if ( resultCode == RESULT_OK && data != null ){
				Uri selectedImage = data.getData();
				String image = null;
				try{
					image = getPathFromUri(selectedImage);
				}
				catch (Exception exp){
				}
				if ( image != null && image.length()>0 ){
					launcherBackgroundPref.setSummary(image);
					Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
					// The current display rotation (a Surface constant from 0 to 3) is stored next
					// to the path, under the key plus "_r".
					int rotation = display.getRotation();
					Editor editor = prefs.edit();					
					editor.putString( prefKeys[APP_LAUNCHER_BACKGROUND_IMAGE], image );
					editor.putInt( prefKeys[APP_LAUNCHER_BACKGROUND_IMAGE] + "_r", rotation );					
					editor.commit();
					if ( AppLauncher.instance != null ) AppLauncher.instance.setBackgroundImage(image, rotation);
				}
			}					
		}
		// side bar background image selected
		else if(requestCode == 5){
			if ( resultCode == RESULT_OK && data != null ){
				Uri selectedImage = data.getData();
				String image = null;
				try{
					image = getPathFromUri(selectedImage);
				}
				catch (Exception exp){
				}
				if ( image != null && image.length()>0 ){
					backgroundImagePref.setSummary(image);
					prefs.edit().putString(prefKeys[BACKGROUND_IMAGE], image).commit();
					// set preview image in side bar
					if ( TopOverlayService.sideBarManager != null ){
						// The side bar is made visible only when the image loaded.
						if ( TopOverlayService.sideBarManager.loadImage(image) ){
							TopOverlayService.sideBarManager.setVisible(true);
						}
					}
				}
			}
		}
		else if ( requestCode == 10 ){
			checkPermissions(false);
		}
		else if ( requestCode == 1001 ){
			// Purchase results are passed to the license manager.
			overlayManager.handlePurchaseResult(null, resultCode, data);
		}
		else if ( requestCode == 15 ){ // returned from overlay permission settings
			// Restarting the service lets overlays be created again now that the permission may be
			// granted.
			if ( TopOverlayService.instance != null ) TopOverlayService.stopOverlay(false);
			startService( new Intent(this, TopOverlayService.class) );
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null drops any saved state, so fragments and preference state from an earlier
		// instance are not restored; initPreferences builds the screen again.
		super.onCreate(null); // ignore saved instance
		
		// Set first: the fragment and the static helpers reach this activity through it.
		instance = this;

		// set resource handle
		resources = getResources();

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// initialize display metrics
		DisplayMetrics dm = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		// getRealMetrics only available since API 17
       	if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ){
       		// Real metrics include the areas covered by system bars, so every size derived from
       		// them uses the full screen.
       		display.getRealMetrics(dm);
       	}
       	else{
       		display.getMetrics(dm);
       	}
		// Only the first call in the process takes effect.
		initDisplayMetrics(dm);

		AppInitializer.initialize( this );
		
		// check screen width changes
       	GestureSequence.ArrowDrawables.load(this, isScreenWidthChanged(dm));

		// May be null here; each branch below creates or attaches the manager before using it.
		overlayManager = LicenseManager.getInstance();

		// show EULA if the application is freshly installed
		if ( prefs.getBoolean("FreshInstall", true) ){
			// A fresh install marks the what's-new notice as seen and enables long/short swipe
			// distinction. Setup is deferred to the agreement dialog, which calls initPreferences
			// on acceptance.
			Editor editor = prefs.edit();
			editor.putBoolean(whatsNewShownKey, true).commit();
			editor.putBoolean(TopOverlayService.serviceStartedKey, true);    		
			editor.putBoolean("DistinguishLongShortswipe", true);
			editor.commit();
			// ask to accept eula conditions
			showEula(false);
			// setup default gestures
			AppInitializer.addBinding(new GestureSequence("JB"), new SystemFunction(this, 2, "1"));
			// The binding to system action "3" is added only below API 21; the other default
			// bindings are added on every fresh install.
			if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ){
				AppInitializer.addBinding(new GestureSequence("J"), new SystemFunction(this, 2, "3"));
			}
			AppInitializer.addBinding(new GestureSequence("JBJ"), new SystemFunction(this, 2, "8"));
			AppInitializer.addBinding(new GestureSequence("FN"), new SpecialFunctionItem(this, 3, "8") );
			AppInitializer.addBinding(new GestureSequence("G"), new SpecialFunctionItem(this, 3, "0") );
			AppInitializer.addBinding(new GestureSequence("F"), new SpecialFunctionItem(this, 3, "4") );
			AppInitializer.addBinding(new GestureSequence("D"), new SpecialFunctionItem(this, 3, "5") );
			AppInitializer.addBinding(new GestureSequence("H"), new SpecialFunctionItem(this, 3, "6") );
			AppInitializer.addBinding(new GestureSequence("N"), new SpecialFunctionItem(this, 3, "7") );
			AppInitializer.addBinding(new GestureSequence("NF"), new SpecialFunctionItem(this, 3, "2") );
		}
		else{
			// showWhatsNew is true while the flag is missing; the dialog just below then shows the
			// notice and sets the flag.
			if ( ! prefs.getBoolean(whatsNewShownKey, false) ){
				showWhatsNew = true;
			}
			else{
				showWhatsNew = false;
			}
	    	if ( overlayManager == null ){	        
	    		overlayManager = new LicenseManager(this, this, 2);
	    	}
	    	else{
	    		overlayManager.attachActivity(this);
	    	}
	    	
	    	if ( showWhatsNew ){
				LicenseDialog.show(this);
			}

			overlayManager.addListener(this);
			
	    	// new feature notification
	    	if ( ! prefs.getBoolean(whatsNewShownKey, false) ){
				new CheckBoxDialog(this, null, R.string.whatsnew_caption, R.string.whatsnew_content, -1, -1, R.string.close, false).show();
				prefs.edit().putBoolean(whatsNewShownKey, true).commit();
				prefs.edit().putBoolean(TopOverlayService.serviceStartedKey, true).commit();
	    	}
	    	
			initPreferences();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Detaches from the shared license manager and releases billing and the network monitor,
		// since the manager can outlive this screen.
		if ( overlayManager != null ){
			overlayManager.removeListener(this);
			overlayManager.releaseBilling();
			overlayManager.stopNetworkMonitor(this);
		}
    	LicenseDialog.dispose();
		prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
		// Static preference references and instance are cleared so static helpers called after
		// destruction return early instead of touching a dead screen.
		autoStopListPref = null;
		accessibilityPref = null;
		lockScreenPref = null;
		instance = null;
	}

	@Override
	protected void onResume() { 
		super.onResume();
		// When a side bar exists but is not on screen and no screenshot is being taken, returning
		// to settings brings the overlays back: resumed if paused, otherwise shown.
		if ( TopOverlayService.sideBarManager != null && ! TopOverlayService.sideBarManager.isShown() && ! ScreenshotActivity.capturing ){
			BackButtonHelper.cancelNotification();
			if ( TopOverlayService.isPaused() ){
				TopOverlayService.resumeOverlays();
			}
			else{
				TopOverlayService.sideBarManager.show();
			}
			if ( TopOverlayService.licenseManager != null ) TopOverlayService.licenseManager.sideBar.setServiceEnabled(true);
		}
		// Records this package as the last one seen by the side bar.
		if ( TopOverlayService.licenseManager != null && TopOverlayService.licenseManager.sideBar != null ) TopOverlayService.licenseManager.sideBar.setLastPackage(packageName);
		if ( overlayManager != null && overlayManager.isRestricted() ){
			LicenseDialog.show(this);
		}
		// Back from the usage access screen: re-check once, refresh the summary and reload usage
		// stats.
		if ( awaitingUsageAccess ){
			awaitingUsageAccess = false;
			checkUsageAccess();
			updateUsageAccessSummary();
			RecentApps.refreshUsageStats(false);
		}
		// The gesture count may have changed in the gestures screen, so the summary is refreshed
		// on every resume.
		updateGesturesSummary();
	}

}

/*
 * Runs a thin overlay strip along a screen edge that turns taps, swipes and long presses into
 * actions, and that can be dragged along that edge. Touches go from the view's touch listener
 * through startTouch, moveGesture and finishGesture, which feed points to a SwipeDirectionDetector
 * and launch the ButtonItem that AppInitializer maps to the direction. A DelayedUpdater calling
 * onUpdate after a long press switches the touch into dragging, which moveWithTouch and endDrag
 * carry out. When the location setting is "2", a primary bar builds a non-primary bar on the other
 * edge whose secondary field points back at the primary, and the primary forwards most setters to
 * it. Position, visibility and counters persist in the default SharedPreferences, and only the
 * primary listens for preference changes.
 */
package com.prineria.backbutton;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Receives license updates through TopOverlayService.TopOverlayListener and the long-press timeout
 * through DelayedUpdater.UpdateListener.
 */
public class SideBar implements TopOverlayService.TopOverlayListener, DelayedUpdater.UpdateListener
{
  /**
   * Preference key for the saved centerY; sideBarInLandscapeKey records which orientation that
   * value belongs to.
   */
  static String sideBarYKey = "SideBarY";
  static String sideBarInLandscapeKey = "SideBarInLandscape";
  private Context context;
  private boolean imageLoaded;
  private boolean onLeft = false;
  private ImageView sideBarView;
  /**
   * Only the RGB part; the alpha comes from backgroundAlpha, and the two are ORed together
   * whenever the plain background is drawn.
   */
  public int backgroundColor = 0x435c71;
  /**
   * After setBackgroundAlpha runs, holds the alpha shifted into the top byte so it can be ORed
   * with backgroundColor; MIN_VALUE only marks the state before the constructor sets it.
   */
  private int backgroundAlpha = Integer.MIN_VALUE;
  private Bitmap sideBarImage;
  private int screenWidth;
  private int screenHeight;
  /**
   * Milliseconds allowed between touch down and the event that would launch an action; later
   * events launch nothing.
   */
  private int recognitionTimeout;
  /**
   * 0 shows no recognition errors, 1 shows the short fixed toast for an unmatched direction, and
   * any other value always shows the detailed text.
   */
  private int errorMode;
  /**
   * Set once the touch leaves the slop circle, or forced when the license level is too low or a
   * tap falls back to action 0.
   */
  private boolean gestureMoved;
  /**
   * Set when moveGesture has already launched or rejected an action, so finishGesture does nothing
   * on release.
   */
  private boolean gestureHandled;
  private boolean maintainVerticalPosition;
  private Toast invalidGestureToast;
  private Toast errorToast;
  private String invalidGestureText;
  private String tapText;
  private String swipeTooShortText;
  private String swipeTooShortHelpText;
  /**
   * Counts swipes too short to yield any direction text; the tenth one shows the longer help text
   * and resets to zero.
   */
  private int failCount;
  private WindowManager.LayoutParams layoutParams;
  private WindowManager windowManager;
  private Display display;
  private DelayedUpdater longPressDetector;
  /**
   * Shared by both bars and stored under the preference key "u" by saveGestureCount.
   */
  private static int gestureCount;
  /**
   * Used by the static saveGestureCount to reach a preferences object.
   */
  private static SideBar instance;
  private long downTime;
  /**
   * Coordinates of the latest move, local to the view, used by both moveGesture and finishGesture.
   */
  public int gestureX, gestureY;
  /**
   * Raw values are screen coordinates used for dragging; the others are view-local and used for
   * slop and recognition.
   */
  private int downRawX, downRawY, downX, downY;
  // Squared distance a touch must move before it counts as a swipe.
  private int touchSlopSquared;
  /**
   * Largest layoutParams.y that keeps the whole bar on screen, computed when a drag starts.
   */
  private int maxY;
  /**
   * Window offsets when the drag began; cancelDrag restores them.
   */
  private int startY;
  private int startX;  

  public static boolean startByNotification;
  private static boolean tapHapticFeedback, tapSoundFeedback;
  private static boolean longPressHapticFeedback, longPressSoundFeedback;
  private static boolean gestureHapticFeedback, gestureSoundFeedback;
  private static boolean distanceFromEdgeAdjustableOnLongPress;

  private RepeatingTimer showAnimation;

  /**
   * interactive is false for a static preview window with no preferences listener; primary marks
   * the bar that owns preferences and forwards changes to its partner.
   */
  private boolean interactive, primary;
  private SharedPreferences prefs;
  private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
  private SideBarListener listener;
  private SwipeDirectionDetector gestureRecognizer;

  private boolean hidden;
  
  /**
   * Gestures and error toasts need licensedLevel above minLevel (1); a valid license sets 2 and an
   * invalid one sets 0.
   */
  private int minLevel;
  private int licensedLevel;
  private int licensedLevelDefault;
  private int unlicensedLevel;

  /**
   * fadingIn and alpha are the running state of the highlight pulse played by fadeBackground.
   */
  private RepeatingTimer fadeAnimation;
  private boolean fadingIn;
  private int alpha;
  
  /**
   * Set by destroy so a pending fade step does not restart its timer.
   */
  private boolean removed;

  /**
   * Returns 0 for the left edge and 1 for the right, read back from the gravity set by
   * updateGravity.
   */
  public int getSideIndex()
  {
    return layoutParams.gravity == (Gravity.BOTTOM | Gravity.LEFT) ? 0 : 1;
  }

  /**
   * MIN_VALUE means no position is remembered for that orientation, which makes
   * updateSideBarPosition scale the position instead of reusing one.
   */
  private int savedYPortrait = Integer.MIN_VALUE;
  private int savedYLandscape = Integer.MIN_VALUE;
  private int defaultVisibleHeight;
  private int defaultInvisibleHeight;
  private int sensitivity;
  private int visibleHeight;
  private int invisibleHeight;
  /**
   * Because the window gravity includes BOTTOM, this is the bar's centre measured upward from the
   * bottom edge, and layoutParams.y is centerY minus half the height.
   */
  private int centerY;
  /**
   * Bottom of the visible display frame last seen in each orientation; 0 means not yet recorded,
   * so adjustForKeyboard loads it from preferences or takes the current frame.
   */
  private int lastFrameBottomPortrait;
  private int lastFrameBottomLandscape;
  public int getCenterY()
  {
    return centerY;
  }

  private SystemUiVisibilityWatcher layoutListener;
  private boolean landscape;
  private boolean overlayMode;
  private boolean dragging;
  // True from touch down until the touch is released or cancelled.
  private boolean touching;
  private boolean gestureEnabled = true;
  private boolean touchEnabled = true;
  private boolean visible;
  private boolean shown = true;

  /**
   * Semi-transparent green used as the colour filter while dragging and as the pulse colour for a
   * hidden bar.
   */
  private int highlightColor = 0x8000ff00;

  private ActionItem licenseInfo;

  public ArrayList<SwipeDirectionDetector.Direction> getRecognizedGestures()
  {
    return gestureRecognizer.getDirections();
  }
  /**
   * On the primary this is the bar on the other edge; on the bar it builds it is the primary
   * itself, so the primary && secondary != null checks keep forwarding one-way and prevent endless
   * recursion.
   */
  private SideBar secondary;
  
  /**
   * location is "0" for left, "1" for right or "2" for both; null reads it from preferences. The
   * order matters: layoutParams and screen size must exist before positions are computed, and the
   * view is added before the touch and preference listeners are attached.
   */
  SideBar(Context context, boolean interactive, String location, boolean primary, SideBar secondary)
  {
    instance = this;
    this.context = context;
    this.interactive = interactive;
    this.primary = primary;
    this.secondary = secondary;

    defaultVisibleHeight = SettingsActivity.defaultSideBarWidth;
    defaultInvisibleHeight = SettingsActivity.defaultSideBarHeight;
    
    unlicensedLevel = 0;

    prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    Resources r = context.getResources();
    invalidGestureText = r.getString(R.string.invalid_gesture);
    tapText = " " + r.getString(R.string.tap);
    swipeTooShortText = r.getString(R.string.swipe_too_short);
    swipeTooShortHelpText = r.getString(R.string.swipe_too_short_help);

    sideBarView = new ImageView(this.context);
    sideBarView.setScaleType(ImageView.ScaleType.FIT_XY);

    minLevel = 1;
    
    windowManager = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
    display = windowManager.getDefaultDisplay();
    licensedLevelDefault = 2;
    
    if (location == null)
      location = prefs.getString("SideBarLocation", "1");
    // Any value other than "0", including "2", puts this bar on the right; with "2" the left bar
    // is built further down.
    onLeft = location.compareTo("0") == 0;

    int type, flags;
    if (interactive)
    {
      // Both types draw above ordinary apps; the TopmostWindow preference picks the error-window
      // type, which sits higher in the window stack.
      type = prefs.getBoolean("TopmostWindow", false) ? WindowManager.LayoutParams.TYPE_SYSTEM_ERROR : WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
      if (this.primary)
        TopOverlayService.setListener(this);
    }
    else
    {
      type = WindowManager.LayoutParams.TYPE_APPLICATION;
    }
    boolean keyboard = prefs.getBoolean("ShiftUpWhenUsingKeyboard", true);
    // FLAG_ALT_FOCUSABLE_IM together with NOT_FOCUSABLE lets the window be placed behind the input
    // method, so the keyboard does not cover input the bar would otherwise block.
    flags = keyboard
      ? WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
      : WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    maintainVerticalPosition = prefs.getBoolean("MaintainSameVerticalPosition", false);
    layoutParams = new WindowManager.LayoutParams(
      WindowManager.LayoutParams.WRAP_CONTENT,
      WindowManager.LayoutParams.WRAP_CONTENT,
      type,
      flags,
      PixelFormat.TRANSLUCENT);
    startByNotification = prefs.getBoolean("StartByNotification", true);

    updateGravity();
    int sideBarWidth = prefs.getInt("SideBarWidth", SettingsActivity.defaultSideBarWidth);
    int distanceFromEdge = prefs.getInt("DistanceFromEdge", SettingsActivity.defaultDistanceFromEdge);
    visibleHeight = prefs.getInt("SideBarHeightVisible", defaultVisibleHeight);
    invisibleHeight = prefs.getInt("SideBarHeightInvisible", defaultInvisibleHeight);
    recognitionTimeout = prefs.getInt("RecognitionTimeout", SettingsActivity.defaultRecognitionTimeout);
    // A non-empty "ShowGestureRecognitionError2" string is parsed as the mode; when it is empty
    // the older boolean key decides between 1 and 0.
    String errorModeSetting = prefs.getString("ShowGestureRecognitionError2", "");
    if (errorModeSetting.length() == 0) {
      errorMode = prefs.getBoolean("ShowGestureRecognitionError", true) ? 1 : 0;
    } else {
      errorMode = Integer.valueOf(errorModeSetting);
    }
    
    layoutParams.x = distanceFromEdge;

    if (interactive)
    {
      // Set up two toasts.
      invalidGestureToast = Toast.makeText(this.context, R.string.invalid_gesture, Toast.LENGTH_SHORT);
      errorToast = Toast.makeText(this.context, "", Toast.LENGTH_LONG);

      updateScreenSize();

      gestureCount = prefs.getInt("u", 0);

      // Apply settings:
      layoutParams.width = sideBarWidth;
      visible = !prefs.getBoolean("SideBarHidden", false);
      layoutParams.height = visible ? visibleHeight : invisibleHeight;
      // The stored centre is turned into the bottom offset, e.g. centre 960 with height 200 gives
      // y 860.
      int halfHeight = layoutParams.height / 2;
      centerY = prefs.getInt(sideBarYKey, screenHeight / 2);
      layoutParams.y = centerY - halfHeight;
      // The loaded offset is kept for whichever orientation saved it; if the current orientation
      // differs, updateSideBarPosition converts it to the current one.
      boolean savedInLandscape = prefs.getBoolean(sideBarInLandscapeKey, false);
      if (savedInLandscape)
        savedYLandscape = layoutParams.y;
      else
        savedYPortrait = layoutParams.y;
      if (landscape != savedInLandscape)
        updateSideBarPosition();
      backgroundAlpha = prefs.getInt("SideBarTransparency", SettingsActivity.defaultOpacity);
      // The stored value is a transparency percentage, so 20 becomes 255 - 51 = 204 opacity;
      // setBackgroundAlpha then moves it into the top byte.
      backgroundAlpha = (int)(255.0 - backgroundAlpha * 2.55);
      setBackgroundAlpha(backgroundAlpha);
      setOverlayMode(BackButtonHelper.isActivated());
      if (primary)
        loadFeedbackSettings();

      
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
      {
        // Runs periodically after construction: the primary checks for frame changes caused by the
        // keyboard or navigation bar, and the non-primary bar copies the primary's frame records
        // and vertical offset so both edges stay level.
        new RepeatingTimer(450, 100, false)
        {
          @Override
          public void run()
          {
            if (SideBar.this.primary)
            {
              adjustForKeyboard(false);
            }
            else
            {
              lastFrameBottomPortrait = SideBar.this.secondary.lastFrameBottomPortrait;
              lastFrameBottomLandscape = SideBar.this.secondary.lastFrameBottomLandscape;
              if (layoutParams.y != SideBar.this.secondary.layoutParams.y)
              {
                layoutParams.y = SideBar.this.secondary.layoutParams.y;
                centerY = SideBar.this.secondary.centerY;
                updateView();
              }
            }
          }
        }.start();
      }
      // For location "2" the primary stays on the right and builds a left bar that receives the
      // current license info at once, because without it its licensedLevel would stay 0.
      if (primary && location.compareTo("2") == 0)
      {
        this.secondary = new SideBar(this.context, true, "0", false, this);
        this.secondary.onLicenseChanged(licenseInfo);
      }
    }
    else
    {
      // Non-interactive preview: centred vertically at a fixed 100 dp height, always visible, and
      // independent of the saved position.
      updateScreenSize();
      centerY = screenHeight / 2;
      visibleHeight = (int)SettingsActivity.dpToPixelsX(100);
      layoutParams.y = (screenHeight - (int)SettingsActivity.dpToPixelsX(100)) / 2;
      layoutParams.width = sideBarWidth;
      layoutParams.height = this.visibleHeight;
      visible = true;
      sideBarView.setVisibility(View.VISIBLE);
    }

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
    {
      // Reacts to system UI visibility changes by rechecking the visible frame, but only while the
      // bar itself is visible.
      layoutListener = new SystemUiVisibilityWatcher(sideBarView)
      {
        @Override
        public void onVisibilityChanged(int visibility)
        {
          if (sideBarView.getVisibility() != View.VISIBLE)
            return;

          adjustForKeyboard(false);
        }
      };
    }
    // The window is added only when BackButtonHelper.sessionKey is null; otherwise the view exists
    // but is not attached until show or another addView call.
    if (BackButtonHelper.sessionKey == null)
      addView();

    // Also sets the height for the visible or hidden state, and on the primary this may load the
    // bar image for the first time.
    applyVisibility(visible);

    int longPressDelay = prefs.getInt("LongPressDelay", SettingsActivity.defaultLongPressDelay);
    // A delay of 0 or less leaves longPressDetector null, which turns off long-press dragging.
    if (longPressDelay > 0)
    {
      longPressDetector = new DelayedUpdater(this, longPressDelay);
    }
    distanceFromEdgeAdjustableOnLongPress = prefs.getBoolean("DistanceFromEdgeAdjustableOnLongPress", false);

    // Any setting other than "1" selects four directions; "1" or a missing value selects eight.
    boolean fourDirections = prefs.getString("RecognizableDirections", "1").compareTo("1") != 0;
    gestureRecognizer = new SwipeDirectionDetector(this.context, fourDirections ? SwipeDirectionDetector.DirectionMode.FourDirections : SwipeDirectionDetector.DirectionMode.EightDirections, !interactive);
    setSensitivity(prefs.getInt("RecognitionSensitivity", SettingsActivity.defaultRecognitionSensitivity));
    setDistinguishLongShortSwipe(prefs.getBoolean("DistinguishLongShortswipe", false));
    
    // Sends each move either to dragging or to gesture tracking depending on whether the long
    // press has already fired; release and cancel both end the current mode.
    sideBarView.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        int action = event.getAction();
        boolean res = true;
        if (action == MotionEvent.ACTION_MOVE)
        {
          if (dragging)
          {
            moveWithTouch(event);
          }
          else
          {
            moveGesture(event);
          }
        }
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
        {
          touching = false;
          if (dragging)
          {
            endDrag();
          }
          else
          {
            finishGesture(event.getEventTime());
          }
        }
        else if (action == MotionEvent.ACTION_DOWN)
        {
          startTouch(event);
        }
        else
        {
          // Returning false for other actions, such as extra pointers, leaves them unconsumed.
          res = false;
        }
        return res;
      }
    });

    if (primary)
    {
      // Only the primary builds this listener; most branches apply the new value here and pass it
      // to the partner bar.
      prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener()
      {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
          if (key.compareTo("SideBarLocation") == 0)
          {
            String location = sharedPreferences.getString("SideBarLocation", "1");
            setLocation(location);
          }
          else if (key.compareTo("SideBarHidden") == 0)
          {
            boolean visible = !sharedPreferences.getBoolean("SideBarHidden", false);
            // applyVisibility writes SideBarHidden itself, so this comparison stops that write
            // from applying the same state again.
            if (SideBar.this.visible != visible)
            {
              applyVisibility(visible);
              if (SideBar.this.secondary != null)
                SideBar.this.secondary.applyVisibility(visible);
            }
          }
          else if (key.compareTo("ShiftUpWhenUsingKeyboard") == 0)
          {
            boolean shiftUp = prefs.getBoolean("ShiftUpWhenUsingKeyboard", true);
            setShiftUpWhenUsingKeyboard(shiftUp);
            if (SideBar.this.secondary != null)
              SideBar.this.secondary.setShiftUpWhenUsingKeyboard(shiftUp);
          }
          else if (key.compareTo("MaintainSameVerticalPosition") == 0)
          {
            boolean maintain = prefs.getBoolean("MaintainSameVerticalPosition", false);
            setMaintainVerticalPosition(maintain);
            if (SideBar.this.secondary != null)
              SideBar.this.secondary.setMaintainVerticalPosition(maintain);
          }
          else if (key.compareTo("TopmostWindow") == 0)
          {
            boolean topmost = prefs.getBoolean("TopmostWindow", false);
            // The window type is changed by removing and re-adding the view in setWindowType, and
            // the app switcher overlay is given the same type.
            layoutParams.type = topmost ? WindowManager.LayoutParams.TYPE_SYSTEM_ERROR : WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
            if (AppSwitcherOverlay.instance != null)
              AppSwitcherOverlay.instance.setWindowType(layoutParams.type);

            setWindowType(layoutParams.type);
            if (SideBar.this.secondary != null)
              SideBar.this.secondary.setWindowType(layoutParams.type);
          }
          else if (key.compareTo("DistanceFromEdgeAdjustableOnLongPress") == 0)
          {
            distanceFromEdgeAdjustableOnLongPress = sharedPreferences.getBoolean("DistanceFromEdgeAdjustableOnLongPress", false);
          }
          else if (key.compareTo("StartByNotification") == 0)
          {
            startByNotification = sharedPreferences.getBoolean("StartByNotification", true);
          }
          else if (key.compareTo("ShowGestureRecognitionError2") == 0)
          {
            // Convert:
            String errorModeSetting = prefs.getString("ShowGestureRecognitionError2", "");
            if (errorModeSetting.length() == 0) {
                errorMode = prefs.getBoolean("ShowGestureRecognitionError", true) ? 1 : 0;
            } else {
              errorMode = Integer.valueOf(errorModeSetting);
            }
            if (SideBar.this.secondary != null)
              SideBar.this.secondary.setErrorMode(errorMode);
          }
          else if (key.compareTo("DistinguishLongShortswipe") == 0)
          {
            boolean distinguishLongShortSwipe = prefs.getBoolean("DistinguishLongShortswipe", false);
            setDistinguishLongShortSwipe(distinguishLongShortSwipe);
            if (SideBar.this.secondary != null)
              SideBar.this.secondary.setDistinguishLongShortSwipe(distinguishLongShortSwipe);
          }

          // Before Honeycomb each feedback option is its own boolean key; later versions keep them
          // in one string set under TouchFeedback, which loadFeedbackSettings parses.
          if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
          {
            if (key.compareTo("LongPressHapticFeedback") == 0)
            {
              longPressHapticFeedback = prefs.getBoolean("LongPressHapticFeedback", false);
            }
            else if (key.compareTo("LongPressSoundFeedback") == 0)
            {
              longPressSoundFeedback = prefs.getBoolean("LongPressSoundFeedback", false);
            }
            else if (key.compareTo("TapHapticFeedback") == 0)
            {
              tapHapticFeedback = prefs.getBoolean("TapHapticFeedback", false);
            }
            else if (key.compareTo("TapSoundFeedback") == 0)
            {
              tapSoundFeedback = prefs.getBoolean("TapSoundFeedback", false);
            }
            else if (key.compareTo("GestureHapticFeedback") == 0)
            {
              gestureHapticFeedback = prefs.getBoolean("GestureHapticFeedback", false);
            }
            else if (key.compareTo("GestureSoundFeedback") == 0)
            {
              gestureSoundFeedback = prefs.getBoolean("GestureSoundFeedback", false);
            }
          }
          else
          {
            if (key.compareTo("TouchFeedback") == 0)
            {
              loadFeedbackSettings();
            }
          }
        }
      };
    }

    if (interactive)
    {
      prefs.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    // A bar that starts hidden plays one highlight pulse so its position can still be seen.
    if (!visible)
      fadeBackground(highlightColor, true, visible);
  }

  /**
   * Both gravities include BOTTOM, so layoutParams.y is an offset from the bottom and
   * layoutParams.x an offset from the chosen edge.
   */
  private void updateGravity()
  {
    if (onLeft)
      layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
    else
      layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
  }

  /**
   * Prefers the real display size, which includes system bars, where the API provides it. Only a
   * change in width counts as a change, and the height and orientation are updated together with
   * it; the toasts are placed a tenth of the screen height from the top.
   */
  private boolean updateScreenSize()
  {
    boolean changed = false;
    Point pt = new Point();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
    {
      display.getRealSize(pt);
    }
    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
    {
      display.getSize(pt);
    }
    else
    {
      pt.x = display.getWidth();
      pt.y = display.getHeight();
    }
    int w = pt.x, h = pt.y;
    if (w != screenWidth)
    {
      screenWidth = w;
      screenHeight = h;
      landscape = screenWidth > screenHeight ? true : false;
      if (interactive)
      {
        invalidGestureToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, screenHeight / 10);
        errorToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, screenHeight / 10);
      }
      changed = true;
    }
    return changed;
  }

  // Moves the sidebar to the position remembered for the current orientation,
  // or scales its position from the other orientation:
  private void updateSideBarPosition()
  {
    // Uses the stored heights instead of layoutParams.height; the screenWidth == tempHeight checks
    // below avoid dividing by zero when the bar is as tall as the previous screen.
    int tempHeight = visible ? prefs.getInt("SideBarHeightVisible", defaultVisibleHeight) : prefs.getInt("SideBarHeightInvisible", defaultInvisibleHeight);
    int halfHeight = tempHeight / 2;

    if (landscape)
    {
      if (savedYLandscape == Integer.MIN_VALUE)
      {
        if (screenWidth == tempHeight)
        {
          savedYPortrait = centerY;
          centerY = screenHeight / 2;
        }
        else
        {
          savedYPortrait = centerY;
          // Maps the free range of the old screen onto the new one, e.g. 1080x1920 turning to
          // 1920x1080 with a 200 px bar and centre 960 gives (860 / 1720) * 880 + 100 = 540.
          centerY = (int)((double)(centerY - halfHeight) / (screenWidth - tempHeight) * (screenHeight - tempHeight)) + halfHeight;
        }
      }
      else
      {
        if (screenWidth == tempHeight)
        {
          savedYPortrait = centerY;
          centerY = savedYLandscape;
        }
        else
        {
          // Moves the remembered landscape centre by the scaled distance the bar travelled in
          // portrait, e.g. +172 px over 1720 px of range on a 880 px landscape range adds 88.
          int sideBarDist = centerY - savedYPortrait;
          savedYPortrait = centerY;
          centerY = savedYLandscape + (int)((double)sideBarDist / (screenWidth - tempHeight) * (screenHeight - tempHeight));
        }
      }
      savedYLandscape = centerY;
    }
    else
    {
      if (savedYPortrait == Integer.MIN_VALUE)
      {
        if (screenWidth == tempHeight)
        {
          savedYLandscape = centerY;
          centerY = screenHeight / 2;
        }
        else
        {
          savedYLandscape = centerY;
          centerY = (int)((double)(centerY - halfHeight) / (screenWidth - tempHeight) * (screenHeight - tempHeight)) + halfHeight;
        }
      }
      else
      {
        if (screenWidth == tempHeight)
        {
          savedYLandscape = centerY;
          centerY = savedYPortrait;
        }
        else
        {
          int sideBarDist = centerY - savedYLandscape;
          savedYLandscape = centerY;
          centerY = savedYPortrait + (int)((double)sideBarDist / (screenWidth - tempHeight) * (screenHeight - tempHeight));
        }
      }
      savedYPortrait = centerY;
    }

    layoutParams.y = centerY - halfHeight;
  }

  /**
   * Writes the centre, the orientation it belongs to and both frame bottoms, so the constructor
   * and adjustForKeyboard can restore them later.
   */
  private void saveState()
  {
    SharedPreferences.Editor ed = prefs.edit();
    ed.putInt(sideBarYKey, centerY);
    ed.putBoolean(sideBarInLandscapeKey, landscape);
    ed.putInt("LastFrameBottomProtrait", lastFrameBottomPortrait);
    ed.putInt("LastFrameBottomLandscape", lastFrameBottomLandscape);
    ed.commit();
  }

  /**
   * Pulses the background in the colour's RGB with a small alpha: starting with start true, alpha
   * steps by 2 from 16 up to 44 and then back down to 0, after which the bar's visibility is
   * applied again with the given value. The timer object is created only on the first call, so
   * later calls restart the same anonymous timer.
   */
  private void fadeBackground(int color, boolean start, final boolean visible)
  {
    final int rgb = color & 0x00ffffff;
    if (start)
      alpha = 16;
    else
      alpha = 48;
    fadingIn = start;
    if (fadeAnimation == null)
      fadeAnimation = new RepeatingTimer(8, 30, false)
      {
        @Override
        public void run()
        {
          int alphaColor = alpha << 24 | rgb;
          sideBarView.setBackgroundColor(alphaColor);
          if (fadingIn)
          {
            // When alpha reaches 42 the direction flips, but the increment still runs once, so 44
            // is the highest value drawn.
            if (alpha >= 42)
              fadingIn = false;
            alpha += 2;
            stop();
            if (!removed)
              start();
          }
          else
          {
            if (alpha <= 0)
            {
              applyVisibility(visible);
            }
            else
            {
              alpha -= 2;
              stop();
              if (!removed)
                start();
            }
          }
        }
      };
    fadeAnimation.start();
  }

  /**
   * Handles release: only when nothing was handled during the move, gestures are enabled and the
   * touch lasted no longer than recognitionTimeout. A tap either goes back or tries action 0, and
   * a swipe is matched by direction with AppInitializer's next action as fallback. The listener
   * callback and long-press cancel run on every release.
   */
  private void finishGesture(long eventTime)
  {
    if (!gestureHandled && gestureEnabled && eventTime - downTime <= recognitionTimeout)
    {
      // With a level too low for gestures, a tap is treated as a swipe and the sequence is reset,
      // so only the fallback from getNextAction can launch.
      if (licensedLevel <= minLevel)
      {
        gestureMoved = true;
        AppInitializer.resetSequence();
      }
      ButtonItem item = null;
      if (!gestureMoved)
      {
        if (overlayMode)
        {
          // A tap first closes the menu overlay, or an unpinned button overlay, and performs the
          // system back action only if neither was showing.
          if (!TopOverlayService.menuOverlay.hideIfShown() && !TopOverlayService.buttonOverlay.hideIfUnpinned())
          {
            AccessibilityActionService.performAction(AccessibilityService.GLOBAL_ACTION_BACK);
          }
          if (tapHapticFeedback || tapSoundFeedback)
            playFeedback(1);
          gestureCount++;
        }
        else
        {
          // Outside overlay mode a tap uses action 0 when it exists, by marking the touch as moved
          // so it goes through the launch path below.
          item = AppInitializer.getActionById(0);
          if (item == null)
            showRecognitionError(true);
          else
            gestureMoved = true;
        }
      }
      if (gestureMoved)
      {
        SwipeDirectionDetector.Direction direction = gestureRecognizer.detectDirection(gestureX, gestureY);
        if (direction != SwipeDirectionDetector.Direction.NONE)
          item = AppInitializer.getActionForTouch(onLeft ? GestureSequence.canonicalOf(direction) : direction);
        if (item == null)
          item = AppInitializer.getNextAction();
        if (item != null)
        {
          item.launch(this);
          if (gestureHapticFeedback || gestureSoundFeedback)
            playFeedback(2);
          gestureCount++;
        }
        else
        {
          showRecognitionError(false);
        }
      }
    }
    // Runs whether or not an action launched, so listeners always see a matching touch-up.
    if (listener != null)
      listener.onTouchUp(this);

    if (longPressDetector != null)
      longPressDetector.cancel();
  }

  /**
   * Keeps the bitmap even while hidden, but draws it only when visible. Clearing it on the primary
   * also blanks the stored image path, and a visible bar falls back to the tinted background.
   */
  private void setImage(Bitmap image)
  {
    sideBarImage = image;
    if (image != null)
    {
      if (visible)
      {
        sideBarView.setImageBitmap(image);
        sideBarView.setBackgroundColor(0);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
          sideBarView.setImageAlpha(backgroundAlpha >> 24);
        else
          sideBarView.setAlpha(backgroundAlpha >> 24);
      }
    }
    else
    {
      sideBarView.setImageBitmap(null);
      if (primary)
        prefs.edit().putString("SideBarImage", "").commit();
      if (visible)
        sideBarView.setBackgroundColor(backgroundAlpha | backgroundColor);
    }
  }

  /**
   * Long-press drag: moves the bar vertically, and also horizontally when
   * distanceFromEdgeAdjustableOnLongPress is set, then mirrors the position to the partner bar.
   */
  private void moveWithTouch(MotionEvent event)
  {
    // A bar as tall as the screen has no room to move, so drags are ignored.
    if (sideBarView.getHeight() >= screenHeight)
      return;
    if (distanceFromEdgeAdjustableOnLongPress)
    {
      if (onLeft)
      {
        layoutParams.x = startX - (downRawX - (int)event.getRawX());
      }
      else
      {
        // On the right edge x grows as the finger moves left, e.g. startX 10 and a 30 px move left
        // give 40; both sides clamp to 0..maxDistanceFromEdge.
        layoutParams.x = startX - ((int)event.getRawX() - downRawX);
      }
      if (layoutParams.x > SettingsActivity.maxDistanceFromEdge)
        layoutParams.x = SettingsActivity.maxDistanceFromEdge;
      else if (layoutParams.x < 0)
        layoutParams.x = 0;
    }
    // Subtracted because y is measured from the bottom: moving the finger 100 px down turns startY
    // 500 into 400, then it is clamped to 0..maxY.
    layoutParams.y = startY - ((int)event.getRawY() - downRawY);

    if (layoutParams.y > maxY)
      layoutParams.y = maxY;
    else if (layoutParams.y < 0)
      layoutParams.y = 0;

    updateView();
    if (secondary != null)
      secondary.moveTo(layoutParams.x, layoutParams.y);
  }

  /**
   * Called on the partner during a drag; x follows only when the edge distance is adjustable.
   */
  private void moveTo(int x, int y)
  {
    if (distanceFromEdgeAdjustableOnLongPress)
      layoutParams.x = x;
    layoutParams.y = y;
    updateView();
  }

  /**
   * Records both coordinate systems and the time, arms the long-press timer, and restarts
   * recognition with the down point as the first sample.
   */
  private void startTouch(MotionEvent event)
  {
    downX = (int)event.getX();
    downY = (int)event.getY();
    downRawX = (int)event.getRawX();
    downRawY = (int)event.getRawY();
    downTime = event.getEventTime();
    gestureMoved = false;
    gestureHandled = false;
    touching = true;
    if (longPressDetector != null)
      longPressDetector.schedule(downX, downY);
    // The action sequence is reset on each touch down so steps from an earlier gesture do not
    // combine with this one.
    AppInitializer.resetSequence();
    gestureRecognizer.reset();
    gestureRecognizer.addPoint(downX, downY);
    if (listener != null)
      listener.onTouchDown(this);
  }

  /**
   * Applies a position set by the partner's cancelled drag and removes the drag highlight.
   */
  private void placeAt(int centerY, int y)
  {
    this.centerY = centerY;
    layoutParams.y = y;
    updateView();
    sideBarView.setColorFilter(null);
    applyVisibility(visible);
  }

  /**
   * Tracks a swipe while the finger is down, and can launch an action before release as soon as
   * the recognizer reports a direction that has a mapped action.
   */
  private void moveGesture(MotionEvent event)
  {
    gestureX = (int)event.getX();
    gestureY = (int)event.getY();
    if (!gestureMoved)
    {
      int dx = gestureX - downX;
      int dy = gestureY - downY;
      // The long-press timer is cancelled only once movement leaves the slop circle, so small
      // jitter still allows a drag to start.
      if (dx * dx + dy * dy > touchSlopSquared)
      {
        gestureMoved = true;
        if (longPressDetector != null)
          longPressDetector.cancel();
      }
    }

    // addPoint returning true is taken as a new direction being available; after gestureHandled is
    // set, further points are not fed in.
    if (!gestureHandled && gestureRecognizer.addPoint(gestureX, gestureY))
    {
      SwipeDirectionDetector.Direction direction = gestureRecognizer.getCurrentDirection();
      if (listener != null)
        listener.onGesture(this, direction);
      if (gestureEnabled && licensedLevel > minLevel)
      {
        ButtonItem item = AppInitializer.getActionForTouch(onLeft ? GestureSequence.canonicalOf(direction) : direction);
        if (item != null)
        {
          // A late match launches nothing but is still marked handled, so the release will not try
          // again.
          if (event.getEventTime() - downTime <= recognitionTimeout)
          {
            item.launch(this);
            if (gestureHapticFeedback || gestureSoundFeedback)
              playFeedback(2);
            gestureCount++;
          }
          gestureHandled = true;
        }
        else if (AppInitializer.isPending())
        {
          showRecognitionError(false);
          gestureHandled = true;
        }
      }
    }
  }

  /**
   * Keeps centerY fixed and recomputes y around it. A newHeight of 0 or 1 is ignored, and the
   * other orientation's remembered position is cleared so the next rotation scales instead of
   * reusing a value based on the old height.
   */
  private void resizeHeight(int newHeight)
  {
    int halfHeight = newHeight / 2;
    if (halfHeight != 0)
    {
      layoutParams.y = centerY - halfHeight;
      if (landscape)
        savedYPortrait = Integer.MIN_VALUE;
      else
        savedYLandscape = Integer.MIN_VALUE;
      layoutParams.height = newHeight;
      updateView();
    }
  }

  /**
   * The new type takes effect only when the view is added again; the removal failing because it
   * was not attached is ignored.
   */
  private void setWindowType(int windowType)
  {
    layoutParams.type = windowType;
    try
    {
      windowManager.removeView(sideBarView);
    }
    catch (Exception ex)
    {
    }
    addView();
  }

  /**
   * Called on the partner after a drag ends; the layout already moved during moveTo, so only the
   * centre and appearance are updated.
   */
  private void setCenterY(int centerY)
  {    
    this.centerY = centerY;
    sideBarView.setColorFilter(null);
    applyVisibility(visible);
  }

  public static int getGestureCount()
  {
    return gestureCount;
  }

  /**
   * Saves through whichever bar instance currently refers to; nothing is saved when it is null.
   */
  public static void saveGestureCount()
  {
    if (instance != null)
      instance.prefs.edit().putInt("u", gestureCount).commit();
  }

  /**
   * Compares the visible frame bottom with the last one seen in this orientation. Any change
   * shifts the bar by exactly navigationBarHeight, not by the difference, when the position is to
   * be kept or the bar is hidden. The primary also offsets the button overlay and saves state, and
   * the result tells whether the layout was updated here.
   */
  private boolean adjustForKeyboard(boolean force)
  {
    Rect rect = new Rect();
    boolean resized = false;
    sideBarView.getWindowVisibleDisplayFrame(rect);

    int lastFrameBottom;

    // Try to use the last frame recorded:
    if (landscape)
    {
      if (lastFrameBottomLandscape == 0)
      {
        lastFrameBottomLandscape = prefs.getInt("LastFrameBottomLandscape", 0);
        if (lastFrameBottomLandscape == 0)
          lastFrameBottomLandscape = rect.bottom;
      }
      lastFrameBottom = lastFrameBottomLandscape;
    }
    else
    {
      if (lastFrameBottomPortrait == 0)
      {
        lastFrameBottomPortrait = prefs.getInt("LastFrameBottomProtrait", 0);
        if (lastFrameBottomPortrait == 0)
          lastFrameBottomPortrait = rect.bottom;
      }
      lastFrameBottom = lastFrameBottomPortrait;
    }

    if (rect.bottom != lastFrameBottom)
    {
      if (rect.bottom > lastFrameBottom)
      {
        // Visible frame grew
        if (maintainVerticalPosition || !visible)
        {
          // E.g. a bottom moving from 1794 to 1920 counts as growth and adds navigationBarHeight,
          // even though the frame grew by 126.
          layoutParams.y += TopOverlayService.navigationBarHeight;
          centerY += TopOverlayService.navigationBarHeight;
          resized = true;
        }
        if (primary)
          TopOverlayService.buttonOverlay.offsetPosition(TopOverlayService.navigationBarHeight, force);
      }
      else
      {
        // Visible frame shrank
        if (maintainVerticalPosition || !visible)
        {
          layoutParams.y -= TopOverlayService.navigationBarHeight;
          centerY -= TopOverlayService.navigationBarHeight;
          resized = true;
        }
        if (primary)
          TopOverlayService.buttonOverlay.offsetPosition(-TopOverlayService.navigationBarHeight, force);
      }

      if (landscape)
        lastFrameBottomLandscape = rect.bottom;
      else
        lastFrameBottomPortrait = rect.bottom;

      // Set the correct layout params, if needed:
      if (resized)
        updateView();
      
      if (primary)
        saveState();
    }
    return resized;
  }

  /**
   * Destroys the partner and drops the reference, so forwarding checks stop reaching it.
   */
  private void destroySecondary()
  {
    if (secondary != null)
    {
      secondary.destroy();
      secondary = null;
    }
  }

  /**
   * Does nothing when errorMode is 0 or the level is too low. details is the recognizer's text for
   * the directions seen, and an empty value means the swipe was too short to read.
   */
  private void showRecognitionError(boolean tapping)
  {
    if (errorMode != 0 && licensedLevel > minLevel)
    {
      String details = gestureRecognizer.getDirectionText();
      // Mode 1 uses the fixed short toast for a readable but unmatched swipe; taps and too-short
      // swipes still get the longer message.
      if (errorMode == 1 && !tapping && details.length() > 0)
      {
        invalidGestureToast.show();
      }
      else
      {
        String message;
        if (tapping)
        {
          message = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN ? tapText : invalidGestureText;
        }
        else
        {
          if (details.length() == 0)
          {
            failCount++;
            // Every tenth too-short swipe in a row shows the help text instead, e.g. nine short
            // messages followed by one help message.
            if (failCount >= 10)
            {
              message = swipeTooShortHelpText;
              failCount = 0;
            }
            else
              message = swipeTooShortText;
          }
          else
            message = invalidGestureText + ": " + details;
        }
        errorToast.setText(message);
        errorToast.show();
      }
    }
  }

  /**
   * Attaching the layout listener after adding lets it follow the new window; failures, such as
   * the view already being attached, are ignored.
   */
  private void addView()
  {
    try
    {
      windowManager.addView(sideBarView, layoutParams);
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        layoutListener.attach();
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Failures are ignored, so calling this while the view is detached has no effect.
   */
  private void updateView()
  {
    try
    {
      windowManager.updateViewLayout(sideBarView, layoutParams);
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        layoutListener.attach();
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Clears all six flags first so options turned off since the last load do not stay on. The flags
   * are static, so the values loaded here are shared by both bars.
   */
  private void loadFeedbackSettings()
  {
    longPressHapticFeedback = false;
    longPressSoundFeedback = false;
    tapHapticFeedback = false;
    tapSoundFeedback = false;
    gestureHapticFeedback = false;
    gestureSoundFeedback = false;

    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
    {
      longPressHapticFeedback = prefs.getBoolean("LongPressHapticFeedback", false);
      longPressSoundFeedback = prefs.getBoolean("LongPressSoundFeedback", false);
      tapHapticFeedback = prefs.getBoolean("TapHapticFeedback", false);
      tapSoundFeedback = prefs.getBoolean("TapSoundFeedback", false);
      gestureHapticFeedback = prefs.getBoolean("GestureHapticFeedback", false);
      gestureSoundFeedback = prefs.getBoolean("GestureSoundFeedback", false);
    }
    else
    {
      // Each string in the set is a number 0–5 naming one option; a string that is not a number
      // would make Integer.valueOf throw.
      HashSet<String> feedbackSet = (HashSet<String>)prefs.getAll().get("TouchFeedback");
      if (feedbackSet != null)
      {
        for (String s : feedbackSet)
        {
          int i = Integer.valueOf(s);
          if (i == 0)
            longPressHapticFeedback = true;
          else if (i == 1)
            longPressSoundFeedback = true;
          else if (i == 2)
            tapHapticFeedback = true;
          else if (i == 3)
            tapSoundFeedback = true;
          else if (i == 4)
            gestureHapticFeedback = true;
          else
            gestureSoundFeedback = true;
        }
      }
    }
  }

  /**
   * Keeps the dragged position: recomputes the centre from the actual view height, saves it and
   * the edge distance, and passes the new centre to the partner.
   */
  private void endDrag()
  {
    centerY = layoutParams.y + sideBarView.getHeight() / 2;
    sideBarView.setColorFilter(null);
    applyVisibility(visible);
    saveState();
    if (distanceFromEdgeAdjustableOnLongPress)
      prefs.edit().putInt("DistanceFromEdge", layoutParams.x).commit();
    dragging = false;
    if (secondary != null)
      secondary.setCenterY(centerY);
  }

  /**
   * Used when the configuration changes mid-drag: puts the bar back where the drag started,
   * because the saved start values would not fit the new screen size.
   */
  private void cancelDrag()
  {
    if (distanceFromEdgeAdjustableOnLongPress)
      layoutParams.x = startX;
    layoutParams.y = startY;
    centerY = layoutParams.y + sideBarView.getHeight() / 2;
    updateView();
    sideBarView.setColorFilter(null);
    applyVisibility(visible);
    dragging = false;
    if (secondary != null)
      secondary.placeAt(centerY, layoutParams.y);
  }

  /**
   * Used on the partner when a drag starts; a visible bar with an image keeps its transparent
   * background and shows only the colour filter.
   */
  private void showHighlight()
  {
    sideBarView.setColorFilter(highlightColor);
    if (visible && sideBarImage != null)
      return;
    sideBarView.setBackgroundColor(highlightColor);
  }

  /**
   * Runs on the partner after the primary handles a rotation, copying its orientation, offsets and
   * frame records instead of computing them again.
   */
  private void syncSecondary()
  {
    centerY = secondary.centerY;
    layoutParams.y = secondary.layoutParams.y;
    landscape = secondary.landscape;
    lastFrameBottomPortrait = secondary.lastFrameBottomPortrait;
    lastFrameBottomLandscape = secondary.lastFrameBottomLandscape;
    updateView();
  }

  /**
   * Marks the bar removed before stopping its animations so a running fade step does not restart.
   * Only the primary recycles the shared bitmap, clears the overlay listener and preference
   * listener, and saves the gesture count.
   */
  public void destroy()
  {
    removed = true;
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
      layoutListener.detach();
    try
    {
      windowManager.removeView(sideBarView);
    }
    catch (Exception ex)
    {
    }
    gestureRecognizer.unregister();

    if (interactive)
    {
      if (fadeAnimation != null)
      {
        fadeAnimation.stop();
        fadeAnimation = null;
      }
      if (primary)
      {
        if (sideBarImage != null)
        {
          sideBarImage.recycle();
          sideBarImage = null;
        }
        TopOverlayService.setListener(null);
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        saveGestureCount();
      }
    }

    if (primary && secondary != null)
    {
      destroySecondary();
    }
    // instance is the last SideBar constructed, so building a secondary replaces the primary's
    // entry; a secondary gone while its primary stays hands it back.
    instance = primary ? null : secondary;
  }

  /**
   * The touch slop is the recognizer's step size capped at 11 dp, plus one, then squared; e.g. a
   * step of 20 px with 11 dp at 29 px gives 21, so 441.
   */
  public void setSensitivity(int sensitivity)
  {
    this.sensitivity = sensitivity;
    gestureRecognizer.setSensitivity(sensitivity);
    touchSlopSquared = Math.min(gestureRecognizer.getStepSize(), (int)SettingsActivity.dpToPixelsX(11)) + 1;
    touchSlopSquared *= touchSlopSquared;
    
    if (primary && secondary != null)
      secondary.setSensitivity(sensitivity);
  }

  // Long press: start dragging the sidebar.
  @Override
  public void onUpdate(int action, int value)
  {
    // A long press does nothing while touch is disabled or a seek-bar dialog is open, so the touch
    // stays a plain tap or swipe.
    if (!touchEnabled || SeekBarPreference.dialogShowing)
      return;
    dragging = true;
    if (longPressHapticFeedback || longPressSoundFeedback)
      playFeedback(0);

    sideBarView.setColorFilter(highlightColor);
    if (!visible || sideBarImage == null)
      sideBarView.setBackgroundColor(highlightColor);
    
    // maxY is fixed for the whole drag from the current height, so moveWithTouch can clamp without
    // recomputing it.
    maxY = screenHeight - sideBarView.getHeight();
    startX = layoutParams.x;
    startY = layoutParams.y;

    if (secondary != null)
      secondary.showHighlight();
  }

  public void setListener(SideBarListener listener)
  {
    this.listener = listener;
  }

  public void setDirections(SwipeDirectionDetector.DirectionMode directionMode)
  {
    gestureRecognizer.setMode(directionMode);
    if (primary && secondary != null)
      secondary.setDirections(directionMode);
  }

  /**
   * A null value leaves the level unchanged. Valid trial or paid licenses enable gestures; listed
   * invalid or unknown states disable them; any other state keeps the previous level.
   */
  @Override
  public void onLicenseChanged(ActionItem licenseInfo)
  {
    if (licenseInfo == null)
      return;

    this.licenseInfo = licenseInfo;
    LicenseManager.LicenseState state = licenseInfo.type;
    if (state == LicenseManager.LicenseState.TrialLicenseValid || state == LicenseManager.LicenseState.PaidLicenseValid)
    {
      licensedLevel = licensedLevelDefault;
    }
    else if (state == LicenseManager.LicenseState.NoLicense || state == LicenseManager.LicenseState.TrialLicenseInvalid || state == LicenseManager.LicenseState.TrialLicenseUnknown || state == LicenseManager.LicenseState.PaidLicenseInvalid)
    {
      licensedLevel = unlicensedLevel;
    }
    if (primary && secondary != null)
      secondary.onLicenseChanged(licenseInfo);
  }

  /**
   * Moves the bar to the other edge. When the stored location already names the target side, the
   * side flips directly. Otherwise the target is written to preferences, and the flip happens
   * through the primary's preference listener and setLocation. With this bar as initiator, the
   * partner is destroyed first.
   */
  public void toggleLocation(Object initiator)
  {
    String location = prefs.getString("SideBarLocation", "1");
    if (initiator == this)
    {
      destroySecondary();
      if ((onLeft ? "1" : "0").compareTo(location) == 0)
      {
        setLeftSide(!onLeft);
      }
      else
      {
        prefs.edit().putString("SideBarLocation", onLeft ? "1" : "0").commit();
      }
    }
    else
    {
      if ((onLeft ? "0" : "1").compareTo(location) == 0)
      {
        setLeftSide(!onLeft);
      }
      else
      {
        prefs.edit().putString("SideBarLocation", onLeft ? "0" : "1").commit();
      }
    }
  }

  /**
   * With no partner, "2" builds one on the opposite edge and gives it the license and image, while
   * "0" or "1" moves this bar. With a partner, a value naming this bar's side removes the partner,
   * and one naming the other side goes through toggleLocation.
   */
  public void setLocation(String location)
  {
    if (secondary == null)
    {
      if (location.compareTo("2") == 0)
      {
        secondary = new SideBar(this.context, true, onLeft ? "1" : "0", false, this);
        secondary.onLicenseChanged(licenseInfo);
        secondary.setImage(sideBarImage);
        if (!visible)
          fadeBackground(highlightColor, true, false);
      }
      else
      {
        setLeftSide(location.compareTo("0") == 0);
      }
    }
    else
    {
      if (location.compareTo("0") == 0)
      {
        if (onLeft)
        {
          destroySecondary();
          if (!visible)
            fadeBackground(highlightColor, true, false);
        }
        else
        {
          toggleLocation(this);
        }
      }
      else
      {
        if (onLeft)
        {
          toggleLocation(this);
        }
        else
        {
          destroySecondary();
          if (!visible)
            fadeBackground(highlightColor, true, false);
        }
      }
    }
  }

  public void setShiftUpWhenUsingKeyboard(boolean shiftUp)
  {
    if (shiftUp)
      layoutParams.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
    else
      layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    updateView();
  }

  /**
   * Showing makes the view visible at once and, from Honeycomb on, runs a delayed recheck of the
   * visible frame. Hiding only makes it invisible and leaves the window attached.
   */
  public void setShown(boolean shown, boolean fromSecondary)
  {
    this.shown = shown;
    if (shown)
    {
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
      {
        if (showAnimation == null)
        {
          showAnimation = new RepeatingTimer(460, 100, false)
          {
            @Override
            public void run()
            {
              adjustForKeyboard(false);
              sideBarView.setVisibility(View.VISIBLE);
            }
          };
        }
        sideBarView.setVisibility(View.VISIBLE);
        showAnimation.start();
      }
      else
        sideBarView.setVisibility(View.VISIBLE);
    }
    else
      sideBarView.setVisibility(View.INVISIBLE);
    // Passes fromSecondary, which is always false here, so the partner also forwards nothing back.
    if (primary && secondary != null && !fromSecondary)
      secondary.setShown(shown, fromSecondary);
  }

  public int getSensitivity()
  {
    return sensitivity;
  }

  public void setRecognitionTimeout(int timeout)
  {
    this.recognitionTimeout = timeout;
    if (primary && secondary != null)
      secondary.setRecognitionTimeout(timeout);
  }

  /**
   * Before Honeycomb the setting is ignored and keeps its value from construction.
   */
  public void setMaintainVerticalPosition(boolean maintainVerticalPosition)
  {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
      this.maintainVerticalPosition = maintainVerticalPosition;
  }

  /**
   * Replaces the bitmap: the old one is recycled, an empty or null path clears it, and an
   * out-of-memory failure shows an error and leaves no image. Returns whether an image is now
   * held, and both bars share the same bitmap.
   */
  public boolean loadImage(String imageFilePath)
  {
    imageLoaded = true;
    if (sideBarImage != null)
    {
      sideBarImage.recycle();
      sideBarImage = null;
    }

    if (imageFilePath != null && imageFilePath.length() > 0)
    {
      try
      {
        sideBarImage = SettingsActivity.loadRotatedBitmap(imageFilePath);
      }
      catch (OutOfMemoryError ex)
      {
        Toast.makeText(context, R.string.gesture_launcher_image_error, Toast.LENGTH_LONG).show();
        Toast.makeText(context, R.string.gesture_launcher_image_error, Toast.LENGTH_LONG).show();
      }
    }

    setImage(sideBarImage);
    if (primary && secondary != null)
      secondary.setImage(sideBarImage);
    
    return sideBarImage == null ? false : true;
  }

  /**
   * Without a partner this writes location "2", and the preference listener then builds the
   * partner. With one, a hidden bar pulses both edges so they can be found.
   */
  public void useAlternateLocation()
  {
    if (secondary == null)
    {
      prefs.edit().putString("SideBarLocation", "2").commit();
    }
    else
    {
      if (!visible)
      {
        fadeBackground(highlightColor, true, false);
        secondary.fadeBackground(highlightColor, true, false);
      }
    }
  }

  public void setErrorMode(int errorMode)
  {
    this.errorMode = errorMode;
  }

  public void setOverlayMode(boolean overlayMode)
  {
    this.overlayMode = overlayMode;
    if (primary && secondary != null)
      secondary.setOverlayMode(overlayMode);
  }

  /**
   * Re-adding the view puts it above windows added since; the primary also refreshes its menu and
   * button overlays first.
   */
  public void moveToTopmost()
  {
    if (primary)
    {
      TopOverlayService.menuOverlay.refreshWindow();
      TopOverlayService.buttonOverlay.reattach();
      BackButtonHelper.showToastResource(context, R.string.gesture_launcher_moved_to_topmost, Toast.LENGTH_SHORT, 1);
    }
    try
    {
      windowManager.removeView(sideBarView);
    }
    catch (Exception ex)
    {
    }
    addView();
    if (primary && secondary != null)
      secondary.moveToTopmost();
  }

  public void setWidth(int width)
  {
    layoutParams.width = width;
    updateView();
    if (primary && secondary != null)
      secondary.setWidth(width);
  }

  public void setDistinguishLongShortSwipe(boolean distinguish)
  {
    gestureRecognizer.setEnabled(distinguish);
    if (primary && secondary != null)
      secondary.setDistinguishLongShortSwipe(distinguish);
  }

  public void toggleVisibility()
  {
    setVisible(!visible);
  }


  /**
   * Changing gravity alone moves the window to the other edge, keeping the same x and y offsets.
   */
  public void setLeftSide(boolean left)
  {
    onLeft = left;
    updateGravity();
    updateView();
    if (!visible)
      fadeBackground(highlightColor, true, false);
  }

  /**
   * Resizes only while visible, so a hidden bar keeps its hidden height and the new value waits
   * for the next applyVisibility.
   */
  public void setVisibleHeight(int visibleHeight)
  {
    if (visible && layoutParams.height != visibleHeight)
    {
      resizeHeight(visibleHeight);
    }
    this.visibleHeight = visibleHeight;
    if (primary && secondary != null)
      secondary.setVisibleHeight(visibleHeight);
  }

  /**
   * Fully detaches the window instead of just making it invisible; show adds it back.
   */
  public void hide()
  {
    sideBarView.setVisibility(View.INVISIBLE);
    shown = false;
    try
    {
      windowManager.removeView(sideBarView);
    }
    catch (Exception ex)
    {

    }
    if (primary && secondary != null)
      secondary.hide();
    hidden = true;
  }

  public void setInvisibleHeight(int invisibleHeight)
  {
    if (!visible && layoutParams.height != invisibleHeight)
    {
      resizeHeight(invisibleHeight);
    }
    this.invisibleHeight = invisibleHeight;
    if (primary && secondary != null)
      secondary.setInvisibleHeight(invisibleHeight);
  }

  /**
   * Applies the state to both bars, and the primary also stores it in preferences.
   */
  public void setVisible(boolean visible)
  {
    applyVisibility(visible);
    if (primary && secondary != null)
      secondary.applyVisibility(visible);
  }

  /**
   * Calls setShown with fromSecondary true so it does not forward, because the partner gets its
   * own show call on the next line.
   */
  public void show()
  {
    addView();
    setShown(true, true);
    if (primary && secondary != null)
      secondary.show();
    hidden = false;
  }

  public void setXPosition(int x)
  {
    layoutParams.x = x;
    updateView();
    if (primary && secondary != null)
      secondary.setXPosition(x);
  }

  /**
   * Switches between the visible look, with image or tinted background at the visible height, and
   * the hidden look, a bare strip at the hidden height. On the primary, the first time it turns
   * visible the stored image is loaded.
   */
  public void applyVisibility(boolean visible)
  {
    this.visible = visible;
    if (visible)
    {
      if (!imageLoaded && primary && interactive)
        loadImage(prefs.getString("SideBarImage", ""));
      sideBarView.setImageBitmap(sideBarImage);

      setVisibleHeight(visibleHeight);

      if (sideBarImage == null)
        sideBarView.setBackgroundColor(backgroundAlpha | backgroundColor);
      else
        sideBarView.setBackgroundColor(0);
    }
    else
    {
      sideBarView.setImageBitmap(null);
      sideBarView.setBackgroundColor(0);

      setInvisibleHeight(invisibleHeight);
    }
    // Only the interactive primary persists the state; the preference listener then sees the value
    // already matching and does nothing more.
    if (interactive && primary)
      prefs.edit().putBoolean("SideBarHidden", !visible).commit();
  }

  /**
   * alpha is 0–255; the early return skips work and stops forwarding when the shifted value is
   * already current.
   */
  public void setBackgroundAlpha(int alpha)
  {
    int shiftedAlpha = alpha << 24;
    if (backgroundAlpha == shiftedAlpha)
      return;
    backgroundAlpha = shiftedAlpha;
    if (sideBarImage == null)
      sideBarView.setBackgroundColor(backgroundAlpha | backgroundColor);
    else
      sideBarView.setBackgroundColor(0);
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
      sideBarView.setImageAlpha(alpha);
    else
      sideBarView.setAlpha(alpha);
    if (primary && secondary != null)
      secondary.setBackgroundAlpha(alpha);
  }

  /**
   * Applies a 0–100 percent as the alpha of the bar's image, e.g. 72 gives 183.
   */
  public void setIconOpacity(int opacity)
  {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
      sideBarView.setImageAlpha(opacity * 255 / 100);
    else
      sideBarView.setAlpha(opacity * 255 / 100);
    if (primary && secondary != null)
      secondary.setIconOpacity(opacity);
  }

  /**
   * Forwards to the partner as well, unlike the show method's own setShown call.
   */
  public void setShownAnimated(boolean shown)
  {
    setShown(shown, false);
  }

  public boolean isShown()
  {
    return shown;
  }

  /**
   * A delay of 0 or less drops the detector, so no long press can start a drag until a positive
   * delay is set again.
   */
  public void setLongPressDelay(int longPressDelay)
  {
    if (longPressDelay > 0)
    {
      if (longPressDetector == null)
        longPressDetector = new DelayedUpdater(this, longPressDelay);
      else
        longPressDetector.setDelay(longPressDelay);
    }
    else
    {
      longPressDetector = null;
    }
    if (primary && secondary != null)
      secondary.setLongPressDelay(longPressDelay);
  }

  public void setGestureEnabled(boolean gestureEnabled)
  {
    this.gestureEnabled = gestureEnabled;
  }

  public boolean isHidden()
  {
    return hidden;
  }

  /**
   * Reports whether a finger is currently down on the bar.
   */
  public boolean isGestureRecognized()
  {
    return touching;
  }

  public void setTouchEnabled(boolean touchEnabled)
  {
    this.touchEnabled = touchEnabled;
  }

  // 0: long-press; 1: tap; 2: gesture
  public void playFeedback(int type)
  {
    // Any type other than 1 or 2 uses the long-press settings.
    if (type == 1)
    {
      if (tapHapticFeedback)
      {
        sideBarView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
      }
      if (tapSoundFeedback)
      {
        sideBarView.playSoundEffect(SoundEffectConstants.CLICK);
      }
    }
    else if (type == 2)
    {
      if (gestureHapticFeedback)
      {
        sideBarView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
      }
      if (gestureSoundFeedback)
      {
        sideBarView.playSoundEffect(SoundEffectConstants.CLICK);
      }
    }
    else
    {
      if (longPressHapticFeedback)
      {
        sideBarView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
      }
      if (longPressSoundFeedback)
      {
        sideBarView.playSoundEffect(SoundEffectConstants.CLICK);
      }
    }
  }

  public boolean isVisible()
  {
    return visible;
  }

  /**
   * Pulses both edges only while the bar is hidden; a visible bar already shows its position.
   */
  public void fadeHighlightIfHidden()
  {
    if (visible)
      return;
    fadeBackground(highlightColor, true, false);
    if (primary && secondary != null)
      secondary.fadeBackground(highlightColor, true, false);
  }

  public void restoreBackground()
  {
    sideBarView.setBackgroundColor(backgroundAlpha | backgroundColor);
    if (primary && secondary != null)
      secondary.restoreBackground();
  }

  /**
   * Only the primary reacts; the partner is updated by syncSecondary. A rotation during a drag
   * first cancels it so stale start values are not saved.
   */
  public void onConfigurationChanged()
  {
    if (primary)
    {
      if (dragging)
        cancelDrag();
      if (updateScreenSize())
      {
        updateSideBarPosition();
        // When adjustForKeyboard already moved the bar it also updated the layout and saved state,
        // so both are done here only otherwise.
        if (!adjustForKeyboard(true))
        {
          updateView();
          saveState();
        }

        if (secondary != null)
          secondary.syncSecondary();
      }
    }
  }

  /**
   * Callbacks fired in order onTouchDown, any number of onGesture calls during moves, then
   * onTouchUp on release or cancel of a non-drag touch.
   */
  interface SideBarListener
  {
    public void onTouchDown(SideBar sender);

    public void onGesture(SideBar sender, SwipeDirectionDetector.Direction gesture);

    public void onTouchUp(SideBar sender);
  }
}

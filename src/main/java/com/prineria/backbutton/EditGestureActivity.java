/*
 * Lets the user draw the swipe gesture for a binding and pick the function it triggers, then hands
 * both back to OptionsActivity.pendingEdit. onCreate reads the settings, builds a SideBar that
 * reports touches through the SideBarListener callbacks, and loads the binding being edited into
 * static fields. onTouchDown, onGesture and onTouchUp rebuild the row of arrows, then store the
 * recognized directions, check for clashes with other bindings and refresh the done control.
 * FunctionMenuListener and FunctionChoiceListener write the chosen function into selectedFunction,
 * and onActivityResult does so for the app and shortcut pickers. The static state outlives
 * recreation of the activity, and the "Saved" flag tells onCreate to keep it.
 */
package com.prineria.backbutton;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Activity class for users to edit the gestures that triggers an action.
 *
 */
public class EditGestureActivity extends Activity implements SideBar.SideBarListener {

    /**
     * Maps a position in the system function list to the function code given to ItemFactory.
     * FunctionChoiceListener indexes it with the tapped row, so picking the fourth row (index 3)
     * yields code 17. Its order must therefore follow the order of the list resource.
     */
    static int[] systemFunctionCodes = {0, 1, 2, 17, 3, 4, 5, 9, 13, 10, 11, 8, 12, 14, 15, 16, 6, 7};
    /**
     * Same mapping for the special function list: row 0 yields code 4 and row 7 yields code 1.
     */
    static int[] specialFunctionCodes = {4, 5, 6, 11, 8, 0, 10, 1, 9, 7, 2, 3};
    private View.OnTouchListener touchListener;
    /**
     * The original and the currently chosen function of the gesture.
     */
    static ButtonItem originalFunction, selectedFunction;
    /**
     * Hold the original and recognized gesture of the current gesture being edited.
     */
    private static GestureSequence originalGesture, editedGesture;
    /**
     * Created once in onCreate and then reused by every instance. FunctionMenuListener adds the
     * picker extras before launching it with request code 0.
     */
    static Intent pickerIntent;
    SharedPreferences prefs;
    /**
     * hasDuplicate is set by checkDuplicate and cleared by the remove button. sideBarOnLeft
     * decides the arrow order and the canonical conversion of directions. buttonsInMenu chooses
     * between the action bar menu and the bottom button bar.
     */
    private boolean hasDuplicate, sideBarOnLeft, buttonsInMenu;
    private SideBar gestureView;
    private Resources resources;
    private MenuItem doneMenuItem;
    private ImageButton doneButton, cancelButton, functionButton;
    private LinearLayout confirmedSegments;
    ImageView iconView;
    TextView titleView;
    private TextView sensitivityLabel, errorView;
    private Button removeButton;
    private SeekBar sensitivitySeekBar;
    /**
     * The category dialog, stored by FunctionMenuListener so that an accepted pick can close it
     * along with the second-level list.
     */
    DialogInterface pickerDialog;
    /**
     * The previous segment of the current stroke, used by addSegmentView to merge or drop paired
     * directions. onTouchUp resets it to null.
     */
    private SwipeDirectionDetector.Direction lastSegment;
    private ImageView moreView;
    private ImageView animateView;
    /**
     * Built lazily on the first replay, together with the placement of animateView.
     */
    private IconAnimator animator;

    /**
     * Set the message for the error message view.
     */
    private void setErrorResource(int resId) {
        // A resource id of 0 means no message, so the view is hidden rather than given text.
        if (resId == 0)
            errorView.setVisibility(View.INVISIBLE);
        else {
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(resources.getString(resId));
        }
    }

    /**
     * Show a dialog for users to choose the action for the gesture.
     */
    private void showFunctionMenu(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.gesture_function_categories);
        // The function id is the category index, so it selects the matching row of the category
        // list. When both ids are -1, as for a new binding, no row starts checked.
        int checked = (selectedFunction.getId() != -1) ? selectedFunction.getId()
                : originalFunction.getId();
        // Picking a category runs FunctionMenuListener, which opens the app picker, the shortcut
        // picker or a second-level list.
        builder.setSingleChoiceItems(R.array.action_type_choices, checked, new FunctionMenuListener(this));
        // Cancelling still offers the one-time edit help, so a user who picks no function sees it
        // as well.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                showEditHelp();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Adds the arrow of a drawn segment to the confirmed segments row, at its end when the side bar is on the
     * left, else at its start. A segment that pairs with the previous one either replaces its arrow or is dropped.
     */
    private void addSegmentView(SwipeDirectionDetector.Direction direction) {
        ImageView imageView = new ImageView(this);
        imageView.setImageDrawable(GestureSequence.ArrowDrawables.getArrow(direction));
        imageView.setLayoutParams(new AbsListView.LayoutParams(GestureSequence.ArrowDrawables.getUnitSize(),
                GestureSequence.ArrowDrawables.getUnitSize()));
        imageView.setOnClickListener(replayListener);

        // On the left the newest arrow goes at the end of the row; on the right it is inserted at
        // index 0. The row therefore grows away from the side the bar is on.
        if (sideBarOnLeft) {
            if (lastSegment != null && direction != SwipeDirectionDetector.Direction.NONE) {
                int curOrdinal = direction.ordinal();
                int prevOrdinal = lastSegment.ordinal();
                // Pairing rule: if the previous ordinal is odd and the new one is the next
                // ordinal, the previous arrow is replaced. For example, previous 3 and new 4
                // removes the arrow for 3 and adds the one for 4. If the previous ordinal is even
                // and the new one is one lower, for example previous 4 and new 3, the new segment
                // is dropped. onGesture still records it as lastSegment.
                if (prevOrdinal % 2 == 1 && curOrdinal == prevOrdinal + 1) {
                    int last = confirmedSegments.getChildCount() - 1;
                    confirmedSegments.removeViewAt(last);
                } else if (prevOrdinal % 2 == 0 && curOrdinal == prevOrdinal - 1) {
                    return;
                }
            }
            confirmedSegments.addView(imageView);
        } else {
            if (lastSegment != null && direction != SwipeDirectionDetector.Direction.NONE) {
                int curOrdinal = direction.ordinal();
                int prevOrdinal = lastSegment.ordinal();
                if (prevOrdinal % 2 == 1 && curOrdinal == prevOrdinal + 1) {
                    // On the right the newest arrow sits at index 0, so that is the one that gets
                    // replaced.
                    confirmedSegments.removeViewAt(0);
                } else if (prevOrdinal % 2 == 0 && curOrdinal == prevOrdinal - 1) {
                    return;
                }
            }
            confirmedSegments.addView(imageView, 0);
        }
    }

    /**
     * Updates the error message.
     */
    private void setErrorText(String text) {
        // Null hides the message, the more icon and the remove button. Text shows the message and
        // the more icon but leaves the remove button as it is until the more icon toggles it.
        if (text == null) {
            errorView.setVisibility(View.INVISIBLE);
            moreView.setVisibility(View.INVISIBLE);
            removeButton.setVisibility(View.INVISIBLE);
        } else {
            errorView.setVisibility(View.VISIBLE);
            moreView.setVisibility(View.VISIBLE);
            errorView.setText(text);
        }
    }

    /**
     * Shows the menu to choose the type of action.
     */
    private void openFunctionMenu() {
        // showFunctionMenu ignores its view argument, so null is enough here.
        showFunctionMenu(null);
    }

    private void cancelEdit() {
        // pendingEdit is left untouched, so the caller keeps the binding as it was.
        setResult(Activity.RESULT_CANCELED, null);
        finish();
    }

    /**
     * Stores the drawn gesture and the chosen function in the pending edit and closes with RESULT_OK.
     */
    private void saveAndExit() {
        // Only parts that were actually set replace the pending edit. If no stroke was drawn the
        // original gesture stays, and a placeholder function with id -1 never overwrites the
        // action.
        if (editedGesture != null && editedGesture.size() > 0) {
            OptionsActivity.pendingEdit.gesture = editedGesture;
        }
        if (selectedFunction != null && selectedFunction.getId() >= 0) {
            OptionsActivity.pendingEdit.action = selectedFunction;
        }
        setResult(Activity.RESULT_OK, null);
        finish();
    }

    /**
     * Shows the one-time help on editing gestures.
     */
    void showEditHelp() {
        // The dialog listener sets the flag whatever the result, so the help appears only until it
        // is first closed.
        if (!prefs.getBoolean("EditGestureUsageDisplayed", false)) {
            String message = resources.getString(R.string.edit_gesture_one_time_help);
            CheckBoxDialog askDialog = new CheckBoxDialog(this,
                    new CheckBoxDialog.CheckBoxDialogListener() {
                @Override
                public void onResult(boolean ok, boolean isChecked) {
                    prefs.edit().putBoolean("EditGestureUsageDisplayed", true).commit();
                }
            }, R.string.edit_gesture, message, -1, -1, R.string.close, false);
            askDialog.show();
        }
    }

    /**
     * Checks whether the newly drawn gesture is duplicated to any existing gesture bindings. Do nothing if no
     * gesture is drawn.
     */
    private void checkDuplicate() {
        // With no stroke there is nothing to compare, and hasDuplicate keeps its previous value.
        if (editedGesture.size() == 0)
            return;
        // Looks up whichever binding already uses the drawn directions. The condition below skips
        // the case where the match is this binding's own unchanged gesture and function.
        ButtonItem duplicateAction = AppInitializer.getActionByGesture(editedGesture);
        // the binding being edited is not a duplicate of itself
        if (duplicateAction == null ||
                (editedGesture.equalsSequence(originalGesture) && duplicateAction.isSameAs(originalFunction))) {
            hasDuplicate = false;
        } else {
            // The message names the key of the clashing binding. The more icon then lets the user
            // reveal the remove button and free that gesture.
            setErrorText(String.format(resources.getString(R.string.edit_gesture_duplicate_gesture),
                    duplicateAction.getKey()));
            hasDuplicate = true;
        }
    }

    /**
     * Update the "done" button to show enabled or disabled based on the current state. It is enabled only if
     * the gesture is no duplicate, a function is set and segments are shown.
     */
    void updateDoneButton() {
        // For a new binding both ids start at -1, so done stays disabled even after drawing until
        // a function is picked. A duplicate stroke keeps it disabled as well.
        boolean enableDone = (!hasDuplicate)
                && (originalFunction.getId() != -1 || selectedFunction.getId() != -1)
                && confirmedSegments.getChildCount() > 0;
        // doneMenuItem stays null until onCreateOptionsMenu runs. Until then the call falls
        // through to the bottom bar button, which exists even in menu mode.
        if (buttonsInMenu && null != doneMenuItem) {
            doneMenuItem.setEnabled(enableDone);
            if (enableDone)
                doneMenuItem.setIcon(R.drawable.done);
            else
                doneMenuItem.setIcon(R.drawable.done_disabled);
        } else if (null != doneButton) {
            doneButton.setEnabled(enableDone);
            if (enableDone)
                doneButton.setImageResource(R.drawable.done);
            else
                doneButton.setImageResource(R.drawable.done_disabled);
        }
    }

    /**
     * Places the animation view at a third of the screen height and half of the screen width.
     */
    private void setupAnimationView() {
        animateView = (ImageView) findViewById(R.id.imageViewAnimate);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Point screenSize;
        Display display = wm.getDefaultDisplay();
        screenSize = new Point();
        // Display.getSize exists only from API 13. Older devices read the width and height
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(screenSize);
        } else {
            screenSize.x = display.getWidth();
            screenSize.y = display.getHeight();
        }
        RelativeLayout.LayoutParams layout;
        // Keeps the view's current size and changes only its margins. For example, a 1080x1920
        // screen gives topMargin 640 and leftMargin 540.
        layout = new RelativeLayout.LayoutParams(animateView.getWidth(),
                animateView.getHeight());
        layout.topMargin = screenSize.y / 3;
        layout.leftMargin = screenSize.x / 2;
        animateView.setLayoutParams(layout);
    }

    /**
     * Start animation for the edited gesture, or the original one if no gesture was drawn.
     */
    private void playAnimation() {
        // The view is placed and the animator built on the first replay only, so later taps reuse
        // them.
        if (null == animator) {
            setupAnimationView();
            animator = new IconAnimator(animateView, sideBarOnLeft);
        }
        // Nothing is animated when neither a drawn nor an original gesture has any directions.
        if (editedGesture.size() <= 0 && originalGesture.size() <= 0)
            return;
        if (editedGesture.size() > 0)
            animator.setSteps(editedGesture.getDirections());
        else
            animator.setSteps(originalGesture.getDirections());
        animator.start();
    }

    /**
     * Clear error message and segments views when touch down.
     */
    @Override
    public void onTouchDown(SideBar side) {
        // Each new touch starts a fresh row, so only the latest stroke is ever shown.
        setErrorText(null);
        confirmedSegments.removeAllViews();
    }

    @Override
    public void onGesture(SideBar side, SwipeDirectionDetector.Direction direction) {
        // The row holds at most ten arrows. Further segments of the same stroke are rejected with
        // an error instead of being shown.
        if (confirmedSegments.getChildCount() == 10) {
            setErrorResource(R.string.edit_gesture_exceed_max_segments);
            errorView.setVisibility(View.VISIBLE);
        } else {
            // lastSegment is updated even when addSegmentView dropped the segment as a paired
            // direction.
            addSegmentView(direction);
            lastSegment = direction;
        }
    }

    /**
     * Stores the drawn gesture and checks whether it is duplicate to an existing gesture, displaying an error
     * message if so.
     *
     */
    @Override
    public void onTouchUp(SideBar side) {
        // The directions the SideBar recognized for the stroke just finished.
        ArrayList<SwipeDirectionDetector.Direction> dirs = side.getRecognizedGestures();

        // A tap with no swipe is recorded as one NONE segment. This gives a non-empty gesture and
        // an arrow, so checkDuplicate and the done control still work.
        if (confirmedSegments.getChildCount() == 0) {
            addSegmentView(SwipeDirectionDetector.Direction.NONE);
            dirs.add(SwipeDirectionDetector.Direction.NONE);
        }

        // Keeps only the first ten directions, matching the ten-arrow limit of the row.
        while (dirs.size() > 10) {
            dirs.remove(dirs.size() - 1);
        }

        // On the left side the directions are converted with canonicalList before storing.
        // onCreate applies canonicalOf to each stored direction when it redraws them.
        if (sideBarOnLeft) {
            dirs = GestureSequence.canonicalList(dirs);
        }

        // Cleared so the first segment of the next stroke is not merged with, or dropped against,
        // this one.
        lastSegment = null;
        editedGesture.setDirections(dirs);
        // checkDuplicate must run before updateDoneButton, because the done state reads
        // hasDuplicate.
        checkDuplicate();
        updateDoneButton();
    }

    /**
     * Handle the app chosen in the launcher list or the shortcut chosen in the shortcut picker.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 0 is the app picker launched by FunctionMenuListener. The result code is not
        // checked; a missing intent or list is ignored.
        if (requestCode == 0 && data != null) {
            ArrayList<String> names = data.getStringArrayListExtra("ItemSelected");
            if (names == null) return;
            // Single-selection mode was requested, so only the first entry is used.
            String name = names.remove(0);
            int pos = name.indexOf('-');
            // Splits at the first '-' and joins the parts with '&', so "abc-def" becomes
            // "abc&def".
            name = String.format("%s&%s", name.substring(0, pos), name.substring(pos + 1));
            // The request code doubles as the function category, 0 for apps, in both branches.
            ButtonItem action = ItemFactory.createItem(this, requestCode, name);

            if (action != null) {
                selectedFunction = action;
                iconView.setImageDrawable(selectedFunction.getIcon());
                titleView.setText(selectedFunction.getKey());
            }
            // Closes the category dialog that started the picker.
            if (pickerDialog != null)
                pickerDialog.dismiss();
            updateDoneButton();
            showEditHelp();
        } else if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            Intent shortcutIntent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            if (shortcutIntent != null) {
                String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
                String uri = shortcutIntent.getDataString();
                // Shortcut intents whose data contains "tel:" get the VIEW action.
                if (uri != null && uri.toLowerCase().contains("tel:")) {
                    shortcutIntent.setAction("android.intent.action.VIEW");
                }
                // The shortcut intent is written to a Parcel, marshalled and Base64-encoded, then
                // joined by '&' with the name and the Base64 icon. The result forms the item name
                // for category 1.
                Parcel parcel = Parcel.obtain();
                shortcutIntent.writeToParcel(parcel, 0);
                name = String.format("%s&%s&%s", Base64.encodeToString(parcel.marshall(), Base64.DEFAULT),
                        name, BackButtonHelper.bitmapToBase64(BackButtonHelper.loadShortcutIcon(this, data)));
                // Recycled only after marshall has copied its bytes into the encoded string.
                parcel.recycle();
                selectedFunction = ItemFactory.createItem(this, requestCode, name);
                iconView.setImageDrawable(selectedFunction.getIcon());
                titleView.setText(selectedFunction.getKey());
                if (pickerDialog != null)
                    pickerDialog.dismiss();
                updateDoneButton();
                showEditHelp();
            }
        }
    }

    /**
     * Initializes the UI and gesture view.
     *
     * @param savedInstanceState only its "Saved" flag is read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class receives null, so it restores no saved state. The bundle is read below
        // only for the "Saved" flag.
        super.onCreate(null);
        setContentView(R.layout.edit_gesture);
        // Display metrics are set up once and shared through SettingsActivity, in case this screen
        // opens before SettingsActivity has set them.
        if (!SettingsActivity.metricsInitialized) {
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = getWindowManager().getDefaultDisplay();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // the real metrics include the system decorations
                display.getRealMetrics(metrics);
            } else {
                display.getMetrics(metrics);
            }
            SettingsActivity.initDisplayMetrics(metrics);
        }

        iconView = (ImageView) findViewById(R.id.imageViewIcon);
        moreView = (ImageView) findViewById(R.id.imageViewMore);
        titleView = (TextView) findViewById(R.id.textviewTitle);
        errorView = (TextView) findViewById(R.id.textViewError);
        removeButton = (Button) findViewById(R.id.buttonRemoveGesture);
        doneButton = (ImageButton) findViewById(R.id.action_done);
        cancelButton = (ImageButton) findViewById(R.id.action_cancel);
        functionButton = (ImageButton) findViewById(R.id.action_function);
        sensitivitySeekBar = (SeekBar) findViewById(R.id.seekBarSensitivity);
        sensitivityLabel = (TextView) findViewById(R.id.textViewSensitivity);
        LinearLayout controlLayout = (LinearLayout) findViewById(R.id.edit_gesture_linearlayout);
        RelativeLayout background = (RelativeLayout) findViewById(R.id.layoutEditGesture);
        confirmedSegments = (LinearLayout) findViewById(R.id.linearLayoutConfirmedSegment);
        // Locales starting with "zh" get 10 dp of bottom padding under the instruction text.
        String lang = getResources().getConfiguration().locale.toString().toLowerCase();
        if (lang.startsWith("zh")) {
            View hintLabel = findViewById(R.id.textViewInstruction);
            hintLabel.setPadding(0, 0, 0, (int) SettingsActivity.dpToPixelsX(10));
        }
        if (pickerIntent == null) {
            pickerIntent = new Intent(this, LauncherActivity.class);
        }

        // The screen starts with the error, more icon and remove button hidden.
        setErrorText(null);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // SideBarLocation "2" is treated like "1", and only "0" puts the bar on the left.
        // ButtonLocation "0" moves the controls into the action bar menu.
        String location = prefs.getString("SideBarLocation", "1");
        if (location.compareTo("2") == 0)
            location = "1";
        String buttonLocation = prefs.getString("ButtonLocation", "1");
        if (buttonLocation.compareTo("0") == 0) {
            buttonsInMenu = true;
        } else {
            buttonsInMenu = false;
        }
        if (location.compareTo("0") == 0)
            sideBarOnLeft = true;
        resources = getResources();

        // Before Honeycomb there is no action bar, so the bottom button bar is always used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar bar = getActionBar();
            if (bar != null)
                bar.setDisplayShowHomeEnabled(false);
        } else {
            buttonsInMenu = false;
        }

        // This SideBar is the drawing area. With this activity as listener it reports each stroke
        // through onTouchDown, onGesture and onTouchUp.
        gestureView = new SideBar(this,false, location, true, null);
        gestureView.setGestureEnabled(false);
        gestureView.setListener(this);
        gestureView.applyVisibility(true);
        gestureView.setTouchEnabled(false);
        if (buttonsInMenu) {
            controlLayout.setVisibility(View.GONE);
        } else {
            controlLayout.setVisibility(View.VISIBLE);
            touchListener = new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        // The pressed color is set on down and restored on up, where the button's
                        // action also runs.
                        v.setBackgroundColor(0xFF155477);
                    } else if (action == MotionEvent.ACTION_UP) {
                        if (!buttonsInMenu)
                            BackButtonHelper.giveFeedback(v, false);
                        v.setBackgroundColor(0xFF334C61);
                        int id = v.getId();

                        if (id == R.id.action_function) {
                            openFunctionMenu();
                        } else if (id == R.id.action_cancel) {
                            cancelEdit();
                        } else if (id == R.id.action_done) {
                            saveAndExit();
                        }
                    }

                    // Returning false leaves the event unconsumed.
                    return false;
                }
            };
            functionButton.setOnTouchListener(touchListener);
            cancelButton.setOnTouchListener(touchListener);
            doneButton.setOnTouchListener(touchListener);
        }

        // Tapping anywhere on the background opens the function menu as well.
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFunctionMenu(view);
            }
        });

        // The seek bar is 0-based and the sensitivity is 1-based. A sensitivity of 50 gives
        // progress 49 and the label "50%".
        int sensitivity = gestureView.getSensitivity();
        sensitivityLabel.setText(String.valueOf(sensitivity) + "%");
        sensitivitySeekBar.setProgress(sensitivity - 1);
        sensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sensitivityLabel.setText(String.valueOf(progress + 1) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Applied only when the thumb is released: the sensitivity is set on the bar, a
                // warning may be shown, and the value is stored in "RecognitionSensitivity".
                int progress = seekBar.getProgress() + 1;
                gestureView.setSensitivity(progress);
                SettingsActivity.showRecognitionSensitivityWarning(EditGestureActivity.this, progress);
                prefs.edit().putInt("RecognitionSensitivity", progress).commit();
                BackButtonHelper.giveFeedback(cancelButton, false);
            }
        });

        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The more icon toggles the remove button that frees a clashing gesture.
                removeButton.setVisibility(removeButton.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        });
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebinds the clashing action from the drawn gesture to an empty one, which frees
                // the gesture for this binding. needsRefresh tells OptionsActivity its list
                // changed.
                ButtonItem action = AppInitializer.getActionByGesture(editedGesture);
                AppInitializer.replaceBinding(editedGesture, action, new GestureSequence(""), action);
                setErrorText(null);
                OptionsActivity.needsRefresh = true;
                hasDuplicate = false;
                updateDoneButton();
            }
        });
        if (sideBarOnLeft) {
            confirmedSegments.setGravity(Gravity.LEFT);
        } else {
            confirmedSegments.setGravity(Gravity.RIGHT);
        }
        // The static edit state is kept only if onSaveInstanceState set "Saved". Otherwise it is
        // reloaded from OptionsActivity.pendingEdit.
        boolean initialized = false;
        if (savedInstanceState != null) {
            initialized = savedInstanceState.getBoolean("Saved", false);
        }
        if (savedInstanceState == null || !initialized) {
            editedGesture = null;
            selectedFunction = null;
            originalGesture = OptionsActivity.pendingEdit.gesture;
            originalFunction = OptionsActivity.pendingEdit.action;
        }
        // No original function means a new binding. Placeholders with id -1 are used, and the
        // function menu opens at once.
        if (originalFunction == null) {
            originalGesture = new GestureSequence("");
            originalFunction = new ButtonItem(-1, "-1");
            editedGesture = new GestureSequence("");
            selectedFunction = new ButtonItem(-1, "-1");
            selectedFunction.icon = new BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.function_small));
            selectedFunction.key = resources.getString(R.string.click_to_set_gesture_function);
            showFunctionMenu(iconView);
        } else {
            //we have an existing gesture to edit.
            if (selectedFunction == null) {
                // A fresh start copies the original binding. After recreation, the restored static
                // state is checked again for duplicates instead.
                editedGesture = new GestureSequence(originalGesture);
                selectedFunction = originalFunction.duplicate();
            } else {
                checkDuplicate();
                updateDoneButton();
            }
            // lastSegment is still null in this new instance, so no arrow is merged or dropped
            // while the row is rebuilt.
            for (SwipeDirectionDetector.Direction dir : editedGesture.getDirections()) {
                if (sideBarOnLeft) {
                    dir = GestureSequence.canonicalOf(dir);
                }
                addSegmentView(dir);
            }
            showEditHelp();
        }
        // For a new binding this shows the placeholder icon and the prompt to set a function.
        iconView.setImageDrawable(selectedFunction.getIcon());
        titleView.setText(selectedFunction.getKey());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only in menu mode. updateDoneButton then sets its initial enabled
        // state.
        if (buttonsInMenu) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.edit_gesture, menu);
            doneMenuItem = menu.findItem(R.id.action_done);
        }
        updateDoneButton();
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the drawing SideBar along with the activity.
        gestureView.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The same three actions as the bottom bar buttons.
        switch (item.getItemId()) {
            case R.id.action_function:
                openFunctionMenu();
                break;
            case R.id.action_cancel:
                cancelEdit();
                break;
            case R.id.action_done:
                saveAndExit();
                break;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onPause() {
        super.onPause();
        // The overlay side bar is hidden while this screen is in front and shown again when it
        // leaves, so it does not compete with the drawing area.
        if (TopOverlayService.sideBarManager != null)
            TopOverlayService.sideBarManager.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (TopOverlayService.sideBarManager != null)
            TopOverlayService.sideBarManager.hide();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Marks the bundle so that the recreated activity keeps the static edit state instead of
        // reloading pendingEdit.
        outState.putBoolean("Saved", true);
    }

    /**
     * Attached to every arrow, so tapping any arrow replays the gesture animation.
     */
    View.OnClickListener replayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            playAnimation();
        }
    };
}

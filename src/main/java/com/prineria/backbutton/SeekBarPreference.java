/*
 * Dialog preference that edits an integer between minValue and maxValue, using a SeekBar plus +/-
 * buttons that repeat while held. Mode numbers from XML attributes can add a checkbox and a
 * remark. The SeekBar works in offsets from minValue, and every progress change goes through
 * updateValue, which updates the shown number and reports it to the listener live. The value is
 * saved only on a positive close; a cancel sends the original value back to the listener so
 * previews can be undone.
 */
package com.prineria.backbutton;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

public final class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    /**
     * The custom attributes option, remark, minValue and maxValue are read from this namespace;
     * defaultValue comes from the standard Android namespace.
     */
    private static final String namespacePrefix = SettingsActivity.packageName + ".sb";

    private SeekBar seekBar;
    private TextView currentText;
    private int currentValue;
    private int originalValue;
    private int minValue;
    private int maxValue;
    private int optionMode;
    /**
     * Set from the checkbox only on a positive close, and used to preset the checkbox when the
     * dialog opens.
     */
    public  boolean checked;
    private Button lastButton;
    private CheckBox checkBox;
    private Context context;
    private int remarkMode;

    interface SeekBarListener {
        void onDialogOpened(SeekBarPreference sbp);
        void onValueChanged(SeekBarPreference sbp, int value);
        void onDialogResult(SeekBarPreference sbp, boolean positiveResult);
    }
    private SeekBarListener listener;
    public Object visibilityChanged;

    /**
     * True while one of these dialogs is open, shared across all instances.
     */
    public static boolean dialogShowing;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Missing attributes fall back to 0 for option, remark and minValue, 100 for maxValue and
        // 50 for defaultValue.
        optionMode = attrs.getAttributeIntValue(namespacePrefix, "option", 0);
        remarkMode = attrs.getAttributeIntValue(namespacePrefix, "remark", 0);
        minValue = attrs.getAttributeIntValue(namespacePrefix, "minValue", 0);
        maxValue = attrs.getAttributeIntValue(namespacePrefix, "maxValue", 100);
        defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 50);
    }
    private RepeatingTimer repeatDelayTimer;
    private RepeatingTimer repeatTimer;
    private void updateValue(int progress) {
        // With minValue 10, progress 25 gives currentValue 35.
        currentValue = minValue + progress;
        currentText.setText(Integer.toString(currentValue));
        if (listener != null) {
            listener.onValueChanged(this, currentValue);
        }
    }

    private int defaultValue;
    public void setDefaultValue(int value) {
        defaultValue = value;
    }
    public void setListener(SeekBarListener value) {
        listener = value;
    }
    public void setMinValue(int value) {
        minValue = value;
    }
    public void setMaxValue(int value) {
        maxValue = value;
    }
    @Override
    public CharSequence getSummary() {
        CharSequence defaultSummary = super.getSummary();
        // The summary is a format string filled with the saved value: "%d px" shows "35 px", and a
        // missing summary gives "".
        return defaultSummary == null ? "" : String.format(defaultSummary.toString(), getPersistedInt(defaultValue));
    }
    @Override
    protected View onCreateDialogView() {
        dialogShowing = true;
        // The listener hears about the opening before the view is built.
        if (listener != null) listener.onDialogOpened(this);
        // Reading the saved value on every opening means an edit cancelled earlier doesn't carry
        // over.
        currentValue = getPersistedInt(defaultValue);
        originalValue = currentValue;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.seek_bar_preference, null);
        TextView minText = view.findViewById(R.id.min_value);
        minText.setText(Integer.toString(minValue));
        TextView maxText = view.findViewById(R.id.max_value);
        maxText.setText(Integer.toString(maxValue));
        checkBox = view.findViewById(R.id.checkboxOption);
        // optionMode 0 hides the checkbox and 1 sets its text; other values keep the layout's own
        // text.
        if (optionMode == 0) {
            checkBox.setVisibility(View.GONE);
        }
        else if (optionMode == 1) {
            checkBox.setText(context.getResources().getString(R.string.adjustable_on_long_press));
        }
        checkBox.setChecked(checked);
        TextView remarkText = view.findViewById(R.id.textViewRemark);
        // remarkMode 0 hides the remark, and 1 to 3 each pick a fixed text. Mode 4 shows its text
        // only when SettingsActivity.isSamsungHighRes is true. Other values keep the layout's
        // text.
        if (remarkMode == 0) {
            remarkText.setVisibility(View.GONE);
        }
        else if (remarkMode == 1) {
            remarkText.setText(context.getResources().getString(R.string.auto_stop_app_check_interval_remark));
        }
        else if (remarkMode == 2) {
            remarkText.setText(context.getResources().getString(R.string.disable_long_press_detection));
        }
        else if (remarkMode == 3) {
            remarkText.setText(context.getResources().getString(R.string.recognition_sensitivity_warning));
        }
        else if (remarkMode == 4) {
            if (SettingsActivity.isSamsungHighRes()) {
                remarkText.setText(context.getResources().getString(R.string.distance_from_edge_for_edge_devices));
            }
            else {
                remarkText.setVisibility(View.GONE);
            }
        }
        seekBar = view.findViewById(R.id.seek_bar);
        // With min 10 and max 60, the bar runs 0..50, and a value of 35 sets progress 25.
        seekBar.setMax(maxValue - minValue);
        seekBar.setProgress(currentValue - minValue);
        seekBar.setOnSeekBarChangeListener(this);
        currentText = view.findViewById(R.id.current_value);
        currentText.setText(Integer.toString(currentValue));
        final Button addButton = view.findViewById(R.id.buttonAdd);
        final Button minusButton = view.findViewById(R.id.buttonMinus);
        // Holding a button first waits on this timer, which then starts repeatTimer.
        repeatDelayTimer = new RepeatingTimer(6, 250, false) {
            @Override public void run() { repeatTimer.start(); }
        };
        repeatTimer = new RepeatingTimer(7, 25, true) {
            @Override public void run() {
                // Each tick moves one unit up or down from the current value. SeekBar clamps
                // progress to its range, so holding at either end changes nothing.
                if (lastButton == addButton) seekBar.setProgress(currentValue - minValue + 1);
                else seekBar.setProgress(currentValue - minValue - 1);
            }
        };
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // Both buttons share this listener, and lastButton tells the repeat timer which
                // way to step.
                lastButton = (Button)v;
                if (action == MotionEvent.ACTION_DOWN) {
                    // A press moves one step at once, before any repetition.
                    if (lastButton == addButton) seekBar.setProgress(currentValue - minValue + 1);
                    else seekBar.setProgress(currentValue - minValue - 1);
                    repeatDelayTimer.start();
                }
                else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    BackButtonHelper.giveFeedback(lastButton, false);
                    repeatDelayTimer.stop();
                    repeatTimer.stop();
                }
                // Returning false lets the button also handle the event itself.
                return false;
            }
        };
        addButton.setOnTouchListener(touchListener);
        minusButton.setOnTouchListener(touchListener);
        return view;
    }
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Timers are stopped first, so no repeat keeps firing after the dialog closes.
        repeatDelayTimer.stop();
        repeatTimer.stop();
        if (positiveResult) checked = checkBox.isChecked();
        if (!positiveResult && listener != null) {
            // A cancel reports originalValue, undoing the values sent to the listener while the
            // user adjusted.
            listener.onValueChanged(this, originalValue);
        }
        if (listener != null) listener.onDialogResult(this, positiveResult);
        dialogShowing = false;
        // Only a positive close saves currentValue and notifies the change, so the summary can
        // show the new saved value.
        if (!positiveResult) return;
        if (shouldPersist()) {
            persistInt(currentValue);
        }
        notifyChanged();
    }

    @Override
    public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
        // Called both for drags and for setProgress calls from the buttons, so every change goes
        // through updateValue.
        updateValue(newValue);
    }

    @Override public void onStartTrackingTouch(SeekBar seek) {}

    @Override public void onStopTrackingTouch(SeekBar seek) {
        BackButtonHelper.giveFeedback(seek, false);
    }
}

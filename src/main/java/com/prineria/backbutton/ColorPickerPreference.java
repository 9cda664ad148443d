/*
 * DialogPreference that picks a colour by touching a chart bitmap and moving lightness and
 * transparency seek bars. The colour is the chart pixel's RGB scaled by lightness, combined with
 * alpha taken from the transparency bar. updateColor rebuilds it after each change and reports it
 * to an optional ColorPickerListener for live preview. When the dialog opens, the persisted colour
 * is split back into chart colour, lightness and alpha. OK persists the colour and stores
 * lightness under AppSwitcherLightness, while cancel reports the colour the dialog opened with.
 */
package com.prineria.backbutton;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorPickerPreference extends DialogPreference {
    private SeekBar lightnessSeekBar, transparencySeekBar;
    private TextView lightnessText, transparencyText;
    private ImageView colorChart;
    private TextView colorText;
    private Bitmap colorChartBitmap;
    /**
     * Fraction from 0 to 1, equal to the lightness bar percentage divided by 100.
     */
    private float lightness;
    /**
     * alphaBits holds alpha already shifted into the top byte. pickedColor is the unscaled chart
     * colour. selectedColor is the last result of updateColor and is what gets persisted.
     * defaultColor is the colour at dialog open and is reported back on cancel.
     */
    private int alphaBits, pickedColor, selectedColor, defaultColor;
    /**
     * When false, setLightness and setTransparency update only their labels, so restoring defaults
     * can move both bars without recomputing the colour twice.
     */
    private boolean updating = true;
    private ColorPickerListener listener;
    private SharedPreferences prefs;

    interface ColorPickerListener {
        void onColorChanged(int color);
        void onColorPreviewShown();
        void onDialogOpened(ColorPickerPreference pref);
    }

    public void setListener(ColorPickerListener listener) {
        this.listener = listener;
    }

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reads android:defaultValue from the XML as an int, falling back to the app switcher
        // default; onCreateDialogView later replaces it with the persisted colour.
        defaultColor = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", SettingsActivity.defaultAppSwitcherColor);
    }

    private void setLightness(float newLightness) {
        lightnessText.setText(Integer.toString((int)newLightness) + "%");
        lightness = newLightness / 100.0f;
        if (updating) updateColor();
    }

    /**
     * Maps 0 to 100 percent onto alpha 255 down to 0 and shifts it into the top byte; for example,
     * 40 percent gives 255 - 102 = 153.
     */
    private void setTransparency(int newTransparency) {
        transparencyText.setText(Integer.toString(newTransparency) + "%");
        alphaBits = (int)(255 - (newTransparency * 2.55)) << 24;
        if (updating) updateColor();
    }

    /**
     * Inverse of the scaling in updateColor: each channel is divided by lightness and capped at
     * 255, so red 100 at lightness 0.5 becomes 200. Zero lightness yields black, and the result
     * carries no alpha, which is read separately.
     */
    private int applyLightness(int color) {
        int red, green, blue;

        if (lightness == 0) {
            red = 0;
            green = 0;
            blue = 0;
        }
        else {
            // Undo the lightness scaling to recover the colour picked from the chart
            red = Math.min((int) (((color & 0x00ff0000) >> 16) / lightness), 0xff);
            green = Math.min((int) (((color & 0x0000ff00) >> 8) / lightness), 0xff);
            blue = Math.min((int)((color & 0x000000ff) / lightness), 0xff);
        }

        return  blue | (red << 16) | (green << 8);
    }

    /**
     * Scales each channel of pickedColor by lightness and truncates, so red 200 at 0.5 becomes
     * 100, then ORs in alphaBits.
     */
    private void updateColor() {
        int red = (int)(((pickedColor & 0x00ff0000) >> 16) * lightness);
        int green = (int)(((pickedColor & 0x0000ff00) >> 8) * lightness);
        int blue = (int)((pickedColor & 0x000000ff) * lightness);
        int color = alphaBits | (red << 16) | (green << 8) | blue;
        selectedColor = color;
        colorText.setBackgroundColor(color);

        if (listener != null) listener.onColorChanged(color);
    }

    public void showColorPreview() {
        colorText.setVisibility(View.VISIBLE);
    }

    @Override
    protected View onCreateDialogView() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(R.layout.color_picker, null);

        colorChart = (ImageView)content.findViewById(R.id.imageviewColorChart);
        lightnessSeekBar = (SeekBar)content.findViewById(R.id.seekBarLightness);
        transparencySeekBar = (SeekBar)content.findViewById(R.id.seekBarTransparency);
        lightnessText = (TextView)content.findViewById(R.id.textViewLightness);
        transparencyText = (TextView)content.findViewById(R.id.textViewTransparency);
        colorText = (TextView)content.findViewById(R.id.textViewColor);
        colorText.setVisibility(View.GONE);

        // Resets both bars with updates suppressed, then sets lightness and the chart colour
        // directly and recomputes the colour once.
        content.findViewById(R.id.textViewRestoreToDefault).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updating = false;
                lightnessSeekBar.setProgress((int)SettingsActivity.defaultSensitivity);
                transparencySeekBar.setProgress(SettingsActivity.defaultAppSwitcherTransparency);
                updating = true;

                lightness = SettingsActivity.defaultSensitivity / 100.0f;
                pickedColor = 0x0000ffd0;
                updateColor();
            }
        });

        colorChartBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.color_chart);
        colorChart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        try {
                            // Touch coordinates are used directly as bitmap pixel coordinates;
                            // getPixel throws for points outside the bitmap, and the catch ignores
                            // those touches.
                            int color = colorChartBitmap.getPixel((int)ev.getX(), (int)ev.getY());
                            // Transparent chart areas are skipped, and touching the current colour
                            // again does not report it again.
                            if (color != Color.TRANSPARENT && color != pickedColor) {
                                pickedColor = color;
                                updateColor();
                            }
                        } catch (Exception ex) {}
                        break;
                    case MotionEvent.ACTION_UP:
                        BackButtonHelper.giveFeedback(v, false);
                        break;
                }

                // Returning true keeps the move and up events of the gesture coming to this
                // listener.
                return true;
            }
        });

        SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // One listener serves both bars, and the bar is identified by reference.
                if (seekBar == lightnessSeekBar)
                    setLightness(progress);
                else
                    setTransparency(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                BackButtonHelper.giveFeedback(seekBar, false);
            }
        };

        // The revert colour and the current selection both start as the persisted colour.
        defaultColor = selectedColor = getPersistedInt(SettingsActivity.defaultAppSwitcherColor);
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        lightness = prefs.getFloat("AppSwitcherLightness", SettingsActivity.defaultSensitivity / 100.0f);
        // Recovers the chart colour by undoing the stored lightness; a stored lightness of 0 gives
        // black.
        pickedColor = applyLightness(defaultColor);
        alphaBits = defaultColor & 0xff000000;
        colorText.setBackgroundColor(defaultColor);

        // The bars are positioned before their listener is attached below, so this setup does not
        // call updateColor or notify the listener.
        int progress = (int)(lightness * 100.0f);
        lightnessSeekBar.setProgress(progress);
        lightnessText.setText(String.valueOf(progress) + "%");

        // Inverse of the mapping in setTransparency; for example, alpha 255 gives 0 percent.
        progress = (int)((255 - ((alphaBits >>24) & 0xff)) / 2.55);
        transparencySeekBar.setProgress(progress);
        transparencyText.setText(String.valueOf(progress) + "%");

        lightnessSeekBar.setOnSeekBarChangeListener(seekBarListener);
        transparencySeekBar.setOnSeekBarChangeListener(seekBarListener);

        // Hands this preference to the listener only after every view and value is set up.
        if (listener != null) listener.onDialogOpened(this);

        return content;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // On cancel the listener gets back the colour from dialog open; the preview callback runs
        // whether or not OK was pressed.
        if (!positiveResult && listener != null) listener.onColorChanged(defaultColor);
        if (listener != null) listener.onColorPreviewShown();

        if (positiveResult) {
            if (shouldPersist()) persistInt(selectedColor);
            // Lightness is stored on its own because the scaled colour alone cannot tell chart
            // colour and lightness apart.
            prefs.edit().putFloat("AppSwitcherLightness", lightness).commit();

            notifyChanged();
        }
    }
}

/*
 * Button item that launches an Intent stored as text. The data string holds three parts separated
 * by '&': a Base64 marshalled Intent parcel, the label used as key, and a Base64 icon bitmap. The
 * constructor rebuilds all three. launch starts the Intent, reports its package to the side bar
 * when the Intent names a component, and hides the overlays when a sender is given.
 */
package com.prineria.backbutton;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.util.Base64;
import android.widget.Toast;

public class IntentShortcut extends ButtonItem {
    @Override public ButtonItem duplicate() {
        return copy();
    }
    private Context context;
    private Intent intent;
    private boolean logging;

    IntentShortcut(Context context, int id, String data) {
        super(id, data);
        this.context = context;
        logging = BackButtonHelper.isLollipop();
        try {
            // Needs at least three '&' parts. With fewer, an index exception is thrown before the
            // intent exists, and the catch below empties the key.
            String[] parts = data.split("&");
            String intentText = parts[0];
            key = parts[1];
            String iconText = parts[2];
            byte[] intentRaw = Base64.decode(intentText, Base64.DEFAULT);
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(intentRaw, 0, intentRaw.length);
            // unmarshall leaves the read position at the end, so it is rewound before
            // readFromParcel.
            parcel.setDataPosition(0);
            intent = new Intent();
            intent.readFromParcel(parcel);
            parcel.recycle();
            // NEW_TASK lets the activity start from a Context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            byte[] iconRaw = Base64.decode(iconText, Base64.DEFAULT);
            // The icon is decoded last, so an exception here keeps the intent and key and leaves
            // only the icon unset.
            icon = new BitmapDrawable(context.getResources(), BitmapFactory.decodeByteArray(iconRaw, 0, iconRaw.length));
        } catch (Exception e) {
            // Without an intent the item has no key, so ItemFactory gives no item for it.
            if (intent == null) key = "";
        }
    }
    public String getClassName() {
        // Returns an empty string for a missing intent or for an implicit intent with no
        // component.
        if (intent == null || intent.getComponent() == null) return "";
        return intent.getComponent().getClassName();
    }
    @Override public void launch(Object sender) {
        if (intent == null) return;
        // The clone is logged before starting, so a launch that then fails is still recorded.
        if (logging) AppSwitcherOverlay.instance.addEntry((Intent)intent.clone());
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            BackButtonHelper.showToast(
                    context,
                    String.format(
                            context.getResources().getString(R.string.failed_to_start_the_app),
                            key),
                    Toast.LENGTH_LONG, 1);
            return;
        }
        ComponentName component = intent.getComponent();
        // Implicit intents have no component, so the side bar isn't told which package came
        // forward.
        if (component != null) {
            LicenseManager.getInstance().sideBar.onForegroundChanged(component.getPackageName());
        }
        if (sender != null) {
            if (TopOverlayService.buttonOverlay.isVisible()) TopOverlayService.buttonOverlay.hide();
            if (TopOverlayService.menuOverlay != null && TopOverlayService.menuOverlay.isShown()) TopOverlayService.menuOverlay.hide();
        }
    }
    public IntentShortcut copy() {
        IntentShortcut ret = new IntentShortcut(context, this.id, this.name);
        copyTo(ret);
        // The Intent copy constructor gives the copy its own Intent object in place of the one
        // parsed from name.
        ret.intent = new Intent(intent);
        return ret;
    }
}

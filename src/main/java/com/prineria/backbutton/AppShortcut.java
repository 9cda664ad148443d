/*
 * Builds a launchable button item from a "package&class" string. The constructor resolves the
 * activity through PackageManager to get its icon and its label, and the label becomes the item's
 * key. launch starts that activity and reports the package to the side bar; when a sender is
 * given, it also hides the button and menu overlays. copy rebuilds the item from its id and name,
 * so the resolution runs again.
 */
package com.prineria.backbutton;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.Toast;

import java.util.List;

public class AppShortcut extends ButtonItem {
    AppShortcut(Context context, int id, String data) {
        super(id, data);
        this.context = context;
        logging = BackButtonHelper.isLollipop();
        // Only the first '&' splits the data: "com.example&com.example.Main" gives package
        // com.example and class com.example.Main. Without an '&', every field is left empty and
        // launchIntent stays null.
        int pos = data.indexOf('&');
        if (pos == -1) {
            packageName = "";
            className = "";
            launchIntent = null;
            icon = null;
            key = "";
        }
        else {
            packageName = data.substring(0, pos);
            className = data.substring(pos + 1);
            launchIntent = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            launchIntent.setClassName(packageName, className);
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> intentMatches = pm != null ?
                    pm.queryIntentActivities(launchIntent, 0) : null;
            // When the component doesn't resolve, or there is no PackageManager, the key is empty
            // and there is no icon.
            if (intentMatches == null || intentMatches.size() <= 0) {
                icon = null;
                key = "";
            }
            else {
                ResolveInfo match = intentMatches.remove(0);
                icon = match.loadIcon(pm);
                CharSequence cs = match.loadLabel(pm);
                if (cs != null) {
                    key = cs.toString();
                }
            }
        }
    }
    AppShortcut(Context context, String packageName, String className) {
        // Uses id 0, and builds the data string in the same "package&class" form that the main
        // constructor parses.
        this(context, 0, String.format("%s&%s", packageName, className));
    }
    @Override public ButtonItem duplicate() {
        return copy();
    }
    private Context context;
    private Intent launchIntent;
    public String packageName, className;
    private boolean logging;
    @Override public void launch(Object sender) {
        try {
            // On Lollipop and later a clone is logged, so the overlay's entry is a separate object
            // from launchIntent.
            if (logging) AppSwitcherOverlay.instance.addEntry((Intent)launchIntent.clone());
            context.startActivity(launchIntent);
        } catch (Exception e) {
            BackButtonHelper.showToast(
                    context,
                    String.format(
                            context.getResources().getString(R.string.failed_to_start_the_app),
                            key),
                    Toast.LENGTH_LONG, 1);
            // Returning here means the side bar is never told about a package that failed to
            // start.
            return;
        }
        LicenseManager.getInstance().sideBar.onForegroundChanged(packageName);
        // A null sender leaves both overlays as they are.
        if (sender != null) {
            if (TopOverlayService.buttonOverlay != null && TopOverlayService.buttonOverlay.isVisible()) {
                TopOverlayService.buttonOverlay.hide();
            }
            if (TopOverlayService.menuOverlay != null && TopOverlayService.menuOverlay.isShown()) {
                TopOverlayService.menuOverlay.hide();
            }
        }
    }
    public AppShortcut copy() {
        // Going through the constructor queries PackageManager again, so the copy's icon and key
        // reflect the current install state before copyTo runs.
        AppShortcut ret = new AppShortcut(context, this.id, this.name);
        copyTo(ret);
        ret.packageName = packageName;
        ret.className = className;
        return ret;
    }
}

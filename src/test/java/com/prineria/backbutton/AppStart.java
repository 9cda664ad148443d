/*
 * Loads the app under Robolectric with native graphics and dumps what appears, asserting nothing,
 * so a run fails only if a step throws. registerHost adds the home activity and billing service
 * the app looks for. launch then builds the manifest's launcher activity. print writes every
 * visible, non-empty text of the window in tree order, and save writes the window as a PNG. If a
 * dialog is showing on top, its window is printed and saved in the same way.
 */
package com.prineria.backbutton;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.android.vending.billing.IInAppBillingService;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, as a phone starts it: the LAUNCHER activity is resolved from
 * the manifest and built; the start prints what the screen shows and saves a PNG of it under target/.
 * Run it with the README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * The host's part: a phone has a home screen app, and the store's billing service is there, as
     * the stand-in that answers unpaid.
     */
    static void registerHost(Application app) {
        // Without this entry, an intent for the home screen resolves to nothing on Robolectric's
        // package manager.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.android.launcher";
        home.activityInfo.name = "com.android.launcher.Launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        // The billing bind intent must resolve to a service, or the app finds no store to bind to.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = store.getPackageName();
        info.serviceInfo.name = store.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        // Binding to the store component and package hands back an IInAppBillingService.StandIn
        // instance as the service binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(store).setPackage(store.getPackageName()), store, new IInAppBillingService.StandIn());
    }

    static Activity launch(Application app) throws Exception {
        // Does the same lookup a launcher does, finding this package's MAIN/LAUNCHER activity. If
        // the manifest has none, the null intent fails on the next line.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws a ClassCastException at once if the resolved class is not an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, post-create, resume and visible, so the window is laid out
        // before it is read.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static void print(View view, String indent) {
        // A GONE or INVISIBLE view is skipped together with its whole subtree, so only what a user
        // would see is printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out. Every text prints at the same indent, not indented by depth.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
    }

    static void save(View view, String name) throws Exception {
        // A view that has not been laid out has size 0, so 480 by 800 is used instead, because
        // createBitmap rejects a zero size.
        int w = view.getWidth() > 0 ? view.getWidth() : 480, h = view.getHeight() > 0 ? view.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if the target directory does not exist,
        // FileOutputStream throws.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        registerHost(app);
        Activity activity = launch(app);
        // The title prints first, marked with "==", followed by the texts.
        System.out.println("== " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        print(root, "  ");
        save(root, "start.png");
        // Only the latest dialog is checked, so an earlier dialog under it is not printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog on top:");
            View dialogView = dialog.getWindow().getDecorView();
            print(dialogView, "  ");
            save(dialogView, "start-dialog.png");
        }
    }
}

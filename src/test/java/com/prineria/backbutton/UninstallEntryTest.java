/*
 * Launches UninstallActivity through its launcher entry, found in the manifest, and checks that it
 * writes a backup to external storage, removes the active device admin, asks the system to delete
 * the package and finishes. Its own class gives it a new JVM, so no static state is left over from
 * other tests.
 */
package com.prineria.backbutton;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** S12 from the uninstall launcher entry, as the first thing a new process runs (a class of its own: a JVM of its own). */
@RunWith(RobolectricTestRunner.class)
public class UninstallEntryTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void uninstallEntryBacksUpRemovesTheAdminAndOpensTheSystemUninstallScreen() throws Exception {
        // External storage is pointed at the rule's temporary folder, so the backup lands where
        // the test can read it and is deleted afterwards.
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        PackageManager pm = TestSupport.app().getPackageManager();
        DevicePolicyManager dpm = TestSupport.app().getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(TestSupport.app(), AdminReceiver.class);
        // The admin is marked active first, so its removal can be seen.
        shadowOf(dpm).setActiveAdmin(admin);

        Intent entry = null;
        // The entry is looked up among the package's launcher activities, as a phone would show
        // it, and its label is checked.
        for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(TestSupport.app().getPackageName()), 0))
            if (info.activityInfo.name.equals(UninstallActivity.class.getName())) {
                assertEquals(TestSupport.app().getString(R.string.pref_uninstall_title), info.loadLabel(pm).toString());
                entry = new Intent(Intent.ACTION_MAIN).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        assertNotNull(entry);
        // Only create is called, so the backup, removal and start must all happen in onCreate.
        UninstallActivity uninstall = Robolectric.buildActivity(UninstallActivity.class, entry).create().get();
        assertTrue(new File(storage.getRoot(), "bb.tmp_").length() > 0);
        assertFalse(dpm.isAdminActive(admin));
        Intent next = shadowOf(uninstall).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, next.getAction());
        assertEquals("package:com.prineria.backbutton", next.getDataString());
        assertTrue(uninstall.isFinishing());
    }
}

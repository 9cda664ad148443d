/*
 * Builds an AlertDialog from a PackageManager query and launches the activity behind the row the
 * user taps. show sorts the ResolveInfo list in place and then builds a parallel list of
 * ShortcutItem rows in the same order, so a clicked position indexes both lists. ShortcutAdapter
 * renders those rows, reusing a view holder on recycled views.
 */
package com.prineria.backbutton;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Dialog listing activities that handle ACTION_CREATE_SHORTCUT, sorted by label ignoring case.
 * Picking one starts it for a result, with the given request code.
 */
public class ShortcutPickerDialog {

    /**
     * Shared across calls and retargeted on each pick; only its component changes.
     */
    private static Intent shortcutIntent;

    public static void show(final Activity activity, final String title, final int requestCode) {
        final ArrayList<ShortcutItem> shortcutItems = new ArrayList<ShortcutItem>();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        final PackageManager packageManager = activity.getPackageManager();

        final List<ResolveInfo> shortcutInfos = packageManager.queryIntentActivities(new Intent(Intent.ACTION_CREATE_SHORTCUT), 0);
        // Sorting in place before the items are built keeps shortcutInfos and shortcutItems
        // aligned by index.
        Collections.sort(shortcutInfos, new Comparator<ResolveInfo>() {
            @Override
            public int compare(ResolveInfo resolveInfo, ResolveInfo resolveInfo2) {
                return resolveInfo.loadLabel(packageManager).toString().compareToIgnoreCase(resolveInfo2.loadLabel(packageManager).toString());
            }
        });

        for (ResolveInfo info : shortcutInfos) {
            final Drawable icon = info.loadIcon(packageManager);
            shortcutItems.add(new ShortcutItem(icon, info.loadLabel(packageManager).toString()));
        }

        final ShortcutAdapter adapter = new ShortcutAdapter(activity, R.layout.image_text_item, shortcutItems);
        adapter.notifyDataSetChanged();
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int position) {
                // The position indexes shortcutInfos directly because the items were built from it
                // in sorted order.
                final ActivityInfo activityInfo = shortcutInfos.get(position).activityInfo;
                if (shortcutIntent == null) {
                    shortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
                }
                // Names the exact activity by package and class, so the intent goes straight to
                // it.
                shortcutIntent.setClassName(activityInfo.applicationInfo.packageName,
                        activityInfo.name);
                // If the chosen activity cannot be started, a toast says so and no result comes back.
                try {
                    activity.startActivityForResult(shortcutIntent, requestCode);
                } catch (Exception ex) {
                    // The label comes from shortcutItems at the same position and fills the
                    // failed_to_start_the_app format.
                    BackButtonHelper.showToast(activity, String.format(activity.getResources().getString(
                            R.string.failed_to_start_the_app), shortcutItems.get(position).label), Toast.LENGTH_LONG, 1);
                }
            }
        });
        // Cancel only dismisses the dialog and starts nothing.
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    public static class ShortcutItem {
        public Drawable icon;
        public String label;

        public ShortcutItem(Drawable icon, String label) {
            this.icon = icon;
            this.label = label;
        }
    }

    /**
     * Adapter over ShortcutItem rows, whose item ids are their positions.
     */
    public static class ShortcutAdapter extends BaseAdapter {
        Context context;
        int layoutId;
        ArrayList<ShortcutItem> items;
        private LayoutInflater inflater;

        public ShortcutAdapter(Context context, int layoutId, ArrayList<ShortcutItem> items) {
            this.context = context;
            this.layoutId = layoutId;
            this.items = items;
            inflater = ((Activity) this.context).getLayoutInflater();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ShortcutViewHolder {
            ImageView icon;
            TextView label;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ShortcutViewHolder holder;
            // A new view gets a holder stored as its tag; a recycled view reuses it and skips the
            // findViewById lookups.
            if (view == null) {
                view = inflater.inflate(layoutId, parent, false);
                holder = new ShortcutViewHolder();
                holder.icon = (ImageView) view.findViewById(R.id.imageViewIcon);
                holder.label = (TextView) view.findViewById(R.id.textviewTitle);
                view.setTag(holder);
            } else {
                holder = (ShortcutViewHolder) view.getTag();
            }

            final ShortcutItem entry = items.get(position);
            holder.icon.setImageDrawable(entry.icon);
            holder.label.setText(entry.label);
            return view;
        }
    }
}

/*
 * Builds a row of clickable dot images inside a given LinearLayout and keeps one of them
 * highlighted. The constructor adds one ImageView per dot, tags it with its position and starts it
 * dim. A shared click listener reads that tag, calls setSelected to swap the dim and highlighted
 * drawables, and then notifies the optional listener. Because selectedIndex starts at zero, the
 * first setSelected call dims dot zero before highlighting the chosen dot.
 */
package com.prineria.backbutton;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class DotIndicator {



    private LinearLayout container;
    /**
     * Dot position currently highlighted; setSelected uses it as a child position of container.
     */
    private int selectedIndex;
    private Drawable selectedDrawable;
    private Drawable dimDrawable;

    private OnDotSelectedListener listener;

    public DotIndicator(Context ctx, LinearLayout root, int dotcount) {

        this.container = root;

        selectedDrawable = GestureSequence.ArrowDrawables.getArrow(SwipeDirectionDetector.Direction.NONE);
        selectedDrawable.setColorFilter(new LightingColorFilter(0xfff5f5f5, 0));

        ImageView image = new ImageView(ctx);

        // A single scratch ImageView turns each decoded bitmap into a Drawable, and every dot
        // shares these two instances.
        image.setImageBitmap(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.dot_full));
        selectedDrawable = image.getDrawable();

        image.setImageBitmap(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.dot_full_dim));
        dimDrawable = image.getDrawable();

        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                int index = (int) v.getTag();

                // Clicking the dot that is already highlighted changes nothing and fires no
                // callback.
                if (index != selectedIndex) {

                    setSelected(index);

                    if (listener != null) {

                        listener.onSelected(index);
                    }
                }
            }
        };

        // Create image view for each dot and add them to the linear layout

        int unit = GestureSequence.ArrowDrawables.getUnitSize();
        // Example: a unit of 20 gives padding 10, so each dot view is 30 pixels square and leaves
        // 10 pixels for the image.
        int padding = unit / 2;

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(padding * 3, padding * 3);

        for (int j = 0; j < dotcount; j++) {

            image = new ImageView(ctx);

            image.setImageDrawable(dimDrawable);
            image.setLayoutParams(lp);
            image.setPadding(padding, padding, padding, padding);
            image.setOnClickListener(clickListener);
            image.setTag(j);

            this.container.addView(image);
        }
    }

    /**
     * Both the stored index and the new index must be valid child positions. Calling this directly
     * does not notify the listener.
     */
    public void setSelected(int index) {

        // Dim previously selected dot

        ImageView prev = (ImageView) container.getChildAt(selectedIndex);
        prev.setImageDrawable(dimDrawable);

        // Highlight new dot

        this.selectedIndex = index;

        ImageView current = (ImageView) container.getChildAt(selectedIndex);
        current.setImageDrawable(selectedDrawable);
    }

    public void setListener(OnDotSelectedListener listener) {

        this.listener = listener;
    }



    interface OnDotSelectedListener {

        void onSelected(int dotIndex);
    }
}

/*
 * Plays a gesture sequence as a chain of moving arrow icons. setSteps turns swipe directions into
 * steps, each pairing one of 17 precomputed TranslateAnimations with its pixel offset and arrow
 * index, and start plays the first step. All animations share one listener. On each end, the
 * listener adds the finished step's offset to the ImageView's margins, swaps the arrow and starts
 * the next step, so the icon follows a connected path. When the steps run out or pause was called,
 * the icon is hidden after a short sleep.
 */
package com.prineria.backbutton;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class IconAnimator {
    ImageView imageView;
    RelativeLayout.LayoutParams params;
    /**
     * Indexed by SwipeDirectionDetector.Direction ordinal, with the same 17 entries as offsets and
     * drawables.
     */
    TranslateAnimation[] animations = new TranslateAnimation[17];
    ArrayList<AnimationStep> steps = new ArrayList<>();
    /**
     * Field initializers run in textual order before the constructor body, so stepSize is computed
     * before offsets, and both exist when the constructor builds the animations.
     */
    int stepSize = (int) SettingsActivity.dpToPixelsX(30);
    Animation.AnimationListener listener;
    int baseLeft, baseTop;
    Drawable[] drawables;
    public IconAnimator(ImageView imageView, boolean reverse) {
        this.imageView = imageView;
        this.reverse = reverse;
        params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        drawables = new Drawable[17];
        for(int i = 0; i < 17; i ++) {
            drawables[i] = GestureSequence.ArrowDrawables.getArrowAt(i);
            if (i > 0) {
                // Even indices above 0 get the green filter, so in each pair of rows for a
                // direction, the second arrow is green.
                if ((i % 2) == 0) {
                    drawables[i].setColorFilter(GestureSequence.ArrowDrawables.greenFilter);
                }
            }
        }
        // The starting margins are remembered so setSteps can move the icon back before a new
        // sequence.
        baseLeft = params.leftMargin;
        baseTop = params.topMargin;
        listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {}
            @Override
            public void onAnimationRepeat(Animation arg0) {}
            @Override
            public void onAnimationEnd(Animation arg0) {
                // The finished step is always removed, so the list is used up as it plays, and
                // starting again needs a new setSteps.
                IconAnimator.AnimationStep step = steps.remove(0);
                if (steps.size() > 0 && !paused) {
                    // TranslateAnimation doesn't move the view's layout, so the offset is added to
                    // the margins and the next animation starts where the last one ended. For
                    // example, with stepSize 60, two N steps move topMargin from baseTop to
                    // baseTop-60 after the first.
                    params.leftMargin += step.leftOffset;
                    params.topMargin += step.topOffset;
                    step = steps.get(0);
                    imageView.setImageDrawable(GestureSequence.ArrowDrawables.getArrowAt(step.drawableIndex));
                    imageView.setLayoutParams(params);
                    imageView.startAnimation(step.animation);
                }
                else {
                    // Reached both after the last step and when paused; the icon disappears and
                    // the margins stay where the chain left them.
                    BackButtonHelper.sleep(120);
                    imageView.setVisibility(View.INVISIBLE);
                }
            }
        };
        for(int i = 0; i < 17; i++) {
            // Each animation runs from the view's current position to its offset and lasts 330 ms.
            animations[i] = new TranslateAnimation(0, offsets[i][0], 0, offsets[i][1]);
            animations[i].setDuration(330);
            animations[i].setAnimationListener(listener);
        }
    }
    public void start() {
        if (steps.size() == 0) return;
        // Clearing paused lets the chain run through the remaining steps again.
        paused = false;
        AnimationStep step = steps.get(0);
        imageView.setImageDrawable(drawables[step.drawableIndex]);
        imageView.setVisibility(View.VISIBLE);
        imageView.startAnimation(step.animation);
    }
    boolean reverse;
    public void setSteps(ArrayList<SwipeDirectionDetector.Direction> directionList) {
        steps.clear();
        params.leftMargin = baseLeft;
        params.topMargin = baseTop;
        imageView.setLayoutParams(params);
        for (SwipeDirectionDetector.Direction dir : directionList) {
            // In reverse mode, each direction is first mapped by GestureSequence.canonicalOf, and
            // its ordinal then picks the animation.
            if (reverse) dir = GestureSequence.canonicalOf(dir);
            int index = dir.ordinal();
            // Steps for the same direction share one TranslateAnimation object.
            steps.add(new AnimationStep(animations[index], offsets[index][0], offsets[index][1], index));
        }
    }

    boolean paused;
    public void pause() {
        // Takes effect when the current animation ends: the listener then hides the icon instead
        // of starting the next step.
        paused = true;
    }
    class AnimationStep {
        TranslateAnimation animation;
        int leftOffset, topOffset, drawableIndex;

        AnimationStep(TranslateAnimation animation, int leftOffset, int topOffset, int drawableIndex) {
            this.animation = animation;
            this.leftOffset = leftOffset;
            this.topOffset = topOffset;
            this.drawableIndex = drawableIndex;
        }
    }
    /**
     * Rows are (left, top) pixel offsets per Direction ordinal. Row 0 means no movement, then come
     * two identical rows for each compass direction in the order N, NW, W, SW, S, SE, E, NE.
     * Diagonals scale by 0.707 and truncate, so stepSize 60 gives (-42,-42) for NW.
     */
    int[][] offsets = {
            {          0,          0 }, // Center
            {          0, -stepSize*1 }, // N
            {          0, -stepSize*1 },
            { (int)(-stepSize * 1 * 0.707), (int)(-stepSize * 1 * 0.707) }, // NW
            { (int)(-stepSize * 1 * 0.707), (int)(-stepSize * 1 * 0.707) },
            { -stepSize * 1, 0           },
            { -stepSize * 1, 0           },
            { (int)(-stepSize * 1 * 0.707), (int)(stepSize * 1 * 0.707) }, // SW
            { (int)(-stepSize * 1 * 0.707), (int)(stepSize * 1 * 0.707) },
            { 0,  stepSize*1 },
            { 0,  stepSize*1 },
            { (int)( stepSize * 1 * 0.707), (int)( stepSize * 1 * 0.707) },
            { (int)( stepSize * 1 * 0.707), (int)( stepSize * 1 * 0.707) },
            { stepSize*1, 0 },
            { stepSize*1, 0 },
            { (int)( stepSize * 1 * 0.707), (int)(-stepSize * 1 * 0.707) },
            { (int)( stepSize * 1 * 0.707), (int)(-stepSize * 1 * 0.707) },
    };
}

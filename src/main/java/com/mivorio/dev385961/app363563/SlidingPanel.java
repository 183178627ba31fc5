/*
 * Slides this LinearLayout up into view at the bottom of a RelativeLayout parent, and slides and
 * fades it back out, setting it to GONE once the exit animation ends. The constructor reads the
 * duration from styled attributes and loads one fade animation, which setPanelVisible reuses on
 * every hide. panelShown records the last requested state.
 */
package com.mivorio.dev385961.app363563;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class SlidingPanel extends LinearLayout {

    /**
     * Applied to the whole AnimationSet, so it overrides whatever duration the fade resource
     * defines; 300 ms is the fallback when the attribute is absent.
     */
    private int animationDuration = 300;
    private boolean panelShown = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        animationDuration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        a.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Runs only when the slide-out ends, so the panel stays laid out and drawn for the whole exit
     * and drops out of layout afterwards.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }

        @Override public void onAnimationStart(Animation animation) { }
        @Override public void onAnimationRepeat(Animation animation) { }
    };

    public final void setPanelVisible(boolean isVisible, boolean animate) {
        // Compares against the last request, not the real visibility, so a second call with the
        // same value neither restarts nor cancels an animation.
        if (isVisible == panelShown) {
            return;
        }

        Rect localVisibleRect = new Rect();
        // True when some part of the panel is on screen; hiding an off-screen panel skips the
        // animation and goes straight to GONE.
        boolean viewVisible = getLocalVisibleRect(localVisibleRect);

        Animation posAnimation = null;
        AnimationSet animationSet = new AnimationSet(true);
        panelShown = isVisible;

        if (panelShown) {
            // Replaces any existing layout params, which requires a RelativeLayout parent; the
            // panel is pinned full width to the parent's bottom edge.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            setLayoutParams(layoutParams);

            setVisibility(View.VISIBLE);
            if (animate) {
                // Starts one panel height lower and slides up to its resting place; for example, a
                // 120 px panel begins 120 px down and ends at 0.
                posAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
            }
        } else {
            if (animate && viewVisible) {
                posAnimation = new TranslateAnimation(0, 0, 0, getHeight());
                posAnimation.setAnimationListener(hideListener);
                animationSet.addAnimation(fadeAnimation);
            }
            else {
                setVisibility(View.GONE);
            }
        }

        // posAnimation stays null when animate is false, so no set is started and the visibility
        // change above takes effect at once.
        if (animate && posAnimation != null) {
            animationSet.addAnimation(posAnimation);
            animationSet.setDuration(animationDuration);
            animationSet.setInterpolator(new AccelerateInterpolator(1.0f));
            startAnimation(animationSet);
        }
    }

    static class SavedState extends BaseSavedState {

        int visibility;

        SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}

/*
 * Tints an ImageView with a ColorStateList taken from XML or set in code, drawn as a color filter
 * with the stored PorterDuff mode (SRC_IN until changed). When the drawable state changes and the
 * list is stateful, the color for the new state is picked again, so pressed or focused looks
 * follow the view.
 */
package com.mivorio.dev385961.app363563;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    /**
     * Applies a tint to the image.
     */
    private void applyTint() {
        if (tintList != null) {
            // Falls back to 0, a fully transparent color, when the list has no entry for the
            // current state.
            setColorFilter(tintList.getColorForState(getDrawableState(),0), tintMode);
        }
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        if (context != null) {
            try {
                final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);

                int colorResId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A nonzero resource id is resolved through the lookup below; otherwise the
                // attribute is read directly as a ColorStateList. A NotFoundException is caught,
                // so a bad reference leaves the view untinted instead of failing inflation.
                if (colorResId != 0) {
                    tintList = AppCompatResources.getColorStateList(context, colorResId);
                } else {
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                }
                a.recycle();
                applyTint();
            }
            /* Avoid a crash if the resource was not found. */
            catch (Resources.NotFoundException e)
            {
            }
        }
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    /**
     * Applies a tint to the image view, or clears it when the tint is null.
     */
    public final void setTintList(ColorStateList tint, PorterDuff.Mode mode) {
        tintList = tint;
        tintMode = mode;
        // A null tint clears the filter; the mode is stored in either case and used by later
        // applyTint calls.
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(),0), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}

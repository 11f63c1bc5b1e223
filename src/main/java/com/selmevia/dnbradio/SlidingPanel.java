/*
 * A LinearLayout that fades itself out and then becomes GONE when hide is called, taking the fade
 * length from its duration attribute. Its visibility is saved and restored with the instance
 * state, so a hidden panel stays hidden after recreation.
 */
package com.selmevia.dnbradio;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    /**
     * Set by hide and cleared only when the fade ends, so overlapping hide calls start a single
     * animation.
     */
    private boolean isAnimating = false;
    private int duration = 300;
    private Animation fadeAnimation = null;

    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            // Makes the panel GONE once the fade ends, then allows the next hide.
            setVisibility(View.GONE);
            isAnimating = false;
        }

        @Override
        public final void onAnimationRepeat(Animation animation) { }

        @Override
        public final void onAnimationStart(Animation animation) { }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Falls back to 300 ms when the attribute is not set.
        duration = attributes.getInt(R.styleable.SlidingPanel_duration, 300);
        attributes.recycle();
        // One animation object is reused for every hide; its duration and listener are set again
        // each time.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Adds the panel's visibility to the parent's saved state.
     */
    static class SavedState extends BaseSavedState {
        int visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);

            // Reads in the same order writeToParcel writes: the parent state first, then
            // visibility.
            this.visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeInt(this.visibility);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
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

    /**
     * Fades the panel out over duration, then hides it; a call while it fades changes nothing.
     */
    void hide() {
        if (isAnimating == false) {
            isAnimating = true;
            fadeAnimation.setDuration(duration);
            fadeAnimation.setAnimationListener(hideListener);
            startAnimation(fadeAnimation);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());

        state.visibility = getVisibility();

        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Casts without a check, relying on the state having come from onSaveInstanceState.
        SavedState savedState = (SavedState) state;

        super.onRestoreInstanceState(savedState.getSuperState());
        setVisibility(savedState.visibility);
    }
}

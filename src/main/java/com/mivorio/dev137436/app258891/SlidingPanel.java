/*
 * Provides a LinearLayout panel that reads an animation duration from its attributes and loads a
 * fade animation. It holds a listener that hides the panel when an animation ends. It also saves
 * its visibility with the view's instance state and restores it, so the panel comes back shown or
 * hidden as before. SavedState carries that one int through a Parcel after the parent state.
 */
package com.mivorio.dev137436.app258891;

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
	/* Default values for the animations */
	private int animationDuration = 300;
	private boolean animating = false;
	private Animation fadeAnimation = null;
	/**
	 * When an animation this listener is attached to ends, the panel is set to GONE so it no
	 * longer takes layout space.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			SlidingPanel.this.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) { /* Do nothing */	}

		@Override
		public void onAnimationStart(Animation animation) { /* Do nothing */ }
    };

	
    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs); 
        
        /* Get the starter defaults */
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Falls back to 300 ms when the duration attribute is not set.
        animationDuration = array.getInt(R.styleable.SlidingPanel_duration, 300);
        array.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

	@Override
	protected Parcelable onSaveInstanceState() {
		SavedState state = new SavedState(super.onSaveInstanceState());
		state.visibility = getVisibility();
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Expects the SavedState produced by onSaveInstanceState; the parent state is restored
		// first, then the visibility.
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		setVisibility(savedState.visibility);
	}

	
	/**
	 * Saved state that carries the panel's visibility through a parcel.
	 */
	static class SavedState extends View.BaseSavedState {
		int visibility;
		
		/**
		 * Constructor to use when reading the stored state from the parcel.
		 * @param in
		 */
		private SavedState(Parcel in) {
			super(in);
			// Reads the fields in the same order writeToParcel wrote them: parent state, then
			// visibility.
			visibility = in.readInt();
		}

		SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(visibility);
		}
		
        /**
         * The Parcelable framework uses this creator to rebuild SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
	}
	
}

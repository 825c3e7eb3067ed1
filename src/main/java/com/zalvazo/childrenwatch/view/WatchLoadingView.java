/*
 * Image view that shows a frame-by-frame loading animation, scaling itself in before the frames
 * play and out after they stop. Its background must be an AnimationDrawable, and the view starts
 * hidden with the animation stopped. isanimated holds the latest request passed to showProcessBar,
 * which the scale-out end handler checks so that it can run a show asked for in the meantime.
 */
package com.zalvazo.childrenwatch.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.easyandroidanimations.library.Animation;
import com.easyandroidanimations.library.AnimationListener;
import com.easyandroidanimations.library.ScaleInAnimation;
import com.easyandroidanimations.library.ScaleOutAnimation;

public class WatchLoadingView extends ImageView {

	private AnimationDrawable mAnimationDrawable;
	private boolean isanimated;

	public WatchLoadingView(Context context) {
		super(context);
		init();
	}

	public WatchLoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WatchLoadingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// The cast fails unless the background is an animation drawable; stopping it here means no
		// frames run before the first show.
		mAnimationDrawable = (AnimationDrawable) this.getBackground();
		mAnimationDrawable.stop();
		this.setVisibility(View.INVISIBLE);
	}

	public void showProcessBar(boolean flag) {
		isanimated = flag;
		if (flag) {
			// An already visible view is not animated in again; one still scaling out is
			// scaled in when that ends.
			if (getVisibility() != View.VISIBLE) {
				(new ScaleInAnimation(this)).setDuration(300)
						.setListener(new AnimationListener() {

							@Override
							public void onAnimationEnd(Animation animation) {
								// Frames start only once the scale-in has finished.
								mAnimationDrawable.start();
							}

						}).animate();
			}
		} else {
			if (mAnimationDrawable != null) {
				(new ScaleOutAnimation(this)).setDuration(300)
						.setListener(new AnimationListener() {

							@Override
							public void onAnimationEnd(Animation animation) {
								 mAnimationDrawable.stop();
								 // Returns to the first frame so the next show plays the animation
								 // from its start.
								 mAnimationDrawable.selectDrawable(0);
								 // A show asked for during the scale-out was skipped while the view
								 // was still visible, so it runs now.
								 if (isanimated) {
								 	showProcessBar(true);
								 }
							}
						}).animate();
			}
		}
	}

	public boolean isAnimated() {
		return isanimated;
	}

}

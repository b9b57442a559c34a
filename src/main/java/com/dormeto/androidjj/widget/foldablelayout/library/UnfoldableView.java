/*
 * Animates a details view from a cover view's on-screen rectangle to its own laid-out place and
 * back, using scale, translation and alpha with a top-left pivot. Three flags track the state:
 * unfold does nothing unless all three are false, and foldBack does nothing unless an unfold is
 * running or done. The listener is called when each animation starts and again when it ends.
 */
package com.dormeto.androidjj.widget.foldablelayout.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Opens a details view out of a cover view: the details grow from the cover's rectangle to their
 * own place while fading in; foldBack() shrinks them back. The listener hears start and end of both.
 */
public class UnfoldableView extends FrameLayout {
	private static final long DURATION = 300;
	/**
	 * Has to be set before unfold or foldBack, since every callback is made without a null check.
	 */
	private OnFoldingListener listener;
	private View cover, details;
	private boolean unfolding, unfolded, folding;

	public interface OnFoldingListener {
		void onUnfolding(UnfoldableView unfoldableView);

		void onUnfolded(UnfoldableView unfoldableView);

		void onFoldingBack(UnfoldableView unfoldableView);

		void onFoldedBack(UnfoldableView unfoldableView);
	}

	/**
	 * Declares no methods of its own, so subclasses still implement all four callbacks.
	 */
	public abstract static class SimpleFoldingListener implements OnFoldingListener {
	}

	public UnfoldableView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnFoldingListener(OnFoldingListener listener) {
		this.listener = listener;
	}

	public boolean isUnfolded() {
		return unfolded;
	}

	public boolean isUnfolding() {
		return unfolding;
	}

	public void unfold(View cover, View details) {
		// Ignoring calls while folding means a new unfold has to wait for onFoldedBack.
		if (unfolding || unfolded || folding) {
			return;
		}
		this.cover = cover;
		this.details = details;
		unfolding = true;
		toCover();
		// Set after toCover, so the details start invisible on the cover and fade in while they
		// grow.
		details.setAlpha(0f);
		listener.onUnfolding(this);
		// Animates from the cover transform to the identity (scale 1, translation 0), which is the
		// details' own layout place.
		details.animate().scaleX(1f).scaleY(1f).translationX(0f).translationY(0f).alpha(1f).setDuration(DURATION)
				.withEndAction(new Runnable() {
					@Override
					public void run() {
						unfolding = false;
						unfolded = true;
						listener.onUnfolded(UnfoldableView.this);
					}
				}).start();
	}

	public void foldBack() {
		if (!unfolded && !unfolding) {
			return;
		}
		// Cancelling stops a running unfold, and ViewPropertyAnimator skips end actions on cancel,
		// so onUnfolded does not follow a fold-back.
		details.animate().cancel();
		unfolding = false;
		unfolded = false;
		folding = true;
		listener.onFoldingBack(this);
		int[] c = new int[2], d = new int[2];
		cover.getLocationOnScreen(c);
		details.getLocationOnScreen(d);
		// Screen locations include the current translation, so adding it back gives the offset to
		// the cover from the untranslated place; the pivot stays at 0 from toCover. Example: cover
		// 100x50 and details 400x200 give scales 0.25 and 0.25.
		details.animate().scaleX((float) cover.getWidth() / Math.max(1, details.getWidth()))
				.scaleY((float) cover.getHeight() / Math.max(1, details.getHeight()))
				.translationX(details.getTranslationX() + c[0] - d[0])
				.translationY(details.getTranslationY() + c[1] - d[1]).alpha(0f).setDuration(DURATION)
				.withEndAction(new Runnable() {
					@Override
					public void run() {
						folding = false;
						listener.onFoldedBack(UnfoldableView.this);
					}
				}).start();
	}

	/** Places the details (unanimated) over the cover's rectangle. */
	private void toCover() {
		// A top-left pivot keeps that corner fixed while scaling, so translation alone lines up
		// the two top-left corners.
		details.setPivotX(0);
		details.setPivotY(0);
		// Clearing the transforms first makes getLocationOnScreen report the details' layout
		// position and not a leftover animation state.
		details.setScaleX(1f);
		details.setScaleY(1f);
		details.setTranslationX(0f);
		details.setTranslationY(0f);
		int[] c = new int[2], d = new int[2];
		cover.getLocationOnScreen(c);
		details.getLocationOnScreen(d);
		// Math.max avoids dividing by zero while the details are unmeasured; example: cover 200
		// wide and details 800 wide give 0.25.
		details.setScaleX((float) cover.getWidth() / Math.max(1, details.getWidth()));
		details.setScaleY((float) cover.getHeight() / Math.max(1, details.getHeight()));
		details.setTranslationX(c[0] - d[0]);
		details.setTranslationY(c[1] - d[1]);
	}
}

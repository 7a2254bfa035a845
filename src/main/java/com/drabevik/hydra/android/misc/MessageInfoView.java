/*
 * Shows a short message as a dark rounded banner near the top of its RelativeLayout parent and
 * fades it in or out by animating alpha. initLayoutParams sizes and styles the banner, and the
 * view starts fully transparent. A show cancels a running hide, and a hide cancels a running show.
 * Each direction keeps at most one animator in its field. When a hide ends with the view fully
 * transparent, the callback learns the banner is gone, and touches reach it only while touchable
 * is set.
 */
package com.drabevik.hydra.android.misc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrano.helper.Res;
import com.lanrano.helper.ScreenInfo;
import com.drabevik.hydra.android.MainActivity;
import com.drabevik.hydra.android.utils.FontUtils;

public class MessageInfoView extends TextView {

	/**
	 * onMsgInfoGone fires after a hide leaves the view at alpha 0; onMsgInfoTouch fires on touches
	 * while touchable.
	 */
	public static interface IMsgInfoViewCB {
		public void onMsgInfoGone();
		public void onMsgInfoTouch();
	}

	private static final int COLOR_BGR = 0xdf000000;

	private ObjectAnimator showAnim;
	private ObjectAnimator hideAnim;

	private IMsgInfoViewCB callback;

	private boolean isTouchable =  false;

	public MessageInfoView(Context c) {
		super(c);

		setGravity(Gravity.CENTER);
		setTextColor(0xffffffff);
		setTypeface(FontUtils.getRobotoLightCached(c));
		setAlpha(0);

	}

	public void setIsTouchable(boolean isTouchable) {
		this.isTouchable = isTouchable;
	}

	public boolean isTouchable() {
		return isTouchable;
	}

	public void initLayoutParams(Res res) {

		res.ts(this, 20);

		final float radius = res.s(5);
		final float radii[] = new float[] {
			radius, radius, radius, radius, radius, radius, radius, radius
		};

		final RoundRectShape rr = new RoundRectShape(radii, null, null);
		final ShapeDrawable msgDrawable = new ShapeDrawable(rr);
		msgDrawable.getPaint().setColor(COLOR_BGR);

		Res.setBG(this, msgDrawable);

		final int pad15 = res.s(15);
		final RelativeLayout.LayoutParams layoutParams;

		// Small screens get a full-width banner with 15-unit side margins; larger screens get a
		// 400-unit wide banner centered horizontally.
		if (ScreenInfo.getSize() < 4) {
			layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			// The activity's margins go in first, so the side margins assigned next override its
			// left and right values, and the top margin below is added to its top value.
			setContainerMargins(layoutParams);

			layoutParams.leftMargin = pad15;
			layoutParams.rightMargin = pad15;

		} else {
			layoutParams = new RelativeLayout.LayoutParams(res.s(400), RelativeLayout.LayoutParams.WRAP_CONTENT);

			setContainerMargins(layoutParams);

			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		}

		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.topMargin += res.s(5);

		setLayoutParams(layoutParams);

		setPadding(pad15, pad15, pad15, pad15);

	}

	private void setContainerMargins(RelativeLayout.LayoutParams params) {

		final Context c = getContext();
		if (c instanceof MainActivity)
			((MainActivity)c).setContainerMargins(params, true, true);

	}

	public void setCallback(IMsgInfoViewCB callback) {
		this.callback = callback;
	}

	/**
	 * Only clears the callback; a running animation still finishes, but notifies no one.
	 */
	public void release() {
		callback = null;
	}

	public void showInfoMsg(SpannableString msg) {

		// Spannable text is left aligned, while plain text in the other overload is centered.
		setGravity(Gravity.LEFT);
		setText(msg);
		showInfoAnim();

	}

	public void showInfoMsg(String msg) {

		setGravity(Gravity.CENTER);
		setText(msg);
		showInfoAnim();

	}

	private void showInfoAnim() {

		// Cancelling the hide still runs its end listener, but by the time its posted check runs,
		// hideAnim no longer matches it.
		if (hideAnim != null) {
			hideAnim.cancel();
			hideAnim = null;
		}

		// While a show is already running, only the text changes and the fade goes on.
		if (showAnim == null) {

			// With a single target value the fade starts from the current alpha, so a show that
			// interrupts a hide continues from the partly faded state.
			showAnim = ObjectAnimator.ofFloat(this, "alpha", new float[] {1f});
			showAnim.setInterpolator(new DecelerateInterpolator());
			showAnim.addListener(new AnimatorListenerAdapter() {

				// Lets the end handling run only once for this animator.
				private boolean hasEnded = false;

				@Override
				public void onAnimationEnd(Animator animation) {
					if (!hasEnded) {
						hasEnded = true;
						showAnim = null;
					}
				}

			});
			showAnim.setDuration(200);
			showAnim.start();
		}

	}

	public void hideInfoMsg() {

		if (showAnim != null) {
			showAnim.cancel();
			showAnim = null;
		}

		if (hideAnim == null) {

			hideAnim = ObjectAnimator.ofFloat(this, "alpha", new float[] {0f});
			hideAnim.addListener(new AnimatorListenerAdapter() {

				private boolean hasEnded = false;

				@Override
				public void onAnimationEnd(Animator animation) {
					if (!hasEnded) {
						hasEnded = true;

						// Runs after the animator finishes its end handling; the alpha check skips
						// the callback unless the view is still fully transparent.
						post(new Runnable() {

							@Override
							public void run() {

								if (callback != null && getAlpha() == 0) {
									callback.onMsgInfoGone();
								}

								// Clears the field only if it still holds this animator, so a
								// newer hide started before this runs is kept.
								if (hideAnim == animation) {
									hideAnim = null;
								}
							}
						});
					}
				}

			});
			hideAnim.setInterpolator(new AccelerateInterpolator());
			hideAnim.setDuration(200);
			hideAnim.start();
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Always returns true, so touches never reach views beneath, even when the banner is not
		// touchable.
		if (callback != null && isTouchable)
			callback.onMsgInfoTouch();

		return true;
	}

}

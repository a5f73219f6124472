/*
 * Static helpers that start view animations: a slide, a rotation about the view's centre, and a
 * combined shrink, slide and fade that hides the view when done.
 */
package com.dordatia.qdpjzjs.common.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * Animaiton 类
 */
public class AnimationHandler {
	/**
	 * 动画控制 title 移动动画
	 * 
	 * @param v
	 *            View移动
	 * @param fromXDelta
	 *            动画前X坐标
	 * @param toXDelta
	 *            动画后X坐标
	 * @param fromYDelta
	 *            动画前Y坐标
	 * @param toYDelta
	 *            动画后Y坐标
	 */
	public static void moveFrontBg(View v, float fromXDelta, float toXDelta,
			float fromYDelta, float toYDelta) {
		TranslateAnimation translateAnimation = new TranslateAnimation(
				fromXDelta, toXDelta, fromYDelta, toYDelta);
		// Runs 300 ms; with fill-after the view stays drawn at the end offset, though its layout
		// position and touch area do not move.
		translateAnimation.setDuration(300L);
		v.startAnimation(translateAnimation);
		translateAnimation.setFillAfter(true); // 保存动画之后状态
	}

	public static void rotateView(View view, float fromDegrees, float toDegrees) {

		// Pivots at half the view's own width and height, so it spins about its centre.
		RotateAnimation rotateAnimation = new RotateAnimation(fromDegrees,
				toDegrees, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		// A linear interpolator keeps the speed constant, e.g. 0 to 180 degrees advances 72
		// degrees every 100 ms over the 250 ms.
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setDuration(250);
		view.startAnimation(rotateAnimation);
		rotateAnimation.setFillAfter(true);
	}

	/**
	 * <p>
	 * 缩小并淡出，同时平移一定距离
	 * </p>
	 * 
	 * @param view
	 * @param fromXDelta
	 * @param toXDelta
	 * @param fromYDelta
	 * @param toYDelta
	 */
	public static void translateAndSale(final View view, float fromXDelta,
			float toXDelta, float fromYDelta, float toYDelta) {
		Animation mScaleAnimation = null, mTranslateAnimation = null, mAlphaAnimation = null;
		AnimationSet mAnimationSet = null;
		// Shrinks from full size to 12% on both axes, toward the view's centre.
		mScaleAnimation = new ScaleAnimation(1.0f, 0.12f, 1.0f, 0.12f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mScaleAnimation.setDuration(400);

		mTranslateAnimation = new TranslateAnimation(fromXDelta, toXDelta,
				fromYDelta, toYDelta);
		mTranslateAnimation.setDuration(400);

		mAlphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		// Fades over 500 ms against 400 for the shrink and slide, so the last 100 ms are a pure
		// fade at the end size and offset.
		mAlphaAnimation.setDuration(500);
		// false lets each child keep its own default interpolator instead of sharing the set's.
		mAnimationSet = new AnimationSet(false);
		mAnimationSet.addAnimation(mScaleAnimation);
		mAnimationSet.addAnimation(mTranslateAnimation);
		mAnimationSet.addAnimation(mAlphaAnimation);
		mAnimationSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				view.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The set has no fill-after, so the view would jump back to full size when it
				// ends; hiding it here prevents that, and the start handler shows it again for the
				// next run.
				view.setVisibility(View.INVISIBLE);
			}

		});
		view.startAnimation(mAnimationSet);
	}

}

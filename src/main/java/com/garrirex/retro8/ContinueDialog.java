/*
 * Shows a modal continue prompt that displays the remaining continues and reports the player's
 * choice to the listener given to setOnClick. Cancel dismisses at once and reports the cancel id.
 * Play spends one continue and updates the label and the onUpdateCoins hook. It then runs the
 * getCoinAnimation sequence on the large coin and reports the play id only once that animation
 * ends. setOnClick has to be called before either button is tapped, since both handlers call the
 * stored listener without a check.
 */
package com.garrirex.retro8;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

public class ContinueDialog extends Dialog implements View.OnClickListener {
	
	protected Activity activity;
	/**
	 * Receives the dialog and the id of the tapped button; both button handlers dismiss the dialog
	 * first, so the listener always gets an already dismissed dialog.
	 */
	DialogInterface.OnClickListener mCallBack;
	
	public static final int PLAY = R.id.continueButton;
	public static final int CANCEL = R.id.continueCancelButton;
	
	ImageView coinLarge;
	TextView coins;
	/**
	 * Shown as "x N"; for example 3 shows "x 3" and becomes "x 2" after play is tapped.
	 */
	int continues = 0;

	public ContinueDialog(Context context, int continues) {
		super(context, R.style.Theme_Retro8_Dialog);
		this.continues = continues;
		// The context must be an Activity, or this cast throws ClassCastException.
		activity = (Activity) context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features can only be requested before setContentView, so this call has to come
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.continue_layout);
		
		coinLarge = (ImageView) findViewById(R.id.coinLarge);
		coins = (TextView) findViewById(R.id.coins);
		coins.setText("x "+continues);
		
		TextView tv;
		
		tv = (TextView) findViewById(R.id.continueCancelButton);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				mCallBack.onClick(ContinueDialog.this, R.id.continueCancelButton);
			}
		});
		
		tv = (TextView) findViewById(R.id.continueButton);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setOnClickListener(null); // one tap spends one continue, however often it is tapped
				continues--;
				coins.setText("x "+continues);
				// Called with the already decremented count, so an override sees the number of
				// continues left, not the number before the tap.
				onUpdateCoins(continues);
				Animation coinAnim = getCoinAnimation(getContext());
				// the dialog closes once the coin animation has finished
				coinAnim.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
						
					}
					public void onAnimationRepeat(Animation animation) {
						
					}
					public void onAnimationEnd(Animation animation) {
						dismiss();
						mCallBack.onClick(ContinueDialog.this, R.id.continueButton);
					}				
				});
				coinLarge.startAnimation(coinAnim);
			}
		});
	
	}
	
	protected void onUpdateCoins(int coinsLeft) {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			mCallBack.onClick(this, v.getId());
			break;
		}
	}
	
	public void setOnClick(DialogInterface.OnClickListener callBack) {
		mCallBack = callBack;
	}
	
	/**
	 * Builds a new one-second set on each call. The four x-scale steps run back to back, 200 ms
	 * each, and fillAfter keeps each end value. Since the set multiplies its children's scales,
	 * the width goes from 1 to 0.01 at 200 ms, back to 0.01 × 100 = 1 at 400 ms, to 0.01 at 600 ms
	 * and to 1 at 800 ms. This reads as a coin flipping twice about its centre.
	 */
	public static Animation getCoinAnimation(Context c) {
		// false lets each child keep its own interpolator instead of sharing one set by the
		// AnimationSet.
		AnimationSet animSet = new AnimationSet(false);
		animSet.setFillAfter(false);

		//x reduce
		ScaleAnimation scale1 = new ScaleAnimation(
				1.0f, 0.01f,				
				1.0f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		scale1.setFillAfter(true);
		scale1.setStartOffset(0);
		scale1.setDuration(200);
		scale1.setInterpolator(c, android.R.anim.accelerate_decelerate_interpolator);
		animSet.addAnimation(scale1);
		
		//x increase
		ScaleAnimation scale2 = new ScaleAnimation(
				1.0f, 100.0f,				
				1.0f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		scale2.setFillAfter(true);
		scale2.setStartOffset(200);
		scale2.setDuration(200);
		scale2.setInterpolator(c, android.R.anim.accelerate_decelerate_interpolator);
		animSet.addAnimation(scale2);
		
		//x reduce (again)
		ScaleAnimation scale3 = new ScaleAnimation(
				1.0f, 0.01f,
				1.0f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);	
				scale3.setFillAfter(true);
				scale3.setStartOffset(400);
				scale3.setDuration(200);
				scale3.setInterpolator(c, android.R.anim.accelerate_decelerate_interpolator);
				animSet.addAnimation(scale3);
				
		//x increase (again)
		ScaleAnimation scale4 = new ScaleAnimation(
				1.0f, 100.0f,
				1.0f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);		
		scale4.setFillAfter(true);
		scale4.setStartOffset(600);
		scale4.setDuration(200);
		scale4.setInterpolator(c, android.R.anim.accelerate_decelerate_interpolator);
		animSet.addAnimation(scale4);

		//x and y shrink
		ScaleAnimation scale5 = new ScaleAnimation(
				1.0f, 0.01f,
				1.0f, 0.01f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);		
		scale5.setFillAfter(true);
		// Starts at 250 ms, over the flips, and ends at 1000 ms, the latest end of any step, so it
		// decides when onAnimationEnd fires; accelerate makes the coin vanish fastest at the end.
		scale5.setStartOffset(250);
		scale5.setDuration(750);
		scale5.setInterpolator(c, android.R.anim.accelerate_interpolator);
		animSet.addAnimation(scale5);
		
		return animSet;		
	}

	
}

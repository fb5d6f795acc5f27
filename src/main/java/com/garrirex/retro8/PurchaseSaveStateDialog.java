/*
 * Extends the purchase prompt with a live unlock countdown and a spinning coin. onCreate builds
 * the same floating-footer layout from another layout resource and keeps the countdown text and
 * coin views. onStart begins a once-per-second refresh through the handler and plays the coin
 * flip; onStop cancels the refresh. The unlock moment is stored in seconds since the epoch and
 * checked against the clock on each tick.
 */
package com.garrirex.retro8;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.collect.Lists;

import java.util.ArrayList;

class PurchaseSaveStateDialog extends PurchaseDialog {
    private TextView continueText;
    private ImageView coin;
    /**
     * Unlock time in seconds since the epoch, the same unit as System.currentTimeMillis()/1000 in
     * getUnlockTime.
     */
    private long futureDate;

    // Refreshes the countdown text once per second
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateContinueText();
            // Posts itself again, so the text keeps ticking until onStop removes message 0; it
            // does not stop on its own when the countdown reaches zero.
            handler.sendEmptyMessageDelayed(0,1000);
        }
    };

    public PurchaseSaveStateDialog(Context context, int futureDate) {
        super(context);
        this.futureDate = futureDate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        CustomLayout customLayout = new CustomLayout(getContext());
        customLayout.addView(getLayoutInflater().inflate(R.layout.purchase_savestate_layout, null));

        continueText = (TextView) customLayout.findViewById(R.id.continueText);
        coin = (ImageView) customLayout.findViewById(R.id.coin);
        // Fills the text once here so it is right before the first tick, which comes only a second
        // after onStart.
        updateContinueText();

        setContentView(customLayout);

        ArrayList<String> list = Lists.newArrayList(getContext().getResources().getStringArray(R.array.purchase_features));
        ((GridView) findViewById(R.id.gridView)).setAdapter(new BulletPointAdapter(list));

        ((TextView) findViewById(R.id.purchaseCancelButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mCallBack.onClick(PurchaseSaveStateDialog.this,R.id.purchaseCancelButton);
            }
        });

        ((TextView) findViewById(R.id.purchaseButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mCallBack.onClick(PurchaseSaveStateDialog.this,R.id.purchaseButton);
            }
        });

        LinearLayout footer = (LinearLayout) findViewById(R.id.purchaseFooter);
        ViewGroup parent = (ViewGroup) footer.getParent();
        parent.removeView(footer);
        customLayout.setFloater(footer);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing the pending message 0 ends the self-repeating loop; without it the handler
        // would keep updating views of a dialog that is no longer shown.
        handler.removeMessages(0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Relies on onCreate having set coin and continueText; Dialog.show runs onCreate before
        // onStart.
        handler.sendEmptyMessageDelayed(0, 1000);
        coin.startAnimation(getFlipAnimation());
    }

    // Squeezes and stretches the coin horizontally twice so it looks like it flips
    private Animation getFlipAnimation() {
        // false means each child keeps its own interpolator rather than sharing the set's.
        AnimationSet animation = new AnimationSet(false);
        animation.setFillAfter(false);

        float centerX = 0.5f;
        float centerY = 0.5f;

        Animation scale = new ScaleAnimation(1,0.01f,1,1,Animation.RELATIVE_TO_SELF,centerX,Animation.RELATIVE_TO_SELF,centerY);
        scale.setFillAfter(true);
        scale.setStartOffset(0);
        scale.setDuration(250);
        scale.setInterpolator(getContext(), android.R.anim.accelerate_decelerate_interpolator);
        animation.addAnimation(scale);

        // Starts once the squeeze ends. Every child fills after, so the set composes both scales:
        // stretching 1 to 100 on top of the held 0.01 brings the width from 1% back to full.
        scale = new ScaleAnimation(1,100,1,1,Animation.RELATIVE_TO_SELF,centerX,Animation.RELATIVE_TO_SELF,centerY);
        scale.setFillAfter(true);
        scale.setStartOffset(250);
        scale.setDuration(250);
        scale.setInterpolator(getContext(), android.R.anim.accelerate_decelerate_interpolator);
        animation.addAnimation(scale);

        // The second squeeze and stretch repeat the first pair at 500 and 750 ms, so the flip
        // lasts one second and ends at normal width.
        scale = new ScaleAnimation(1,0.01f,1,1,Animation.RELATIVE_TO_SELF,centerX,Animation.RELATIVE_TO_SELF,centerY);
        scale.setFillAfter(true);
        scale.setStartOffset(500);
        scale.setDuration(250);
        scale.setInterpolator(getContext(), android.R.anim.accelerate_decelerate_interpolator);
        animation.addAnimation(scale);

        scale = new ScaleAnimation(1,100,1,1,Animation.RELATIVE_TO_SELF,centerX,Animation.RELATIVE_TO_SELF,centerY);
        scale.setFillAfter(true);
        scale.setStartOffset(750);
        scale.setDuration(250);
        scale.setInterpolator(getContext(), android.R.anim.accelerate_decelerate_interpolator);
        animation.addAnimation(scale);

        return animation;
    }

    public void updateContinueText() {
        final String string = getContext().getString(R.string.coin_unlock) + " " + getUnlockTime();
        continueText.setText(string);
    }

    public String getUnlockTime() {
        StringBuilder sb = new StringBuilder("");
        // Seconds left. Zero or less yields an empty string, so the text shows only the
        // coin_unlock label.
        int diff = (int) (futureDate - (System.currentTimeMillis()/1000));
        if (diff > 0) {
            // For 3725 seconds: secs is 5, 62 minutes gives mins 2, 1 hour gives hours 1 and days
            // 0, so the result is "1h, 2m, 05s". Zero units are skipped, except seconds, which are
            // zero-padded to two digits.
            int secs = (diff % 60);
            diff /= 60;
            int mins = (diff % 60);
            diff /= 60;
            int hours = (diff % 24);
            diff /= 24;
            int days = diff;
            if (days > 0) {
                sb.append(days+"d");
            }
            if (hours > 0) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(hours+"h");
            }
            if (mins > 0) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(mins+"m");
            }
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(String.format("%02d", secs)+"s");
        }
        return sb.toString();
    }
}

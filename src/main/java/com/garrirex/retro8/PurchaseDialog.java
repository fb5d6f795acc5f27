/*
 * Shows a title-less purchase prompt built inside a CustomLayout, with a grid of bullet-point
 * features and a footer that floats over the scrolling content. Each footer button first dismisses
 * the dialog, then, if setOnClick supplied a listener, reports its own view id; callers can
 * compare that id with CONTINUE or PURCHASE. show() makes the window wrap its content.
 */
package com.garrirex.retro8;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.collect.Lists;

import java.util.ArrayList;

public class PurchaseDialog extends Dialog implements View.OnClickListener {
	public static final int CONTINUE = R.id.purchaseCancelButton;
	public static final int PURCHASE = R.id.purchaseButton;
	/**
	 * Listener given to setOnClick; it may stay null, and both footer button handlers check for
	 * that before calling it.
	 */
	DialogInterface.OnClickListener mCallBack;
	
	public PurchaseDialog(Context context) {
		super(context, R.style.Theme_Retro8_Dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		CustomLayout customLayout = new CustomLayout(getContext());
		customLayout.addView(getLayoutInflater().inflate(R.layout.purchase_layout, null));
		setContentView(customLayout);

		// Each string in the purchase_features array becomes one bullet item in the grid.
		ArrayList<String> list = Lists.newArrayList(getContext().getResources().getStringArray(R.array.purchase_features));
		((GridView) findViewById(R.id.gridView)).setAdapter(new BulletPointAdapter(list));
		
		((TextView) findViewById(R.id.purchaseCancelButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (mCallBack != null)
					mCallBack.onClick(PurchaseDialog.this, R.id.purchaseCancelButton);
			}
		});

		((TextView) findViewById(R.id.purchaseButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (mCallBack != null)
					mCallBack.onClick(PurchaseDialog.this, R.id.purchaseButton);
			}
		});

		// The footer floats over the scrolling content instead of scrolling with it
		LinearLayout footer = (LinearLayout) findViewById(R.id.purchaseFooter);
		// The footer must leave its inflated parent before setFloater, because an Android view can
		// belong to only one parent at a time.
		ViewGroup parent = (ViewGroup) footer.getParent();
		parent.removeView(footer);
		customLayout.setFloater(footer);
	}

	@Override
	public void onClick(View v) {
		mCallBack.onClick(this, v.getId());
	}

	public void setOnClick(DialogInterface.OnClickListener callBack) {
		mCallBack = callBack;
	}

    @Override
    public void show() {
        // The wrap-content sizes are prepared before super.show() but applied after it. On the
        // first show, super.show() runs onCreate, so the sizes land on the window once its content
        // is set.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(getWindow().getAttributes());
        layoutParams.width =  WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height =  WindowManager.LayoutParams.WRAP_CONTENT;
        super.show();
        getWindow().setAttributes(layoutParams);
    }
}

// Stand-in for leanback-v17's ImageCardView: a card with a main image above an info area
// (id info_field) holding the title, the content text and a badge.
package android.support.v17.leanback.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A plain vertical LinearLayout, whereas leanback's ImageCardView is a BaseCardView with card
 * types and selection-driven display of the info area; here the info area always sits under the
 * image.
 */
public class ImageCardView extends LinearLayout {
    private final ImageView mImageView;
    private final LinearLayout mInfoArea;
    private final TextView mTitleView;
    private final TextView mContentView;
    private final ImageView mBadgeView;

    public ImageCardView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mImageView);
        mInfoArea = new LinearLayout(context);
        mInfoArea.setOrientation(VERTICAL);
        mInfoArea.setId(getResources().getIdentifier("info_field", "id", context.getPackageName()));
        addView(mInfoArea);
        mTitleView = new TextView(context);
        mTitleView.setTextColor(Color.WHITE);
        mTitleView.setMaxLines(2);
        mTitleView.setEllipsize(TextUtils.TruncateAt.END);
        mInfoArea.addView(mTitleView);
        mContentView = new TextView(context);
        mContentView.setTextColor(Color.LTGRAY);
        mContentView.setSingleLine(true);
        mContentView.setEllipsize(TextUtils.TruncateAt.END);
        mInfoArea.addView(mContentView);
        mBadgeView = new ImageView(context);
        mBadgeView.setVisibility(View.GONE);
        mInfoArea.addView(mBadgeView);
    }

    public void setMainImageDimensions(int width, int height) {
        mImageView.setLayoutParams(new LayoutParams(width, height));
        mInfoArea.setLayoutParams(new LayoutParams(width, LayoutParams.WRAP_CONTENT));
    }

    public void setMainImage(Drawable drawable) {
        mImageView.setImageDrawable(drawable);
    }

    public void setTitleText(CharSequence text) {
        mTitleView.setText(text);
    }

    public void setContentText(CharSequence text) {
        mContentView.setText(text);
    }

    public void setBadgeImage(Drawable drawable) {
        mBadgeView.setImageDrawable(drawable);
        mBadgeView.setVisibility(drawable == null ? View.GONE : View.VISIBLE);
    }
}

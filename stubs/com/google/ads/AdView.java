package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the AdMob banner view: no ad service is reached. loadAd shows a plain placeholder,
 * a solid bar with the word "Ad"; each call is written to android.util.Log under the tag AdView.
 */
public class AdView extends FrameLayout {
    static private final String TAG = "AdView";

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.i(TAG, "loadAd");
        removeAllViews();
        TextView placeholder = new TextView(getContext());
        placeholder.setText("Ad");
        placeholder.setTextColor(Color.BLACK);
        placeholder.setBackgroundColor(Color.YELLOW);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setMinHeight(50);
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Only logs, as does destroy; in the AdMob SDK these halt a pending ad request and free the
     * banner's resources.
     */
    public void stopLoading() {
        Log.i(TAG, "stopLoading");
    }

    public void destroy() {
        Log.i(TAG, "destroy");
    }
}

/*
 * Builds a borderless dialog with an indeterminate spinner and an optional caption below or beside
 * it. The constructor builds the whole view tree in code: a transparent, untitled, dimming window
 * holding a centered LinearLayout with a ProgressBar and a TextView that starts hidden. The
 * setters only adjust the spinner or caption; show() decides caption visibility from the current
 * text each time, so text set after construction appears without extra calls.
 */
package com.sybenex.android.mop.internal;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressSpinnerDialog extends Dialog {

    private final String TAG = ProgressSpinnerDialog.class.getSimpleName();

    public static class Style {
        /**
         * These are theme attribute ids passed as the defStyleAttr of the ProgressBar constructor,
         * not style resource ids.
         */
        public static final int NORMAL = android.R.attr.progressBarStyle;
        public static final int INVERSE = android.R.attr.progressBarStyleInverse;
        public static final int SMALL = android.R.attr.progressBarStyleSmall;
        public static final int SMALL_INVERSE = android.R.attr.progressBarStyleSmallInverse;
        public static final int LARGE = android.R.attr.progressBarStyleLarge;
        public static final int LARGE_INVERSE = android.R.attr.progressBarStyleLargeInverse;
    }

    private Context mContext;
    private ProgressBar mProgress;
    private TextView mTextView;
    private LinearLayout mLayout;

    /**
     * Gap between spinner and caption, applied as raw padding in pixels without dp conversion.
     */
    private final int DEFAULT_PADDING = 10;

    public ProgressSpinnerDialog(Context context) {
        this(context, android.R.attr.progressBarStyle);
    }

    public ProgressSpinnerDialog(Context context, int style) {
        super(context);

        mContext = context;

        initialize(style);
    }

    private void initialize(int style) {
        // requestWindowFeature must come before any content is added, so it runs ahead of
        // addContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent background leaves only the spinner and caption visible over the dimmed
        // screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setDimBehind(true);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        mProgress = new ProgressBar(mContext, null, style);
        mProgress.setLayoutParams(params);

        mTextView = new TextView(mContext);
        mTextView.setVisibility(TextView.GONE);
        mTextView.setLayoutParams(params);
        mTextView.setTextColor(Color.WHITE);
        // Top padding puts the gap between spinner and caption for the default vertical layout.
        mTextView.setPadding(0, DEFAULT_PADDING, 0, 0);

        mLayout = new LinearLayout(mContext);
        mLayout.setGravity(Gravity.CENTER);
        mLayout.setOrientation(LinearLayout.VERTICAL);

        mLayout.addView(mProgress);
        mLayout.addView(mTextView);

        addContentView(mLayout, params);
    }

    public void setDimBehind(boolean isDimBehind) {
        if (isDimBehind)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    public void setOrientation(int orientation) {
        // Moves the gap to the side facing the spinner: left padding for HORIZONTAL, top padding
        // for any other value.
        if (orientation == LinearLayout.HORIZONTAL)
            mTextView.setPadding(DEFAULT_PADDING, 0, 0, 0);
        else
            mTextView.setPadding(0, DEFAULT_PADDING, 0, 0);

        mLayout.setOrientation(orientation);
    }

    @Override
    public void show() {
        // Checked on each show(), so cleared or empty text hides the caption instead of leaving an
        // empty padded row.
        if (!TextUtils.isEmpty(mTextView.getText()))
            mTextView.setVisibility(TextView.VISIBLE);
        else
            mTextView.setVisibility(TextView.GONE);

        super.show();
    }

    public void setText(int resid) {
        mTextView.setText(resid);
    }

    public void setText(String text) {
        mTextView.setText(text);
    }

    public void setTextColor(int color) {
        mTextView.setTextColor(color);
    }

    public void setTextColor(ColorStateList colorStateList) {
        mTextView.setTextColor(colorStateList);
    }

    public void setTextSize(float size) {
        mTextView.setTextSize(size);
    }

    public void setTextSize(int unit, float size) {
        mTextView.setTextSize(unit, size);
    }

    /**
     * Sets the indeterminate drawable, which is the one the spinner styles animate.
     */
    public void setProgressDrawable(Drawable d) {
        mProgress.setIndeterminateDrawable(d);
    }

    public void setProgressDrawable(int resid) {
        mProgress.setIndeterminateDrawable(mContext.getResources().getDrawable(resid));
    }
}

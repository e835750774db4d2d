/*
 * Base for dialogs: every constructor stores the context and then runs one shared setup that drops
 * the title bar, makes the window background transparent, disables cancel on outside touch,
 * creates a progress spinner and finally calls the subclass's setupUi.
 */
package com.sybenex.android.mop;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import com.sybenex.android.mop.internal.ProgressSpinnerDialog;

public abstract class BaseNcDialog extends Dialog {
    private static final String TAG = BaseNcDialog.class.getSimpleName();

    protected Context mContext;

    protected ProgressSpinnerDialog mProgressSpinner;

    public BaseNcDialog(Context context) {
        super(context);
        mContext = context;
        initialize();
    }

    public BaseNcDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
        initialize();
    }

    protected BaseNcDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
        initialize();
    }

    /**
     * setupUi runs from the superclass constructor, before a subclass's own field initializers and
     * constructor body, so it must not rely on subclass fields they set.
     */
    private void initialize() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);
        mProgressSpinner = new ProgressSpinnerDialog(mContext);
        setupUi();
    }

    protected abstract void setupUi();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}

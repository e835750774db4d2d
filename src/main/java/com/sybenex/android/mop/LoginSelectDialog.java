/*
 * A login chooser dialog with guest, Facebook, Google and PlayNC buttons plus a close button,
 * whose layout and views are looked up by resource name in setupUi. Clicks are told apart by view
 * id: provider buttons start the login web flow through AuthManager, and the guest button first
 * shows an info alert. The caller's login callback is kept in CallbackHelper under the Login id
 * and is unregistered on every dismiss through this class, so guest login finds it only while this
 * dialog is still open.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.sybenex.android.mop.utils.ResourceUtils;

public class LoginSelectDialog extends BaseNcDialog implements View.OnClickListener {
    private static final String TAG = LoginSelectDialog.class.getSimpleName();

    private ImageButton mGuestLoginBtn;
    private ImageButton mFacebookLoginBtn;
    private ImageButton mGoogleLoginBtn;
    private ImageButton mPlayncLoginBtn;
    private ImageButton mCloseBtn;

    public LoginSelectDialog(Context context) {
        super(context);

    }

    public LoginSelectDialog(Context context, int theme) {
        super(context, theme);
    }

    protected LoginSelectDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void setupUi() {
        // Layout and view ids are resolved by name at runtime, so resources with these exact names
        // must exist in the app.
        View customView = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutResId(mContext, "ncmop_view_login_select"), null);
        mGuestLoginBtn = (ImageButton) customView.findViewById(ResourceUtils.getIdResId(mContext, "guest_login"));
        mFacebookLoginBtn = (ImageButton) customView.findViewById(ResourceUtils.getIdResId(mContext, "facebook_login"));
        mGoogleLoginBtn = (ImageButton) customView.findViewById(ResourceUtils.getIdResId(mContext, "google_login"));
        mPlayncLoginBtn = (ImageButton) customView.findViewById(ResourceUtils.getIdResId(mContext, "plaync_login"));
        mCloseBtn = (ImageButton) customView.findViewById(ResourceUtils.getIdResId(mContext, "btn_close"));

        mGuestLoginBtn.setOnClickListener(this);
        mFacebookLoginBtn.setOnClickListener(this);
        mGoogleLoginBtn.setOnClickListener(this);
        mPlayncLoginBtn.setOnClickListener(this);
        mCloseBtn.setOnClickListener(this);

        // The content view is set only after every button has its listener.
        setContentView(customView);
    }

    static LoginSelectDialog build(Context context) {
        LoginSelectDialog dialog = new LoginSelectDialog(context);
        return dialog;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The unregister runs after the dialog is closed, whether it was closed by the close
        // button or by any other call to dismiss.
        CallbackHelper.get().unregisterCallback(CallbackHelper.CallbackId.Login);
    }

    @Override
    public void onClick(View v) {
        if (mGuestLoginBtn.getId() == v.getId()) {
            NcAlertDialog dialog = new NcAlertDialog(mContext);
            dialog.setTitle(mContext.getString(ResourceUtils.getStringResId(mContext, "ncmop_guest_game_service_info_title")));
            dialog.setMessage(Html.fromHtml(mContext.getString(ResourceUtils.getStringResId(mContext, "ncmop_guest_game_service_info_content"))));
            // The positive button only closes the alert; guest login is started by the negative
            // button below.
            dialog.setPositiveButton(mContext.getString(ResourceUtils.getStringResId(mContext, "ncmop_guest_game_service_info_confirm")), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Nothing
                }
            });
            dialog.setNegativeButton(mContext.getString(ResourceUtils.getStringResId(mContext, "ncmop_guest_game_service_info_cancel")), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The callback is read at click time, so it is whatever is still registered
                    // under Login then, possibly null after a dismiss.
                    NcCallback callback = CallbackHelper.get().getCallback(CallbackHelper.CallbackId.Login);
                    AuthManager.get().guestLogin(callback);
                }
            });
            dialog.show();
        } else if (mFacebookLoginBtn.getId() == v.getId()) {
            // mContext is cast to Activity, so the dialog must be built with an Activity context
            // or this throws ClassCastException.
            AuthManager.get().startLoginWeb((Activity) mContext, NcWebViewFragment.ACTION_FACEBOOK_LOGIN);
        } else if (mGoogleLoginBtn.getId() == v.getId()) {
            AuthManager.get().startLoginWeb((Activity) mContext, NcWebViewFragment.ACTION_GOOGLE_LOGIN);
        } else if (mPlayncLoginBtn.getId() == v.getId()) {
            AuthManager.get().startLoginWeb((Activity) mContext, NcWebViewFragment.ACTION_PLAYNC_LOGIN);
        } else if (mCloseBtn.getId() == v.getId()) {
            // Goes through the overridden dismiss, so closing also drops the registered login
            // callback.
            dismiss();
        }
    }
}

/*
 * Alert dialog with a title, a message, a close icon and confirm/cancel buttons, all inflated from
 * a layout looked up by resource name. setupUi binds the views and routes every button click to
 * onClick. The setters configure text, visibility and the listeners that onClick invokes.
 */
package com.sybenex.android.mop;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sybenex.android.mop.utils.ResourceUtils;

public class NcAlertDialog extends BaseNcDialog implements View.OnClickListener {
	private static final String TAG = NcAlertDialog.class.getSimpleName();

	private TextView mTvTitle;
	private TextView mTvMessage;
	private ImageButton mBtnClose;
	private Button mNegativeButton;
	private Button mPositiveButton;

	private DialogInterface.OnClickListener mNegativeButtonClickListener;
	private DialogInterface.OnClickListener mPositiveButtonClickListener;

	public NcAlertDialog(Context context) {
		super(context);
	}

	public NcAlertDialog(Context context, int theme) {
		super(context, theme);
	}

	public NcAlertDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	@Override
	protected void setupUi() {
		// Layout and view IDs are resolved by name through ResourceUtils at runtime instead of R
		// constants; a missing name would surface when the views are used.
		View rootView = LayoutInflater.from(mContext)
				.inflate(ResourceUtils.getLayoutResId(mContext, "ncmop_view_alert_dialog"), null);
		mTvTitle = (TextView) rootView.findViewById(ResourceUtils.getIdResId(mContext, "dialog_title"));
		mTvMessage = (TextView) rootView.findViewById(ResourceUtils.getIdResId(mContext, "dialog_message"));
		mBtnClose = (ImageButton) rootView.findViewById(ResourceUtils.getIdResId(mContext, "btn_close"));
		mNegativeButton = (Button) rootView.findViewById(ResourceUtils.getIdResId(mContext, "btn_cancel"));
		mPositiveButton = (Button) rootView.findViewById(ResourceUtils.getIdResId(mContext, "btn_confirm"));

		mBtnClose.setOnClickListener(this);
		mNegativeButton.setOnClickListener(this);
		mPositiveButton.setOnClickListener(this);

		setContentView(rootView);
	}

	public void setTitle(String title) {
		if (mTvTitle != null) {
			// The title view is explicitly made visible whenever a title is set.
			mTvTitle.setVisibility(View.VISIBLE);
			mTvTitle.setText(title);
		}
	}

	public void setMessage(String message) {
		if (mTvMessage != null) {
			mTvMessage.setText(message);
		}
	}

	public void setMessage(Spanned message) {
		if (mTvMessage != null) {
			mTvMessage.setText(message);
		}
	}

	public void setPositiveButton(CharSequence title, DialogInterface.OnClickListener listener) {
		// Unlike the other setters, this one has no null check on the button, so it needs setupUi
		// to have bound mPositiveButton first.
		mPositiveButton.setText(title);
		mPositiveButtonClickListener = listener;
	}

	public void setNegativeButton(CharSequence title, DialogInterface.OnClickListener listener) {
		if (mNegativeButton != null) {
			// The cancel button is made visible only when a negative button is configured here.
			mNegativeButton.setVisibility(View.VISIBLE);
			mNegativeButton.setText(title);
		}
		mNegativeButtonClickListener = listener;
	}

	/*package*/ static NcAlertDialog build(Context context) {
		return new NcAlertDialog(context);
	}

	@Override
	public void onClick(View v) {
		// Each listener is invoked before dismiss, so it runs while the dialog is still showing. A
		// null listener just dismisses.
		if (v == mNegativeButton) {
			if (mNegativeButtonClickListener != null) {
				mNegativeButtonClickListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
			}
			dismiss();
		} else if (v == mPositiveButton) {
			if (mPositiveButtonClickListener != null) {
				mPositiveButtonClickListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
			}
			dismiss();
		} else if (v == mBtnClose) {
			// The close icon uses cancel() instead of dismiss(), so Android's cancel listener from
			// the three-argument constructor fires and neither button listener runs.
			cancel();
		}
	}
}

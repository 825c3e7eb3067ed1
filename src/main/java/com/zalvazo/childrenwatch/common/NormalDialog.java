/*
 * Builds a custom dialog from the normal_dialog layout, with title, message, loading, password and
 * two-button sections that callers fill through setters before calling show. The setters for the
 * message, the loading text and the left button make their section visible as they set it. The
 * static commonDialog is a separate path that posts a stock AlertDialog to the UI thread. While
 * the owning activity is finishing, show and dismiss do nothing and isShowing reports false.
 */
package com.zalvazo.childrenwatch.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvazo.childrenwatch.R;

public class NormalDialog
{
	public static void commonDialog(final Activity activity, final int title,
			final int text, final DialogInterface.OnClickListener oklistener,
			final DialogInterface.OnClickListener cancellistener)
	{
		// This is checked before posting, but the activity can still start finishing before the
		// Runnable runs. In that case the catch in tryOnUiThread absorbs the failure.
		if (activity.isFinishing())
		{
			return;
		}
		tryOnUiThread(activity, new Runnable()
		{
			@Override
			public void run()
			{
				new AlertDialog.Builder(activity).setTitle(title).setMessage(text)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(android.R.string.ok, oklistener)
						.setNegativeButton(android.R.string.cancel, cancellistener)
						.show()
						.setOwnerActivity(activity);
			}
		});
	}
    /**
     * Runs the task on the activity's UI thread and swallows any Exception it throws, so a failed
     * build or show does not crash the caller.
     */
    private static void tryOnUiThread(Activity activity, Runnable runnable)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    runnable.run();
                }
                catch (Exception e)
                {
                    // failures while showing the dialog are ignored
                }
            }
        });
    }
	
	
	
	/**
	 * Read by the key listener. It is false by default, so Back keeps the Dialog's own handling
	 * until setBackEnable(true) is called.
	 */
	private boolean mBackEnable;
	private Activity mContext;
	private LayoutInflater mInflater;
	private TextView mTitleText;
	private TextView mMessageText;
	private View mLoadingProgressView;
	private TextView mLoadingText;
	private EditText mPasswordEdit;
	private View mButtonLayout;
	private Button mLeftButton;
	private Button mRightButton;

	private LinearLayout mPasswordLayout;
	private CheckBox mCheckBox;

	Dialog mDialog;

	public NormalDialog(final Activity context)
	{
		mContext = context;
		mInflater = LayoutInflater.from(context);
		View parentView = mInflater.inflate(R.layout.normal_dialog, null);
		mTitleText = (TextView) parentView.findViewById(R.id.text_title);
		mMessageText = (TextView) parentView.findViewById(R.id.text_message);
		mLoadingProgressView = parentView.findViewById(R.id.layout_loading_progress);
		mLoadingText = (TextView) parentView.findViewById(R.id.loading_view_text);
		mPasswordEdit = (EditText) parentView.findViewById(R.id.edit_password);
		mButtonLayout = parentView.findViewById(R.id.layout_button);
		mLeftButton = (Button) parentView.findViewById(R.id.button_left);
		mRightButton = (Button) parentView.findViewById(R.id.button_right);
		mPasswordLayout = (LinearLayout) parentView.findViewById(R.id.layout_password);
		mCheckBox = (CheckBox) parentView.findViewById(R.id.checkbox_select);

		mDialog = new Dialog(context, R.style.Normal_Dialog);
		mDialog.setContentView(parentView);
		// When enabled, Back both dismisses the dialog and finishes the owning activity, which
		// suits dialog-only activities such as GlobalDialog.
		mDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog,
					int keyCode, KeyEvent event)
			{
				boolean success = false;
				if (mBackEnable && (keyCode == KeyEvent.KEYCODE_BACK))
				{
					mDialog.dismiss();
					context.finish();
					success = true;
				}
				return success;
			}
		});
	}

	public void setBackEnable(boolean enable)
	{
		mBackEnable = enable;
	}
	public void setTitle(String title)
	{
		mTitleText.setText(title);
	}

	public void setTitle(int title)
	{
		mTitleText.setText(mContext.getString(title));
	}

	public void setMessage(int message)
	{
		setMessage(message, true);
	}

	public void setMessage(String message)
	{
		setMessage(message, true);
	}
	public void setMessage(String message, boolean isCenter)
	{
		mMessageText.setVisibility(View.VISIBLE);
		mMessageText.setText(message);
		if (isCenter)
			mMessageText.setGravity(Gravity.CENTER_HORIZONTAL);
		else mMessageText.setGravity(Gravity.LEFT);
	}

	public void setMessage(int message, boolean isCenter)
	{
		// Unlike the String overload, isCenter false leaves the gravity unchanged instead of
		// setting LEFT.
		mMessageText.setVisibility(View.VISIBLE);
		mMessageText.setText(mContext.getString(message));
		if (isCenter)
			mMessageText.setGravity(Gravity.CENTER_HORIZONTAL);
	}

	public void setLoadingText(String text)
	{
		// The loading setters make the progress section visible each time they are called. Nothing
		// in this class hides it again.
		mLoadingProgressView.setVisibility(View.VISIBLE);
		mLoadingText.setText(text);
	}

	public void setLoadingText(int text)
	{
		mLoadingProgressView.setVisibility(View.VISIBLE);
		mLoadingText.setText(mContext.getString(text));
	}

	public void setEditTextVisibile(boolean visible)
	{
		if (visible)
		{
			mPasswordLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			mPasswordLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the live EditText, so callers read or change the entered text directly.
	 */
	public EditText getEdit()
	{
		return mPasswordEdit;
	}

	public void setEditTextChangeListener(TextWatcher watcher)
	{
		// Adds a watcher rather than replacing one, so each call registers one more TextWatcher on
		// the same field.
		mPasswordEdit.addTextChangedListener(watcher);
	}
	public void setCheckListener(CompoundButton.OnCheckedChangeListener listener)
	{
		mCheckBox.setOnCheckedChangeListener(listener);
	}

	/**
	 * background is a drawable resource.
	 */
	public void setLeftButton(int left, int background)
	{
		setLeftButton(left);
		mLeftButton.setBackgroundResource(background);
	}

	public void setLeftButton(String left)
	{
		// The left-button setters make the whole button row visible. The right-button setters make
		// only the right button visible and leave the row alone.
		mButtonLayout.setVisibility(View.VISIBLE);
		mLeftButton.setText(left);
	}

	public void setLeftButton(int left)
	{
		mButtonLayout.setVisibility(View.VISIBLE);
		mLeftButton.setText(mContext.getString(left));
	}

	public void setLeftButtonEnable(boolean enable)
	{
		mLeftButton.setEnabled(enable);
	}

	public void setRightButtonEnable(boolean enable)
	{
		mRightButton.setEnabled(enable);
	}

	public void setRightButton(String right)
	{
		mRightButton.setVisibility(View.VISIBLE);
		mRightButton.setText(right);
	}

	public void setRightButton(int right)
	{
		mRightButton.setVisibility(View.VISIBLE);
		mRightButton.setText(mContext.getString(right));
	}

	public void setButtonListener(int which, View.OnClickListener listener)
	{
		// 0 selects the left button and 1 the right; any other value is ignored.
		switch (which)
		{
			case 0:
				mLeftButton.setOnClickListener(listener);
				break;

			case 1:
				mRightButton.setOnClickListener(listener);
				break;

			default:
				break;
		}
	}

	public void show()
	{
		// On a finishing activity this returns without acting. The same isFinishing guard opens
		// dismiss and isShowing.
		if (mContext.isFinishing())
		{
			return;
		}
		// The isShowing check makes repeated show calls harmless.
		if (mDialog != null && !mDialog.isShowing())
		{
			mDialog.show();
		}
	}

	public void dismiss()
	{
		if (mContext.isFinishing())
		{
			return;
		}
		if (mDialog != null && mDialog.isShowing())
		{
			mDialog.dismiss();
		}
	}

	public boolean isShowing()
	{
		if (mContext.isFinishing())
		{
			return false;
		}
		if (mDialog != null && mDialog.isShowing())
		{
			return true;
		}
		return false;
	}

}

/*
 * Shows the entry screen for adding a device, from which the user either opens the zxing
 * CaptureActivity or goes straight to UserLoginActivity. It registers itself with the shared
 * DataEncryption instance in onCreate and unregisters in onDestroy, so encryption callbacks reach
 * it only while it exists. When onCreate finds key generation or submission still in progress, it
 * shows a loading dialog that touches outside cannot cancel, and OnEncryptionDone dismisses that
 * dialog once encryption reports completion.
 */
package com.zalvazo.childrenwatch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonFloat;
import com.obrino.library.zxing.android.CaptureActivity;
import com.zalvazo.childrenwatch.security.DataEncryption;
import com.zalvazo.childrenwatch.view.UnderlineTextView;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

public class AddDeviceActivity extends AppCompatActivity implements View.OnClickListener,
		DataEncryption.OnEncryptionListener {

	private Toolbar mToolbar;
	private ButtonFloat mAddButton;
	private UnderlineTextView mDirectLogin;
	private SystemBarTintManager mTintManager;
	private Dialog mEncryptingDialog;

	/**
	 * =============================================================================
	 * 生命周期管理
	 * ==============================================================================
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_device_layout);

		// Registered before the status check below, so a completion reported after the dialog is
		// shown reaches OnEncryptionDone.
		DataEncryption.getInstance(this).addEncryptionListener(this);

		initSystemBar();
		initViews();

		ActivityManager.getInstance().pushOneActivity(this);

		// key still being generated or submitted
		if (DataEncryption.getInstance(getApplicationContext()).getGenKeyStatus() == DataEncryption.GEN_KEY_GENERATING
				|| DataEncryption.getInstance(getApplicationContext()).getGenKeyStatus() == DataEncryption.GEN_KEY_SUBMITING) {
			// Either in-progress state blocks the screen; any other status leaves it usable with
			// no dialog.
			showEncryptDialog(R.string.app_encryting);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause so the analytics SDK can measure each visit to this
		// screen.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Unregistering here keeps the shared DataEncryption instance from holding and calling
		// back into a destroyed activity.
		DataEncryption.getInstance(this).removeEncryptionListener(this);
	}

	/**
	 * =============================================================================
	 * 初始化Systembar,以及其他相关的UI控件
	 * ==============================================================================
	 */

	private void initSystemBar() {
		mTintManager = new SystemBarTintManager(this);
		mTintManager.setStatusBarTintEnabled(true);
		mTintManager.setStatusBarTintColor(getResources().getColor(R.color.second_colorPrimary));
	}

	private void initViews() {
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mDirectLogin = (UnderlineTextView) findViewById(R.id.device_add_direct_login);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		mAddButton = (ButtonFloat) findViewById(R.id.device_add_button);
		mAddButton.setRippleSpeed(6.0f);
		mAddButton.setOnClickListener(this);
		mDirectLogin.setOnClickListener(this);

	}

	/**
	 * =============================================================================
	 * 按钮点击事件
	 * ==============================================================================
	 */

	@Override
	public void onClick(View v) {
		// Dispatches by view id; both branches start a new activity on top of this one without
		// finishing it, so back returns here.
		if (v.getId() == R.id.device_add_button) {
			startActivity(new Intent(AddDeviceActivity.this, CaptureActivity.class));
		} else if (v.getId() == R.id.device_add_direct_login) {
			startActivity(new Intent(AddDeviceActivity.this, UserLoginActivity.class));
		}
	}

	@Override
	public void OnEncryptionDone() {
		// The null check covers the case where onCreate never showed a dialog, and isShowing
		// avoids dismissing one already closed.
		if (mEncryptingDialog != null && mEncryptingDialog.isShowing()) {
			mEncryptingDialog.dismiss();
		}
	}

	private void showEncryptDialog(int resId) {
		RelativeLayout mDialogRoot = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.loading_dialog_layout, null);
		mEncryptingDialog = new AlertDialog.Builder(this).create();
		mEncryptingDialog.setCanceledOnTouchOutside(false);
		mEncryptingDialog.show();
		// The custom view is set on the window after show(), because an AlertDialog installs its
		// own content when first shown and would replace it.
		mEncryptingDialog.getWindow().setContentView(mDialogRoot);
		TextView loadTv = (TextView) mDialogRoot.findViewById(R.id.loading_tv);
		loadTv.setText(resId);
		Window window = mEncryptingDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.gravity = Gravity.CENTER;
		// Centers the dialog at a fixed width from loading_dialog_width while its height follows
		// the content.
		lp.width = (int) getResources().getDimension(R.dimen.loading_dialog_width);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mEncryptingDialog.getWindow().setAttributes(lp);
	}
}

/*
 * An activity whose only job is to show an app-wide dialog from any context. createGlobalDialog
 * starts it in a new task with a dialog id extra, and onCreate shows the matching dialog. Only
 * UPGRADE_DIALOG is handled: it offers to download the server version through AppUpgrade, and
 * either button closes the dialog and finishes the activity.
 */
package com.zalvazo.childrenwatch.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.zalvazo.childrenwatch.R;
import com.zalvazo.childrenwatch.upgrade.AppUpgrade;

public class GlobalDialog extends Activity
{

	public static final int UPGRADE_DIALOG = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		int dialog = bundle.getInt("GlobalDialog");
		// Any other id shows nothing, and the activity stays open with no dialog.
		if (dialog == UPGRADE_DIALOG)
		{
			showUpgradeDialog();
		}

	}

	private void showUpgradeDialog()
	{
		final NormalDialog upgradeDialog = new NormalDialog(this);
		upgradeDialog.setTitle(getResources().getText(R.string.new_version)
				+ AppUpgrade.getInstance(this).getServerVersionName());
		upgradeDialog.setMessage(
				AppUpgrade.getInstance(this).getServerVersionDes(), false);
		upgradeDialog.setLeftButton(R.string.sure_upgrade);
		upgradeDialog.setRightButton(R.string.later_upgrade);
		upgradeDialog.setBackEnable(true);
		upgradeDialog.setButtonListener(0,
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The download starts only when external storage is mounted. Otherwise a
						// short no-sdcard toast appears, and the dialog still closes.
						if (Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED))
						{
							AppUpgrade.getInstance(
									GlobalDialog.this.getApplicationContext())
									.downloadFile();
						} else
						{
							Toast.makeText(GlobalDialog.this,
									R.string.message_audio_record_no_sdcard,
									Toast.LENGTH_SHORT).show();
						}
						upgradeDialog.dismiss();
						GlobalDialog.this.finish();
					}
				});
		upgradeDialog.setButtonListener(1,
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						upgradeDialog.dismiss();
						GlobalDialog.this.finish();
					}
				});
		upgradeDialog.show();
	}

	public static void createGlobalDialog(int dialog, Context context)
	{
		Intent intent = new Intent(context, GlobalDialog.class);
		Bundle bundle = new Bundle();
		bundle.putInt("GlobalDialog", dialog);
		intent.putExtras(bundle);
		// NEW_TASK is needed because context may be something other than an Activity, such as an
		// application context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	

}

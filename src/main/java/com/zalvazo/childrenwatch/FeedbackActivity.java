/*
 * Collects feedback text and a contact phone number and posts them to the server through
 * AppServerManager, with the serial of the WatchInfo passed in the intent when there is one. The
 * toolbar's right button runs commitContact, which checks the input and only then calls
 * sendFeedback. Any other registered click closes the page. The progress wheel is shown while the
 * request runs and is hidden in both callbacks.
 */
package com.zalvazo.childrenwatch;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.WatchInfo;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.readystatesoftware.systembartint.SystemBarTintManager;

/**
 * 用户反馈界面
 */
public class FeedbackActivity extends AppCompatActivity implements View.OnClickListener{

    //toolbar
	private Toolbar mToolbar;
	private TextView mToolbarBack, mToolbarTitle;
	private Button mToolbarRight;
	private SystemBarTintManager mTintManager;
	
	private EditText mFeedbackInfo = null;
	private EditText mFeedbackPhone = null;
	private ProgressWheel mLoadPb;
	/**
	 * Optional; when the intent carries no WatchInfo, a null serial is sent.
	 */
	private WatchInfo mConcernWatchInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_layout);
        mConcernWatchInfo = (WatchInfo)getIntent().getSerializableExtra(AppUtils.WATCH_INFO_KEY);
        initSystemBar();
        initViews();
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void initSystemBar() {
    	mTintManager = new SystemBarTintManager(this);
    	mTintManager.setStatusBarTintEnabled(true);
		mTintManager.setStatusBarTintColor(getResources().getColor(R.color.second_colorPrimary));
    }

    private void initViews() {
    	mToolbar = (Toolbar)findViewById(R.id.toolbar);
    	mToolbarTitle = (TextView) findViewById(R.id.title);
    	mToolbarBack = (TextView) findViewById(R.id.toolbar_left_view);
    	mLoadPb = (ProgressWheel) findViewById(R.id.load_progressbar);
    	mFeedbackInfo = (EditText) findViewById(R.id.feedback_edit);
    	mFeedbackPhone = (EditText) findViewById(R.id.feedback_edit_contact);
    	mToolbarRight = (Button) findViewById(R.id.toolbar_right_action);
    	setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        mToolbarTitle.setText(R.string.app_feedback_hit);
        mToolbarBack.setOnClickListener(this);
        mToolbarRight.setVisibility(View.VISIBLE);
        mToolbarRight.setOnClickListener(this);
        mToolbarRight.setText(R.string.feedback_commit);

    }

	@Override
	public void onClick(View v) {
		// The only other registered view is the toolbar back, which closes the page.
		if(v.getId() == R.id.toolbar_right_action) {//用户反馈意见提交
			commitContact();
		} else {
			finish();
		}
	}

	private void commitContact() {
		// Only an exactly empty text is rejected; text of spaces alone passes this check.
		if(mFeedbackInfo.getText().toString().equals("")){
			showToast(R.string.feedback_commit_noinfo);
		} else if(!AppUtils.checkPhoneNum(mFeedbackPhone.getText().toString())){
			showToast(R.string.feedback_commit_nophone);
			mFeedbackPhone.requestFocus();
		} else {
			sendFeedback();
		}
	}

	private void sendFeedback(){
		// The application object must be an AppApplication for this cast; the manager is fetched
		// on every send.
		AppServerManager appServerManager = AppServerManager.getInstance((AppApplication) getApplication());
		// The wheel stays visible until the server answers, and the page stays open after a
		// successful send.
		showDialog();
		// Arguments follow the callback in this order: serial, phone, then feedback text.
		appServerManager.userFeedback(new AppServerManager.PostDataCallback() {
			@Override
			public void PostDataSucc(Object datas) {
				showToast(R.string.feedback_ok);
				dismissDialog();
			}

			@Override
			public void PostDataError(Object result) {
				showToast(R.string.feedback_err);
				dismissDialog();
			}
		}, mConcernWatchInfo != null ? mConcernWatchInfo.getWatchSn() : null, mFeedbackPhone.getText().toString(), mFeedbackInfo.getText().toString());
	}

	private void showDialog() {
		mLoadPb.setVisibility(View.VISIBLE);
	}

	private void dismissDialog() {
		// INVISIBLE keeps the wheel's layout space, so the page does not shift when it hides.
		mLoadPb.setVisibility(View.INVISIBLE);
	}

	private void showToast(int id){
		Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
	}
}

/*
 * Signs a phone user in by one of two paths. Normally it requests an SMS code and verifies it with
 * the server; when a phone, code and user id are already stored in SharedPreferences, it logs in
 * again with the stored user id instead. While open, it watches the SMS content provider and takes
 * a six-digit code from recent inbox messages. That code reaches the code field through mHandler,
 * which also runs the 120-second resend countdown. Two TextWatchers enable the send and login
 * buttons as the fields change. After login, a baby record passed in the intent is bound to the
 * new user id through bindOrUpdateWatch; without one, MainActivity starts directly.
 */
package com.zalvazo.childrenwatch;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.ServerResultInfo;
import com.zalvazo.childrenwatch.net.UserInfo;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.zalvazo.childrenwatch.utils.StringUtils;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserLoginActivity extends AppCompatActivity implements
		View.OnClickListener {

	private SystemBarTintManager mTintManager;
	private Toolbar mToolbar;
	private TextView mToolbarTitle;
	private TextView mToolbarBack;
	private EditText mTelephoneEdit;
	private EditText mVertificationEdit;
	private Button mVertificationButton;
	private Button mVertificationNextButton;
	private ProgressWheel mLoadPb;

	private static final int SAVE_INFORMATION = 1;
	private static final int SMS_COUNT_DOWN = 2;
	/**
	 * Seconds left on the resend countdown. mHandler lowers it once per second and sets it back to
	 * 120 when it reaches zero.
	 */
	private int AUTH_SMS_COUNT = 120;

	private BabyInfo mBabyInfo;
	/**
	 * Read from START_MODE, defaulting to SAVE_INFORMATION (1); mode 2 hides the toolbar back
	 * view.
	 */
	private int mStartMode;
	public static final String START_MODE = "start_mode";

	/**
	 * Loaded from SharedPreferences in initViews. phone and userId exist only after a verified
	 * code login has run toSpEdit. The watchers and onClick compare against these values to choose
	 * the stored-login path.
	 */
	private String phone;
	private String code;
	private String userId;
	
	private SmsObserver smsObserver;
	
	private Uri SMS_INBOX = Uri.parse("content://sms/");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_login_layout);
		mBabyInfo = (BabyInfo) getIntent().getSerializableExtra(
				AppUtils.WATCH_INFO_KEY);
		mStartMode = getIntent().getIntExtra(START_MODE, SAVE_INFORMATION);
		// A missing user name is replaced by the default child name so the bind request always
		// carries one; bindOrUpdateWatch does the same for an empty name.
		if (mBabyInfo != null && mBabyInfo.getUserName() == null) {
			mBabyInfo.setUserName(getResources().getString(
					R.string.child_default_name));
		}
		initSystemBar();
		initViews();
		initDatas();
		
		// The observer is built with mHandler, so onChange and the SMS query run on the handler's
		// thread. The observer is unregistered in onDestroy.
		smsObserver = new SmsObserver(mHandler);
		this.getContentResolver().registerContentObserver(SMS_INBOX, true, smsObserver);   
		
		// Registers this screen with ActivityManager; the back view pops it from there rather than
		// calling finish.
		ActivityManager.getInstance().pushOneActivity(UserLoginActivity.this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(smsObserver);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (mStartMode == 2) {

		}
	}

	private void initSystemBar() {
		mTintManager = new SystemBarTintManager(this);
		mTintManager.setStatusBarTintEnabled(true);
		mTintManager.setStatusBarTintColor(getResources().getColor(
				R.color.second_colorPrimary));
	}

	private void initViews() {
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbarTitle = (TextView) findViewById(R.id.title);
		mTelephoneEdit = (EditText) findViewById(R.id.telephone_edit);
		mVertificationEdit = (EditText) findViewById(R.id.vertification_code_edit);
		mVertificationButton = (Button) findViewById(R.id.vertificate_button);
		mVertificationNextButton = (Button) findViewById(R.id.vertificate_login_button);
		mLoadPb = (ProgressWheel) findViewById(R.id.load_progressbar);

		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		mToolbarBack = (TextView) findViewById(R.id.toolbar_left_view);

		if (mStartMode == 2) {
			mToolbarBack.setVisibility(View.GONE);
		}
		mToolbarBack.setOnClickListener(this);
		mVertificationButton.setOnClickListener(this);
		mVertificationNextButton.setOnClickListener(this);
		mToolbarTitle.setText(R.string.user_login_title);
		if (mBabyInfo != null) {

		}
		mLoadPb.setBarColor(getResources()
				.getColor(R.color.second_colorPrimary));
		mLoadPb.setVisibility(View.INVISIBLE);
		// Phone and code share one preferences file while the user id lives in another. All three
		// must be present for the stored-login path.
		SharedPreferences preferencess = getSharedPreferences("USER_PHONE_C05", Context.MODE_PRIVATE);
		
		phone = preferencess.getString("phone", null);
		code = preferencess.getString("code", null);
		
		SharedPreferences userIdispreferences = getSharedPreferences("USER_ID", Context.MODE_PRIVATE);
		userId = userIdispreferences.getString("userid", null);
		
		// The TextWatchers are attached later, in initDatas, so these setText calls fire no
		// listener. That is why the login button state is set by hand below.
		if (code!=null&&!code.isEmpty()&&userId!=null) {
			mVertificationEdit.setText(code);
			mTelephoneEdit.setText(phone);
		} else {
			// Without a stored code and user id, code gets a random six-digit value and the field
			// is left empty.
			code = getRandom();
			mVertificationEdit.setText("");
		}
		
		// The code, stored or random, is written back. After every start "code" in preferences is
		// therefore non-empty until an SMS code replaces it.
		SharedPreferences.Editor phoneEdits = getSharedPreferences("USER_PHONE_C05", Context.MODE_PRIVATE).edit();
	    phoneEdits.putString("code", code).commit();
	    
	    String vertifyCode = mVertificationEdit.getText().toString().trim();
		// A code of the fixed length enables login at once. Otherwise login is disabled only when
		// a stored value is missing; when all three are present, the button keeps its layout
		// state.
		if (AppUtils.checkVertifiyFixedLength(vertifyCode)) {
			InputMethodManager inputManager = (InputMethodManager) mVertificationEdit
					.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(
					mVertificationEdit.getWindowToken(), 0);
			mVertificationNextButton
					.setEnabled(true);
		} else {
			if (phone == null || StringUtils.isEmpty(phone)
					|| code == null || StringUtils.isEmpty(code)
					|| userId == null || StringUtils.isEmpty(userId)) {
				mVertificationNextButton.setEnabled(false);
			}
		}
	}

	private void initDatas() {

		mTelephoneEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (AppUtils.checkPhoneNum(mTelephoneEdit.getText().toString())) {
					mVertificationButton.setEnabled(true);
					// Typing the stored phone disables the send button and refills the stored
					// code. That setText triggers the code watcher below, which can enable login
					// without a new SMS.
					if (mTelephoneEdit.getText().toString().equals(phone)) {
						mVertificationButton.setEnabled(false);
                        if (code != null) {
                        	mVertificationEdit.setText(code);
						}
						
					}
				} else {
					// An invalid phone clears the code field and disables both buttons.
					mVertificationButton.setEnabled(false);
					mVertificationEdit.setText("");
					mVertificationNextButton
							.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mVertificationEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// This watcher acts only while the phone number is valid; for an invalid one, the
				// phone watcher has already disabled login.
				if (AppUtils
						.checkPhoneNum(mTelephoneEdit.getText().toString())) {
					if (AppUtils.checkVertifiyFixedLength(s.toString())) {
						InputMethodManager inputManager = (InputMethodManager) mVertificationEdit
								.getContext().getSystemService(
										Context.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(
								mVertificationEdit.getWindowToken(), 0);
						mVertificationNextButton
								.setEnabled(true);
					} else {
						// A short code still enables login when the stored phone, code and user id
						// all exist, because that path logs in with the user id rather than the
						// typed code.
						if (phone == null || StringUtils.isEmpty(phone)
								|| code == null || StringUtils.isEmpty(code)
								|| userId == null || StringUtils.isEmpty(userId)) {
							mVertificationNextButton.setEnabled(false);
						} else {
							mVertificationNextButton.setEnabled(true);
						}
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.toolbar_left_view) {
			ActivityManager.getInstance().popOneActivity(this);
		} else if (v.getId() == R.id.vertificate_button) {
			getVerificationCode();
		} else if (v.getId() == R.id.vertificate_login_button) {
			String telephone = mTelephoneEdit.getText().toString();
			if (AppUtils.checkPhoneNum(telephone)) {
				mLoadPb.setVisibility(View.VISIBLE);
				// With any stored value missing, or with a typed phone that differs from the
				// stored one, the typed code is verified through userLogin. Only the stored phone
				// logs in again through login with the stored user id. An invalid number does
				// nothing, not even show the progress wheel.
				if (phone == null || code ==null
						|| StringUtils.isEmpty(phone) || StringUtils.isEmpty(code) 
						|| userId == null || StringUtils.isEmpty(userId)) {
					loginToServer();
				} else if (phone.equals(mTelephoneEdit.getText().toString())) {
					loginServer(code);
				} else {
					loginToServer();
				}
				
			}
		}
	}
	/**
	 * Logs in with the typed phone and the stored userId. Success is handled as in loginToServer,
	 * except that nothing is written to preferences.
	 */
	private void loginServer(String code) {
		String phone = mTelephoneEdit.getText().toString();
		AppServerManager server = AppServerManager
				.getInstance((AppApplication) getApplicationContext());
			server.login(phone, userId, new AppServerManager.PostDataCallback() {
				@Override
				public void PostDataError(Object result) {
					mLoadPb.setVisibility(View.INVISIBLE);
				}
				
				@Override
				public void PostDataSucc(Object datas) {
					UserInfo userInfo = (UserInfo)datas;
					MobclickAgent.onProfileSignIn(userInfo.getId());
					if (mBabyInfo != null) {
						mBabyInfo.setUid(userInfo.getId());
						bindOrUpdateWatch();
					} else {
						mLoadPb.setVisibility(View.INVISIBLE);
						ActivityManager.getInstance().finishAllActivity();
						startActivity(new Intent(UserLoginActivity.this,
								MainActivity.class));
					}
				}
			});
	}
	private void loginToServer() {
		String phone = mTelephoneEdit.getText().toString();
		String vertifyCode = mVertificationEdit.getText().toString();
		AppServerManager server = AppServerManager
				.getInstance((AppApplication) getApplicationContext());
			server.userLogin(phone, vertifyCode,
					new AppServerManager.PostDataCallback() {
						@Override
						public void PostDataSucc(Object datas) {
							UserInfo userInfo = (UserInfo) datas;
							// Storing the phone and user id here is what enables the stored-login
							// path on the next start.
							toSpEdit(userInfo);
							MobclickAgent.onProfileSignIn(userInfo.getId());
							if (mBabyInfo != null) {
								mBabyInfo.setUid(userInfo.getId());
								bindOrUpdateWatch();
							} else {
								mLoadPb.setVisibility(View.INVISIBLE);
								ActivityManager.getInstance().finishAllActivity();
								startActivity(new Intent(UserLoginActivity.this,
										MainActivity.class));
							}
						}

						@Override
						public void PostDataError(Object result) {
							mLoadPb.setVisibility(View.INVISIBLE);
						}
					});
	}

	private void toSpEdit(UserInfo userInfo) {
		SharedPreferences.Editor  phoneEdits = getSharedPreferences("USER_PHONE_C05", Context.MODE_PRIVATE).edit();
	    phoneEdits.putString("phone", userInfo.getPhone()).commit();
	    SharedPreferences.Editor useridEdits = getSharedPreferences("USER_ID", Context.MODE_PRIVATE).edit();
	    useridEdits.putString("userid", userInfo.getId()).commit();
	    
	}

	private void getVerificationCode() {
		String phone = mTelephoneEdit.getText().toString();
		// Send sms authorization code to server.
		AppServerManager server = AppServerManager
				.getInstance((AppApplication) getApplicationContext());
		mVertificationEdit.requestFocus();
		mLoadPb.setVisibility(View.VISIBLE);
		server.smsVerify(new AppServerManager.PostDataCallback() {

			@Override
			public void PostDataSucc(Object datas) {
				mLoadPb.setVisibility(View.INVISIBLE);
				ServerResultInfo info = (ServerResultInfo) datas;
				// Only result code 0 starts the countdown; its first message shows "120 s" and
				// disables the send button.
				if (info.getResultCode() == 0) {
					mHandler.sendEmptyMessage(SMS_COUNT_DOWN);
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.user_vertification_sms_send_fail,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void PostDataError(Object result) {
				mLoadPb.setVisibility(View.INVISIBLE);
				Toast.makeText(getApplicationContext(),
						R.string.user_vertification_sms_send_fail,
						Toast.LENGTH_SHORT).show();
			}
		}, phone, 1);

	}

	/**
	 * Bind watch id with baby's user information.
	 * */
	private void bindOrUpdateWatch() {
		AppServerManager serverManager = AppServerManager
				.getInstance((AppApplication) getApplicationContext());
		if (StringUtils.isEmpty(mBabyInfo.getUserName())) {
			mBabyInfo.setUserName(getResources().getString(
					R.string.child_default_name));
		}
		serverManager.bindUpdateWath(new AppServerManager.PostDataCallback() {

			@Override
			public void PostDataSucc(Object datas) {
				mLoadPb.setVisibility(View.INVISIBLE);
				ServerResultInfo info = (ServerResultInfo) datas;
				// Code 0 finishes the tracked activities and opens MainActivity. Codes 360 and 361
				// show the server's message and keep this screen. Any other code only hides the
				// progress wheel.
				switch (info.getResultCode()) {
				case 0: {
					Toast.makeText(getApplicationContext(),
							R.string.user_login_sucess, Toast.LENGTH_SHORT)
							.show();
					ActivityManager.getInstance().finishAllActivity();
					startActivity(new Intent(UserLoginActivity.this,
							MainActivity.class));
				}
					break;
				case 360: {
					Toast.makeText(getApplicationContext(),
							info.getResultMessage(), Toast.LENGTH_SHORT).show();
				}
					break;
				case 361: {
					Toast.makeText(getApplicationContext(),
							info.getResultMessage(), Toast.LENGTH_SHORT).show();
				}
					break;
				default:
					break;
				}
			}

			@Override
			public void PostDataError(Object result) {
				mLoadPb.setVisibility(View.INVISIBLE);
				Toast.makeText(getApplicationContext(),
						R.string.user_login_fail, Toast.LENGTH_SHORT).show();
			}

		}, mBabyInfo);

	}
	
	 private void getSmsFromPhone(Handler handler){
			ContentResolver cr = this.getContentResolver();
	        String[] projection = new String[]{"body", "address", "person"};
	        // Only messages dated within the last ten minutes (10*60*1000 ms) are read, and the
	        // date desc order makes moveToNext return the newest one.
	        String where = " date >  " +(System.currentTimeMillis() - 10*60*1000);
	        Cursor cur = cr.query(Uri.parse("content://sms/inbox"), projection, where, null, "date desc");
	        if (null == cur)
	            return;
	        if (cur.moveToNext()) {
	            String body = cur.getString(cur.getColumnIndex("body"));
	            
	            // Take the first number of exactly 6 digits as the verification code
	            Pattern pattern = Pattern.compile("(?<![0-9])[0-9]{6}(?![0-9])");
	            // The lookarounds reject longer digit runs. In "ref 1234567, code 482913" every
	            // six-digit window of the seven-digit run touches another digit, so 482913 is the
	            // match.
	            Matcher matcher = pattern.matcher(body);
	            boolean containCode = matcher.find();
	            if (containCode) {
	            	String smsCode = matcher.group().substring(0, 6);
	            	// The extracted code replaces the stored "code", so a later start prefills it.
	            	SharedPreferences.Editor  phoneEdits = getSharedPreferences("USER_PHONE_C05", Context.MODE_PRIVATE).edit();
	            	phoneEdits.putString("code", smsCode).commit();
		            
		            Message message = handler.obtainMessage();
		            message.obj = smsCode;
		            // mHandler handles what 33 by putting the code into the verification field,
		            // which runs that field's TextWatcher.
		            message.what = 33;
		            handler.sendMessage(message);
				}
	        } 
	        cur.close();
	    }
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SMS_COUNT_DOWN: {
				// Trace: successive messages one second apart show 120 s, 119 s … 1 s. The next
				// message sees 0, restores the button text, resets the count to 120 and enables
				// sending again.
				if (AUTH_SMS_COUNT == 0) {
					mVertificationButton
							.setText(R.string.user_vertification_get_tip);
					AUTH_SMS_COUNT = 120;
					mVertificationButton.setEnabled(true);
				} else {
					// The post-decrement shows the current value before lowering it.
					mVertificationButton.setText(AUTH_SMS_COUNT-- + " s");
					sendEmptyMessageDelayed(SMS_COUNT_DOWN, 1000);
					mVertificationButton.setEnabled(false);
				}
			}
				break;
			case 33: {
				String smsCode = (String) msg.obj;
				mVertificationEdit.setText(smsCode);
			}
			default:
				break;
			}
		};
	};
	
	private String getRandom() {
		// Math.random() is in [0,1), so num is in [1,10) and the result is always a six-digit
		// value from 100000 to 999999; for example, 0.25 gives 3.25 and then 325000.
		double num = 1 + Math.random() * 9;
		int i = (int) (100000 * num);
		return "" + i;
	}

	private class SmsObserver extends ContentObserver {
		    private Handler handler;     
		    public SmsObserver(Handler handler) {     
		        super(handler);     
		        this.handler = handler;     
		    }     
		@Override     
		    public void onChange(boolean selfChange) {
		        super.onChange(selfChange);     
		        Log.i("UserLoginActivity", "SmsObserver onChange"); 
		        getSmsFromPhone(handler);
		    }     
	}
	

}

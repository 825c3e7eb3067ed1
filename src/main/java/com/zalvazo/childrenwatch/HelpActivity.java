/*
 * Shows the app's help in a WebView: it loads the online help page with JavaScript on and the
 * cache off. LyWebClient hides the progress wheel when a page finishes loading. On a load error it
 * toasts the error text, hides the wheel and loads the copy bundled in assets. The toolbar back
 * moves through the WebView history, but closes the page once the bundled copy is showing.
 */
package com.zalvazo.childrenwatch;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.readystatesoftware.systembartint.SystemBarTintManager;

/**
 * 应用帮助设置界面
 */
public class HelpActivity extends AppCompatActivity implements View.OnClickListener{
	private static final String TAG = HelpActivity.class.getName();
    //toolbar
	private Toolbar mToolbar;
	private TextView mToolbarBack, mToolbarTitle;
	private SystemBarTintManager mTintManager;
	
	private WebView mHelpWebView;
	private ProgressWheel mLoadPb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.help_layout);
        initSystemBar();
        initViews();
        initWebview();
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
    	mHelpWebView = (WebView) findViewById(R.id.help_webview);
    	mLoadPb = (ProgressWheel) findViewById(R.id.load_progressbar);
    	setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        mToolbarTitle.setText(R.string.app_help_hit);
        mToolbarBack.setOnClickListener(this);
    }
    
    private void initWebview() {
    	WebSettings webSettings = mHelpWebView.getSettings();
		webSettings.setDefaultTextEncodingName("UTF-8");
		webSettings.setJavaScriptEnabled(true);
		// With caching off, each open fetches the page from the network, so with no connection the
		// error path and the bundled copy take over.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// The custom client handles the finish and error callbacks below.
		mHelpWebView.setWebViewClient(new LyWebClient());
		// Transparent, so the layout background shows behind the page.
		mHelpWebView.setBackgroundColor(Color.TRANSPARENT); 
		mHelpWebView.loadUrl("http://help.example/Document/Help/help.html");
    }
    
    
    /**
     * Inner class so the callbacks can reach mLoadPb and mHelpWebView.
     */
    private class LyWebClient extends WebViewClient{

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Also runs after the bundled copy finishes loading, so the wheel is hidden on both
			// paths.
			mLoadPb.setVisibility(View.INVISIBLE);
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.i(TAG, "HelpActivity onReceivedError "+description);
			// Shows the WebView's raw error description to the user.
			Toast.makeText(getApplicationContext(),description, Toast.LENGTH_SHORT).show();
			mLoadPb.setVisibility(View.INVISIBLE);
			//在线帮助加载失败时显示本地帮助页面
			mHelpWebView.loadUrl("file:///android_asset/help.html");
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
    };

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.toolbar_left_view) {
			// Back steps through the WebView history first and closes the page when there is none,
			// or when the local page shows in place of the failed online one.
			if(mHelpWebView.canGoBack() && !"file:///android_asset/help.html".equals(mHelpWebView.getUrl())){
				mHelpWebView.goBack();
			} else {
				finish();
			}
		}
	}
}

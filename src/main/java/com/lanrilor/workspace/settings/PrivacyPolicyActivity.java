package com.lanrilor.workspace.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;

/**
 * Simple Activity that displays the privacy policy web page.
 */
public class PrivacyPolicyActivity extends Activity {
	
	private String pageUrl;
	private WebView webView;
	private ProgressBar progressBar;
	private TextView loadingText;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.privacy_policy_webview);
    	
    	// The page address comes only from the "PrivacyPolicyUrl" intent extra.
    	pageUrl =  getIntent().getStringExtra("PrivacyPolicyUrl");
    	
    	setTitle(R.string.about_preference_lanrilor_privacy_policy);
    	
    	initWebView();
    }
       
    
    @SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	private void initWebView () {
    	Logger.enter("PrivacyPolicyActivity.initializeUI()");
		progressBar = (ProgressBar) findViewById(R.id.page_load_progress);
    	webView = (WebView) findViewById(R.id.privacy_policy_webview);
    	loadingText = (TextView) findViewById(R.id.loading_page_text);
    	
    	WebViewClient client = new PolicyWebViewClient();
    	
    	webView.setWebViewClient(client);
    	WebSettings webSettings = webView.getSettings();
    			
    	
    	//enable javascript to support the various functionality
    	webSettings.setJavaScriptEnabled(true);
    	// With multiple windows enabled, new-window requests go to the chrome client, which here
    	// only reports progress.
    	webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    	webSettings.setSupportMultipleWindows(true);
    	
    	webSettings.setBuiltInZoomControls(true);
    	// setDisplayZoomControls exists from Honeycomb on. It hides the on-screen zoom buttons
    	// while pinch zoom stays enabled.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
    		webSettings.setDisplayZoomControls(false);
    	} 

    	// Together with the wide viewport, the page is laid out at its wide width and zoomed out
    	// to fit the screen.
    	webSettings.setLoadWithOverviewMode(true);
    	//width used in zooming
    	webSettings.setUseWideViewPort(true);
    	// Neither form entries nor passwords typed on the page are stored by the WebView.
    	webSettings.setSaveFormData(false);
    	webSettings.setSavePassword(false);
    	webSettings.setDomStorageEnabled(true);
    	
    	webView.setWebChromeClient(new WebChromeClient() {
    		@Override
    		public void onProgressChanged(WebView view, int progress) {
    			// Progress runs from 0 to 100. The bar is shown and hidden by PolicyWebViewClient.
    			progressBar.setProgress(progress);
    		}
    	});
    	
    	webView.loadUrl(pageUrl);
    	
    	Logger.exit("PrivacyPolicyActivity.initializeUI()");
    }
    
    
   
    private class PolicyWebViewClient extends WebViewClient {
    	    	
    	@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
          // Returning false keeps link navigation inside this WebView, so the back key can step
          // through it.
          return false;
        }
    	
    	@Override
    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
    		//set the progress bar to visible when a page is loading
    		//also change the loading text to visible
    		progressBar.setVisibility(View.VISIBLE);
    		loadingText.setVisibility(View.VISIBLE);
    	}
    	
    	@Override
    	public void onPageFinished(WebView view, String url) {
    		//set the progress bar back to invisible when a page has finished loading
    		//change the loading text to invisible
    		progressBar.setVisibility(View.INVISIBLE);
    		loadingText.setVisibility(View.INVISIBLE);
    	}
    }
    
    
    /**
     * Override the default key press handler.
     * Part of this includes allowing the use of the back button
     * to navigate through the WebView
     */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//if key was back button and webview page can go back
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        // Back steps through the page history first. Once there is none, the default handling
	        // finishes the activity.
	        webView.goBack();
	        return true;
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Restore web view state
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// This runs after onCreate, so the saved page replaces the initial privacy policy load.
		final String currentUrl = savedInstanceState.getString("currentUrl");
		webView.loadUrl(currentUrl);
	}
	
	/**
	 * Save the current url of the web view
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved before the superclass call. getUrl can be null if no page has loaded yet.
		outState.putString("currentUrl", webView.getUrl());
	    super.onSaveInstanceState(outState);
	  }

}

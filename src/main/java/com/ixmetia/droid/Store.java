/*
 * Shows the store website in an embedded WebView, opening the "url" extra of the launching intent
 * or a fixed home page when that extra is absent. onCreate sets up a cancelable progress dialog,
 * the window's title progress bar and the WebView, then starts the first load. The chrome client
 * turns load progress into title text, bar state and the dismissal of the dialog; the `dialog`
 * field is shared by onCreate, that callback and onDestroy. The inner web client keeps links on
 * the store host inside the view, sends other links to the system, and answers load errors with a
 * bundled error page and a retry dialog. The back key and the options menu move through the
 * WebView's history; other menu items switch to sibling activities.
 */
package com.ixmetia.droid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixmetia.droid.util.Networking;

public class Store extends Activity {
    /**
     * Assigned in onCreate; read later by key handling, menu handling and the error dialog.
     */
    private WebView storeWebView;
    /**
     * Created in onCreate. Dismissed once progress passes 80 or in onDestroy, and null after
     * destroy.
     */
    private ProgressDialog dialog;
    private String url;

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// getStringExtra returns null when the launching intent carries no "url" extra, so the
		// default page is used.
		if (getIntent().getStringExtra("url") != null) {
			url = getIntent().getStringExtra("url").toString();
		} else {
			url = "http://ixmetia.com/";
		}
        // Window features must be requested before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.store);

        if (! Networking.isNetworkAvailable(this)) {
        	Toast.makeText(Store.this, "You don't currently have a network connection.\nIt may not be possible to access the store.", Toast.LENGTH_SHORT).show();
        }

        // Indeterminate and cancelable. Cancelling with the back key finishes the whole activity,
        // not only the dialog.
        dialog = ProgressDialog.show(Store.this, "Loading...", "Please wait. Loading store...", true, true, 
        		new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						Store.this.finish();
					}
        		});
        
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        
        storeWebView = (WebView) findViewById(R.id.webview);
		WebSettings settings = storeWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setUserAgentString("Forbidden Planet Android Application/0.7");
		// This client decides which links stay in the view and how load errors are handled.
		storeWebView.setWebViewClient(new FPWebViewClient());
		
		// Both clients are attached before loadUrl below, so the first page load already goes
		// through them.
		storeWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);

				ProgressBar loadingProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
				// The title is reset to "Loading..." on every update and restored to the app name
				// only in the branches that hide the bar.
				Store.this.setTitle("Loading...");
				Store.this.setProgress(progress);
				
				if (loadingProgressBar != null) {
					// The bar's horizontal-scrollbar flag picks the hide threshold: when set, the
					// bar is hidden only at 100; when not set, once progress passes 65. For
					// example, at 70 a bar without the flag is hidden, while a bar with it stays
					// visible showing 70.
					if (loadingProgressBar.isHorizontalScrollBarEnabled() && (progress >= 100)) {
						Store.this.setTitle(R.string.app_name);
						loadingProgressBar.setVisibility(View.GONE);
					} else if (!loadingProgressBar.isHorizontalScrollBarEnabled() && (progress > 65)) {
						Store.this.setTitle(R.string.app_name);
						loadingProgressBar.setVisibility(View.GONE);
					} else {
						// A new page that starts again at low progress brings the bar back.
						loadingProgressBar.setVisibility(View.VISIBLE);
						loadingProgressBar.setProgress(progress);
					}
				}

				
				// Past 80 the dialog is dismissed on every later update. After onDestroy sets dialog
				// to null these updates skip it.
				if ( (progress > 80) && ((dialog != null))) {
					dialog.dismiss();
				}
			}
		});

		storeWebView.loadUrl(url);
    }
    
    public void onDestroy() {
    	super.onDestroy();
    	// The dialog goes with this activity; later progress callbacks see null and leave it alone.
    	if (dialog != null) {
    		dialog.dismiss();
    	}
    	dialog = null;
    }
    
    /**
     * Back moves through the WebView's history while it has any. Only on the first page does
     * default handling run, which leaves the activity.
     */
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
    	boolean ret = false;
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && (storeWebView.canGoBack())) {
    		storeWebView.goBack();
    		ret = true;
    	} else {
    		ret = super.onKeyDown(keyCode, event);
    	}
    	return ret;
    };
    
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.store_menu, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Every item is enabled first and then disabled by state, because the same menu object is
        // prepared again each time it opens.
        menu.findItem(R.id.m_back).setEnabled(true);
        menu.findItem(R.id.m_forward).setEnabled(true);
        menu.findItem(R.id.m_home).setEnabled(true);
        if (!storeWebView.canGoBack()) {
            menu.findItem(R.id.m_back).setEnabled(false);
        }
        if (!storeWebView.canGoForward()) {
            menu.findItem(R.id.m_forward).setEnabled(false);
        }
        // Home is disabled only when there is no history in either direction. On a fresh first
        // page all three are disabled; after one followed link, back and home are enabled and
        // forward is not.
        if (!storeWebView.canGoBack() && !storeWebView.canGoForward()) {
            menu.findItem(R.id.m_home).setEnabled(false);
        }
    	return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that open another activity use CLEAR_TOP, so an instance already in the task is
        // reused and the activities above it are removed. Unknown ids fall back to the main
        // activity, and every path returns true.
        switch (item.getItemId()) {
            case R.id.m_main_menu:
            	Intent fpIntent = new Intent(this, IxmeTia.class);
            	fpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(fpIntent);
                break;
            case R.id.m_store_locator:
            	Intent slIntent = new Intent(this, StoreLocator.class);
            	slIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(slIntent);
                break;
            case R.id.m_freebies:
            	Intent fbIntent = new Intent(this, Freebies.class);
            	fbIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(fbIntent);
                break;
            case R.id.m_refresh:
        		storeWebView.reload();
                break;
            case R.id.m_bar_code_scanner:
            	Intent bcIntent = new Intent(this, BarCodeScanner.class);
            	bcIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(bcIntent);
                break;
            case R.id.m_back:
            	if (storeWebView.canGoBack()) {
            		storeWebView.goBack();
            	}
                break;
            case R.id.m_forward:
            	if (storeWebView.canGoForward()) {
            		storeWebView.goForward();
            	}
                break;
            case R.id.m_home:
            	// Always the fixed home page, whatever "url" extra started this activity.
            	storeWebView.loadUrl("http://ixmetia.com/");
                break;
            default:
            	Intent defaultIntent = new Intent(this, IxmeTia.class);
            	defaultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(defaultIntent);
                break;
        }
        return true;
    }
    
	private class FPWebViewClient extends WebViewClient {
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		Log.d("com.ixmetia.droid.Store", "Loading: " + url);
    		// Only interact with URLs on the store site, otherwise launch the user's browser.
    		Uri uri = Uri.parse(url);
    		if (!"ixmetia.com".equals(uri.getHost())) {
    			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    			startActivity(intent);
    			return true;
    		} else {
    			return false;
    		}
    	}
    	
    	@Override
        public void onReceivedError(WebView view, int errorCode, final String description, final String failingUrl) {
    		super.onReceivedError(view, errorCode, description, failingUrl);
    		String error;

			Log.d("com.ixmetia.droid.Store", "Error in URL: " + failingUrl + " Desc: " + description + " Error code: " + errorCode);   		
    		// Checking both the current and the original URL avoids reloading the error page when
    		// an error is reported while it is already shown.
    		if ( !"file:///android_asset/error.html".equals(storeWebView.getUrl()) && !"file:///android_asset/error.html".equals(storeWebView.getOriginalUrl()) ) {
    			storeWebView.loadUrl("file:///android_asset/error.html");
    		}
    		// A new dialog is built for each reported error, so several failures stack several
    		// dialogs.
    		AlertDialog errorDialog = new AlertDialog.Builder(Store.this).create();
            errorDialog.setTitle("Error Loading IxmeTia.com");
            error = "Sorry, there was an error accessing IxmeTia.com\n";
        	error += "Please ensure you have a network connection and try again.";
            errorDialog.setMessage(error);
            errorDialog.setButton("Retry", new DialogInterface.OnClickListener() {
            	@Override
            	public void onClick(DialogInterface dialog, int which) {
        			if (storeWebView != null) {
                        // While the error page is showing, the current URL differs from the failed
                        // one, so the failed URL is loaded again; otherwise the page is simply
                        // reloaded.
                        if (!failingUrl.equals(storeWebView.getUrl())) {
                        	storeWebView.loadUrl(failingUrl);
                        } else {
                        	storeWebView.reload();
                        } 
                    } else {
                    	// Restarts this activity with the failed URL as its "url" extra, so
                    	// onCreate opens it. The zero transitions and NO_ANIMATION make the
                    	// restart look like it happens in place.
                    	Intent intent = getIntent();
                    	intent.putExtra("url", failingUrl);
                    	overridePendingTransition(0,0);
                    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    	finish();
    	    			overridePendingTransition(0,0);
    	    			startActivity(intent);
                    }
            	}
            });
            errorDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
            	@Override
            	public void onClick(DialogInterface dialog, int which) {
        			// Starts the main activity without CLEAR_TOP and without finishing, so this
        			// activity stays below it.
        			Intent intent = new Intent(Store.this, IxmeTia.class);
        			startActivity(intent);            		
            	}
            });
            // Dismissing with the back key behaves like the Cancel button.
            errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
        			Intent intent = new Intent(Store.this, IxmeTia.class);
        			startActivity(intent);  
				}
            });
            errorDialog.show();
    	}
	}
}

/*
 * Connects the web page in a WebView with native Android code in both directions. Methods marked
 * @JavascriptInterface are called by page script on a WebView background thread and forward to
 * MainActivity, the web fragment or the Callbacks listener, moving UI work onto the main thread
 * with runOnUiThread or WebView.post. The other public methods push native results back into the
 * page by evaluating named global JavaScript functions such as qrScanComplete or
 * runDownloadReportEvent. Most data and navigation calls cast the fragment's activity to
 * MainActivity, so the fragment must be attached to one.
 */
package com.bralenor.attend.android.services;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.bralenor.attend.android.LocaleManager;
import com.bralenor.attend.android.Utilities.CommonExceptionHandler;
import com.bralenor.attend.android.Utilities.CommonUtil;
import com.bralenor.attend.android.activities.MainActivity;
import com.bralenor.attend.android.fragments.MainActivityFragment;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FrontendInterfaceService
{
	/**
	 * Lets the host start a QR scanner when the page asks; sendQRScanComplete is the method that
	 * passes a scanned value back to the page.
	 */
	public interface Callbacks
	{
		void onQRScannerRequested();
	}

    private Activity mActivity = null;
    private MainActivityFragment mWebFragment = null;
    private WebView mWebView = null;
	private Callbacks callbacksListener = null;
    
    /**
     * A null listener makes scanQR do nothing, and a null web view makes scanQR and changeURL do
     * nothing.
     */
    public FrontendInterfaceService(Activity activity, MainActivityFragment webFragment, WebView webView, Callbacks listener)
    {
        this.mActivity = activity;
        this.mWebFragment = webFragment;
        this.mWebView = webView;
		this.callbacksListener = listener;
    }

    /**
     * JSONObject.quote turns each value into an escaped, double-quoted string literal, so quotes
     * inside the token or id cannot break the script; evaluateJavascript must be called on the UI
     * thread.
     */
    public void sendFireBaseToken(String fireBaseToken,String deviceId) {
        try{
            this.mWebView.evaluateJavascript("javascript: saveFireBaseTokenAndDeviceId(" + JSONObject.quote(fireBaseToken) + ", " + JSONObject.quote(deviceId) + ", 'android')" , null);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Bridge entry for the page; the public method below lets native code send the same
     * information without going through JavaScript.
     */
    @JavascriptInterface
    public void getDeviceInfoForMarkingAttendance(){
        sendDeviceInfoForMarkingAttendance();
    }
    /**
     * Reads the Wi-Fi MAC address and posts the call through runJavaScriptInWebView, because this
     * can run on the bridge thread; any exception is only printed, and the page gets no reply.
     */
    public void sendDeviceInfoForMarkingAttendance() {
        try{
            WifiManager manager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            String address = info.getMacAddress();
            runJavaScriptInWebView("javascript: sendDeviceInfoForMarkingAttendance('" + address + "')");
            Log.e("deviceInfo",address);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Bridge calls arrive off the main thread, so the listener is invoked inside runOnUiThread.
     */
    @JavascriptInterface
    public void scanQR() 
    {
    	if (this.callbacksListener != null) {
			 if (this.mWebView != null) {
			     try {
					this.mActivity.runOnUiThread(new Runnable() {
	        			@Override
	            		public void run()
	            		{
							FrontendInterfaceService.this.callbacksListener.onQRScannerRequested();
			 			}
					});
        		} catch (Exception ex) {
            		// Log the exception.
            		CommonExceptionHandler.handleException(ex);
        		}
      		}
    	}
    }

	/**
	 * The url is final so the Runnable can capture it; loading happens in the fragment on the UI
	 * thread.
	 */
	@JavascriptInterface
	public void changeURL(final String url)
	{
		if (this.mWebView != null) {
			 try {
				this.mActivity.runOnUiThread(new Runnable() {
		    			@Override
		    			public void run()
		    			{
		    				mWebFragment.loadUrl(url);
		     			}
				});
			} catch (Exception ex) {
		    		// Log the exception.
		    		CommonExceptionHandler.handleException(ex);
		  		}
		}
	}

    /**
     * Single quotes are removed before quoting, so "a'b" becomes "ab" and is passed as the literal
     * "ab"; a null url throws inside the try and is only printed.
     */
    public void sendQRScanComplete(String url)
    {
        try
        {
            url  = url.replaceAll("'", "");

            this.mWebView.evaluateJavascript("javascript: qrScanComplete(" + JSONObject.quote(url) + ")" , null);
        }

        catch(Exception e) 
        {
            e.printStackTrace();
        }
    }
    
    
    
    /**
     * Change Profile picture function responder
     */
    public void clickChangeProfilePicture()
    {
        try
        {
            this.mWebView.evaluateJavascript("javascript: clickChangeProfilePicture()" , null);
        }

        catch(Exception e) 
        {
            e.printStackTrace();
        }
    }



    /**
     * returnFunction is passed as a plain string, so the page receives the name of its callback
     * rather than a function.
     */
    public void showAlert(String title, String alertBody, String returnFunction)
    {
        try
        {
            this.mWebView.evaluateJavascript("javascript: showGlobalAlert(" + JSONObject.quote(title) + ", " + JSONObject.quote(alertBody) + ", " + JSONObject.quote(returnFunction) + ")" , null);
        }

        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Expects JSON like {"filename":"r.pdf","blob":"..."}; a missing key or bad JSON throws, and
     * the page is told through runDownloadReportEvent("error").
     */
    @JavascriptInterface
    public void saveBlobDroid(String blobDataToDecode)   {
        try
        {
            JSONObject blobData = new JSONObject(blobDataToDecode);
            String downloadFileName = blobData.getString("filename");
            String blobDataRaw = blobData.getString("blob");
            this.mWebFragment.saveFileAndView(blobDataRaw, downloadFileName);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            runDownloadReportEvent("error");
        }
    }

    /**
     * post queues the script on the UI thread, so this can be called from the bridge thread or any
     * other thread.
     */
    private void runJavaScriptInWebView(final String javaScript) {
        this.mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(javaScript, null);
            }
        });
    }


    public void runDownloadReportEvent(String returnValue)   {
        runJavaScriptInWebView("javascript: runDownloadReportEvent(" + JSONObject.quote(returnValue) + ")");
    }
    
    /**
     * putOpt skips null values, so a null argument leaves that key out of the object, and the
     * object's JSON text is inserted directly as a JavaScript object literal.
     */
    public void sendMediaPhotoLibChosen(String data, String fileName, String mimeType, String type) throws JSONException {
        JSONObject obj = new JSONObject();
        
        obj.putOpt("data", data);
        obj.putOpt("fileName", fileName);
        obj.putOpt("mimeType", mimeType);
        obj.putOpt("type", type);

        runJavaScriptInWebView("javascript: androidPhotouploadCallback(" + obj + ")");
    }

    /**
     * A null or empty key returns null without touching the activity, and any failure, such as a
     * detached fragment, also returns null.
     */
    @JavascriptInterface
    public String getData(String key)
    {
    	try
    	{
    		//Check if we have an input value;
    		if(CommonUtil.isNullOrEmpty(key))
    		{
    			return(null);
    		}
    		
    		return (((MainActivity)mWebFragment.getActivity()).getData(key));
    	}
    	catch(Exception e)
    	{
    		//Log the exception we have encountered.
    		CommonExceptionHandler.handleException(e);

    		return(null);
    	}
    }

    
    /**
     * An empty value is rejected with false, so removeData is the way to clear a key; value is
     * passed before key to MainActivity.setData.
     */
    @JavascriptInterface
    public boolean setData(String key, String value)
    {
    	try
    	{
    		//Check if we have data to be saved or not.
    		if(CommonUtil.isNullOrEmpty(key) || CommonUtil.isNullOrEmpty(value))
    		{
    			return(false);
    		}
    		
    		//All is well, set the data.
    		return (((MainActivity)mWebFragment.getActivity()).setData(value, key));
    	}
    	catch(Exception e)
    	{
    		//Log the exception we have encountered.
    		CommonExceptionHandler.handleException(e);

    		return(false);
    	}
    }

    /**
     * Returns false for a null or empty key or on any exception; otherwise returns MainActivity's
     * result.
     */
    @JavascriptInterface
    public boolean removeData(String key)
    {
    	try
    	{
    		//Check if we have a key or not.
    		if(CommonUtil.isNullOrEmpty(key))
    		{
    			return(false);
    		}
    		
    		return (((MainActivity)mWebFragment.getActivity()).removeData(key));
    	}
    	catch(Exception e)
    	{
    		//Log the exception we have encountered.
    		CommonExceptionHandler.handleException(e);

    		return(false);
    	}
    }

    @JavascriptInterface
    public void openExternalURL(String url)
    {
		((MainActivity) mWebFragment.getActivity()).openExternalURL(url);
    }

	@JavascriptInterface
    public void openEmail(String email)
    {
		((MainActivity) mWebFragment.getActivity()).openEmail(email);
    }

    @JavascriptInterface
    public void openDialPad(String phoneNumber) {
        ((MainActivity)mWebFragment.getActivity()).openDialPad(phoneNumber);
    }
    
    /**
     * "label" is only the clip's description; textToCopy is what gets pasted.
     */
    @JavascriptInterface
	public void copyToClipBoard(String textToCopy) {
		try {
			ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE); 
			ClipData clip = ClipData.newPlainText("label", textToCopy);
			clipboard.setPrimaryClip(clip);
		} catch(Exception e) {
			//Log the exception we have encountered.
			CommonExceptionHandler.handleException(e);
		}
	}
	

	@JavascriptInterface
    public void photoLibrary(String type) {
        ((MainActivity)mWebFragment.getActivity()).openFilePicker(type);
    }
    
    /**
     * After the activity applies the language, the current page is reloaded on the UI thread; the
     * reload happens whatever value reload has.
     */
    @JavascriptInterface
    public void setLanguage(String language, boolean reload) {
        ((MainActivity)mWebFragment.getActivity()).setLanguage(language, reload);  
        //load into web view
        
         this.mWebView.post(new Runnable() {
    		@Override
    		public void run() {
        		mWebView.loadUrl(mWebView.getUrl());
    		}
		});        
    }
	
	
    /**
     * Acts only when no language is stored under "Locale.Helper.Selected.Language"; if one is
     * stored, nothing is sent to the page.
     */
    public void sendLocaleSetting() {

		try {
			//Get the language from local Storage.
			String localeSetting = ((MainActivity)mWebFragment.getActivity()).getData("Locale.Helper.Selected.Language");

			// Covers both a missing and an empty stored value; a device language of "es" selects
			// "es", and any other, such as "fr", selects "en".
			if(localeSetting == null || localeSetting.length() == 0) {

				//If the language is not saved in local storage then check the default language. 
				//Check if the device locale is supported.
					Locale defaultLocale = Locale.getDefault();
					String deviceLanguage = defaultLocale.getLanguage();
					localeSetting = "en";
					if (deviceLanguage.equals("es")) {
						localeSetting = "es";
					}

				// The chosen locale is applied to the activity before the page is told, and it is
				// not written back to storage here, so the check runs again on the next call.
				LocaleManager.setLocale(mWebFragment.getActivity(), localeSetting);
				this.mWebView.evaluateJavascript("javascript: selectedLang('" + localeSetting + "')" , null);
				Log.e("defaultLanguage: ",localeSetting);
            }
		} catch(Exception e) {
			//Log the exception we have encountered.
			CommonExceptionHandler.handleException(e);
		}
    }
}

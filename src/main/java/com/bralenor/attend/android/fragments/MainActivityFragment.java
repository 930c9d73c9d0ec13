/*
 * Shows the web front end in a WebView that is built once and then reused each time the fragment's
 * view is created again. The WebView gets a JavaScript bridge named "Android", a client that sends
 * the stored push token, the device id and the locale to the page after each load, and a download
 * listener that passes links to DownloadTask. The fragment starts QR scans and file picks on the
 * hosting activity with request codes 201 and 202. onActivityResult turns their results into
 * bridge calls that reach the page. saveFileAndView writes Base64 data from the page into
 * Downloads and then opens it.
 */
package com.bralenor.attend.android.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bralenor.attend.android.R;
import com.bralenor.attend.android.Utilities.CommonExceptionHandler;
import com.bralenor.attend.android.Utilities.DownloadTask;
import com.bralenor.attend.android.activities.MainActivity;
import com.bralenor.attend.android.activities.QRScannerActivity;
import com.bralenor.attend.android.services.FrontendInterfaceService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The web screen: the front end in a WebView, with the JavaScript bridge registered as "Android"
 */
public class MainActivityFragment extends Fragment implements FrontendInterfaceService.Callbacks {

    /**
     * Each request code picks the branch of onActivityResult that handles its result. The activity
     * is what calls startActivityForResult.
     */
    static final int QR_SCAN_REQUEST_CODE = 201;
    static final int FILE_CHOOSER_REQUEST_CODE = 202;

    //  Created once and kept, so coming back from another screen shows the same page
    WebView webView;
    FrontendInterfaceService frontendInterfaceService;
    /**
     * Set by openFileChooser, so that the chosen file goes back to the page together with the type
     * the page asked for.
     */
    String fileChooserAcceptType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assumes the host is MainActivity. The action bar is hidden so that the page fills the
        // screen.
        final MainActivity activity = (MainActivity) getActivity();
        activity.getSupportActionBar().hide();

        // Only the first call inflates and sets up the view. Later calls return the same WebView,
        // so the loaded page and its history are kept.
        if (webView == null) {
            webView = (WebView) inflater.inflate(R.layout.fragment_main, container, false);
            WebSettings settings = webView.getSettings();
            // The page needs JavaScript to reach the bridge, and DOM storage gives it localStorage
            // and sessionStorage.
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);

            // The fragment is passed twice: once as the host fragment and once as the Callbacks
            // listener that receives onQRScannerRequested.
            frontendInterfaceService = new FrontendInterfaceService(activity, this, webView, this);
            webView.addJavascriptInterface(frontendInterfaceService, "Android");

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // A load can finish after the fragment has left its activity. getActivity()
                    // then returns null and nothing is sent.
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity == null)
                        return;

                    String token = mainActivity.getData("FCMToken");
                    String deviceId = mainActivity.getData("DeviceId");
                    // The token is sent only if one is stored, and the device id goes with it even
                    // when it is null. The locale is sent after every load.
                    if (token != null)
                        frontendInterfaceService.sendFireBaseToken(token, deviceId);
                    frontendInterfaceService.sendLocaleSetting();
                }
            });

            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    // The file name is guessed from the URL, the content disposition and the MIME
                    // type.
                    String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    // The notification id is the current milliseconds mod 100000, so it lies
                    // between 0 and 99999. For example, a clock ending in 12345 gives id 12345.
                    // Two downloads started exactly 100 seconds apart get the same id.
                    new DownloadTask(getActivity(), fileName, null, (int) (System.currentTimeMillis() % 100000)).execute(url);
                }
            });

            loadUrl(activity.getStartUrl());
        }

        return webView;
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Goes back in the web history while it can; true when there is no page to go back to
     */
    public boolean canExitAppOnBackPressed() {
        // Returns false after stepping back, so the caller keeps the app open. True means the
        // history has no earlier page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return false;
        }
        return true;
    }

    @Override
    public void onQRScannerRequested() {
        getActivity().startActivityForResult(new Intent(getActivity(), QRScannerActivity.class), QR_SCAN_REQUEST_CODE);
    }

    public void openFileChooser(String acceptType) {
        fileChooserAcceptType = acceptType;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(acceptType);
        getActivity().startActivityForResult(Intent.createChooser(intent, null), FILE_CHOOSER_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or empty result is ignored for both request codes.
        if (resultCode != Activity.RESULT_OK || data == null)
            return;

        try {
            // A scan whose isSuccess extra is false, or missing, sends nothing to the page.
            if (requestCode == QR_SCAN_REQUEST_CODE && data.getBooleanExtra("isSuccess", false)) {
                frontendInterfaceService.sendQRScanComplete(data.getStringExtra("metadata"));
            } else if (requestCode == FILE_CHOOSER_REQUEST_CODE && data.getData() != null) {
                Uri uri = data.getData();
                ContentResolver resolver = getActivity().getContentResolver();
                // The last path segment is the fallback name when the provider gives no display
                // name. The cursor is closed either way.
                String fileName = uri.getLastPathSegment();
                Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst())
                        fileName = cursor.getString(0);
                    cursor.close();
                }

                InputStream input = resolver.openInputStream(uri);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The whole file is read into memory in 4096-byte chunks before it is encoded.
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1)
                    bytes.write(buffer, 0, count);
                input.close();

                // NO_WRAP keeps the Base64 text on one line, with no line breaks.
                frontendInterfaceService.sendMediaPhotoLibChosen(Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP),
                        fileName, resolver.getType(uri), fileChooserAcceptType);
            }
        } catch (Exception ex) {
            // A failure while querying or reading is passed to the handler, and nothing reaches
            // the page.
            CommonExceptionHandler.handleException(ex);
        }
    }

    /**
     * Writes the decoded file to Downloads, then shows a PDF in the app and other files in a viewer
     */
    public void saveFileAndView(String base64Data, String fileName) throws IOException {
        // fileName comes from the page. The file is written only if
        // DownloadTask.isInDownloadsDirectory accepts the resolved path; otherwise IOException is
        // thrown.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
        if (!DownloadTask.isInDownloadsDirectory(file))
            throw new IOException("Invalid target file " + fileName);
        file.getParentFile().mkdirs();
        // false means an existing file with the same name is overwritten, not appended to.
        FileOutputStream output = new FileOutputStream(file, false);
        try {
            output.write(Base64.decode(base64Data, Base64.DEFAULT));
        } finally {
            output.close();
        }

        MainActivity activity = (MainActivity) getActivity();
        // A content URI under the app's ".provider" authority lets other apps read the file once
        // read permission is granted.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
        // Takes the text after the last dot, in lower case, so "Report.PDF" gives "pdf". A name
        // with no dot gives the whole name.
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();

        if (extension.equals("pdf")) {
            activity.navigateTo(new PDFFragment(uri), true);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // An unknown extension gives a null MIME type.
            intent.setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        }
    }
}

/*
 * Hosts the app's web screen and the device features it calls on. onCreate applies a saved or
 * supported device language and shows a splash image for four seconds. It then puts a
 * MainActivityFragment in the container, requests camera, location and storage permissions, and on
 * first launch starts a Branch session that may load a referred page. currentFragment is the
 * shared state: deep links, Branch results, activity results, file picking and Back all cast it to
 * MainActivityFragment, so these paths act only after navigateTo has set it. The key-value helpers
 * wrap the default SharedPreferences, which hold the language, server URL, push token and device
 * id.
 */
package com.bralenor.attend.android.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bralenor.attend.android.LocaleManager;
import com.bralenor.attend.android.R;
import com.bralenor.attend.android.Utilities.CommonExceptionHandler;
import com.bralenor.attend.android.Utilities.CommonUtil;
import com.bralenor.attend.android.Utilities.LanguageManager;
import com.bralenor.attend.android.fragments.MainActivityFragment;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.net.URL;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code matched in onRequestPermissionsResult; results carrying any other code never
     * reach permissionRequestCallbacks.
     */
    int PERMISSIONS_REQUEST_CODE = 111;
    /**
     * Callback of the latest grantRequiredPermissions call; each call replaces it, and null means
     * the results are ignored.
     */
    PermissionRequestCallbacks permissionRequestCallbacks;
    /**
     * Fragment shown in activityContainer; set by navigateTo and refreshed by the back-stack
     * listener, never reset to null once set.
     */
    Fragment currentFragment = null;
    Toolbar toolbar;

    /**
     * initBranch retries after an error until branchInitCounter reaches this value, so one launch
     * makes at most three session attempts.
     */
    private static final int MAX_TRIES_BRANCH = 3;
    /**
     * Counts initBranch calls; the 4-second check in checkBranchInit hides the loader only while
     * this is still 1, meaning no retry has started.
     */
    private int branchInitCounter = 0;

    /**
     * One dialog reused across Branch attempts, so repeated showLoaderForBranch calls never stack
     * dialogs.
     */
    ProgressDialog mProgress = null;

    Uri initialUri=null;
    /**
     * Set by openFilePicker so the next onActivityResult also passes its result to the superclass;
     * cleared there.
     */
    Boolean localPickerOpened = false;
    /**
     * True while the splash is up; createViews requests permissions only in that state, and
     * onResume skips createViews while it is true.
     */
    Boolean isSplashCalled = false;
    /**
     * Kept so onDestroy can cancel a splash that has not fired yet.
     */
    Timer appSplashTimer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().hide();

        initialUri = getIntent().getData();
        isSplashCalled = true;

        // A saved language wins; only when none is saved does the device language go through
        // LanguageManager.isLangSupported, whose result is used as given.
        String language= getData("Locale.Helper.Selected.Language");
        //  If lang not available, check for lang support
        if (language == null || language.length() == 0) {
            language = LanguageManager.isLangSupported(Locale.getDefault().getLanguage());
        }

        Locale myLocale = new Locale(language);
        // The locale is applied both as the JVM default and to the base context's resources, so
        // strings resolve in it before any view is built.
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;

        LocaleManager.setLocale(getApplicationContext(), language);
        //  Save chosen language
        setData(language, "Locale.Helper.Selected.Language");

        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

         // Everything after the splash waits for this callback, which runs only when loadSplash
         // decoded the image and its timer fired.
         loadSplash(new SplashFinish() {
             @Override
             public void onFinishCallback() {
                 MainActivity.this.runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                         // createViews runs while isSplashCalled is still true, so this first pass
                         // requests permissions; the flag is cleared only afterwards.
                         createViews();
                         isSplashCalled = false;
                         // Keeps currentFragment in step after popBackStack; if the container is
                         // empty the previous value is kept.
                         getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                             @Override
                             public void onBackStackChanged() {
                                 Fragment currFragment = getSupportFragmentManager().findFragmentById(R.id.activityContainer);
                                 if (currFragment != null)
                                     currentFragment = currFragment;
                             }
                         });


                         //  Check for branch initialization
                         checkBranchInit();

                     }
                 });
             }
         });
    }

    /**
     * Adds the web fragment only when none is set, without a back-stack entry, so Back cannot pop
     * to an empty container. The permission request passes a null callback, so
     * onRequestPermissionsResult ignores its outcome.
     */
    private void createViews() {

        //  If currentFragment is not set, set to main activity fragment
        if (currentFragment == null) {

            //  Show web view
            navigateTo(new MainActivityFragment(), false);

            //  Grant required permissions
            //  Check for Splash loading
            if (isSplashCalled)
                grantRequiredPermissions(
                        null,
                        Manifest.permission.CAMERA,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    public boolean loadSplash(final SplashFinish caller) {
        // The drawable is picked by the orientation at call time; the splash does not switch if
        // the device rotates while it shows.
        int splashImage = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ?
                R.drawable.splash_image_landscape:
                R.drawable.splash_image;

        // A failed decode returns false before any view or timer exists, so the caller's callback
        // never runs.
        Bitmap src = BitmapFactory.decodeResource(getResources(), splashImage);

        //  If splash image is not found, exit
        if (src == null)
            return false;

        final ImageView imageView = new ImageView(this);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageBitmap(src);
        // The image is laid over the inflated layout at full size and centre-cropped, and is only
        // hidden, not removed, when the timer fires.
        addContentView(imageView, rlp);

        final TimerTask splashTimerTask = new TimerTask() {
            @Override
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setVisibility(View.GONE);
                        caller.onFinishCallback();
                    }
                });
            }
        };

        // Timer runs its task on a background thread, which is why the task hops back with
        // runOnUiThread before touching views.
        appSplashTimer = new Timer();
        appSplashTimer.schedule(splashTimerTask, 4000L);

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On every resume the Firebase instance token and ANDROID_ID are stored under "FCMToken"
        // and "DeviceId"; the listener is tied to this activity, so it is dropped when the
        // activity stops.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener( this, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = pref.edit();
                        String mToken = instanceIdResult.getToken();
                        String myAndroidDeviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                        editor.putString("FCMToken",mToken);
                        editor.putString("DeviceId",myAndroidDeviceId);
                        editor.apply();
                    }
                }) ;

        // The intent's data serves as a pending deep link; onNewIntent swaps in the new intent, so
        // a link arriving while the app runs is read here.
        Uri deepLinkUri=getIntent().getData();
        if(deepLinkUri!=null){
            // returnURL strips the app's own scheme prefix so the rest can be checked as an
            // ordinary web address.
            final String finalURL = returnURL(deepLinkUri.toString());
            // Only http or https links whose host matches the start URL's host are loaded, and
            // only once a fragment exists; otherwise the data stays on the intent.
            if (currentFragment!= null && isServerUrl(finalURL)) {
                Handler handler = new Handler();
                // After 3000 ms the page is loaded and the intent data cleared, so the same link
                // is not loaded again on the next resume.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        ((MainActivityFragment) currentFragment).loadUrl(finalURL);
                        getIntent().setData(null);
                    }
                }, 3000);
            }
        } else {
            // Covers a resume without a link after the splash has finished but before any fragment
            // is set.
            if (isSplashCalled == false && currentFragment==null) {
                createViews();
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //  The splash must not call back into a destroyed activity
        if (appSplashTimer != null)
            appSplashTimer.cancel();
    }

    /**
     * Stops at the first permission not granted; a null or empty list counts as all granted.
     */
    public boolean hasPermissions(String... permissions) {
        boolean hasPermissions = true;

        if (permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    hasPermissions = false;
                    break;
                }
            }
        }

        //  If all permissions are granted
        return hasPermissions;
    }

    public void grantRequiredPermissions(PermissionRequestCallbacks callback, String ...permissions) {

        // Stored before requesting so the system's answer can be routed to it; when everything is
        // already held the callback runs at once and no dialog appears.
        this.permissionRequestCallbacks = callback;

        //  If the required permissions are not granted, ask for permission
        if (!hasPermissions(permissions))
            ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST_CODE);
        else {
            //  If permission is already granted, process next operation
            if (callback != null)
                callback.onPermissionRequestPartiallyOrFullySucceeded();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Example: CAMERA granted and location denied gives grantResults {GRANTED, DENIED}, so the
        // partial-success callback runs; an empty array, as from an interrupted request, gives the
        // failure callback.
        if (requestCode == PERMISSIONS_REQUEST_CODE && this.permissionRequestCallbacks != null) {

            boolean isAnyPermissionGranted = false;

            //  If even 1 variable is granted, let script be executed
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_DENIED)
                    isAnyPermissionGranted = true;
            }

            if (isAnyPermissionGranted) {
                this.permissionRequestCallbacks.onPermissionRequestPartiallyOrFullySucceeded();
            }
            else {
                this.permissionRequestCallbacks.onPermissionRequestCompletelyFailed();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // The superclass sees the result only after openFilePicker; the fragment receives
            // every result, but only when currentFragment is exactly MainActivityFragment, not a
            // subclass. Any exception is printed and swallowed.
            if (localPickerOpened) {
                super.onActivityResult(requestCode, resultCode, data);
                localPickerOpened = false;
            }

            //  Forward the result to the web view fragment
            if (currentFragment != null && currentFragment.getClass() == MainActivityFragment.class) {
                currentFragment.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called once, on the UI thread, when the splash timer fires.
     */
    public interface SplashFinish {
        public void onFinishCallback();
    }

    /**
     * Two outcomes: at least one permission granted, or none.
     */
    public interface PermissionRequestCallbacks {
        public void onPermissionRequestPartiallyOrFullySucceeded();
        public void onPermissionRequestCompletelyFailed();
    }

    @Override
    public void onBackPressed() {

            // Dialog texts are looked up in the stored language, not the current resource
            // configuration.
            String currLanguage = getData("Locale.Helper.Selected.Language");
            Locale currentLocale = new Locale(currLanguage);
            String backPressedMsg = CommonUtil.getLocaleStringResource(currentLocale, R.string.back_pressed_message_prescreen, this);

            // The exit prompt appears only with no fragment or when the web fragment allows exit;
            // otherwise this method returns without calling the superclass, so Back does nothing
            // here.
            if (currentFragment == null || (currentFragment.getClass() == MainActivityFragment.class && ((MainActivityFragment) currentFragment).canExitAppOnBackPressed())) {
                new AlertDialog.Builder(this)
                        .setTitle(CommonUtil.getLocaleStringResource(currentLocale, R.string.exit_app_message, this))
                        .setMessage(backPressedMsg)
                        .setPositiveButton(CommonUtil.getLocaleStringResource(currentLocale, R.string.yes, this), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming runs the default Back handling, which pops the back
                                // stack or finishes the activity.
                                MainActivity.super.onBackPressed();
                            }
                        }).setNegativeButton(CommonUtil.getLocaleStringResource(currentLocale, R.string.no, this), null).show(); } }

    /**
     * Posted to the UI thread so any thread may call it. The fragment replaces the container's
     * content, and with inBackstack the entry is named by its simple class name. currentFragment
     * changes only if commit does not throw, though the commit itself is carried out later.
     */
    public void navigateTo(final Fragment fragment, final boolean inBackstack) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                FragmentManager manager = getSupportFragmentManager();
                if (manager != null) {
                    try {
                        FragmentTransaction transaction = manager.beginTransaction();

                        if (inBackstack)
                            transaction.replace(R.id.activityContainer, fragment).addToBackStack(fragment.getClass().getSimpleName()).commit();
                        else
                            transaction.replace(R.id.activityContainer, fragment).commit();

                        currentFragment = fragment;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    //  The action bar's Up arrow, shown on the PDF screen, returns to the previous screen
    @Override
    public boolean onSupportNavigateUp() {
        navigateBack();
        return true;
    }

    /**
     * Pops one back-stack entry asynchronously; with an empty stack nothing happens.
     * currentFragment is then updated by the listener added in onCreate.
     */
    public void navigateBack() {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                FragmentManager manager = getSupportFragmentManager();
                if (manager != null) {
                    try {
                        manager.popBackStack();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * The marker key lives in its own preferences file and is written with a synchronous commit,
     * so Branch is initialised only on the first launch after install or data clear.
     */
    public void checkBranchInit(){
        //check first launch of app
        SharedPreferences data = getSharedPreferences("isFirstInstallD", MODE_PRIVATE);
        boolean hasLaunchedBefore=true;
        if(!data.contains("isFirstInstall")) {
            SharedPreferences.Editor editor = data.edit();
            editor.putBoolean("isFirstInstall", true);
            hasLaunchedBefore=false;
            editor.commit();
        }

        if(!hasLaunchedBefore){ //If app is launched first time, then initialise branch
            initBranch();
            //Show the loader for few seconds and then hide it, in case of no/weak connectivity.
            Handler handler = new Handler();
            // A 4-second fallback hides the loader if the first attempt is still pending; once a
            // retry has raised branchInitCounter, the loader stays until a callback hides it.
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (branchInitCounter == 1)
                        hideLoaderForBranch();
                }
            }, 4000);
        }
    }

    /**
     * Creates the dialog lazily, bound to the given context, and returns early if it already
     * shows; it cannot be cancelled, so the user waits for Branch or the fallback.
     */
    protected void showLoaderForBranch(Context context) {
        if (mProgress == null){
            mProgress = new ProgressDialog(context);
        }

        if (mProgress.isShowing()) return;
        //  Set title, text, id
        Locale currentLocale = LocaleManager.getCurrentLocale(this);

        mProgress.setTitle(CommonUtil.getLocaleStringResource(currentLocale, R.string.spinner_title_wait,context));
        mProgress.setMessage(CommonUtil.getLocaleStringResource(currentLocale,R.string.spinner_page_loading,context));
        mProgress.setIndeterminate(true);
        mProgress.setCancelable(false);
        mProgress.show();
    }

    protected void hideLoaderForBranch() {
        if (mProgress != null && mProgress.isShowing()) mProgress.dismiss();
    }

    // this method is called when launch mode of activity this -> "singleTop"
    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes the new link visible to getIntent in onResume, which runs after this.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        super.onNewIntent(intent);        //you must
        this.setIntent(intent);
        // if this is called then we know app is already loaded / showing, so no need to do something there.
    }

    // <editor-fold defaultstate="collapsed" desc="Branch.io Initialization">
    private void initBranch() {
        // Incremented before the null check, so an attempt counts even when no Branch instance is
        // returned.
        branchInitCounter++;

        Branch branch = Branch.getInstance(getApplicationContext());

        //  Branch is null and initialization is discontinued
        if (branch == null)
            return;

        //  Show loader before branch starts execution of code
        showLoaderForBranch(MainActivity.this);
        // 15000 ms network timeout for each attempt.
        branch.setNetworkTimeout(15000);
        // Uses the current intent data and this activity for the session.
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    //Hide the loader even if deep link is not clicked and without checking the deep link content.
                    hideLoaderForBranch();
                    // params are the deep linked params associated with the link that the user clicked before showing up
                    // params will be empty if no data found

                    //Proceed only If user has clicked on branch link
                    boolean isLinkClicked = false;

                    try {
                        // A missing flag throws JSONException and leaves isLinkClicked false, so
                        // no page is loaded.
                        isLinkClicked = referringParams.getBoolean("+clicked_branch_link");
                    } catch (JSONException e) {
                    }

                    if (isLinkClicked) {
                        String url = referringParams.toString();

                        try {
                            String pathToLoad = "";

                            try {
                                // "+referrer" is preferred; if it is absent, "deeplink_path" is
                                // read, and if that is absent too the JSONException goes to
                                // CommonExceptionHandler.
                                pathToLoad = referringParams.getString("+referrer");
                            } catch (Exception ex) {
                                pathToLoad = referringParams.getString("deeplink_path");
                            }


                            if (currentFragment != null) {
                                // The link's scheme and authority become the stored serverUrl,
                                // which getStartUrl and isServerUrl then use; a malformed link
                                // throws and is only printed.
                                String serverUrl = getDomainName(pathToLoad);
                                setData(serverUrl, "serverUrl");
                                ((MainActivityFragment) currentFragment).loadUrl(pathToLoad);
                            }
                        } catch (JSONException e) {
                            CommonExceptionHandler.handleException(e);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if(url!=null){
                            if(url.length()>0){

                            }
                        }
                    }
                } else {

                    // Retry trace: attempt 1 fails (counter 1) and calls initBranch again (counter
                    // 2); that fails and calls it once more (counter 3); a third failure hides the
                    // loader and stops.
                    if (branchInitCounter == MAX_TRIES_BRANCH)
                        hideLoaderForBranch();
                    else
                        initBranch();
                }
            }
        }, this.getIntent().getData(), MainActivity.this);
    }
    // </editor-fold>


    protected String returnURL(String deepLinkUrl) {
        // Removes every occurrence of the app's scheme prefix; a string without it is returned
        // unchanged.
        return deepLinkUrl.replace("com.bralenor.prescreen1.android://","");
    }

    //  The page the web screen starts on: the saved server, else the built-in one
    public String getStartUrl() {
        // An empty or missing saved server falls back to the R.string.server_url resource.
        String serverUrl = getData("serverUrl");
        return CommonUtil.isNullOrEmpty(serverUrl) ? getString(R.string.server_url) : serverUrl;
    }

    //  A link may open only a web page of the app's own server, the one the web screen starts on
    protected boolean isServerUrl(String url) {
        // Hosts are compared case-insensitively; ports and paths are not compared. A mailto or tel
        // link has no host, or the wrong scheme, and returns false.
        Uri server = Uri.parse(getStartUrl());
        Uri link = Uri.parse(url);
        return ("http".equalsIgnoreCase(link.getScheme()) || "https".equalsIgnoreCase(link.getScheme()))
                && link.getHost() != null && link.getHost().equalsIgnoreCase(server.getHost());
    }

    /**
     * A null or empty value or key is not stored and returns false; apply writes to disk
     * asynchronously.
     */
    public boolean setData(String data, String key) {
        try {
            if (!CommonUtil.isNullOrEmpty(data) && !CommonUtil.isNullOrEmpty(key)) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = settings.edit();

                editor.putString(key, data);
                editor.apply();

                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Returns null for a missing key, an empty key or any exception.
     */
    public String getData(String key) {
        try {
            if (!CommonUtil.isNullOrEmpty(key)) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                return settings.getString(key, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Uses a synchronous commit, so the key is gone from disk when this returns true.
     */
    public boolean removeData(String key) {
        try {
            if (!CommonUtil.isNullOrEmpty(key)) {

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                settings.edit().remove(key).commit();

                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    public boolean hasData(String key) {
        try {
            if (!CommonUtil.isNullOrEmpty(key)) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                return settings.contains(key);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * With no app able to handle the intent, startActivity throws and a toast with the
     * browser_not_available text is shown instead.
     */
    public void openExternalURL(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(i);
        } catch (Exception ex) {
            Toast.makeText(this, CommonUtil.getLocaleStringResource(LocaleManager.getCurrentLocale(this), R.string.browser_not_available, this), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Without a fragment nothing opens and the flag stays false.
     */
    public void openFilePicker(String acceptType) {
        if (currentFragment != null) {
            ((MainActivityFragment) currentFragment).openFileChooser(acceptType);
            localPickerOpened = true;
        }
    }

    /**
     * The address string becomes the data Uri as given and is also put in EXTRA_EMAIL.
     */
    public void openEmail(String address) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse(address));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, address);

        try {
            startActivity(emailIntent);
        } catch (Exception ex) {
            Toast.makeText(this, CommonUtil.getLocaleStringResource(LocaleManager.getCurrentLocale(this), R.string.browser_not_available, this), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The number string becomes the data Uri exactly as passed; the dialer opens but no call is
     * placed.
     */
    public void openDialPad(String number) {
        Intent i = new Intent(Intent.ACTION_DIAL);
        i.setData(Uri.parse(number));

        try {
            startActivity(i);
        } catch (Exception ex) {
            Toast.makeText(this, CommonUtil.getLocaleStringResource(LocaleManager.getCurrentLocale(this), R.string.browser_not_available, this), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies and stores the language, then waits 100 ms. With isAutoChange the activity finishes
     * and restarts with its own intent, rerunning onCreate and the splash in the new language. An
     * empty language or any exception returns false.
     */
    public boolean setLanguage(String lang, final boolean isAutoChange) {
        try {
            if (lang != null && !lang.isEmpty()) {

                LocaleManager.setLocale(this, lang);

                setData(lang, "Locale.Helper.Selected.Language");
                Thread.sleep(100);

                if (!isAutoChange)
                    return true;

                //  If lang auto change required, recreate the app
                //  Don't setContentView() after this.
                finish();
                startActivity(getIntent());

                return true;
            }
        } catch (Exception ex) {
            CommonExceptionHandler.handleException(ex);
        }

        return false;
    }

    protected static String getDomainName(String url) throws Exception {
        URL uri = new URL(url);
        String authority = uri.getAuthority();

        //  Prepend https:// to the authority
        if (authority.toLowerCase().startsWith("https") == false || authority.toLowerCase().startsWith("http") == false)
            authority = "https://" + authority;

        return authority;
    }
}

package com.bralenor.attend.android.Utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bralenor.attend.android.LocaleManager;
import com.bralenor.attend.android.R;

import java.util.Locale;

/**
 * Common functionalities used across the app
 */
public class CommonUtil {

    /**
     * Method to return string value based on the current locale
     *
     * @param locale     The current locale
     * @param id         The id of the string
     * @param appContext The application context
     */

    public static String getLocaleStringResource(Locale locale, int id, Context appContext) {
        String result;

        // From API 17, a copy of the configuration builds a separate context for the requested
        // locale. The app's own resources keep their locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Configuration configuration = new Configuration(appContext.getResources().getConfiguration());
            configuration.setLocale(locale);
            result = appContext.createConfigurationContext(configuration).getText(id).toString();
        } else {
            // Older versions switch the shared Resources locale, read the string, then restore the
            // saved locale. Other lookups in between see the temporary locale.
            Resources resources = appContext.getResources();
            Configuration configuration = resources.getConfiguration();
            Locale savedLocale = configuration.locale;
            configuration.locale = locale;
            resources.updateConfiguration(configuration, null);
            result = resources.getString(id);
            configuration.locale = savedLocale;
            resources.updateConfiguration(configuration, null);
        }

        return result;
    }

    /**
     * Utility method to check null or empty
     */

    public static boolean isNullOrEmpty(String value) {
        // True only for null or ""; a string of spaces is not empty.
        boolean status = false;
        if (value == null || value.length() == 0) {
            status = true;
        }
        return status;
    }


    /**
     * A generic method to show custom toast messages
     *
     * @param message The message to be displayed to the user
     * @param context The activity from which the toast is called
     */
    public static void showCustomToast(int message, Context context) {
        // The message id is resolved in LocaleManager's current locale, not the system locale.
        Toast toast = Toast.makeText(context, CommonUtil.getLocaleStringResource(
                LocaleManager.getCurrentLocale(context), message, context), Toast.LENGTH_SHORT);
        View view = toast.getView();
        view.setBackgroundColor(Color.rgb(20, 100, 142));
        // Applied last, so this drawable replaces the colour set just before.
        view.setBackgroundResource(R.drawable.rounded_corners);
        TextView text = toast.getView().findViewById(android.R.id.message);
        text.setTextColor(Color.WHITE);
        text.setTextSize(13);
        text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        text.setGravity(Gravity.CENTER);
        text.setTypeface(null, Typeface.NORMAL);
        // Width is in pixels, and the toast sits 200 px above the bottom edge.
        text.setWidth(500);
        toast.setGravity(Gravity.BOTTOM, 0, 200);
        toast.show();
    }
}

package com.bralenor.attend.android.Utilities;

import java.util.Arrays;
import java.util.List;

/**
 * To manage application languages
 */
public class LanguageManager {

    /**
     * Supported codes besides the "en" default. Entries must be lowercase to match.
     */
    private static final String[] supportiveExt = new String[]{"es", "ko"};

    /**
     * Method to check whether the language is supported by the app
     */

    public static String isLangSupported(String language) {
        // Falls back to "en" for unlisted codes and for null, where toLowerCase throws and is
        // caught. For example, "KO" gives "ko" and "fr" gives "en".
        String supportLang = "en";
        try {
            language = language.toLowerCase();
            List list = Arrays.asList(supportiveExt);
            boolean isPresent = list.contains(language);
            if (isPresent)
                supportLang = language;
            return supportLang;
        } catch (Exception e) {
            e.printStackTrace();
            return supportLang;
        }
    }
}

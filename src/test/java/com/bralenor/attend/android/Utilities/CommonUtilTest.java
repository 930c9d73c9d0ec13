/*
 * Checks that the custom toast shows the string in the locale set through LocaleManager, on the
 * rounded-corner background, and that LanguageManager maps language codes to supported ones.
 * TextToastShadow gives the toast a view so that its background can be inspected.
 */
package com.bralenor.attend.android.Utilities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.Toast;

import com.bralenor.attend.android.LocaleManager;
import com.bralenor.attend.android.R;
import com.bralenor.attend.android.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.TextToastShadow.class)
public class CommonUtilTest {

    @Test
    public void customToastIsInCurrentLocaleOnRoundedCorners() {
        Context context = RuntimeEnvironment.getApplication();
        // Switching the application's resources to Spanish changes the text the string id resolves
        // to.
        LocaleManager.setLocale(context, "es");
        CommonUtil.showCustomToast(R.string.download_completed, context);

        Toast toast = ShadowToast.getLatestToast();
        assertEquals("Descarga completada", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.rounded_corners, shadowOf(toast.getView().getBackground()).getCreatedFromResId());
    }

    @Test
    public void onlyListedLanguagesAreSupported() {
        // The match ignores case: "KO" gives "ko". An unlisted code or null falls back to "en".
        assertEquals("ko", LanguageManager.isLangSupported("KO"));
        assertEquals("en", LanguageManager.isLangSupported("fr"));
        assertEquals("en", LanguageManager.isLangSupported(null));
    }
}

/*
 * Helpers that turn a base64 logo string into a Bitmap with a fallback, and make web links and
 * phone numbers in a TextView tappable in the primary color.
 */
package ru.jalnezo.simedpatientcommon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.Patterns;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.util.LinkifyCompat;

public class StaticMethods {

    /**
     * Null, empty and "-1" all mean no logo, so the given bitmap is returned; any other string is
     * decoded.
     */
    public static Bitmap getLogo(Bitmap logo, String logo_64) {
        if (logo_64 != null && !logo_64.isEmpty() && !logo_64.equals("-1")) {
            return getLogo(logo_64);
        }
        else{
            return logo;
        }
    }

    public static Bitmap getLogo(String logo_64) {
        if (logo_64 == null) return null;
        // strip a data URI prefix such as "data:image/png;base64,"
        if (logo_64.contains(","))
            logo_64 = logo_64.split(",")[1];
        // Invalid base64 throws IllegalArgumentException, and bytes that are not an image make
        // decodeByteArray return null.
        byte[] decodedBytes = Base64.decode(logo_64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    public static Bitmap getLogo(Context context, int defaultLogo, String logo_64) {
        if (logo_64 != null && !logo_64.isEmpty() && !logo_64.equals("-1")) {
            return getLogo(logo_64);
        }
        else {
            // This decodes the caller's defaultLogo resource.
            return BitmapFactory.decodeResource(context.getResources(), defaultLogo);
        }
    }

    public static void setUiLinkText(TextView uiText, Context context) {
        if (uiText == null || context == null)
            return;
        uiText.setLinkTextColor(ContextCompat.getColor(context, R.color.colorPrimary));

        // Web links go first because the mask-based call clears URL spans already in the text,
        // while the pattern-based phone call keeps them.
        LinkifyCompat.addLinks(uiText, Linkify.WEB_URLS);
        LinkifyCompat.addLinks(uiText, Patterns.PHONE, "tel:",
                Linkify.sPhoneNumberMatchFilter,
                Linkify.sPhoneNumberTransformFilter);

        // Without this movement method the link spans are drawn but taps on them do nothing.
        uiText.setMovementMethod(LinkMovementMethod.getInstance());
    }
}

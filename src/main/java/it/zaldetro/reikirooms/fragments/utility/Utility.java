package it.zaldetro.reikirooms.fragments.utility;

import android.content.Context;
import android.widget.ImageView;

import androidx.core.graphics.ColorUtils;

import com.bumptech.glide.Glide;

import it.zaldetro.reikirooms.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers shared by the fragments: profile pictures, text contrast and times.
 */
public class Utility {

    // Above this luminance black text has a better contrast ratio than white text
    private static final double LIGHT_LUMINANCE = 0.179;

    // Round profile picture; the placeholder shows while loading, on error and for a null or empty url
    public static void setImageProfile(Context context, String url, ImageView imageView) {
        Glide.with(context)
                .load(url)
                .placeholder(R.drawable.placeholder_profile)
                .error(R.drawable.placeholder_profile)
                .circleCrop()
                .into(imageView);
    }

    // Light colors take black text
    public static boolean isColorLight(int color) {
        return ColorUtils.calculateLuminance(color) > LIGHT_LUMINANCE;
    }

    // Dark colors take white text
    public static boolean isColorDark(int color) {
        return !isColorLight(color);
    }

    // Start timestamp in seconds to local "HH:mm"
    public static String getTextTime(long timestamp) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return format.format(new Date(timestamp * 1000));
    }
}

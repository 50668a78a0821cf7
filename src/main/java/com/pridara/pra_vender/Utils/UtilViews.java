package com.pridara.pra_vender.Utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.regex.Matcher;

/**
 * Small view helpers shared by the screens.
 */
public class UtilViews {

    private static final long ANIMATION_DURATION = 300;

    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null && activity.getWindow() != null) {
            view = activity.getWindow().getDecorView();
        }
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Screen size in pixels: x is the width, y the height.
     */
    public static Point getScreenHeightAndWidth(Context context) {
        Point size = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            display.getSize(size);
        } else {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            size.set(metrics.widthPixels, metrics.heightPixels);
        }
        return size;
    }

    /**
     * Colours, in text, every word start that matches filter (ignoring case and accents, as the
     * list filters match with UtilCore.wordsStartWithString) and sets the result on textView.
     */
    public static void doColorSpanForFilteredString(Context context, String text, String filter, TextView textView, int colorRes) {
        if (text == null || textView == null) {
            return;
        }
        SpannableString spannable = new SpannableString(text);
        if (filter != null && filter.length() > 0) {
            try {
                // wordsStartWithString folds case and accents without changing the length of composed
                // text (as views hold it), so its match positions stand for the same characters of text.
                int color = ContextCompat.getColor(context, colorRes);
                Matcher matcher = UtilCore.wordsStartWithString(text, filter);
                while (matcher.find()) {
                    spannable.setSpan(new ForegroundColorSpan(color), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } catch (Exception e) {
                // A filter that is not a valid pattern just leaves the text uncoloured.
            }
        }
        textView.setText(spannable);
    }

    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Fades the view in; it ends VISIBLE.
     */
    public static void animateIn(View view) {
        view.clearAnimation();
        view.setVisibility(View.VISIBLE);
        view.startAnimation(enterAnimation());
    }

    /**
     * Hides the view; it ends GONE. The visibility changes at once (no fade), because callers
     * decide between animateIn and animateOut by reading getVisibility() right away.
     */
    public static void animateOut(View view) {
        view.clearAnimation();
        view.setVisibility(View.GONE);
    }

    public static Animation enterAnimation() {
        return fade(0f, 1f);
    }

    public static Animation exitAnimation() {
        return fade(1f, 0f);
    }

    private static Animation fade(float from, float to) {
        Animation animation = new AlphaAnimation(from, to);
        animation.setDuration(ANIMATION_DURATION);
        animation.setFillAfter(true);
        animation.setInterpolator(new DecelerateInterpolator());
        return animation;
    }
}

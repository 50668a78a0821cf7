/*
 * Static helpers for text matching and accent removal, a private SharedPreferences file of boolean
 * flags, network and GPS checks, decimal-string parsing, money formatting and error reporting.
 * Decimal text always passes through normalizaDecimal first, so both "," and "." are accepted as
 * the separator. getLongFromString turns such text into a count of hundredths, and
 * getDoubleFromLong turns that count back into a double. No state is kept between calls.
 */
package com.pridara.pra_vender.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.crashlytics.android.Crashlytics;
import com.pridara.pra_vender.R;

import java.text.Normalizer;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UtilCore {

  /**
   * The keys are localized preference strings, so the lookup matches only text equal to one of
   * those resources. Any other videoID returns null, and the value is returned exactly as stored,
   * with no URL built around it.
   */
  public static String getTutorialVideoUrl(Context context, String videoID){
    HashMap<String, String> hashMapVideoTutorials = new HashMap<>();

    hashMapVideoTutorials.put(context.getResources().getString(R.string.preferences_video_tutorial_geral), "jGCLXyTmc1o");
    hashMapVideoTutorials.put(context.getResources().getString(R.string.preferences_video_tutorial_catalogo), "gxoYkumGALA");
    hashMapVideoTutorials.put(context.getResources().getString(R.string.preferences_video_tutorial_vendas), "DgKZtNKAd_U");
    hashMapVideoTutorials.put(context.getResources().getString(R.string.preferences_video_tutorial_revendedora), "3jqg2gDMgmA");
    hashMapVideoTutorials.put(context.getResources().getString(R.string.preferences_video_tutorial_entrega), "U9jM_i-9W0k");
    hashMapVideoTutorials.put(context.getResources().getString(R.string.preferences_video_tutorial_pedidos), "qP4rDRDRzpA");
    hashMapVideoTutorials.put(context.getResources().getString(R.string.preferences_video_tutorial_estoque), "PY1fCRq9rKs");
    hashMapVideoTutorials.put(context.getResources().getString(R.string.preferences_video_tutorial_caixa), "i8a9tmchj5M");

    return hashMapVideoTutorials.get(videoID);
  }

  /**
   * Matches filteredText at the start of any word in text, ignoring case and accents; the filter
   * is quoted, so characters like "(" or "." in it match themselves.
   */
  public static Matcher wordsStartWithString(String text, String filteredText) {
    String textToFilter = stripAccents(filteredText.toLowerCase());
    String textToCheck = stripAccents(text.toLowerCase());

    Pattern pattern = Pattern.compile("\\b" + Pattern.quote(textToFilter));
    return pattern.matcher(textToCheck);
  }

  public static String replaceAllNonAlphanumericCharacters(String string) {
    // Also removes accented letters such as "é", because they fall outside a-z; this keeps only
    // ASCII letters, digits and whitespace.
    return string.replaceAll("[^a-zA-Z0-9\\s]", "");
  }

  public static String deAccent(String str) {
    // NFD splits each accented letter into its base letter plus a combining mark, and dropping the
    // marks then gives "ção" → "cao". stripAccents reaches the same result.
    String nfdNormalizedString = Normalizer.normalize(str, Normalizer.Form.NFD);
    Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
    return pattern.matcher(nfdNormalizedString).replaceAll("");
  }

  public static String stripAccents(String s) {
    s = Normalizer.normalize(s, Normalizer.Form.NFD);
    s = s.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
    return s;
  }

  public static void saveEditPreferences(Activity activity, String key, boolean value){
    // Both preference helpers use the same private file, named by a string resource, so a flag
    // saved here is read back by readPreferences.
    SharedPreferences prefs = activity.getSharedPreferences(activity.getResources().getString(R.string.pravender_shared_preferences), Context.MODE_PRIVATE);
    prefs.edit().putBoolean(key, value).apply();
  }

  public static boolean readPreferences(Activity activity, String key){
    SharedPreferences prefs = activity.getSharedPreferences(activity.getResources().getString(R.string.pravender_shared_preferences), Context.MODE_PRIVATE);
    // A key that was never saved reads as false.
    return prefs.getBoolean(key, false);
  }

  public static boolean isNetworkAvailable(Activity context) {
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    // getActiveNetworkInfo returns null when no network is active, which is reported as
    // unavailable.
    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
  }

  public static boolean isGpsAvailable(Activity context) {
    LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
  }

  public static String captitalizeFirstLetter(String string) {
    // Expects at least one character; only the first character changes case, so "aBC" becomes
    // "ABC".
    return string.substring(0, 1).toUpperCase() + string.substring(1);
  }

  public static double getDoubleFromString(String stringValue) {
    return Double.parseDouble(normalizaDecimal(stringValue));
  }

  public static boolean isEmptyString(String text) {
    // Whitespace-only text and the literal word "null", in any case, count as empty along with a
    // real null.
    return (text == null || text.trim().length() <= 0 || text.trim().equalsIgnoreCase("null"));
  }

  public static long getLongFromString(String stringValue) {
    // Multiplying by 10000 and dividing by 100 is multiplying by 100, then rounding, so the result
    // is in hundredths: "12,345" → 12.345 → 1234.5 → 1235 (Math.round rounds half up).
    return Math.round(Double.parseDouble(normalizaDecimal(stringValue)) * 10000 / 100);
  }

  public static String normalizaDecimal(String value)
  {
    String normalized;
    if ((value!=null) && !(value.isEmpty()))
    {
      normalized = value.replace(",", ".");
      // The last separator is taken as the decimal point and every earlier one as a thousands
      // mark. For "1.234,56": commas become dots giving "1.234.56", decimalSize is 2, the digits
      // are "123456", and the result is "1234.56". A separator at index 0, as in ".5", is left
      // alone.
      if (normalized.lastIndexOf(".") > 0) {
        int decimalSize = normalized.length() - normalized.lastIndexOf(".") - 1;
        String digits = normalized.replace(".", "");
        normalized = digits.substring(0, digits.length() - decimalSize) + "." + digits.substring(digits.length() - decimalSize);
      }
    }
    else
    {
      // Null or empty input reads as zero, so the parsing helpers return 0 instead of throwing.
      normalized = "0";
    }
    return normalized;
  }

  public static String formatStringToMoney(String value)
  {
    // Grouping and separator characters follow the device's default locale, and exactly two
    // decimals are always shown.
    NumberFormat formatter = NumberFormat.getNumberInstance();
    formatter.setMinimumFractionDigits(2);
    formatter.setMaximumFractionDigits(2);
    return formatter.format(getDoubleFromString(value));
  }

  public static void crashlyticsLogException(Throwable throwable) {
    throwable.printStackTrace();
    // The stack trace is always printed, but the exception is forwarded to Crashlytics only when
    // an instance exists.
    if (Crashlytics.getInstance() != null) {
      Crashlytics.logException(throwable);
    }
  }

  public static double getDoubleFromLong(long longValue) {
    // The inverse of getLongFromString: 1235 hundredths → 12.35.
    return longValue / 100.0;
  }
}

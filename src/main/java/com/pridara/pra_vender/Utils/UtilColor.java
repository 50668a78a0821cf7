/*
 * Colours an activity from its theme. The toolbar gets the colorPrimary value and the status bar
 * gets colorPrimaryDark, each looked up through the activity's theme by getAttrColor.
 */
package com.pridara.pra_vender.Utils;

import android.app.Activity;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;

import com.pridara.pra_vender.R;

public class UtilColor
{
  public static void setupActivityColor(Activity activity, Toolbar toolbar)
  {
    try
    {
      toolbar.setBackgroundColor(UtilColor.getAttrColor(activity, R.attr.colorPrimary));
      UtilColor.setStatusBarColor(activity, UtilColor.getAttrColor(activity, R.attr.colorPrimaryDark));
    }
    catch (Exception e)
    {
      // If anything fails while colouring, such as a null toolbar, the activity is closed rather
      // than shown partly themed.
      if (activity != null){
        activity.finish();
      }
    }
  }

  public static void setStatusBarColor(Activity activity, int color)
  {
    // Window.setStatusBarColor exists only from API 21, so on older devices the status bar keeps
    // its default colour.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
      activity.getWindow().setStatusBarColor(color);
    }
  }

  public static int getAttrColor(Activity activity, int attrColor)
  {
    TypedValue typedValueColor = new TypedValue();
    activity.getTheme().resolveAttribute(attrColor, typedValueColor, true);
    // With resolveRefs true, a theme reference is followed to its final value, so data holds the
    // colour int itself.
    return typedValueColor.data;
  }

}

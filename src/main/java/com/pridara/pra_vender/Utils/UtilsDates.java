/*
 * Date and time helpers built on SimpleDateFormat and Calendar. The shared sdfDB pattern
 * "yyyy-MM-dd HH:mm:ss" is the text form used for stored values, and format-then-parse round trips
 * cut dates down to the fields a pattern keeps. A server clock offset in seconds, held by AppData,
 * is set by saveServerDateTime. serverDateToDate and sqlServerDateTime later add it to "now", so
 * they reflect the server only after that call has run.
 */
package com.pridara.pra_vender.Utils;

import android.util.Log;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.Application.AppData;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 *
 * Class that treats date operations.
 */

public class UtilsDates {

  /**
   * The default-format helpers and saveServerDateTime all share this single instance, which uses
   * the device's default locale and time zone.
   */
  public static SimpleDateFormat sdfDB = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  //method to return string with current date
  public static String getTodayStringDate(SimpleDateFormat sdf) {
    return convertDateToString(getTodayDate(sdf), sdf);
  }

  public static String getTodayStringDate(String format) {
    SimpleDateFormat sdf = new SimpleDateFormat(format);
    return convertDateToString(getTodayDate(sdf), sdf);
  }

  //convert calendar to date
  public static Date calendarToDate(Calendar calendar) {
    return calendar.getTime();
  }

  //method to return date with current date
  public static Date getTodayDate(SimpleDateFormat sdf) {
    Date today;
    Calendar calendar = Calendar.getInstance();
    try {
      // Formatting and re-parsing drops every field the pattern lacks: with "dd/MM/yyyy" the
      // result is today at midnight, while with sdfDB only milliseconds are lost. Null is returned
      // if parsing fails.
      today = sdf.parse(sdf.format(calendar.getTime()));
    } catch (Exception e) {
      e.printStackTrace();
      today = null;
    }

    return today;
  }

  //method to return date with current data + 1 day
  public static Date getTomorrowDate(SimpleDateFormat sdf) {
    Date tomorrow;
    Calendar calendar = Calendar.getInstance();
    try {
      // Moves one calendar day forward before the same truncation; the yesterday helper below does
      // the same with -1.
      calendar.add(Calendar.DATE, 1);
      tomorrow = sdf.parse(sdf.format(calendar.getTime()));
    } catch (Exception e) {
      e.printStackTrace();
      tomorrow = null;
    }
    return tomorrow;
  }

  //method to return date with the current data -1 day
  public static Date getYestedayDate(SimpleDateFormat sdf) {
    Date yesterday;
    Calendar calendar = Calendar.getInstance();
    try {
      calendar.add(Calendar.DATE, -1);
      yesterday = sdf.parse(sdf.format(calendar.getTime()));
    } catch (Exception e) {
      e.printStackTrace();
      yesterday = null;
    }
    return yesterday;
  }

  public static String getDayOfTheWeek(Date date) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    // Full weekday name in the device language, e.g. "Monday" under an English locale.
    return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
  }

  public static ArrayList<Date> getDaysBetweenDates(Date startdate, Date enddate) {
    ArrayList<Date> dates = new ArrayList<Date>();
    Calendar calendar = new GregorianCalendar();
    calendar.setTime(startdate);

    // The end date is exclusive and each entry keeps the start's time of day. From day 1 at 10:00
    // to day 3 at 10:00 this gives day 1 and day 2, and the list is empty when start is not before
    // end.
    while (calendar.getTime().before(enddate)) {
      Date result = calendar.getTime();
      dates.add(result);
      calendar.add(Calendar.DATE, 1);
    }
    return dates;
  }

  public static Calendar DateToCalendar(Date date) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    return cal;
  }

  //method to return a formatted date in string
  public static String convertDateToString(Date date, SimpleDateFormat sdf) {
    return sdf.format(date);
  }

  public static String convertDateToString(Date date, String dateFormat) {
    SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
    return sdf.format(date);
  }

  /**
   * Returns a Date set from a String
   * @param aDate date to be converted
   * @return A Date set from a String if aDate is null then return null
   */
  public static Date convertStringToDate(String aDate, SimpleDateFormat aFormat) {
    Date date;

    if (aDate == null) {
      date = null;
    } else {
      ParsePosition pos = new ParsePosition(0);
      // The ParsePosition overload returns null instead of throwing when the text does not match,
      // and it ignores any text after a successful match.
      date = aFormat.parse(aDate, pos);
    }

    return date;
  }

  /**
   * Returns a Date set from a String
   * @param aDate date to be converted
   * @return A Date set from a String if aDate is null then return null
   */
  public static Date convertStringToDate(String aDate, String aFormat) {
    Date date;
    SimpleDateFormat sdf;

    if (aDate == null) {
      date = null;
    } else {
      sdf = new SimpleDateFormat(aFormat);
      ParsePosition pos = new ParsePosition(0);
      date = sdf.parse(aDate, pos);
    }

    return date;
  }

  public static Date convertStringToDateDefault(String aDate) {
    Date date;

    if (aDate == null) {
      date = null;
    } else {
      // A 10-character date-only value gets midnight appended so it fits the sdfDB pattern. Other
      // lengths are parsed as given, and a mismatch yields null.
      if (aDate.length() == 10) { // yyyy-MM-dd
        aDate += " 00:00:00";
      }

      ParsePosition pos = new ParsePosition(0);
      date = sdfDB.parse(aDate, pos);
    }

    return date;
  }

  public static int compareOnlyDate(Calendar c1, Calendar c2) {
    // Compares year, then month, then day of month, ignoring time of day. Only the sign and zero
    // are meaningful: the last day of one month against the first day of the next gives -1, from
    // the month difference, not a day count.
    if (c1.get(Calendar.YEAR) != c2.get(Calendar.YEAR)) {
      return c1.get(Calendar.YEAR) - c2.get(Calendar.YEAR);
    } else if (c1.get(Calendar.MONTH) != c2.get(Calendar.MONTH)) {
      return c1.get(Calendar.MONTH) - c2.get(Calendar.MONTH);
    } else {
      return c1.get(Calendar.DAY_OF_MONTH) - c2.get(Calendar.DAY_OF_MONTH);
    }
  }

  public static int compareOnlyDate(Date aDate, Date bDate) {
    Calendar aCal = Calendar.getInstance();
    Calendar bCal = Calendar.getInstance();

    aCal.setTime(aDate);
    bCal.setTime(bDate);

    return compareOnlyDate(aCal, bCal);
  }

  public static String convertDateToStringDefault(Date date) {
    return sdfDB.format(date);
  }

  public static String getDateToStringDefault() {
    return sdfDB.format(new Date());
  }

  public static String convertDateToStringDDMMYYYY(Date date) {
    SimpleDateFormat simpleF = new SimpleDateFormat("dd/MM/yyyy");
    return simpleF.format(date);
  }

  public static Date convertStringToDateDDMMYYYY(String date) {
    return UtilsDates.convertStringToDate(date, "dd/MM/yyyy");
  }

  public static String toSQLDateTime(String data) { // data entrada: dd/mm/aaaa hh:mm:ss ou dd-mm-aaaa hh:mm:ss
    // Needs non-null input of exactly 19 characters. Day-first text with "/" or "-" at positions 2
    // and 5 and ":" at 13 and 16 is reordered to year-month-day; year-first text with slashes at
    // positions 4 and 7 gets dashes; anything else comes back unchanged.
    if (data.length() == 19) { //dd/mm/aaaa hh:mm:ss ou dd-mm-aaaa hh:mm:ss
      if(((data.charAt(2) == '/') || (data.charAt(2) == '-')) && ((data.charAt(5) == '/') || (data.charAt(5) == '-')) &&
        (data.charAt(13) == ':') && (data.charAt(16) == ':')) {
        // substring(10) keeps the space and the time, so "dd/MM/yyyy hh:mm:ss" becomes "yyyy-MM-dd
        // hh:mm:ss".
        data = data.substring(6,10) + "-" + data.substring(3,5) + "-" + data.substring(0,2) + data.substring(10);
      } else {
        if ((data.charAt(4) == '/') && (data.charAt(7) == '/') && (data.charAt(13) == ':') && (data.charAt(16) == ':')) { //aaaa/mm/dd hh:mm:ss
          data = data.replace("/","-");
        }
      }
    }
    return data;
  }


  public static String lastSynchrWhithDelay(int delay) {
    Calendar cal = Calendar.getInstance();
    // Starts from the last sync time stored in AppData and adds delay seconds, so a negative delay
    // moves it earlier.
    cal.setTime(AppData.getDateSynchro());
    cal.add(Calendar.SECOND, delay);
    return convertDateToStringDefault(cal.getTime());
  }

  public static void saveServerDateTime(String serverDate) {
    // serverDate must match sdfDB, otherwise dateIn is null and getTime throws.
    Date dateIn =  UtilsDates.convertStringToDate(serverDate,UtilsDates.sdfDB);
    // The offset is server time minus device time, truncated to whole seconds: a server running
    // 90.7 s ahead stores 90, and a server running behind stores a negative value.
    long ms = dateIn.getTime()-new Date().getTime();
    AppData.setOffsetServer(TimeUnit.MILLISECONDS.toSeconds(ms));
    AppCore.SavePreferences();
    Log.i(AppData.TAG_APP_NAME, "Hora do Servidor: "+dateIn.toString()+" Offset: "+ms+" DateTime: "+ new Date());
  }

  public static String serverDateToString() {
    return convertDateToStringDefault(serverDateToDate());
  }

  public static Date serverDateToDate() {
    Calendar cal = Calendar.getInstance();
    // The offset is narrowed to int before it is added to the device's current time.
    cal.add(Calendar.SECOND, (int)AppData.getOffsetServer());
    return cal.getTime();
  }

  public static String sqlServerDateTime() {
    // SQLite applies the same offset itself, e.g. with an offset of 90 it evaluates
    // DATETIME('now', 'localtime', '90 seconds').
    return "DATETIME('now', 'localtime', '"+AppData.getOffsetServer()+" seconds')";
  }

  public static String sqlDateTime() {
    return "DATETIME('now', 'localtime')";
  }
} // FIM DA CLASS UtilsDates

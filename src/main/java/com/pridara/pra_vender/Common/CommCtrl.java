/*
 * Holds process-wide static state: a lock flag that starts locked, plus a title and a subline
 * message with default texts, each read and written only through these static methods.
 */
package com.pridara.pra_vender.Common;

public class CommCtrl {
    static Boolean CommLocked=true;
    static String TitleMessage="Atualizando...";
    static String SubLineMessage="por favor - aguarde";

    public static void Released()
    {
        CommLocked=false;
    }

    public static void Locked()
    {
        CommLocked=true;
    }

    public static Boolean IsLocked()
    {
        return CommLocked;
    }

    public static void SetTitle(String title)
    {
        TitleMessage=title;
    }
    public static String GetTitle()
    {
        return TitleMessage;
    }
    public static void SetSubline(String subline)
    {
        SubLineMessage=subline;
    }
    public static String GetSubline()
    {
        return SubLineMessage;
    }

}

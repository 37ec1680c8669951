/*
 * Locale and layout-direction lookups. The static methods take any Context. The instance form is
 * created by init, read through get, and holds the application context; get returns null until
 * init has run.
 */
package com.fentedex.netmaster.utils;

import android.content.Context;
import android.view.View;

import java.util.Locale;

/** The app's locale and layout direction. */
public class LayoutUtils {
    private static LayoutUtils instance;
    private final Context context;

    private LayoutUtils(Context context) {
        // Keeping the application context stops the singleton from holding on to an Activity.
        this.context = context.getApplicationContext();
    }

    public static void init(Context context) {
        instance = new LayoutUtils(context);
    }

    public static LayoutUtils get() {
        return instance;
    }

    public Locale getCurrentLocale() {
        return getLocale(context);
    }

    public static Locale getLocale(Context context) {
        // The first entry in the configuration's locale list is the user's top preferred locale.
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /** True for right-to-left layouts (Arabic, Hebrew...). */
    public static boolean isLayoutReverse(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}

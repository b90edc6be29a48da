/*
 * Debug and info wrappers over android.util.Log behind one static switch that starts off. Nothing
 * is written until setLog(true) is called, and the switch holds for every caller in the process.
 */
package com.elbebex.webapplication.utils;

/**
 * android.util.Log that writes only while setLog(true) is in force.
 */
public class Log {

    private static boolean log = false;

    public static void setLog(boolean _log){
        log = _log;
    }

    public static void d(String tag, String msg){
        if(log)
            android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg){
        if(log)
            android.util.Log.i(tag, msg);
    }
}

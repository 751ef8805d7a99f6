/*
 * Gates Android log calls by a caller-supplied level: each method writes only when curLevel's
 * ordinal is at or above its own, so NONE writes nothing and ERROR writes all three.
 */
package app.database;

import android.util.Log;

public class AppLog {
    public enum LogLevel{
        NONE, INFO, DEBUG, WARN, ERROR
    }

    public static void info(LogLevel curLevel, String tag, String msg){
        if(curLevel.ordinal()>=LogLevel.INFO.ordinal()) Log.i(tag, msg);
    }
    public static void debug(LogLevel curLevel, String tag, String msg){
        if(curLevel.ordinal()>=LogLevel.DEBUG.ordinal()) Log.d(tag, msg);
    }
    public static void error(LogLevel curLevel, String tag, String msg){
        if(curLevel.ordinal()>=LogLevel.ERROR.ordinal()) Log.e(tag, msg);
    }
}

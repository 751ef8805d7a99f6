package com.pelrelio.parent.pleaselisten;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Only the statics that the internet and Android settings screens call, as issue 14's branch
 * writes them beside its listen-to-me screen: that branch's whole class replaces this one at merge.
 */
public class PleaseListenActivity extends AppCompatActivity {

    /**
     * Today's column of the planner (PlannerGrid's day index): Monday is 0 and Sunday 6.
     */
    public static int getWeekdayIndex() {
        return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    /**
     * The planner's row for the hour now, 0 to 23.
     */
    public static int getCurrentHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    /**
     * The UTC time stamp (yyyyMMddHHmmss) in which the listen window and the planner's sa window
     * are stored; stamps of one length compare as text in time order.
     */
    public static String toStamp(long millis) {
        return stampFormat().format(new Date(millis));
    }

    private static SimpleDateFormat stampFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}

/*
 * Runs as a JobIntentService whose first handled work item initializes LocalSyncService and sets a
 * repeating alarm. The alarm fires every minute and targets this same service.
 */
package com.pelrelio.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

public class JobService extends JobIntentService {
	public static final int JOB_ID = 100;
	/**
	 * Set by enqueueWork but not read in this class.
	 */
	private static Context appContext;
	private static AlarmManager alarmManager;

	/**
	 * Non-null after the first work item, so initialization and alarm setup run once per service
	 * instance.
	 */
	private Intent intent = null;

	public static void enqueueWork(@NonNull Context context, @NonNull Intent work) {
		try {
			appContext = context.getApplicationContext();
			enqueueWork(context, JobService.class, JOB_ID, work);
		} catch (Exception ignored) {
		}
	}

	private void scheduleAlarm(Context context, boolean retry) {
		try {
			// The static manager makes scheduling happen once per process. After a failure it is
			// reset to null and scheduling is retried exactly once.
			if (alarmManager == null) {
				alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

				PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, JobService.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				long start = System.currentTimeMillis();
				// The first alarm fires at the current time and then every 1000 * 60 = 60000 ms,
				// which is one minute, waking the device.
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, start, 1000 * 60L, pendingIntent);
			}

		} catch (Exception ignored) {
			alarmManager = null;
			if (!retry) {
				scheduleAlarm(context, true);
			}
		}
	}

	@Override
	protected void onHandleWork(@NonNull Intent intent) {
		try {
			if (this.intent == null) {
				this.intent = intent;

				LocalSyncService.initialize(getApplicationContext());
				scheduleAlarm(getApplicationContext(), false);
			}

		} catch (Exception ignored) {
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
}

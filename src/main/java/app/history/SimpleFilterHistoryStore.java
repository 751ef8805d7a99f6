package app.history;

import android.content.Context;

/**
 * The videos of one device's history (FilterHistoryStore kind 2), which
 * com.pelrelio.sync.YoutubeHistorySync copies from the database.
 */
public class SimpleFilterHistoryStore extends FilterHistoryStore {

	public SimpleFilterHistoryStore(Context context, String device, int days) {
		super(context, device, 2, days);
	}
}

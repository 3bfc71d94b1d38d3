/*
 * Shows UserLog records in a list, one TextView row per record, with the record's short
 * timestamped text coloured by its log type.
 */
package mpp.library;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class LogListAdapter extends ArrayAdapter<UserLog.LogRecord> {
	UserLog.LogRecord[] logs;
	
	public LogListAdapter(Context context, int resource, UserLog.LogRecord[] objects) {
		super(context, resource, objects);
		logs = objects;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The cast holds only if the resource given to the constructor lays out a plain TextView,
		// since ArrayAdapter builds the row from it.
		TextView textView = (TextView) super.getView(position, convertView, parent);
		// Positions past the end of the array held by this adapter render as blank rows instead of
		// failing.
		UserLog.LogRecord log = position < logs.length ? logs[position] : null;
		if (log == null) {
			textView.setText("");
		} else {
			textView.setText(log.toShortString());
			textView.setVisibility(View.VISIBLE);
			UserLog.Type logType = log.getType();
			if (logType == null) {
				textView.setTextColor(Color.BLACK);
			} else {
				// The types normal, out and json fall through to the default black.
				switch (logType) {
					case error : textView.setTextColor(Color.RED); break;
					case in: textView.setTextColor(Color.BLUE); break;
					case debug: textView.setTextColor(Color.GRAY); break;
					case warning: textView.setTextColor(Color.MAGENTA); break;
					default: textView.setTextColor(Color.BLACK); break;
				}
			}
		}
		return textView;
	}
}

/*
 * A ViewGroup that holds a single Spinner with four fixed string items. The Spinner is built in
 * the constructor, added as a child on the first layout pass and sized to fill the whole group on
 * every layout.
 */
package com.lantatra.f4.ange.an.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RemoteViews;
import android.widget.Spinner;

@RemoteViews.RemoteView
public class DebugSelectView extends ViewGroup implements Runnable {
	public DebugSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		communication = new Spinner(context);

		String[] items = {
				"Spinner",
				"Spinner 1",
				"Spinner 2",
				"Spinner 3"
		};

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
										android.R.layout.simple_spinner_item,
										items);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		communication.setAdapter(adapter);

	}

	public Spinner communication;

	@Override
	public void run() {

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Adding the Spinner only when it has no parent keeps repeated layout passes from adding
		// it twice.
		if (communication.getParent() == null) addView(communication);
		communication.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
		communication.layout(0, 0, r - l, b - t);

	}
}

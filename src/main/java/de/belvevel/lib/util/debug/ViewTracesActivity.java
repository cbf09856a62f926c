/*
 * Reads the whole trace file as UTF-8 into a selectable text view inside a scroll view, so a long
 * log can be scrolled and copied.
 */
package de.belvevel.lib.util.debug;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Shows the trace log that the loaded pages wrote.
 */
public class ViewTracesActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView traces = new TextView(this);
		traces.setTextIsSelectable(true);
		try {
			traces.setText(new String(Files.readAllBytes(TraceWriter.getTraceFile(this).toPath()),
					StandardCharsets.UTF_8));
		} catch (IOException e) {
			// A missing or unreadable file shows the exception's text in place of the log.
			traces.setText(e.toString());
		}
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(traces);
		setContentView(scrollView);
	}
}

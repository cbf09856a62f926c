/*
 * Collects trace entries in one process-wide list and, when run, rewrites traces.log in the app's
 * files directory with every entry so far, one per line. addTrace and run lock the same list, so
 * an entry added during a write waits until the write is done.
 */
package de.belvevel.lib.util.debug;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the trace entries of this run; running it writes all of them to the app's trace file.
 */
public class TraceWriter implements Runnable {

	private static final String TAG = TraceWriter.class.getName();

	private static final String TRACE_FILE = "traces.log";

	/**
	 * Static, so every TraceWriter writes the same list; nothing here removes entries, so each run
	 * writes the whole history again.
	 */
	private static final List<TraceEntry> entries = new ArrayList<>();

	private final Context context;

	public TraceWriter(Context context) {
		this.context = context;
	}

	public static void addTrace(TraceEntry entry) {
		synchronized (entries) {
			entries.add(entry);
		}
	}

	public static File getTraceFile(Context context) {
		return new File(context.getFilesDir(), TRACE_FILE);
	}

	@Override
	public void run() {
		// FileWriter opened without append replaces the old file rather than adding to it.
		try (Writer writer = new FileWriter(getTraceFile(context))) {
			synchronized (entries) {
				for (TraceEntry entry : entries) {
					writer.write(entry + "\n");
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "trace log not written", e);
		}
	}
}

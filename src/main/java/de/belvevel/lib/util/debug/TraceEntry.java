package de.belvevel.lib.util.debug;

/**
 * One line of the trace log: the start or the finish of something, with the time it happened.
 */
public class TraceEntry {

	private final long time;
	private final String kind;
	private final String name;

	private TraceEntry(String kind, String name) {
		this.time = System.currentTimeMillis();
		this.kind = kind;
		this.name = name;
	}

	public static TraceEntry TraceStart(String name) {
		return new TraceEntry("START", name);
	}

	public static TraceEntry TraceFinish(String name) {
		return new TraceEntry("FINISH", name);
	}

	@Override
	public String toString() {
		return time + " " + kind + " " + name;
	}
}

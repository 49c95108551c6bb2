package com.valbevan.fusionreactor.plugin.coldfusion.lineperformance;

/**
 * The last line position of one thread: when it was entered (nanoTime), the class and source path
 * it belongs to, and its line number. The line performance instrumentation keeps one per tracked
 * thread and charges the time until the next line to it.
 */
public class ThreadTracker implements IThreadTracker {

	private long nanoTime;

	private String className;

	private String path;

	private int lineNumber;

	public ThreadTracker(long nanoTime, String className, String path, int lineNumber) {
		this.nanoTime = nanoTime;
		this.className = className;
		this.path = path;
		this.lineNumber = lineNumber;
	}

	@Override
	public void setNanoTime(long nanoTime) {
		this.nanoTime = nanoTime;
	}

	@Override
	public long getNanoTime() {
		return nanoTime;
	}

	@Override
	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public void setLineNumber(int lineNo) {
		this.lineNumber = lineNo;
	}

	@Override
	public int getLineNumber() {
		return lineNumber;
	}

	@Override
	public void setClassName(String className) {
		this.className = className;
	}

	@Override
	public String getClassName() {
		return className;
	}
}

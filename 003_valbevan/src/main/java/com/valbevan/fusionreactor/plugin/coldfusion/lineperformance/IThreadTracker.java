/*
 * Declares a mutable record of a time value, source path, line number and class name, each with a
 * getter and setter.
 */
package com.valbevan.fusionreactor.plugin.coldfusion.lineperformance;

public interface IThreadTracker {

	public abstract void setNanoTime(long nanoTime);

	public abstract long getNanoTime();
	
	public abstract void setPath(String path);
	
	public abstract String getPath();
	
	public abstract void setLineNumber(int lineNo);
	
	public abstract int getLineNumber();
	
	public abstract void setClassName(String className);
	
	public abstract String getClassName();
}

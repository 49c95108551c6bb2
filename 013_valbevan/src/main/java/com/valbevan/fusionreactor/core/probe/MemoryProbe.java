/*
 * Samples heap figures from Runtime and classifies used memory against two percentage thresholds
 * as OK, WARNING or CRITICAL. capture() refreshes the figures and re-reads the thresholds from the
 * configuration each time. A second constructor rebuilds a probe from stored values and a
 * threshold string in the form getThresholds produces. The derived getters compute free space and
 * percentages from the stored max, total and free bytes.
 */
package com.valbevan.fusionreactor.core.probe;

import com.valbevan.fusionreactor.core.FastDateFormat;
import com.valbevan.fusionreactor.core.FusionReactor;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;

public class MemoryProbe extends Probe {

	private static FastDateFormat fdf = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");
	private static Runtime rt = Runtime.getRuntime();
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private long freeMemory;
	private long maxMemory;
	private long captureTime;
	private String status;
	/**
	 * Percentage thresholds with defaults 70 and 90; used memory above the first gives WARNING,
	 * above the second CRITICAL.
	 */
	private short thresholdOk2w = 70;
	private short thresholdW2c = 90;
	private long totalMemory;
	private long usedMemory;
	
	public MemoryProbe() {
		if (FusionReactor.configuration != null) {
			setThresholdOk2w((short) FusionReactor.configuration.getIntValue("metric.memoryprobe.freemem.statusthreshold.ok2w", 70));
			setThresholdW2c((short) FusionReactor.configuration.getIntValue("metric.memoryprobe.freemem.statusthreshold.w2c", 90));
		}
		capture();
	}
	
	/**
	 * Thresholds must be two comma-separated shorts such as 70,90, otherwise parsing or indexing
	 * throws. Used memory is derived as total minus free rather than passed in.
	 */
	public MemoryProbe(long max, long free, long total, long time, String thresholds, String status) {
		setMaxMemory(max);
		setFreeMemory(free);
		setTotalMemory(total);
		setCaptureTime(time);
		setUsedMemory(getTotalMemory() - getFreeMemory());
		
		String[] thresholdValues = thresholds.split(",");
		setThresholdOk2w(Short.parseShort(thresholdValues[0]));
		setThresholdW2c(Short.parseShort(thresholdValues[1]));
		setStatus(status);
	}

	public MemoryProbe(MemoryProbe toCopy) {
		this.freeMemory = toCopy.freeMemory;
		this.maxMemory = toCopy.maxMemory;
		this.captureTime = toCopy.captureTime;
		this.status = toCopy.status;
		this.thresholdOk2w = toCopy.thresholdOk2w;
		this.thresholdW2c = toCopy.thresholdW2c;
		this.totalMemory = toCopy.totalMemory;
		this.usedMemory = toCopy.usedMemory;
	}
	
	public Probe copy() {
		return new MemoryProbe(this);
	}
	
	public Probe capture() {
		long now = System.currentTimeMillis();
		
		setMaxMemory(rt.maxMemory());
		setFreeMemory(rt.freeMemory());
		setTotalMemory(rt.totalMemory());
		setUsedMemory(getTotalMemory() - getFreeMemory());
		// Replaced at the end by the time taken on entry, so the stored capture time is when
		// capture started.
		setCaptureTime(System.currentTimeMillis());

		if(FusionReactor.configuration != null)
		{
			setThresholdOk2w((short) FusionReactor.configuration.getIntValue("metric.memoryprobe.freemem.statusthreshold.ok2w", 70));
			setThresholdW2c((short) FusionReactor.configuration.getIntValue("metric.memoryprobe.freemem.statusthreshold.w2c", 90));
		}
		
		getMaxMemory();
		getTotalFree();
		getTotalFreeMemoryPercentage();
		// The checks are strict and run in order so CRITICAL overrides WARNING: with 70 and 90,
		// 70% stays OK, 80% gives WARNING and 95% gives CRITICAL.
		short usedPc = getUsedMemoryPercentage();
		setStatus("OK");
		if (usedPc > getThresholdOk2w()) setStatus("WARNING");
		if (usedPc > getThresholdW2c()) setStatus("CRITICAL");
	
		setCaptureTime(now);
		
		return this;
	}
  
	/**
	 * Uses the default locale's percent format, so 0.25 gives 25% in an English locale.
	 */
	public String doubleAsPercentage(double d) {
		NumberFormat percentage = NumberFormat.getPercentInstance();
		return percentage.format(d);
	}
	
	public String getCaptureTimeAsString()
	{
		return fdf.format(getCaptureTime());
	}
	
	public String getThresholds() {
		return new StringBuffer().append(getThresholdOk2w()).append(",").append(getThresholdW2c()).toString();
	}
	
	/**
	 * Free bytes plus heap the JVM may still grow into: max 1024, total 512 and free 100 give 612.
	 */
	public long getTotalFree() {
		long freeMem = getFreeMemory();
		long unallocatedButAvailable = getMaxMemory() - getTotalMemory();
		return (freeMem + unallocatedButAvailable);
	}

	public long getTotalFreeKilobytes() {
		long freeMem = getFreeMemory();
		long unallocatedButAvailable = getMaxMemory() - getTotalMemory();
		return (freeMem + unallocatedButAvailable) / 1024;
	}
	
	public long getTotalFreeMegabytes() {
		long freeMem = getFreeMemory();
		long unallocatedButAvailable = getMaxMemory() - getTotalMemory();
		return (freeMem + unallocatedButAvailable) / (1024 * 1024);
	}
	
	/**
	 * Integer division truncates: 612 of 1024 gives 59.
	 */
	public short getTotalFreeMemoryPercentage() {
		return (short) ((getTotalFree() * 100) / getMaxMemory());
	}
	
	/**
	 * Used 412 of max 1024 gives 40.
	 */
	public short getUsedMemoryPercentage() {
		return (short) (((getUsedMemory()) * 100) / getMaxMemory());
	}
	
	/**
	 * Same figure as getUsedMemoryPercentage, computed as a long and followed by a percent sign.
	 */
	public String getUsedMemoryPercentageAsString() {
		return new StringBuffer().append((getUsedMemory()) * 100 / getMaxMemory()).append("%").toString();
	}
	
	public String toString() {
		return new StringBuffer().append(fdf.format(getCaptureTime())).append(" ").append(toStringNoDateTime()).toString();
	}

	/**
	 * Used percentage, then max, used, total and free in kilobytes, each truncated by integer
	 * division.
	 */
	public String toStringNoDateTime() {
		return new StringBuffer().append(getUsedMemoryPercentage()).append(" ").append((getMaxMemory() / 1024)).append(" ").append((getUsedMemory() / 1024)).append(" ").append((getTotalMemory() / 1024)).append(" ").append((getFreeMemory() / 1024)).toString();
	}
	
	protected void setFreeMemory(long freeMemory) {
		this.freeMemory = freeMemory;
	}

	public long getFreeMemory() {
		return freeMemory;
	}

	protected void setMaxMemory(long maxMemory) {
		this.maxMemory = maxMemory;
	}

	public long getMaxMemory() {
		return maxMemory;
	}
	
	protected void setStatus(String status) {
		this.status = status;
	}
	
	public String getStatus() {
		return status;
	}

	public void setTotalMemory(long totalMemory) {
		this.totalMemory = totalMemory;
	}
	
	public long getTotalMemory() {
		return totalMemory;
	}
	
	public void setUsedMemory(long usedMemory) {
		this.usedMemory = usedMemory;
	}
	
	public long getUsedMemory() {
		return usedMemory;
	}

	protected void setCaptureTime(long captureTime) {
		this.captureTime = captureTime;
	}

	public long getCaptureTime() {
		return captureTime;
	}
	
	protected void setThresholdOk2w(short thresholdOk2w) {
		this.thresholdOk2w = thresholdOk2w;
	}
	
	public short getThresholdOk2w() {
		return thresholdOk2w;
	}
	
	protected void setThresholdW2c(short thresholdW2c) {
		this.thresholdW2c = thresholdW2c;
	}
	
	public short getThresholdW2c() {
		return thresholdW2c;
	}
	
}

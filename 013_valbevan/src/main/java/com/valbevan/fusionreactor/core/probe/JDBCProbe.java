/*
 * Turns the cumulative JDBC query count and runtime from the shared aggregate provider into
 * per-interval figures. Each capture subtracts the totals stored at the previous capture, stores
 * the new totals, and derives a finished-request rate and means. The probe keeps that baseline
 * between calls, so one instance must be captured repeatedly for the deltas to mean anything.
 * copy() gives readers a snapshot while capture keeps changing the original.
 */
package com.valbevan.fusionreactor.core.probe;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.JDBCMetricAggregateProvider;
import com.valbevan.fusionreactor.core.Mean;

public class JDBCProbe extends Probe {
	/**
	 * Set to zero on each capture and reported as the third field of toStringNoDateTime.
	 */
	private long jdbcCount = 0;
	private float jdbcRequestsPerSecond = 0;
	private Mean meanJDBCTime;
	private Mean meanFinishedJDBCRequestTime;
	private Mean meanRunningJDBCRequestTime;
	private long probeTime;
	private long previousProbeTime = -1;
	private long jdbcRequestsFinished = 0;
	private long jdbcRequestsRuntime = 0;
	/**
	 * Cumulative provider totals as seen at the last capture; the next capture subtracts from this
	 * baseline.
	 */
	private long totalJDBCRequestsFinished = 0;
	private long totalJDBCCount = 0;
	private long totalJDBCRequestsRuntime = 0;

	public JDBCProbe() {
		setJDBCRequestsFinished(0);
		setJDBCRequestsRuntime(0);
	}
	
	/**
	 * Field-by-field snapshot; the Mean objects are shared with the source, not duplicated.
	 */
	public JDBCProbe(JDBCProbe toCopy) {
		this.jdbcCount = toCopy.jdbcCount;
		this.jdbcRequestsPerSecond = toCopy.jdbcRequestsPerSecond;
		this.meanJDBCTime = toCopy.meanJDBCTime;
		this.meanFinishedJDBCRequestTime = toCopy.meanFinishedJDBCRequestTime;
		this.meanRunningJDBCRequestTime = toCopy.meanRunningJDBCRequestTime;
		this.probeTime = toCopy.probeTime;
		this.previousProbeTime = toCopy.previousProbeTime;
		this.jdbcRequestsFinished = toCopy.jdbcRequestsFinished;
		this.jdbcRequestsRuntime = toCopy.jdbcRequestsRuntime;
		this.totalJDBCRequestsFinished = toCopy.totalJDBCRequestsFinished;
		this.totalJDBCCount = toCopy.totalJDBCCount;
		this.totalJDBCRequestsRuntime = toCopy.totalJDBCRequestsRuntime;
	}
	
	public Probe copy() {
		return new JDBCProbe(this);
	}
	
	public Probe capture() {
		long now = System.currentTimeMillis();
		
		setJDBCCount(0);
		
		JDBCMetricAggregateProvider jmap = JDBCMetricAggregateProvider.instance();
		long totalFinishedJDBCRequests = jmap.getOverallQueryCount();
		long totalRuntimeJDBCRequests = jmap.getOverallQueryRuntime();
		// Deltas since the last capture. For example, provider totals of 130 queries and 6500 ms
		// against stored 100 and 5000 give 30 queries and 1500 ms for this interval.
		long finishedJDBCRequests = totalFinishedJDBCRequests - getTotalJDBCRequestsFinished();
		long runtimeJDBCRequests = totalRuntimeJDBCRequests - getTotalJDBCRequestsRuntime();
		setJDBCRequestsFinished(finishedJDBCRequests);

		setJDBCRequestsRuntime(runtimeJDBCRequests);
		
		setTotalJDBCCount(totalFinishedJDBCRequests);
		
		Mean meanRuntimeOfMortalRunningJDBCRequests = FusionReactor.getMeanRuntimeOfMortalRunningJDBCRequests();
		
		Mean meanRuntimeOfFinishedJDBCRequestsSinceLastProbe = new Mean(finishedJDBCRequests, runtimeJDBCRequests); 
		setFinishedRequestsMean(meanRuntimeOfFinishedJDBCRequestsSinceLastProbe);
		setRunningRequestsMean(meanRuntimeOfMortalRunningJDBCRequests);
		
		// The overall mean merges requests finished in this interval with those still running, as
		// reported by FusionReactor, through Mean.add.
		setMean(Mean.add(meanRuntimeOfFinishedJDBCRequestsSinceLastProbe, meanRuntimeOfMortalRunningJDBCRequests));
		
		// The baseline moves only after the deltas above are computed; updating it earlier would
		// make every delta zero.
		setTotalJDBCRequestsFinished(totalFinishedJDBCRequests);
		setTotalJDBCRequestsRuntime(totalRuntimeJDBCRequests);
		
		// Elapsed seconds since the previous capture, read before setCaptureTime replaces it; 30
		// finished over 15000 ms gives 2.0 per second. Before the first capture the stored time is
		// 0, so the span reaches back to the epoch and the rate comes out close to zero.
		float duration = ((float)(now - getCaptureTime())/(float)1000);
		if(duration > 0)
		{
		  setJDBCRequestsPerSecond(getJDBCRequestsFinished() / duration);
		} else {
		  setJDBCRequestsPerSecond(0);
		}
	
		setCaptureTime(now);
		
		return this;
	}
	
	private void setRunningRequestsMean(Mean meanRuntimeOfMortalRunningJDBCRequests) {
		this.meanRunningJDBCRequestTime = meanRuntimeOfMortalRunningJDBCRequests;
	}
	
	private void setFinishedRequestsMean(Mean meanRuntimeOfFinishedJDBCRequests) {
		this.meanFinishedJDBCRequestTime = meanRuntimeOfFinishedJDBCRequests;
	}
	
	private void setJDBCCount(long jdbcCount) {
		this.jdbcCount = jdbcCount;
	}
	
	public long getJDBCCount() {
		return jdbcCount;
	}
		
	private void setJDBCRequestsPerSecond(float jdbcRequestsPerSecond) {
		this.jdbcRequestsPerSecond = jdbcRequestsPerSecond;
	}
	
	public float getJDBCRequestsPerSecond() {
		return jdbcRequestsPerSecond;
	}
	
	private void setMean(Mean averageJDBCTime) {
		this.meanJDBCTime = averageJDBCTime;
	}
	
	public Mean getMean() {
		return meanJDBCTime;
	}
	
	public Mean getFinishedRequestsMean() {
		return meanFinishedJDBCRequestTime;
	}
	
	public Mean getRunningRequestsMean() {
		return meanRunningJDBCRequestTime;
	}
	
	private void setCaptureTime(long probeTime) {
		this.previousProbeTime = this.probeTime;
		this.probeTime = probeTime;
	}
	
	public long getCaptureTime() {
		return probeTime;
	}
	
	public String toStringNoDateTime()
	{
		// Space-separated: total count, total finished (both set from the same provider total),
		// interval count, interval finished, rate, and the overall mean truncated to a long. The
		// mean is set only by capture, so capture must have run first.
		return new StringBuffer().append(getTotalJDBCCount()).append(" ").append(getTotalJDBCRequestsFinished()).append(" ").append(getJDBCCount()).append(" ").append(getJDBCRequestsFinished()).append(" ").append(getJDBCRequestsPerSecond()).append(" ").append((long)getMean().getMean()).toString();
	}
		
	private void setTotalJDBCRequestsFinished(long totalJDBCRequestsCompletedAtLastProbe) {
		this.totalJDBCRequestsFinished = totalJDBCRequestsCompletedAtLastProbe;
	}
	
	public long getTotalJDBCRequestsFinished() {
		return totalJDBCRequestsFinished;
	}

	private void setJDBCRequestsFinished(long jdbcCompleted) {
		this.jdbcRequestsFinished = jdbcCompleted;
	}
	
	public long getJDBCRequestsFinished() {
		return jdbcRequestsFinished;
	}
	
	private void setTotalJDBCCount(long totalJDBCCount) {
		this.totalJDBCCount = totalJDBCCount;
	}
	
	public long getTotalJDBCCount() {
		return totalJDBCCount;
	}
	
	private void setJDBCRequestsRuntime(long jdbcRequestsRuntime) {
		this.jdbcRequestsRuntime = jdbcRequestsRuntime;
		
	}
	
	public long getJDBCRequestsRuntime() {
		return jdbcRequestsRuntime;
	}
	
	private void setTotalJDBCRequestsRuntime(long totalJDBCRuntime) {
		this.totalJDBCRequestsRuntime = totalJDBCRuntime;
	}
	
	public long getTotalJDBCRequestsRuntime() {
		return totalJDBCRequestsRuntime;
	}

	
}

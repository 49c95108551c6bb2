/*
 * Takes periodic snapshots of request activity from FusionReactor's global counters and
 * PageMetrics, and turns running totals into figures for the interval since the previous snapshot.
 * Each capture reads the current totals and subtracts the totals stored by the previous capture.
 * It then stores the new totals as the baseline for the next capture, so one instance must be
 * captured repeatedly and in time order. The interval figures are the finished count and runtime,
 * a page-based mean, a combined mean and requests per second. copy gives a second instance with
 * the same figures, whose later captures move its own baselines, not the original's.
 */
package com.valbevan.fusionreactor.core.probe;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.core.Mean;
import com.valbevan.fusionreactor.core.PageMetrics;

public class RequestProbe extends Probe {

    /**
     * Number of requests active at the last capture.
     */
    private long requestCount = 0;
    private long requestQueueCount = 0;
    /**
     * Requests finished in the last interval divided by that interval's length in seconds.
     */
    private float requestsPerSecond = 0.0f;
    private Mean meanRequestTime;
    private Mean meanFinishedRequestTime;
    private Mean meanRunningRequestTime;
    /**
     * Time of the last capture in milliseconds. It is 0 before the first capture, so the first
     * capture measures its interval from the epoch.
     */
    private long probeTime = 0;
    private long previousProbeTime = -1;
    /**
     * Finished requests and their runtime for the last interval only; both are differences between
     * two captures' totals.
     */
    private long requestsFinished = 0;
    private long requestsRuntime = 0;
    /**
     * Global totals as read at the last capture. They are the baselines the next capture subtracts
     * from.
     */
    private long totalRequestsFinished = 0;
    private long totalRequestCount = 0;
    private long totalRequestsRuntime = 0;
    /**
     * Page-metric baselines are seeded when the probe is built, so the first capture counts only
     * pages sampled since then. The request totals above start at 0, so the first capture sees
     * everything counted so far.
     */
    private long totalMetricsAccumulatedRuntime = PageMetrics.getAccumulatedRuntime();
    private long totalMetricsPageCount = PageMetrics.getNumberOfPageSamples();

    /**
     * Field initialisers run before capture, so capture sees the seeded page baselines and zero
     * request baselines.
     */
    public RequestProbe() {
        this.capture();
        // The first capture's finished count and runtime cover everything since the counters
        // began, not one interval, so both are zeroed. The rate is not reset: because probeTime
        // was 0, that capture divided by the whole epoch in seconds and gave a value close to
        // zero.
        this.setRequestsFinished( 0 );
        this.setRequestsRuntime( 0 );
    }

    /**
     * Copies field by field. The three Mean objects are shared by reference with the source, not
     * duplicated.
     */
    public RequestProbe(RequestProbe toCopy) {
        this.requestCount = toCopy.requestCount;
        this.requestQueueCount = toCopy.requestQueueCount;
        this.requestsPerSecond = toCopy.requestsPerSecond;
        this.meanRequestTime = toCopy.meanRequestTime;
        this.meanFinishedRequestTime = toCopy.meanFinishedRequestTime;
        this.meanRunningRequestTime = toCopy.meanRunningRequestTime;
        this.probeTime = toCopy.probeTime;
        this.previousProbeTime = toCopy.previousProbeTime;
        this.requestsFinished = toCopy.requestsFinished;
        this.requestsRuntime = toCopy.requestsRuntime;
        this.totalRequestsFinished = toCopy.totalRequestsFinished;
        this.totalRequestCount = toCopy.totalRequestCount;
        this.totalRequestsRuntime = toCopy.totalRequestsRuntime;
        this.totalMetricsAccumulatedRuntime = toCopy.totalMetricsAccumulatedRuntime;
        this.totalMetricsPageCount = toCopy.totalMetricsPageCount;
    }

    public Probe copy() {
        return new RequestProbe( this );
    }

    /**
     * Recomputes every figure from the live counters and returns this probe, so calls can be
     * chained.
     */
    public Probe capture() {
        long now = System.currentTimeMillis();
        this.setRequestCount( FusionReactor.getActiveRequests() );
        // The queue is measured only while it is active; otherwise the queue count is recorded as
        // 0.
        this.setRequestQueueCount( FusionReactor.queueActive() ? FusionReactor.cpq.size() : 0 );
        long totalFinishedRequests = FusionReactor.getTotalRequestsFinished();
        long totalRuntimeRequests = FusionReactor.getTotalRequestsRuntime();
        // For example, a stored total of 150 and a live total of 180 give 30 requests finished in
        // this interval.
        long finishedRequests = totalFinishedRequests - this.getTotalRequestsFinished();
        long runtimeRequests = totalRuntimeRequests - this.getTotalRequestsRuntime();
        this.setRequestsFinished( finishedRequests );
        this.setRequestsRuntime( runtimeRequests );
        this.setTotalRequestCount( FusionRequest.getCurrentRequestId() );
        long metricsAccumulatedRuntime = PageMetrics.getAccumulatedRuntime();
        long metricsPageCount = PageMetrics.getNumberOfPageSamples();
        long accumulatedRuntime = (metricsAccumulatedRuntime - this.getTotalMetricsAccumulatedRuntime());
        long pageCount = (metricsPageCount - this.getTotalMetricsPageCount());
        // If the live page-sample counter is below the stored baseline, the count is clamped to 0
        // rather than going negative.
        pageCount = (pageCount < 0) ? 0 : pageCount;
        Mean meanRuntimeOfMortalRunningRequests = FusionReactor.getMeanRuntimeOfMortalRunningRequests();
        // Builds the mean for pages finished since the last capture from the page count and the
        // runtime accumulated over the same interval.
        Mean meanRuntimeOfFinishedRequestsSinceLastProbe = new Mean( pageCount, accumulatedRuntime );
        this.setFinishedRequestsMean( meanRuntimeOfFinishedRequestsSinceLastProbe );
        this.setRunningRequestsMean( meanRuntimeOfMortalRunningRequests );
        // The overall mean combines the finished-page mean with the mean of still-running
        // requests.
        this.setMean( Mean.add( meanRuntimeOfFinishedRequestsSinceLastProbe, meanRuntimeOfMortalRunningRequests ) );
        // Baselines are overwritten only after every difference above has been taken; storing them
        // earlier would make this interval's differences zero.
        this.setTotalRequestsFinished( totalFinishedRequests );
        this.setTotalRequestsRuntime( totalRuntimeRequests );
        this.setTotalMetricsAccumulatedRuntime( metricsAccumulatedRuntime );
        this.setTotalMetricsPageCount( metricsPageCount );
        // Reads the previous capture time before setCaptureTime replaces it. For example, 30
        // finished over 10 seconds gives 3.0 per second. A zero or negative interval, such as two
        // captures in the same millisecond, yields a rate of 0.
        float duration = (now - this.getCaptureTime()) / 1000.0f;
        if( duration > 0.0f ) {
            this.setRequestsPerSecond( this.getRequestsFinished() / duration );
        } else {
            this.setRequestsPerSecond( 0.0f );
        }
        // Must stay last so the interval above is measured against the previous capture.
        this.setCaptureTime( now );
        return this;
    }


    private void setRequestCount(long requestCount) {
        this.requestCount = requestCount;
    }

    public long getRequestCount() {
        return requestCount;
    }

    private void setRequestsPerSecond(float requestsPerSecond) {
        this.requestsPerSecond = requestsPerSecond;
    }

    public float getRequestsPerSecond() {
        return requestsPerSecond;
    }

    private void setMean(Mean averageRequestTime) {
        this.meanRequestTime = averageRequestTime;
    }

    private void setFinishedRequestsMean(Mean averageRequestTime) {
        this.meanFinishedRequestTime = averageRequestTime;
    }

    private void setRunningRequestsMean(Mean averageRequestTime) {
        this.meanRunningRequestTime = averageRequestTime;
    }

    public Mean getMean() {
        return meanRequestTime;
    }

    public Mean getFinishedRequestsMean() {
        return meanFinishedRequestTime;
    }

    public Mean getRunningRequestsMean() {
        return meanRunningRequestTime;
    }

    /**
     * Shifts the old capture time into previousProbeTime before storing the new one.
     */
    private void setCaptureTime(long probeTime) {
        this.previousProbeTime = this.probeTime;
        this.probeTime = probeTime;
    }

    public long getCaptureTime() {
        return probeTime;
    }

    private void setRequestQueueCount(long requestQueueCount) {
        this.requestQueueCount = requestQueueCount;
    }

    public long getRequestQueueCount() {
        return requestQueueCount;
    }

    /**
     * Produces space-separated values in this order: total request count, total finished, active,
     * queued, finished this interval, rate and the combined mean truncated to a whole number, e.g.
     * "1200 1180 3 0 30 3.0 45".
     */
    public String toStringNoDateTime() {
        return new StringBuffer().append( this.getTotalRequestCount() )
                .append( " " )
                .append( this.getTotalRequestsFinished() )
                .append( " " )
                .append( this.getRequestCount() )
                .append( " " )
                .append( this.getRequestQueueCount() )
                .append( " " )
                .append( this.getRequestsFinished() )
                .append( " " )
                .append( this.getRequestsPerSecond() )
                .append( " " )
                .append( (long) this.getMean().getMean() )
                .toString();
    }

    private void setTotalRequestsFinished(long totalRequestsCompletedAtLastProbe) {
        this.totalRequestsFinished = totalRequestsCompletedAtLastProbe;
    }

    public long getTotalRequestsFinished() {
        return this.totalRequestsFinished;
    }

    private void setRequestsFinished(long requestCompleted) {
        this.requestsFinished = requestCompleted;
    }

    public long getRequestsFinished() {
        return this.requestsFinished;
    }

    private void setTotalRequestCount(long totalRequestCount) {
        this.totalRequestCount = totalRequestCount;
    }

    public long getTotalRequestCount() {
        return this.totalRequestCount;
    }

    private void setRequestsRuntime(long requestsRuntime) {
        this.requestsRuntime = requestsRuntime;
    }

    public long getRequestsRuntime() {
        return this.requestsRuntime;
    }

    private void setTotalRequestsRuntime(long totalRequestRuntime) {
        this.totalRequestsRuntime = totalRequestRuntime;
    }

    public long getTotalRequestsRuntime() {
        return this.totalRequestsRuntime;
    }

    private void setTotalMetricsAccumulatedRuntime(long totalMetricsAccumulatedRuntime) {
        this.totalMetricsAccumulatedRuntime = totalMetricsAccumulatedRuntime;
    }

    public long getTotalMetricsAccumulatedRuntime() {
        return this.totalMetricsAccumulatedRuntime;
    }

    private void setTotalMetricsPageCount(long totalMetricsPageCount) {
        this.totalMetricsPageCount = totalMetricsPageCount;
    }

    public long getTotalMetricsPageCount() {
        return this.totalMetricsPageCount;
    }
}

package com.valbevan.fusionreactor.core.metricsprocessor;

import com.valbevan.fusionreactor.core.DatedMean;
import com.valbevan.fusionreactor.core.Queue;
import com.valbevan.fusionreactor.core.probe.Probe;

import java.util.TimerTask;

/**
 * This class is responsible for extracting MetricsProbes from a Probe and analyse/aggregate
 * their historical data.<br><br>
 * This implementation makes this process periodical. <br>
 * MetricProbe does:<br>
 * - Sampling of the Probe (capture the probe and store some of its data into
 * queues).<br>
 * - Compute various metrics about a probe on periods covered by the size of the
 * queue.<br>
 *
 */
public class MetricProbe extends TimerTask {

  private Probe probe;
  private DatedMean[] sampleMeans;
  private Queue datedMeanQueue;
  private Queue metricQueue;
  private Probe[] probeArray;

  private boolean debug = false;
  private int queueLength;
  private boolean copyProbe = false;


  /**
   * Constructor for the scheduled task.
   *
   * @param probe - Probe
   * @param queueLength - max size of queue
   * @param storeCopy - Whether to store probe instance in historical information
   */
  public MetricProbe(Probe probe, int queueLength, boolean storeCopy) {
    // The two-argument constructor runs first, so the sampling queues exist before the probe copy
    // storage is added.
    this(probe, queueLength);
    metricQueue = new Queue(queueLength);
    this.copyProbe = storeCopy;
    this.probeArray = new Probe[queueLength];
  }

  /**
   * Constructor for the scheduled task.
   *
   * @param probe - Probe
   * @param queueLength - max size of queue
   */
  public MetricProbe(Probe probe, int queueLength) {
    // The queue and sampleMeans share this length, so indexes taken from the queue size stay
    // inside the array.
    this.queueLength = queueLength;
    this.probe = probe;
    sampleMeans = new DatedMean[queueLength];
    datedMeanQueue = new Queue(queueLength);
  }

  /**
   * Returns the number of entries in the queue.
   *
   * @return int - number of entries in the queue
   */
  public synchronized int getNumberOfSampleMeans() {
    return datedMeanQueue.size();
  }

  /**
   * Returns the current quantity.
   *
   * @return long - the current quantity
   */
  public synchronized long getCurrentQuantity() {
    try {
      // An empty queue makes getLast throw, and that is reported as 0.
      return ((DatedMean) datedMeanQueue.getLast()).getN();
    }
    catch (Exception e) {
      return 0;
    }
  }

  /**
   * Returns the current mean.
   *
   * @return float - the current mean
   */
  public synchronized float getCurrentMean() {
    try {
      return ((DatedMean) datedMeanQueue.getLast()).getMean();
    }
    catch (Exception e) {
      return 0;
    }
  }

  /**
   * Returns the mean samples.
   *
   * @return DatedMean[] - Array of mean samples.
   */
  public DatedMean[] getSampleMeans() {
    // Returns the live array and not a copy. Callers must lock this object to read it
    // consistently, as the provider does.
    return sampleMeans;
  }

  /**
   * Executes the timertask.<br>
   * <br>
   * Sample the Probe and create an historical view from it.
   */
  public synchronized void run() {
    // The capture is taken before the mean is read. The DatedMean entry is stamped when it is
    // made, so each slot records one period's mean and count.
    probe.capture();
    datedMeanQueue.add(DatedMean.getDatedMean(probe.getMean()));
    if (copyProbe) {
      metricQueue.add(probe.copy());
    }
    // Mirrors the queue into sampleMeans inside the same lock, so readers never see the queue and
    // the array out of step.
    computeQuantities();
  }

  /**
   * Returns the mean for the last <code>period</code> samples, rounded to one decimal place.
   *
   * @param period - number of samples to average
   *
   * @return float - the mean for the last period samples
   */
  public synchronized float computeMean(int period) {
    float total = 0;
    float values = 0;
    // Walking back from the newest entry covers at most period samples. For example, size 60 with
    // period 10 reads indexes 59 down to 50.
    int lastElement = datedMeanQueue.size() - period;
    if (lastElement < 0) { 
      lastElement = 0;
    }

    for (int i = datedMeanQueue.size() - 1; i >= lastElement; i--) {
      DatedMean entry = sampleMeans[i];
      if (entry != null) {
        values += entry.getN();
        total += entry.getSum();
      }
    }
    // The mean is weighted by request count, not by sample. For example, sums 300 and 100 over 2
    // and 2 requests give 100.0; a zero count divides by 1 and gives 0. The result is rounded to
    // one decimal.
    return (float) (Math.round(total * 10.0f / (values > 0 ? values : 1)) / 10.0);
  }

  /**
   * Returns number of measures for the last <code>period</code> samples.
   *
   * @param period int
   *
   * @return long
   */
  public synchronized long computeN(int period) {
    long n = 0;
    int lastElement = datedMeanQueue.size() - period;
    if (lastElement < 0) {
      lastElement = 0;
    }

    for (int i = datedMeanQueue.size() - 1; i >= lastElement; i--) {
      DatedMean entry = sampleMeans[i];
      if (entry != null) {
        n += entry.getN();
      }
    }
    return n;
  }

  /**
   * Populate queues for requests and requests runtime measures.
   */
  private synchronized void computeQuantities() {
    // Each index is overwritten in queue order from oldest to newest. Once the queue is full,
    // every tick rewrites the whole array.
    for (int j = 0; j < datedMeanQueue.size(); j++) {
      sampleMeans[j] = (DatedMean) datedMeanQueue.get(j);
    }
    if (copyProbe) {
      for (int j = 0; j < metricQueue.size(); j++) {
        probeArray[j] = (Probe) metricQueue.get(j);
      }
    }
  }

  /**
   * Returns the probe that is being sampled.
   *
   * @return Probe
   */
  public Probe getProbe() {
    return probe;
  }

  /**
   * Returns the array of probes sampled.
   *
   * @return Probe[]
   */
  public Probe[] getStoredProbes() {
    return probeArray;
  }

  /**
   * Returns the number of stored Probes.
   *
   * @return int
   */
  public int getNumberOfStoredProbes() {
    // This throws NullPointerException when the two-argument constructor was used, because
    // metricQueue is only created by the three-argument one.
    return metricQueue.size();
  }

}

package com.valbevan.apm.metro.api;

import java.io.Serializable;

/**
 * Running statistics over a set of values: minimum, maximum, count, sum and sum of squares, plus
 * the times of the first and the latest value. The mean and standard deviation follow from these.
 */
public class AggregatePackage implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private double min;
    private double max;
    private long count;
    private double sum;
    private double sumOfSquares;
    private long startUpdate;
    private long lastUpdate;
    private long timeAccuracy;

    /**
     * An empty package: no values yet.
     */
    public AggregatePackage() {
        zero();
    }

    /**
     * A copy of another package.
     */
    public AggregatePackage(AggregatePackage ap) {
        this.min = ap.min;
        this.max = ap.max;
        this.count = ap.count;
        this.sum = ap.sum;
        this.sumOfSquares = ap.sumOfSquares;
        this.startUpdate = ap.startUpdate;
        this.lastUpdate = ap.lastUpdate;
        this.timeAccuracy = ap.timeAccuracy;
    }

    /**
     * A package holding the given statistics, stamped with the current time.
     */
    public AggregatePackage(double min, double max, long count, double sum, double sumOfSquares) {
        this.min = min;
        this.max = max;
        this.count = count;
        this.sum = sum;
        this.sumOfSquares = sumOfSquares;
        this.startUpdate = System.currentTimeMillis();
        this.lastUpdate = this.startUpdate;
    }

    /**
     * Adds a value taken now.
     */
    public void update(double value) {
        update(value, System.currentTimeMillis());
    }

    /**
     * Adds a value taken at the given time.
     */
    public void update(double value, long timeStamp) {
        if (count == 0) {
            min = value;
            max = value;
            startUpdate = timeStamp;
        } else {
            if (value < min) {
                min = value;
            }
            if (value > max) {
                max = value;
            }
        }
        count++;
        sum += value;
        sumOfSquares += value * value;
        if (timeStamp > lastUpdate) {
            lastUpdate = timeStamp;
        }
    }

    /**
     * Merges the values of another package into this one.
     */
    public void integrate(AggregatePackage ap) {
        if (ap == null || ap.count == 0) {
            return;
        }
        if (count == 0) {
            min = ap.min;
            max = ap.max;
            startUpdate = ap.startUpdate;
        } else {
            min = Math.min(min, ap.min);
            max = Math.max(max, ap.max);
            startUpdate = Math.min(startUpdate, ap.startUpdate);
        }
        count += ap.count;
        sum += ap.sum;
        sumOfSquares += ap.sumOfSquares;
        lastUpdate = Math.max(lastUpdate, ap.lastUpdate);
    }

    /**
     * Empties this package.
     */
    public void zero() {
        min = 0;
        max = 0;
        count = 0;
        sum = 0;
        sumOfSquares = 0;
        startUpdate = 0;
        lastUpdate = 0;
    }

    /**
     * The change between two readings of a running total: count, sum and sum of squares are the
     * differences, minimum and maximum are those of the newer reading, and the period runs from the
     * older reading's last update to the newer one's.
     *
     * @param newer the later reading
     * @param older the earlier reading; if null, the result is a copy of the newer reading
     * @return a new package
     */
    public static AggregatePackage delta(AggregatePackage newer, AggregatePackage older) {
        AggregatePackage d = new AggregatePackage(newer);
        if (older != null) {
            d.count = newer.count - older.count;
            d.sum = newer.sum - older.sum;
            d.sumOfSquares = newer.sumOfSquares - older.sumOfSquares;
            d.startUpdate = older.lastUpdate;
        }
        return d;
    }

    /**
     * @return the mean of the values, or 0 if there are none
     */
    public double getMean() {
        return count == 0 ? 0 : sum / count;
    }

    public double getMin() {
        return min;
    }

    public void setMin(double min) {
        this.min = min;
    }

    public double getMax() {
        return max;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public double getSum() {
        return sum;
    }

    public void setSum(double sum) {
        this.sum = sum;
    }

    public double getSumOfSquares() {
        return sumOfSquares;
    }

    public void setSumOfSquares(double sumOfSquares) {
        this.sumOfSquares = sumOfSquares;
    }

    /**
     * @return the time of the first value, in milliseconds since the epoch (0 if none)
     */
    public long getStartUpdate() {
        return startUpdate;
    }

    /**
     * @return the time of the latest value, in milliseconds since the epoch (0 if none)
     */
    public long getLastUpdate() {
        return lastUpdate;
    }

    /**
     * @return the length in milliseconds of the period this package covers, as set by the
     *         aggregator that made it (0 if unknown)
     */
    public long getTimeAccuracy() {
        return timeAccuracy;
    }

    public void setTimeAccuracy(long timeAccuracy) {
        this.timeAccuracy = timeAccuracy;
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return new AggregatePackage(this);
        }
    }

    public String toString() {
        return "{min=" + min + ", max=" + max + ", count=" + count + ", sum=" + sum + ", sumOfSquares=" + sumOfSquares + "}";
    }
}

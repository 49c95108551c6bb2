/*
 * Keeps running statistics (sum, count, min and max) over numeric samples, fed one value at a time
 * through update(double) or by merging another aggregate through update(Aggregate). Each update
 * also stamps the current wall-clock time as the last update. The mean is derived from sum and
 * count, and asJsonObject exports the totals as an ordered map.
 */
package com.valbevan.apm.transit.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Aggregate of values including min, max, sum and count.
 */
@SuppressWarnings("nls")
public class Aggregate {

	/**
	 * Min starts at Float.MAX_VALUE so the first sample replaces it; max starts at 0, so it only
	 * moves once a sample exceeds 0.
	 */
	private double min = Float.MAX_VALUE;
	private double max = 0L;

	private long count = 0L;
	private double sum = 0L;
	private long dtsLastUpdate = 0L;
	private long timeAccuracy = 0L;

	private final String name;
	private final String description;
	private final String id;

	public Aggregate(String id, String name, String description) {
		this.id = id;
		this.name = name;
		this.description = description;
	}

	public Aggregate(String id) {
		this.id = id;
		this.name = id;
		this.description = "";
	}

	/**
	 * Records the value as the first sample, so value 5 gives count 1, sum 5, min 5, max 5.
	 */
	public Aggregate(String id, Number value) {
		this.id = id;
		this.name = id;
		this.description = "";
		update(value.doubleValue());
	}

	/**
	 * Copy constructor.
	 */
	public Aggregate(Aggregate aggregate) {
		this.id = aggregate.id;
		this.name = aggregate.name;
		this.description = aggregate.description;
		this.max = aggregate.max;
		this.min = aggregate.min;
		this.count = aggregate.count;
		this.sum = aggregate.sum;
		this.dtsLastUpdate = aggregate.dtsLastUpdate;
		this.timeAccuracy = aggregate.timeAccuracy;
	}

	public double getMean() {
		// With count 0 this is 0.0/0.0, giving NaN; sum 10 over count 4 gives 2.5.
		return sum / (float) count;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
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

	public long getTimeAccuracy() {
		return timeAccuracy;
	}

	public void setTimeAccuracy(long timeAccuracy) {
		this.timeAccuracy = timeAccuracy;
	}

	public void setLastUpdate(long timestamp) {
		this.dtsLastUpdate = timestamp;
	}

	public long getLastUpdate() {
		return dtsLastUpdate;
	}

	@Override
	public String toString() {
		return "AggregatePackage [min=" + min + ", max=" + max + ", count=" + count + ", sum=" + sum + ", dtsLastUpdate=" + dtsLastUpdate + ", " +
				"timeAccuracy=" + timeAccuracy + "]";
	}

	public void update(double duration) {
		sum += duration;
		count++;
		min = Math.min(min, duration);
		max = Math.max(max, duration);
		dtsLastUpdate = System.currentTimeMillis();
	}

	/**
	 * Merging adds counts and sums and keeps the wider bounds: {count 2, sum 6, min 1, max 5}
	 * merged with {count 1, sum 4, min 4, max 4} gives count 3, sum 10, min 1, max 5. The
	 * timestamp becomes now, not the other aggregate's.
	 */
	public void update(Aggregate aggregate) {
		count += aggregate.count;
		sum += aggregate.sum;
		min = Math.min(min, aggregate.min);
		max = Math.max(max, aggregate.max);
		dtsLastUpdate = System.currentTimeMillis();
	}


	public Map<String, Object> asJsonObject() {
		// LinkedHashMap keeps insertion order, so keys come out as sum, count, sos, min, max.
		Map<String, Object> returnMap = new LinkedHashMap<String, Object>(3);
		returnMap.put("sum", getSum());
		returnMap.put("count", getCount());
		returnMap.put("sos", 0); // always populated with a placeholder value
		returnMap.put("min", getMin());
		returnMap.put("max", getMax());

		return returnMap;
	}

}

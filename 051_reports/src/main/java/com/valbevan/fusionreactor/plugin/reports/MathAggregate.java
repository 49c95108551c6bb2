/*
 * Extends an aggregate of min, max, count, sum and sum of squares with statistics derived only
 * from those five values: standard deviation, bands a chosen number of deviations either side of
 * the mean, a z-score, min-max rescaling and a score. toJSONString writes the five values as
 * strings and the Map constructor reads them back, so both must keep the same key names.
 */
package com.valbevan.fusionreactor.plugin.reports;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.util.HashMap;
import java.util.Map;

/**
 * Aggregate that provides helpful mathematical functions.
 *
 */
public class MathAggregate extends AggregatePackage implements IJson {
	public MathAggregate() {
	}

	public MathAggregate(double min, double max, long count, double sum, double sumOfSquares) {
		super(min, max, count, sum, sumOfSquares);
	}

	/**
	 * Expects each value as a String under the keys toJSONString writes; a missing key or a
	 * non-String value makes the cast or parse throw.
	 */
	public MathAggregate(Map map) {
		this.setMin(Double.valueOf((String) map.get("min")));
		this.setMax(Double.valueOf((String) map.get("max")));
		this.setCount(Long.valueOf((String) map.get("count")));
		this.setSum(Double.valueOf((String) map.get("sum")));
		this.setSumOfSquares(Double.valueOf((String) map.get("sumOfSquares")));
	}

	public MathAggregate(MathAggregate webMetrics) {
		super(webMetrics);
	}

	public MathAggregate(AggregatePackage aggregatePackage) {
		super(aggregatePackage);
	}

	/**
	 * Population deviation as sqrt(sumOfSquares/count - mean squared); for values 2 and 4 with
	 * mean 3 this is sqrt(20/2 - 9) = 1.
	 */
	public double getStandardDeviation() {
		double sos = this.getSumOfSquares();
		double meanP2 = MathUtils.square(this.getMean());
		double part1 = (sos / this.getCount());
		double squared = part1 - meanP2;
		return Math.sqrt(squared);
	}

	public double getHighSD() {
        return this.getHighSD(3);
    }

    public double getHighSD(int multiplier) {
		double standardDeviation = this.getStandardDeviation();
		double mean = this.getMean();
		return standardDeviation * multiplier + mean;
	}

	public double getLowSD() {
        return this.getLowSD(3);
    }

    public double getLowSD(int multiplier) {
		double standardDeviation = this.getStandardDeviation();
		double mean = this.getMean();
		return mean - standardDeviation * multiplier;
	}

	public double normalized(double value) {
		double top = value - this.getMean();
		return top / this.getStandardDeviation();
	}

	public double rescale(double x) {
		double numerator = x - this.getMin();
		double denominator = this.getMax() - this.getMin();
		return numerator / denominator;
	}

	/**
	 * Divides the mean by the upper band, mean + multiplier*SD; mean 3, SD 1 and multiplier 3 give
	 * 3/6 = 0.5, or 1 - 0.5 when high is false.
	 */
	public double calculateScore(boolean high, int multiplier) {
		double sd = this.getHighSD(multiplier);
		double mean = this.getMean();
		double scoreVal = mean / sd;
		if (high) {
			return scoreVal;
		}
		return 1d - scoreVal;
	}

    @Override
    public String toJSONString() {
        Map map = new HashMap();

        map.put("min", String.valueOf(getMin()));
        map.put("max", String.valueOf(getMax()));
        map.put("count", String.valueOf(getCount()));
        map.put("sum", String.valueOf(getSum()));
        map.put("sumOfSquares", String.valueOf(getSumOfSquares()));

        return SerializeJson.serialize(map).toString();
    }
}

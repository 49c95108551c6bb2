/*
 * Holds a fixed recent count, total and status. These override the inherited firing-count and
 * status-period accessors, and toJSONString writes them out under the keys status, recent and
 * total. The values come from a parsed JSON map, from direct numbers, or from a TransactionSeries.
 */
package com.valbevan.fusionreactor.metrics;

import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.TransactionSeries;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Crash protection metric values that can be read from and written to JSON.
 * 
 *
 */
public class JsonCrashProtectionMetric extends CrashProtectionMetric implements IJson {
	private final int recent;
	private final long total;
	private final String status;

	public JsonCrashProtectionMetric(Map map) {
		super();
		status = (String)map.get("status");
		// The map values must be Long objects, and recent is narrowed to int.
		recent = (int)((long)(Long)(map.get("recent")));
		total = (Long)(map.get("total"));
	}

	/**
	 * The implicit super() still reads configuration and builds the live history.
	 */
	public JsonCrashProtectionMetric(int recent, long total) {
		this.recent = recent;
		this.total = total;
		status = "OK";
	}

	public JsonCrashProtectionMetric(final Series<?> timers, final int warn, final int crit) {
		super();
		// A null series, or one that is not a TransactionSeries, gives zero counts and OK.
		if (timers != null && timers instanceof TransactionSeries) {
			// values from the last minute
			final List<? extends Metric<?>> count = timers.getDiscreteValues(System.currentTimeMillis() - 60000L);
			if (count == null) {
				recent = 0;
				total = 0;
				status = "OK";
				return;
			}
			recent = count.size();
			total = timers.getMetrics().getCount();
			
			// Both thresholds are inclusive, and critical is checked first. With warn 1 and crit
			// 3, a recent count of 2 gives WARNING and 3 gives CRITICAL.
			if (recent >= crit) {
				status = "CRITICAL";
			} else if (recent >= warn) {
				status = "WARNING";
			} else {
				status = "OK";
			}
		} else {
			recent = 0;
			total = 0;
			status = "OK";
		}
	}
	
	public synchronized long getFiringCount() {
		return total;
	}
	
	public long getFiringCountsForStatusPeriod() {
		return recent;
	}
		
	public String getStatusForStatusPeriod() {
		return(status);
	}

	@Override
	public String toJSONString() {
		final Map map = new HashMap();
		map.put("status", status);
		map.put("recent", recent);
		map.put("total", total);
		return SerializeJson.serialize(map).toString();
	}

}

package com.valbevan.fusionreactor.pages.enterprise.dashboard;

import com.valbevan.fusionreactor.metrics.MetricHistoricalValues;
import com.valbevan.fusionreactor.metrics.Metrics;
import com.valbevan.fusionreactor.pages.enterprise.dashboard.helper.EDHelper;
import com.valbevan.fusionreactor.pages.enterprise.helper.IGroup;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Group representation
 */
public class Group implements IGroup {

	private int id;
	private String name;
	private int notifications;
	private Map<String, Object> graphValues;
	private Map<String, String> gaugeValues;
	private Map<String, String> metrics;
	private List<Server> groupServers;
	private List<Integer> members;
	private AverageCalculator calculator;
	private final static double ANGLE_MAX = 180.0;
	private int unread = 0;

	/**
	 * Creates a group with only its id, name and members, without servers or computed metrics
	 */
	public Group(int id, String name, List<Integer> members) {
		this.id = id;
		this.name = name;
		this.members = members;
	}

	public Group(int id, String name, List<Server> groupServers, List<Integer> members) {
		this.id = id;
		this.name = name;
		this.groupServers = groupServers;
		this.members = members;
		// Must be built before computeGroupMetrics, because the graph step reads avgMaxMemory and
		// reqCount from it.
		calculator = new AverageCalculator(groupServers);

		graphValues = new HashMap<String, Object>();
		gaugeValues = new HashMap<String, String>();
		metrics = new HashMap<String, String>();
		computeGroupMetrics();
	}

	/**
	 * Perform the computations for this group
	 */
	private void computeGroupMetrics() {
		// Graph values must be computed before calculateMetrics, since getRequestCount reads the
		// "req_count" entry from graphValues.
		calculateNotifications();
		calculateGraphValues();
		calculateMetrics();
	}

	/**
	 * Calculate the graphs for the group by averaging each data point for the servers in the group
	 */
	private void calculateGraphValues() {
		List<Integer> freeMemAverage = new ArrayList<Integer>();
		List<Integer> totalMemAverage = new ArrayList<Integer>();
		List<Integer> requestCountAverage = new ArrayList<Integer>();

		// An empty group still yields a single zero point, so each graph has one value.
		if ( groupServers.size() == 0 ) {
			freeMemAverage.add(0);
			totalMemAverage.add(0);
			requestCountAverage.add(0);
		} else {
			for ( Server server : groupServers ) {
				MetricHistoricalValues metric = server.getMetricHistoricalValues();
				// A server with no history adds nothing to the sums, but averageList still divides
				// by the full group size.
				if ( metric == null ) {
					continue;
				}

				Map<String, Object> graphs = metric.getAsMapForED(server.getMetrics(),
						server.isPre5Version());
				Map memoryGraph = (Map) graphs.get("memory");
				String allocMem = (String) memoryGraph.get("series1");
				String usedMem = (String) memoryGraph.get("series2");

				Map requestGraph = (Map) graphs.get("req_count");
				String requestCount = (String) requestGraph.get("series1");

				// The series2 memory values (usedMem) are summed into freeMemAverage and later
				// drawn as the second memory series.
				freeMemAverage = aggregateValues(freeMemAverage, usedMem);
				totalMemAverage = aggregateValues(totalMemAverage, allocMem);
				requestCountAverage = aggregateValues(requestCountAverage, requestCount);
			}
		}

		freeMemAverage = averageList(freeMemAverage);
		totalMemAverage = averageList(totalMemAverage);
		requestCountAverage = averageList(requestCountAverage);

		Map memoryGraph = EDHelper.wrapEDGraphSeries(
				convertToCSV(totalMemAverage),
				convertToCSV(freeMemAverage),
				String.valueOf(calculator.avgMaxMemory), "MB");
		String requestCsv = convertToCSV(requestCountAverage);
		Map requestGraph = EDHelper.wrapEDGraphSeries(requestCsv, null, "");

		calculateGaugeValueForRequest(EDHelper.getMaxValue(requestCsv));

		graphValues.put("memory", SerializeJson.serialize(memoryGraph));
		graphValues.put("req_count", SerializeJson.serialize(requestGraph));
	}

	/**
	 * Calculate the gauge value for the request count - Ratio of request count to the graph maximum
	 */
	private void calculateGaugeValueForRequest(double maxValue) {
		int value = 0;
		if ( maxValue != 0 ) {
			// Scales the request count onto a 0–180 gauge. For example, reqCount 50 with a maximum
			// of 200 gives 45.
			value = (int) ((calculator.reqCount / maxValue) * ANGLE_MAX);
		}
		// Values above 180 are capped at the double ANGLE_MAX, so a capped value prints as "180.0"
		// while others print as an int such as "45".
		gaugeValues.put("requests", String.valueOf(value > ANGLE_MAX ? ANGLE_MAX : value));
	}

	/**
	 * Divide each summed value in the list by the number of servers in the group to average
	 */
	private List<Integer> averageList(List<Integer> list) {
		List<Integer> averages = new ArrayList<Integer>();
		if ( groupServers.size() != 0 ) {
			for ( Integer sum : list ) {
				// Integer division truncates, so a sum of 7 over 2 servers gives 3.
				averages.add(sum / groupServers.size());
			}
		} else {
			averages.add(0);
		}
		return averages;
	}

	/**
	 * Take in the currentSum of the servers and add in the next server in the csv string
	 */
	private List<Integer> aggregateValues(List<Integer> currentSum, String toAddCSV) {
		List<Integer> split = toIntList(toAddCSV.split(","));
		// Shorter lists are padded with trailing zeros. For example, [1,2,3] plus "4,5" gives
		// [5,7,3].
		if ( split.size() != currentSum.size() ) { //Equalize the sizes of the lists if need be
			equalOutLists(split, currentSum);
		}
		List<Integer> newValues = new ArrayList<Integer>();
		for ( int i = 0, splitSize = split.size(); i < splitSize; i++ ) {
			newValues.add(split.get(i) + currentSum.get(i));
		}
		return newValues;
	}

	/**
	 * Equalize lists - Only add zeros
	 */
	private void equalOutLists(List<Integer> list1, List<Integer> list2) {
		while ( list1.size() > list2.size() ) {
			list2.add(0);
		}
		while ( list2.size() > list1.size() ) {
			list1.add(0);
		}
	}

	/**
	 * Convert the array of strings into a list of integers
	 */
	private List<Integer> toIntList(String[] split) {
		List<Integer> values = new ArrayList<Integer>();
		for ( String s : split ) {
			// Throws NumberFormatException if any piece is empty or not an integer.
			values.add(Integer.valueOf(s));
		}
		return values;
	}

	/**
	 * Convert the list of integers into a comma separated list
	 */
	private String convertToCSV(List<Integer> values) {
		return convertToCSV(values.toArray(new Integer[values.size()]));
	}

	/**
	 * Convert the array of integers into a comma separated list
	 */
	private String convertToCSV(Integer[] values) {
		if ( values.length == 0 ) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for ( int i : values ) {
			builder.append(i).append(",");
		}

		// Drops the trailing comma, so [1,2] becomes "1,2".
		return builder.substring(0, builder.length() - 1);
	}

	/**
	 * Average the stats from all the servers in the group
	 */
	private void calculateMetrics() {
		// Replaces the calculator built in the constructor with one built from the same server
		// list.
		calculator = new AverageCalculator(groupServers);

		metrics = new HashMap<String, String>();
		metrics.put("RecentSlowPages", String.valueOf(calculator.slowPages));
		metrics.put("ReqCount", getRequestCount());
		metrics.put("AvgReqTime", String.valueOf(calculator.avgReqTime));
		metrics.put("AvgTotalReqTime", String.valueOf(calculator.avgReqTimeTotal));
		metrics.put("AvgDBTime", String.valueOf(calculator.avgDBTime));
		metrics.put("AvgMaxMemory", String.valueOf(calculator.avgMaxMemory));
		metrics.put("AvgUsedMemory", String.valueOf(calculator.avgUsedMemory));

		calculateGaugeValueForMemory(calculator.avgMaxMemory, calculator.avgUsedMemory);
	}

	/**
	 * Get the last value from the request count graph
	 */
	private String getRequestCount() {
		Map graph = (Map) graphValues.get("req_count");
		String series = (String) graph.get("series1");
		float lastValue = EDHelper.getLastValue(series);
		return String.valueOf(lastValue);
	}

	/**
	 * Caculate the gauge value for the memory - Ratio of used to total of max
	 */
	private void calculateGaugeValueForMemory(long avgMaxMemory, long avgUsedMemory) {
		int value = 0;
		if ( avgMaxMemory != 0 ) {
			// Used memory as a share of max memory, scaled to 180. For example, 512 MB used of
			// 1024 MB gives 90.
			value = (int) (((double) avgUsedMemory / (double) avgMaxMemory) * ANGLE_MAX);
		}
		gaugeValues.put("memory", String.valueOf(value > ANGLE_MAX ? ANGLE_MAX : value));
	}

	/**
	 * Calculate the notifications for the group
	 */
	private void calculateNotifications() {
		// The totals add onto the fields, so this must run only once per group. The constructor
		// ensures that.
		for ( Server server : groupServers ) {
			notifications += server.getNotificationCount();
			unread += server.getUnreadNotifications();
		}
	}

	public Object getSerializedObject() {
		Map<String, Object> map = new HashMap<String, Object>();

		map.put("id", this.id);
		map.put("name", this.name);
		map.put("members", SerializeJson.serialize(this.members));
		map.put("notifications", String.valueOf(this.notifications));
		map.put("unread", String.valueOf(this.unread));
		map.put("status", getWorstMetric());
		map.put("alertingStatus", computeAlerts());
		map.put("graphValues", SerializeJson.serialize(this.graphValues));
		map.put("gaugeValues", SerializeJson.serialize(this.gaugeValues));
		map.put("serializedMetrics", SerializeJson.serialize(this.metrics));

		return SerializeJson.serialize(map);
	}

	/**
	 * Compute the alerts for the group - based upon the servers' alerts
	 */
	private Map computeAlerts() {
		Map<String, String> map = new HashMap<String, String>();
		for ( Server server : groupServers ) {
			EDHelper.calculateAlerts(server);
			Map<String, String> alerts = server.getAlerts();
			for ( Map.Entry<String, String> entry : alerts.entrySet() ) {
				String value = entry.getValue();
				if ( isWorse(value, map.get(entry.getKey())) ) {
					map.put(entry.getKey(), entry.getValue());
				}
			}
		}
		return map;
	}

	/**
	 * Whether value is worse than current
	 */
	private boolean isWorse(String value, String current) {
		// if its null this is always worse
		if ( current == null ) {
			return true;
		}
		return Metrics.isWorse(current, value);
	}

	public String getWorstMetric() {
		// An empty group reports "OK". Each server's alerts are recalculated before its status is
		// compared.
		String worst = "OK";
		for ( Server server : groupServers ) {
			EDHelper.calculateAlerts(server);
			if ( Metrics.isWorse(worst, server.getStatus()) ) {
				worst = server.getStatus();
			}
		}
		return worst;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public List<Integer> getMembers() {
		return members;
	}

	/**
	 * Just an object representing the values to add up from the server groups
	 */
	private static class AverageCalculator {
		private long slowPages = 0;
		private long reqCount = 0;
		private long avgReqTime = 0;
		private long avgReqTimeTotal = 0;
		private long avgDBTime = 0;
		private long avgUsedMemory = 0;
		private long avgMaxMemory = 0;

		private AverageCalculator(List<Server> servers) {

			float sumReqTime = 0f;
			float sumReqTimeTotal = 0f;
			float sumDBTime = 0f;
			float sumMemory = 0;
			float sumMaxMemory = 0;

			for ( Server server : servers ) {
				this.slowPages += server.getSlowPages();
				this.reqCount += server.getReqCount();
				sumReqTime += server.getReqTime();
				sumReqTimeTotal += server.getTotalRequestTime();
				sumDBTime += server.getDBTime();
				// Converts bytes to MB before summing. For example, 1048576 bytes adds 1.0.
				sumMemory += server.getUsedMemory() / (1024f * 1024f);
				sumMaxMemory += server.getMaxMemory() / (1024f * 1024f);
			}

			// With no servers each division is 0f/0, which is NaN, and the cast to long turns it
			// into 0.
			int size = servers.size();
			avgReqTime = (long) (sumReqTime / size);
			avgReqTimeTotal = (long) (sumReqTimeTotal / size);
			avgDBTime = (long) (sumDBTime / size);
			avgUsedMemory = (long) (sumMemory / size);
			avgMaxMemory = (long) (sumMaxMemory / size);

		}
	}
}

package com.valbevan.fusionreactor.pages.enterprise.dashboard.helper;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.federated.FederatedDataWorker;
import com.valbevan.fusionreactor.metrics.Metrics;
import com.valbevan.fusionreactor.pages.enterprise.dashboard.Server;

import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers that turn server metrics into alert states and parse comma separated series
 * strings.
 */
public class EDHelper {
	
	// Return the poll status of this server.
	public static int getStatus(FederatedDataWorker worker, int serverId) {
		// A null worker gives status 6, a connecting one 8 and a connected one 1; only otherwise
		// is the federated manager asked.
		if(worker == null) return 6;
		if(worker.isConnecting()) return 8;
		if(worker.isConnected()) return 1;
		return FusionReactor.federatedDataManager.getPollStatus(serverId);
	}
	
	// Add all of the metrics that show an alerting status original alerts and add to list if not present
	public static void calculateAlerts(Server server) {
		
		// Collects the worst non OK status per metric name; it is stored on the server only when
		// the metrics are present.
		Map<String, String> alertingMetrics = new HashMap<String, String>();
		if (!server.isOnline()) {
			// Offline servers skip the metric checks and keep their previous alerting map.
			server.setStatus("OFFLINE");
			return;
		}
		
		else if(server.getMetrics() == null){
			// No metrics yet, so only the last poll status can affect the server state.
			server.checkLastPollStatus();
			return;
		}
			
		else 
			server.setStatus("OK");
		
			
		// Alerting is cleared after the status is reset to OK so each checkServerStatus call below
		// starts from a clean state.
		server.clearAlerting();

			
		Metrics metrics =server.getMetrics();
			
			
		testMetric("longRequest", metrics.getRecentRequestMeanRuntimeMillisStatus(), alertingMetrics, server); 
			
		testMetric("memory", metrics.getMemoryStatus(), alertingMetrics, server); 
			
		testMetric("requestQuality", metrics.getRequestQuantityCrashProtectionMetric().getStatusForStatusPeriod(), alertingMetrics, server);
			
		testMetric("runtimeTimeout", metrics.getRuntimeTimeoutCrashProtectionMetric().getStatusForStatusPeriod(), alertingMetrics, server);
			
		testMetric("lowMemory", metrics.getLowMemoryCrashProtectionMetric().getStatusForStatusPeriod(), alertingMetrics, server);
			
		testMetric("jdbc", metrics.getJDBCStatusForStatusPeriod(), alertingMetrics, server);
			
		testMetric("slowPages", metrics.getRecentSlowPagesStatus(), alertingMetrics, server);

		// Runs after all metric checks so the poll status is weighed against the status they set.
		server.checkLastPollStatus();
			
		// If there is no expiry and we are not activated set warning
		if(! metrics.getLicense().endsWith("TST") && !metrics.isActivated() && metrics.getActivationExpiryTime() <= 0) {
			
			// Licences ending in "TST" never get this activation warning.
			alertingMetrics.put(EDConstants.ACTIVATION_KEY, "WARNING");
			server.checkServerStatus(EDConstants.ACTIVATION_KEY, "WARNING");
			
		}
		
		server.setAlertingMetrics(alertingMetrics);
		
	}
	
	//Add the metrics that report bad status
	private static void testMetric(String metricName, String metricStatus, Map<String, String> alertingMetrics, Server server) {
		// A null status is skipped entirely and does not reach checkServerStatus.
		if (metricStatus == null) return;
		
		if (!metricStatus.equals("OK")) {
			
			if (!alertingMetrics.containsKey(metricName)) {
				alertingMetrics.put(metricName, metricStatus);
			}else {
				
				String ms = alertingMetrics.get(metricName);
				
				if (Metrics.isWorse(metricStatus, ms)) 
					alertingMetrics.put(metricName, metricStatus);
			}
			
		}
		
		// Called for OK statuses as well, so the server sees every metric checked.
		server.checkServerStatus(metricName, metricStatus);
	}
	
	
	//Given a comma seperated string return the max value
	public static double getMaxValue(String historicValues) {
		//If empty string return 0 
		if (historicValues == null || historicValues.equals("")) return 0;
		
		String[] split = historicValues.split(",");
		
		// Starting at 0 means all-negative series give 0, e.g. "-3,-1" returns 0.
		double max = 0.0;
		for(String s : split){
			// A value that is not a number throws NumberFormatException here, unlike
			// getAverageFor.
			double value = Double.valueOf(s);
			if(value > max)
				max = value;
		}
		
		return max == 0.0 ? 0 : max;
	}
	
	
	//Wrap the two series, using the largest value of both as max (100 if there is none)
	public static Map<String, String> wrapEDGraphSeries(String series1, String series2, String units) {
		
		double max = Math.max(getMaxValue(series1), getMaxValue(series2));
		
		// A zero max falls back to 100 so the graph still has a scale; e.g. "0,0" and null gives
		// "100".
		return wrapEDGraphSeries(series1, series2, String.valueOf(max == 0 ? 100 : max), units);
		
	}
	
	//Wrap the two series with their unit and max into a map
	public static Map<String, String> wrapEDGraphSeries(String series1, String series2, String max, String units) {
		Map<String, String> series = new HashMap<String, String>();
		series.put("series1", series1);
		series.put("series2", series2);
		series.put("unit", units);
		series.put("max", max);
		return series;
	}
	
	
	//Given a comma seperated string return the last value
	public static float getLastValue(String csv) {
		//If empty string return 0 
		if (csv == null || csv.equals("")) return 0;
		
		String[] values = csv.split(",");
		// Returns the entry after the last comma, e.g. "1,2,7.5" gives 7.5; non numeric entries
		// throw.
		return Float.valueOf(values[values.length-1]);
	
		
	}
	
	
	//Get the average of all values within the two supplied series strings
	public static double getAverageFor(String series1, String series2) {
		if(series1 == null && series2 == null) return 0.0;
		long count = 0;
		double sum = 0.0;
		double value;
		String[] split;
		if (series1 != null) {
			split = series1.split(",");
			
			if (split != null && split.length != 0) {
				for(String val : split){
					
					try {
						// Unparseable entries count as 0 but still add to count, so "4,x" averages
						// to 2.
						value = Double.parseDouble(val);
					} catch (NumberFormatException nfe) {
						value = 0d;
					}
					
					count++;
					sum += value;
				}
			}
		}
		
		if (series2 != null) {
			split = series2.split(",");
			
			if (split != null && split.length != 0) {
				for(String val : split){
					
					try {
						value = Double.parseDouble(val);
					} catch (NumberFormatException nfe) {
						value = 0d;
					}
					
					count++;
					sum += value;
				}
			}
		} 
		
		// Both series share one count, e.g. "2,4" and "6" give 12 / 3 = 4.
		return sum / count;
		
	}
	
}

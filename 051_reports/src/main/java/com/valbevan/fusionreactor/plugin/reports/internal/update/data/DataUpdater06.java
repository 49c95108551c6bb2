/*
 * Migrates report data from version 0.6 to 0.7 by dropping outages that start at or after
 * closed_date. The closed_date is read as the epoch-millisecond string that DataUpdater05 writes.
 * The outages JSON is turned into Outage objects by deserializeOutages, filtered, and serialized
 * back.
 */
package com.valbevan.fusionreactor.plugin.reports.internal.update.data;

import com.valbevan.fusionreactor.plugin.reports.Outage;
import com.valbevan.fusionreactor.plugin.reports.exceptions.InvalidReportDataException;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This updater removes any outages from the list that occur after the close date for the report.
 */
public class DataUpdater06 implements IDataUpdater {
	@Override
	public Map update(Map data) throws InvalidReportDataException {
		Object versionObj = data.get("version");
		if (!versionObj.equals(getVersion())) {
			throw new InvalidReportDataException("This updater can only be run on data that is of version 0.6.");
		}
		try {
			data.put("version", "0.7");

			Object outageObj = data.get("outages");
			Object closeObj = data.get("closed_date");

			// If either key is absent, only the version changes.
			if (outageObj != null && closeObj != null) {

				long closed = Long.valueOf(String.valueOf(closeObj));
				// A closed_date of 0 means there is no cutoff, so the outages are left untouched.
				if (closed != 0) {

					List<Outage> outages = deserializeOutages(outageObj);

					// start removing everything that occurs after close date.
					if (outages.size() > 0) {
						// Removing through the iterator avoids a ConcurrentModificationException
						// during the loop.
						for (Iterator<Outage> iterator = outages.iterator(); iterator.hasNext(); ) {
							Outage outage = iterator.next();
							long startDate = outage.getStartDate().getTime();
							// An outage starting exactly at the cutoff is removed: with
							// closed=1000, a start of 1000 goes and a start of 999 stays.
							if (startDate >= closed) {
								iterator.remove();
							}
						}
						// The list is written back only when it was non-empty.
						data.put("outages", String.valueOf(SerializeJson.serialize(outages)));
					}
				}
			}

			return data;
		} catch (Exception e) {
			throw new InvalidReportDataException("Unable to update data; see cause: " + e.getMessage(), e);
		}
	}

	/**
	 * Expects a JSON array of objects; any other shape causes a ClassCastException, which update
	 * wraps.
	 */
	List<Outage> deserializeOutages(Object outageObj) {
		String json = String.valueOf(outageObj);
		List<Outage> ret = Collections.synchronizedList(new ArrayList<Outage>());
		List<Object> outagesJson = (List<Object>) SerializeJson.deSerializeJson(json);
		for (Object map : outagesJson) {
			Map outageMap = (Map) map;
			ret.add(new Outage(outageMap));
		}
		return ret;
	}

	@Override
	public String getVersion() {
		return "0.6";
	}
}

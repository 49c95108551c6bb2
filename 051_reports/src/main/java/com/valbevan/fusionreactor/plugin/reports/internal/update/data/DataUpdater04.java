package com.valbevan.fusionreactor.plugin.reports.internal.update.data;

import com.valbevan.fusionreactor.plugin.reports.DailyData;
import com.valbevan.fusionreactor.plugin.reports.exceptions.InvalidReportDataException;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * This updater creates a "pack id" from the current time and a random number, and converts the sent flags into sent states.
 */
public class DataUpdater04 implements IDataUpdater {
	@SuppressWarnings("unchecked")
	@Override
	public Map update(Map data) throws InvalidReportDataException {
		Object versionObj = data.get("version");
		// A missing "version" key makes versionObj null and throws NullPointerException, not
		// InvalidReportDataException.
		if (!versionObj.equals(getVersion())) {
			throw new InvalidReportDataException("This updater can only be run on data that is of version 0.4.");
		}
		try {
			// This updater runs on version 0.4 data, and updating it to 0.5
			data.put("version", "0.5");
			// The random int can be negative, so the pack id may be above the current time as well
			// as below it.
			data.put("pack_id", System.currentTimeMillis() - new Random().nextInt());

			// grab the sent list and de-serialize it
			Object sentObj = data.get("sent");
			// A missing "sent" value becomes the text "null", which the JSON parser must accept or
			// the catch wraps the failure.
			String sentStr = String.valueOf(sentObj);
			Map sentMap = (Map) SerializeJson.deSerializeJson(sentStr);

			// Now we need to find any entry that is true and make the new enum. Any that are false are left out
			HashMap<String, DailyData.State> map = new HashMap<String, DailyData.State>();
			for (Object element : sentMap.entrySet()) {
				Map.Entry entry = (Map.Entry) element;
				Object value = entry.getValue();
				Object key = entry.getKey();
				// Anything other than a case-insensitive "true" counts as unsent, so those keys
				// are dropped rather than stored as a state.
				Boolean sent = Boolean.valueOf(String.valueOf(value));
				if (sent) {
					map.put(String.valueOf(key), DailyData.State.SENT);
				}
			}

			// we now set the serialized map back
			Object serialize = SerializeJson.serialize(map);
			data.put("sent", serialize);
			return data;
		} catch (Exception e) {
			throw new InvalidReportDataException("Unable to update data; see cause: " + e.getMessage(), e);
		}
	}

	@Override
	public String getVersion() {
		return "0.4";
	}
}

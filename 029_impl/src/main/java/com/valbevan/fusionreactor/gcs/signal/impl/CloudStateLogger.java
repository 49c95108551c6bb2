/*
 * Records each cloud channel state transition as one space-separated log line written through
 * FRAPI under the "cloud-state" prefix. The OSGi container injects the logger service and licence
 * access through the bind and unbind methods. stateChange copies those fields into locals and
 * drops the event silently if any argument or dependency is null. Any exception chain is first
 * flattened into a JSON array of class, message and stack frames, then quoted into the line.
 */
package com.valbevan.fusionreactor.gcs.signal.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.gcs.signal.api.ICloudStateLogger;
import com.valbevan.fusionreactor.osgi.configuration.ILicenseAccess;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class CloudStateLogger implements ICloudStateLogger {

	/**
	 * Written as the second field of every line, after the timestamp.
	 */
	public static final int LOG_FORMAT = 1;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	IFusionLoggerService fls;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	ILicenseAccess licensing;

	public static final String LOG_PREFIX = "cloud-state";

	/**
	 * Optional override set by setFrapi; while null, getFrapi falls back to the FRAPI singleton.
	 */
	private FRAPI frapi;

	public static final String EX_CLASS = "class";
	public static final String EX_MESSAGE = "message";
	public static final String EX_FRAMES = "frames";

	@Override
	public void stateChange(Channel channel, ChangeType changeType, State old, State nuw, String text, Throwable exceptionChain) {
		// Reading each field once means an unbind between the null check and the format call
		// cannot leave a null in use.
		IFusionLoggerService loggerService = fls;
		ILicenseAccess licenseAccess = licensing;
		FRAPI frapi = getFrapi();
		if (anyNull(channel, changeType, old, nuw, loggerService, licenseAccess, frapi)) {
			return;
		}
		// Fields in order are current time, format, FRAPI start time, channel prefix, change type
		// prefix, old state, new state, licence key, then text and exception JSON, both passed
		// through toLogQuotedString.
		String logString = String.format("%d %d %d %s %s %s %s %s %s %s",
				System.currentTimeMillis(),
				LOG_FORMAT,
				frapi.getStartedAt(),
				channel.getLogPrefix(),
				changeType.getLogPrefix(),
				old.toString(),
				nuw.toString(),
				licenseAccess.getLicenseKey(),
				loggerService.toLogQuotedString(text),
				loggerService.toLogQuotedString(toLog(exceptionChain)));

		// Logging of cloud state changes can be disabled with this system property.
		if (!Boolean.getBoolean("fr.cloud.state.log.inhibit")) {
			frapi.log(LOG_PREFIX, logString);
		}
	}

	public void setFrapi(FRAPI frapi) {
		this.frapi = frapi;
	}

	private FRAPI getFrapi() {
		return frapi != null ? frapi : FRAPI.getInstance();
	}

	/**
	 * A null chain yields "[]", and a chain of a wrapper with one cause yields a two-element
	 * array, outermost first.
	 */
	private static String toLog(Throwable exceptionChain) {
		List<Map<String, Object>> list = new ArrayList<>();
		Throwable current = exceptionChain;
		while (current != null) {
			Map<String, Object> serialized = new LinkedHashMap<>();
			serialized.put(EX_CLASS, current.getClass());
			serialized.put(EX_MESSAGE, current.getMessage());
			List<String> frames = new ArrayList<>(current.getStackTrace().length);
			for (int i = 0; i < current.getStackTrace().length; i++) {
				frames.add(current.getStackTrace()[i].toString());
			}
			serialized.put(EX_FRAMES, frames);
			list.add(serialized);
			// Stops when there is no cause or the throwable names itself as its cause.
			if (current.getCause() != null && current.getCause() != current) {
				current = current.getCause();
			} else {
				break;
			}
		}
		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.writeValueAsString(list);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
		// Serialisation failure leaves the exception field as an empty string.
		return "";
	}

	private static boolean anyNull(Object... testset) {
		for (Object o : testset) {
			if (o == null) {
				return true;
			}
		}
		return false;
	}

	protected void bindFls(IFusionLoggerService fls) {
		this.fls = fls;
	}

	/**
	 * Clears the field only if it still holds this instance, so a late unbind of an old service
	 * keeps a newer binding.
	 */
	protected void unbindFls(IFusionLoggerService fls) {
		if (this.fls == fls) {
			this.fls = null;
		}
	}


	protected void bindLicensing(ILicenseAccess licensing) {
		this.licensing = licensing;
	}

	protected void unbindLicensing(ILicenseAccess licensing) {
		if (this.licensing == licensing) {
			this.licensing = null;
		}
	}
}

/*
 * Answers the "log" immediate command by listing, reading or deleting log files. respond picks a
 * subcommand from the request map, and handleSubcommand sends it to the list, get or delete
 * handler. Every handler except delete labels each log with a category, type, creator and the
 * JVM's current time zone, using name-based lookup tables. The private ResponseBuilder then packs
 * these values into an ordered map under short keys. logLookup supplies names, display titles and
 * existence checks, while logService reads the tail of a log and deletes it.
 */
package com.valbevan.fusionreactor.gcs.client.impl.ir.logs;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.capi.log.ILogLookupService;
import com.valbevan.fusionreactor.gcs.signal.api.ex.ImmediateCommandExcecutionException;
import com.valbevan.fusionreactor.gcs.signal.api.messages.INakErrorConstants;
import com.valbevan.fusionreactor.gcs.signal.api.messages.NakError;
import com.valbevan.fusionreactor.gcs.signal.api.responders.IImmediateCommandResponder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;

/**
 * Registered as an immediate service with no configuration, tagged with CommandProperty "log" so
 * command routing can select it by that value.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
@Property(name = "CommandProperty", value = "log")
public class LogFileResponder implements IImmediateCommandResponder {

	/**
	 * Same text as the CommandProperty value on the class annotation; change both together.
	 */
	public static final String COMMAND = "log";
	protected static final String LIST_SUBCOMMAND = "list";
	protected static final String GET_SUBCOMMAND = "get";
	protected static final String DELETE_SUBCOMMAND = "delete";
	/**
	 * Request key that holds the log name for the get and delete subcommands.
	 */
	protected static final String NAME_REQUEST = "name";

	/**
	 * Used only to read a log's tail and to delete a log; set and cleared by the bind and unbind
	 * methods below.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IFusionLoggerService logService;
	/**
	 * Used to list log names, fetch display titles and check that a name exists before a get or
	 * delete.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected ILogLookupService logLookup;

	/**
	 * Each Command responder is responsible for a configurable command specified in the configuration file.
	 * <p>
	 * It is possible that new functionality will be supported over time that are subcommands of the main command, in order to support this, a 'subcommand' parameter will be passed to indicate what
	 * variant of the command is being requested.
	 *
	 * @param command specified in the configuration. e.g 'thread_dump'
	 * @param detail containing the response from the server, this map may contain optional sub command parameters.
	 * @return a Map of the response to be sent to the client.
	 * @throws ImmediateCommandExcecutionException if the client did not supply valid parameters or the command could not be handled.
	 */
	@Override
	public Map<String, Object> respond(String command, Map<String, Object> detail) throws ImmediateCommandExcecutionException {
		// get the supplied subcommand that this responder supports
		String subcommand = String.valueOf(detail.get("subcommand"));
		// The subcommand text is passed on unchanged; any value other than the three supported
		// names is rejected in handleSubcommand.
		if (subcommand != null && !subcommand.isEmpty()) {
			return handleSubcommand(subcommand, detail);
		}
		throw new ImmediateCommandExcecutionException(new NakError(INakErrorConstants.NAK_INSUFFICIENT_COMMAND_DETAIL, "No subcommand parameters were given in this response."));
	}

	/**
	 * The offset is taken at the current instant, so it includes daylight saving in effect at the
	 * time of the call, e.g. "UTC;offset=+00:00".
	 */
	public String getTimezoneString() {
		return TimeZone.getDefault().getID() + ";offset=" + getHoursMinutes(TimeZone.getDefault().getOffset(System.currentTimeMillis()));
	}

	// formats a millisecond offset as +HH:MM / -HH:MM
	private String getHoursMinutes(long offset) {
		// Example: offset -19800000 ms gives 19800 s, 330 min, so hours = 5 and minutes = 330 % 60
		// = 30, producing "-05:30".
		long hours = Math.abs(offset) / 1000 / 60 / 60;
		long minutes = Math.abs(offset) / 1000 / 60 % 60;
		// A zero offset counts as positive and prints "+00:00".
		String sign = offset >= 0 ? "+" : "-";

		String hoursPad = hours < 10 ? "0" + hours : String.valueOf(hours);
		String minutesPad = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
		return sign + hoursPad + ":" + minutesPad;
	}

	/**
	 * Names arrive without the ".log" extension; prefix families are checked first, then exact
	 * names in the table.
	 */
	private String getCategory(String file) {
		if(file.startsWith("gc-")) {
			return "Resources";
		}
		if(file.startsWith("memory-")) {
			return "Memory";
		}
		if(file.startsWith("juli-")) {
			return "Tomcat";
		}
		if(file.startsWith("plugin-")) {
			return "Plugins";
		}

		// The table is rebuilt on every call, so listing many logs repeats this work once per log.
		Map<String, String> categoryMap = new HashMap<>();
		categoryMap.put("resource.log", "Resources");
		categoryMap.put("cputhread.log", "Resources");
		categoryMap.put("thread-state.log", "Resources");
		categoryMap.put("deadlock.log", "Resources");
		categoryMap.put("stacktrace.log", "Resources");
		categoryMap.put("classes.log", "Resources");

		categoryMap.put("request.log", "Requests");
		categoryMap.put("HTTP.log", "Requests");
		categoryMap.put("jdbc.log", "Requests");
		categoryMap.put("transaction.log", "Requests");

		categoryMap.put("memorysummary.log", "Memory");

		categoryMap.put("hitcountstats.log", "ColdFusion");
		categoryMap.put("realtimestats.log", "ColdFusion");
		categoryMap.put("dbpoolstats.log", "ColdFusion");
		categoryMap.put("fr-coldfusion-log.log", "ColdFusion");


		categoryMap.put("stdout.log", "System");
		categoryMap.put("stderr.log", "System");

		categoryMap.put("crashprotection.log", "FusionReactor");
		categoryMap.put("datapack-transport.log", "FusionReactor");
		categoryMap.put("fr-jrun-event.log", "FusionReactor");
		categoryMap.put("heartbeat.log", "FusionReactor");
		categoryMap.put("ir-audit.log", "FusionReactor");
		categoryMap.put("notification.log", "FusionReactor");
		categoryMap.put("odl.log", "FusionReactor");
		categoryMap.put("osgi.log", "FusionReactor");
		categoryMap.put("reactor.log", "FusionReactor");
		categoryMap.put("fr-probi.log", "FusionReactor");
		categoryMap.put("pointcuts.log", "FusionReactor");
		categoryMap.put("ir-audit2.log", "FusionReactor");
		categoryMap.put("identity.log", "FusionReactor");

		// The lookup is exact and case-sensitive, e.g. "jdbc" becomes "jdbc.log" and maps to
		// "Requests", while "http" would fall through to "Other".
		String fullFileName = file.concat(".log");
		String category = categoryMap.get(fullFileName);
		if (category != null) {
			return category;
		}
		return "Other";
	}

	/**
	 * Its table covers a different set of names from getCategory: "cloud-state" has a type here
	 * but is "Other" there, while "transaction" and "pointcuts" get "Unknown Type".
	 */
	private String getLogType(String file) {
		Map<String, String> logTypeMap = new HashMap<>();

		// special cases for globbing
		if(file.startsWith("gc-G1-Young-Generation")) {
			return "DATA";
		}

		// special cases for globbing
		if(file.startsWith("gc-")) {
			return "STATUS";
		}

		// special cases for globbing
		if(file.startsWith("memory-")) {
			return "DATA";
		}

		// special cases for globbing
		if(file.startsWith("juli-")) {
			return "RAW";
		}

		// special cases for globbing
		if(file.startsWith("plugin-")) {
			return "STATUS";
		}

		logTypeMap.put("resource.log", "DATA");
		logTypeMap.put("cputhread.log", "DATA");
		logTypeMap.put("thread-state.log", "DATA");
		logTypeMap.put("deadlock.log", "DATA");
		logTypeMap.put("stacktrace.log", "DATA");
		logTypeMap.put("classes.log", "DATA");

		logTypeMap.put("request.log", "DATA");
		logTypeMap.put("HTTP.log", "STATUS");
		logTypeMap.put("jdbc.log", "DATA");

		logTypeMap.put("memorysummary.log", "DATA");

		logTypeMap.put("hitcountstats.log", "DATA");
		logTypeMap.put("realtimestats.log", "DATA");
		logTypeMap.put("dbpoolstats.log", "DATA");

		logTypeMap.put("stdout.log", "DATA");
		logTypeMap.put("stderr.log", "STATUS");

		logTypeMap.put("crashprotection.log", "DATA");
		logTypeMap.put("datapack-transport.log", "DATA");
		logTypeMap.put("fr-jrun-event.log", "DATA");
		logTypeMap.put("heartbeat.log", "DATA");
		logTypeMap.put("notification.log", "DATA");
		logTypeMap.put("odl.log", "DATA");
		logTypeMap.put("osgi.log", "STATUS");
		logTypeMap.put("reactor.log", "STATUS");
		logTypeMap.put("fr-probi.log", "STATUS");
		logTypeMap.put("ir-audit2.log", "DATA");
		logTypeMap.put("cloud-state.log", "DATA");
		logTypeMap.put("identity.log", "STATUS");




		// Same ".log" suffix lookup as getCategory; unmatched names give "Unknown Type" rather
		// than null, so the builder always stores a value.
		String fullFileName = file.concat(".log");
		String type = logTypeMap.get(fullFileName);
		if (type != null) {
			return type;
		}
		return "Unknown Type";
	}

	/**
	 * Same prefix-then-table scheme as getLogType; here the first two prefix tests both yield
	 * "SYSTEM", so their order does not change the result.
	 */
	private String getLogCreatedBy(String file) {
		Map<String, String> createdByMap = new HashMap<>();

		// special cases for globbing
		if(file.startsWith("gc-G1-Young-Generation")) {
			return "SYSTEM";
		}

		// special cases for globbing
		if(file.startsWith("gc-")) {
			return "SYSTEM";
		}

		// special cases for globbing
		if(file.startsWith("memory-")) {
			return "SYSTEM";
		}

		// special cases for globbing
		if(file.startsWith("juli-")) {
			return "RAW";
		}

		// special cases for globbing
		if(file.startsWith("plugin-")) {
			return "PLUGIN";
		}

		createdByMap.put("resource.log", "SYSTEM");
		createdByMap.put("cputhread.log", "SYSTEM");
		createdByMap.put("thread-state.log", "SYSTEM");
		createdByMap.put("deadlock.log", "PLUGIN");
		createdByMap.put("stacktrace.log", "SYSTEM");
		createdByMap.put("classes.log", "SYSTEM");

		createdByMap.put("request.log", "SYSTEM");
		createdByMap.put("HTTP.log", "RAW");
		createdByMap.put("jdbc.log", "SYSTEM");

		createdByMap.put("memorysummary.log", "SYSTEM");

		createdByMap.put("hitcountstats.log", "PLUGIN");
		createdByMap.put("realtimestats.log", "PLUGIN");
		createdByMap.put("dbpoolstats.log", "PLUGIN");

		createdByMap.put("stdout.log", "RAW");
		createdByMap.put("stderr.log", "RAW");

		createdByMap.put("crashprotection.log", "SYSTEM");
		createdByMap.put("datapack-transport.log", "PLUGIN");
		createdByMap.put("fr-jrun-event.log", "PLUGIN");
		createdByMap.put("heartbeat.log", "PLUGIN");
		createdByMap.put("notification.log", "SYSTEM");
		createdByMap.put("odl.log", "SYSTEM");
		createdByMap.put("osgi.log", "SYSTEM");
		createdByMap.put("reactor.log", "SYSTEM");
		createdByMap.put("fr-probi.log", "SYSTEM");
		createdByMap.put("ir-audit2.log", "PLUGIN");
		createdByMap.put("cloud-state.log", "PLUGIN");
		createdByMap.put("identity.log", "SYSTEM");

		// Unmatched names give "Unknown Source".
		String fullFileName = file.concat(".log");
		String source = createdByMap.get(fullFileName);
		if (source != null) {
			return source;
		}
		return "Unknown Source";
	}


	private Map<String, Object> handleSubcommand(String subcommand, Map<String, Object> detail) throws ImmediateCommandExcecutionException {
		// Matching ignores case, so "LIST" and "List" behave like "list".
		if (subcommand.equalsIgnoreCase(LIST_SUBCOMMAND)) {
			return respondListFiles();
		} else if (subcommand.equalsIgnoreCase(GET_SUBCOMMAND)) {
			// String.valueOf turns a missing name into the text "null", which then has to pass the
			// lookup's contains check.
			return respondGetFile(String.valueOf(detail.get(NAME_REQUEST)));
		} else if (subcommand.equalsIgnoreCase(DELETE_SUBCOMMAND)) {
			return respondDeleteFile(String.valueOf(detail.get(NAME_REQUEST)));
		}
		// Any other subcommand ends here with error code 1002.
		throw new ImmediateCommandExcecutionException(new NakError(1002l, "The subcommand " + subcommand + " is not a supported command type."));
	}

	/**
	 * Builds one entry per name returned by the lookup, in the lookup's order; an empty lookup
	 * yields an empty list under "response".
	 */
	private Map<String, Object> respondListFiles() {

		List<Map<String, Object>> logs = new ArrayList<Map<String, Object>>();
		Collection<String> logNames = logLookup.list();

		for (String log : logNames) {
			String title = logLookup.getNiceName(log);
			// The time zone string is recomputed for each entry, so entries built across a
			// daylight-saving change could differ.
			logs.add(new ResponseBuilder()
				.withTitle(title)
				.withName(log)
				.withCategory(getCategory(log))
				.withLogType(getLogType(log))
				.withLogCreatedBy(getLogCreatedBy(log))
				.withTimeZone(getTimezoneString())
				.getResponse());
		}

		// create the response
		Map<String, Object> response = new HashMap<String, Object>();
		// The list is wrapped under the "response" key.
		response.put("response", logs);
		return response;

	}

	/**
	 * Both checks run before any read, so getLines is only reached for a name the lookup reports
	 * as present.
	 */
	private Map<String, Object> respondGetFile(String file) throws ImmediateCommandExcecutionException {
		if (file == null || file.isEmpty()) {
			// Code 2202 covers an empty name; code 2201 below covers a name the lookup does not
			// know.
			throw new ImmediateCommandExcecutionException(new NakError(2202l, "The name of the file you wanted to get is null."));
		}
		if (!logLookup.contains(file)) {
			throw new ImmediateCommandExcecutionException(new NakError(2201l, "The file: " + file + " could not be found."));
		}
		String title = logLookup.getNiceName(file);
		String[] lines = getLines(file);

		return new ResponseBuilder()
			.withTitle(title)
			.withName(file)
			.withLines(lines)
			.withCategory(getCategory(file))
			.withLogType(getLogType(file))
			.withLogCreatedBy(getLogCreatedBy(file))
			.withTimeZone(getTimezoneString())
			.getResponse();
	}

	/**
	 * Validation mirrors respondGetFile and uses the same codes, plus 2203 when the logger service
	 * reports that the delete failed.
	 */
	private Map<String, Object> respondDeleteFile(String file) throws ImmediateCommandExcecutionException {
		if (file == null || file.isEmpty()) {
			throw new ImmediateCommandExcecutionException(new NakError(2202l, "The name of the file you wanted to delete is null."));
		}
		if (!logLookup.contains(file)) {
			throw new ImmediateCommandExcecutionException(new NakError(2201l, "The file: " + file + " could not be found."));
		}
		boolean isLogDeleted = logService.deleteLog(file);
		if (!isLogDeleted) {
			throw new ImmediateCommandExcecutionException(new NakError(2203l, "The log file could not be deleted."));
		}

		// On success the map is empty, because no builder setter is called.
		return new ResponseBuilder().getResponse();
	}

	/**
	 * The logger service fills the buffer with the log's tail, which is then split on the platform
	 * line separator; the result can be null.
	 */
	private String[] getLines(String file) {
		StringBuffer buf = new StringBuffer();
		logService.getLogTail(file, buf, false);
		String[] lines = buf.toString().split(getSeparator());
		try {
			// When the second line is exactly the logger's empty-file marker, null is returned,
			// and withLines turns it into an empty list.
			if (lines.length > 1 && lines[1].equals("<i><span class='log-empty'>Logfile is empty.</span></i>")) {
				return null;
			}
		} catch (Exception e) {
			return lines;
		}
		return lines;
	}

	/**
	 * Falls back to "\n" when the line.separator property is absent.
	 */
	private String getSeparator() {
		String separator = System.getProperty("line.separator");
		if (separator == null) {
			separator = "\n";
		}
		return separator;
	}

	protected void bindLogService(IFusionLoggerService logService) {
		this.logService = logService;
	}

	protected void unbindLogService(IFusionLoggerService service) {
		// The field is cleared only when it holds the same instance being unbound, so a
		// replacement bound before the old one is unbound stays in place.
		if (logService == service) {
			this.logService = null;
		}
	}

	protected void bindLogLookup(ILogLookupService logLookup) {
		this.logLookup = logLookup;
	}

	protected void unbindLogLookup(ILogLookupService service) {
		// Same identity check as unbindLogService, applied to the lookup service.
		if (logLookup == service) {
			this.logLookup = null;
		}
	}

	/**
	 * Builder to create the response map to send to the client.
	 * <p>
	 * This will hide the flag values.
	 */
	private static final class ResponseBuilder {

		/**
		 * Keys are constants so each handler writes the same key names; title, name and lines use
		 * single-letter keys.
		 */
		private static final String TITLE = "t"; //flag for the file to be title in the response
		private static final String NAME = "n";
		private static final String LINES = "l";
		private static final String TIMEZONE = "timeZone";
		private static final String CATEGORY = "category";
		private static final String LOGTYPE = "logType";
		private static final String CREATEDBY = "createdBy";
		/**
		 * LinkedHashMap keeps keys in the order the with-calls run, so list and get responses come
		 * out with fields in that call order.
		 */
		private final Map<String, Object> response = new LinkedHashMap<String, Object>();

		/**
		 * Null values are skipped, so an absent title leaves out the key rather than storing null.
		 */
		private ResponseBuilder withTitle(String title) {
			if (title != null) {
				this.response.put(TITLE, title);
			}
			return this;
		}

		private ResponseBuilder withCategory(String category) {
			if (category != null) {
				this.response.put(CATEGORY, category);
			}
			return this;
		}
		private ResponseBuilder withLogType(String logType) {
			if (logType != null) {
				this.response.put(LOGTYPE, logType);
			}
			return this;
		}
		private ResponseBuilder withLogCreatedBy(String logCreatedBy) {
			if (logCreatedBy != null) {
				this.response.put(CREATEDBY, logCreatedBy);
			}
			return this;
		}
		private ResponseBuilder withTimeZone(String timeZone) {
			if (timeZone != null) {
				this.response.put(TIMEZONE, timeZone);
			}
			return this;
		}

		private ResponseBuilder withName(String name) {
			if (name != null) {
				this.response.put(NAME, name);
			}
			return this;
		}

		/**
		 * Unlike the other setters this always writes the key: null lines become an empty list, so
		 * a get response always has "l".
		 */
		private ResponseBuilder withLines(String[] lines) {
			if (lines != null) {
				// Arrays.asList wraps the array as a fixed-size list.
				this.response.put(LINES, Arrays.asList(lines));
			} else {
				this.response.put(LINES, Collections.emptyList());
			}
			return this;
		}

		/**
		 * Returns the builder's own map, not a copy; later with-calls on the same builder would
		 * change a map already handed out.
		 */
		private Map<String, Object> getResponse() {
			return this.response;
		}

	}

}

package com.valbevan.fusionreactor.gcs.client.impl.ir.txnquery;

import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.IVisitorCustomizer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionTraverser;
import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.capi.metro.IMetroAPI;
import com.valbevan.fusionreactor.capi.metro.IMetroMetric;
import com.valbevan.fusionreactor.capi.metro.IMetroSeries;
import com.valbevan.fusionreactor.capi.metro.MetroHook;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.gcs.client.impl.ClientComponent;
import com.valbevan.fusionreactor.gcs.signal.api.ex.ImmediateCommandExcecutionException;
import com.valbevan.fusionreactor.gcs.signal.api.messages.INakErrorConstants;
import com.valbevan.fusionreactor.gcs.signal.api.messages.NakError;
import com.valbevan.fusionreactor.gcs.signal.api.responders.IImmediateCommandResponder;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.ITransactionSerializerService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

/**
 * Retrieves details of transactions queried.
 *
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
@Property(name = "CommandProperty", value = TransactionQueryResponder.COMMAND)
public class TransactionQueryResponder implements IImmediateCommandResponder {

	public static final String COMMAND = "txn_query";

	// Options defined here
	public static final String DETAIL_QUERY_OPTIONS = "options";
	public static final String DETAIL_QUERY_FLAVOR = "flavor";
	public static final String DETAIL_QUERY_SHALLOW_SIZE = "shallow";
	public static final String DETAIL_QUERY_DEEP_SIZE = "deep";
	public static final String DETAIL_QUERY_LIMIT = "limit";
	public static final String DETAIL_QUERY_ID = "id";
	public static final String DETAIL_QUERY_RECURSE = "recurse";

	private static final int DEFAULT_TXN_LIMIT = 500;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected ITransit transit;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IConfiguration configuration;

	protected FRAPI frapi;

	protected ComponentContext context;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected ITransactionSerializerService tss;

	protected IMetroAPI metro = MetroHook.getInstance();


	protected void activate(ComponentContext context) {
		this.context = context;
	}


	@Override
	public Map<String, Object> respond(String command, Map<String, Object> detail)
			throws ImmediateCommandExcecutionException {
		ClientComponent.metrics.counter("IR Responder - " + this.getClass().getName()).inc();

		Map<String, Object> ret = new LinkedHashMap<String, Object>();

		// One of these options MUST be present
		if (detail.containsKey(DETAIL_QUERY_ID) || detail.containsKey(DETAIL_QUERY_OPTIONS)) {
			BuilderReturn br = buildTransactionMap(detail);
			ret.put("txns", br.getTransactions());
			ret.put("count", br.getTransactions().size());
			ret.put("discarded", br.getDiscarded());
		} else {
			throw new ImmediateCommandExcecutionException(new NakError(INakErrorConstants.NAK_INSUFFICIENT_COMMAND_DETAIL,
					"OPT",
					"Incorrect or no options specified for TXN Query",
					"The detail message for this IR must contain an 'options' short value."));
		}

		// frapi is only assigned here, after the response has been built, so respond itself never
		// uses it.
		frapi = FRAPI.getInstance();

		return ret;
	}


	private BuilderReturn buildTransactionMap(Map<String, Object> detailMap) throws ImmediateCommandExcecutionException {
		boolean recurse = false;
		if (detailMap.containsKey(DETAIL_QUERY_RECURSE)) {
			recurse = parseRecurse((String) detailMap.get(DETAIL_QUERY_RECURSE));
		}

		if (detailMap.containsKey(DETAIL_QUERY_ID)) {
			return buildTransactionMapFromId(detailMap, recurse);
		}

		// Only reached when there is no id, so "options" must be present; a value that is not a
		// short throws NumberFormatException.
		short options = Short.parseShort((String) detailMap.get(DETAIL_QUERY_OPTIONS));

		// if there's a flavour AND the sub-flavor option (8) is set then return a different format
		if (detailMap.containsKey(DETAIL_QUERY_FLAVOR) && (options & 8) == 8) {
			return buildTransactionMapFromQuery_FlatSubflavorVariant(detailMap, recurse);
		}

		// Otherwise process in the usual manner and return accordingly
		return buildTransactionMapFromQuery(detailMap, recurse);
	}

	/**
	 * Parse the given value for the "recurse" detail map arg. This can either contain a
	 * boolean string or a 1/0 string.
	 *
	 * @param recurseValue
	 * 		The value to parse
	 * @return True if the value means 'recurse', and false in all other cases.
	 */
	private static boolean parseRecurse(String recurseValue) {
		// Checked first because parseInt would reject "true" and "false"; any other text that is
		// not a number counts as false.
		if (recurseValue.equalsIgnoreCase("true") || recurseValue.equalsIgnoreCase("false")) {
			return Boolean.parseBoolean(recurseValue);
		}
		// Otherwise it should hopefully be an int-parseable string
		try {
			int val = Integer.parseInt(recurseValue);
			return val != 0;
		} catch (NumberFormatException nfe) {
			return false;
		}
	}

	/**
	 * Build a map of transactions based on the presence of a full-format transaction ID in the
	 * given detail map. Requires careful validation according to the Transit settings.
	 *
	 * @param detailMap
	 * 		The request details holding the transaction ID
	 * @return A map of serialized transactions matching the requested query
	 * @throws ImmediateCommandExcecutionException
	 * 		If the id cannot be decoded or doesn't match the settings of Transit
	 */
	@SuppressWarnings("rawtypes")
	private BuilderReturn buildTransactionMapFromId(Map<String, Object> detailMap, boolean recurse)
			throws ImmediateCommandExcecutionException {
		String full_id = (String) detailMap.get(DETAIL_QUERY_ID);

		// Extract the UUIDs
		String[] components = full_id.split("/");
		// The id must be exactly domain/session/txn; for example "uuid/uuid/42" gives three parts.
		if (components.length != 3) {
			throw new ImmediateCommandExcecutionException(
					new NakError(INakErrorConstants.TXN_QUERY_INCORRECT_ID_FORMAT, "OPT",
							"Incorrect format of 'ID' option", "The 'ID' option (" + full_id + ") must be a full " +
							"Transaction ID (domain/session/txn)."));
		}
		UUID domain, session;
		long id;
		try {
			domain = UUID.fromString(components[0]);
			session = UUID.fromString(components[1]);
			// NumberFormatException is a subclass of IllegalArgumentException, so a bad txn number
			// is caught by the same handler as a bad UUID.
			id = Long.valueOf(components[2]);
		} catch (IllegalArgumentException iae) {
			throw new ImmediateCommandExcecutionException(
					new NakError(INakErrorConstants.TXN_QUERY_INCORRECT_ID_FORMAT, "OPT", "Incorrect format of 'ID' UUID options",
							"The 'ID' UUID components (" + full_id + ") could not be parsed correctly."));
		}

		// Check them against the current Transit settings
		if (!transit.getDomainId().equals(domain)) {
			throw new ImmediateCommandExcecutionException(
					new NakError(INakErrorConstants.TXN_QUERY_INCORRECT_ID_DOMAIN, "OPT", "ID 'Domain' part incorrect",
							"The 'ID' option's domain part (" + domain + ") did not match the transaction domain " +
									"of this Transit service (" + transit.getDomainId() + ")."));
		}
		// A session mismatch is rejected even when the numeric id exists, because transaction ids
		// are only looked up in the current session.
		if (!transit.getSessionId().equals(session)) {
			throw new ImmediateCommandExcecutionException(
					new NakError(INakErrorConstants.TXN_QUERY_INCORRECT_ID_SESSION, "OPT",
							"ID 'Session' part incorrect", "The 'ID' option's session part (" + session + ") did not match " +
							"the current session ID of Transit service (" + transit.getSessionId() + ")." +
							" This generally indicates Transit has been " +
							"restarted since the requested " +
							"transaction was generated."));
		}

		int limit = getLimit(detailMap);

		List<Map<String, Object>> txnList = new ArrayList<Map<String, Object>>();
		BaseTransaction transaction = transit.getTransaction(id);
		if (transaction == null) {
			return BuilderReturn.EMPTY;
		} else {
			// Run the txn through the serializer
			Map<String, Object> serializerOptions = new HashMap<String, Object>();

			if (configuration.getBooleanValue("fr.gcs.client.obfuscate.data")) {
				serializerOptions.put("OPT_OBFUSCATE", null);
			}
			if (detailMap.containsKey(DETAIL_QUERY_DEEP_SIZE) && ((String) detailMap.get(DETAIL_QUERY_DEEP_SIZE))
					.equalsIgnoreCase("true")) {
				serializerOptions.put("OPT_CALCULATE_DEEP_SIZE", null);
			}
			if (detailMap.containsKey(DETAIL_QUERY_SHALLOW_SIZE) && ((String) detailMap.get(DETAIL_QUERY_SHALLOW_SIZE))
					.equalsIgnoreCase("true")) {
				serializerOptions.put("OPT_CALCULATE_SHALLOW_SIZE", null);
			}

			// Asks the serializer to report how many transactions it culled; the count is read
			// back from the same map below.
			serializerOptions.put("OPT_OUTPUT_ADVISE_CULL_COUNT", null);

			// Markers are cleared before serializing so that earlier runs cannot affect this one,
			// and cleared again afterwards so that this run leaves none behind.
			clearCullMarkers(Collections.singletonList(transaction));

			Map<String, Object> txnDetail = tss.serialize(transaction, recurse, limit, serializerOptions);

			txnList.add(txnDetail);

			clearCullMarkers(Collections.singletonList(transaction));

			// The serializer is expected to have put an Integer under OPT_OUTPUT_CULL_COUNT; if it
			// did not, this cast yields null and unboxing it throws.
			return new BuilderReturn(txnList, (Integer) serializerOptions.get("OPT_OUTPUT_CULL_COUNT"));
		}
	}

	/**
	 * Remove any cull markers from these transactions (including their subtrees)
	 *
	 * @param topLevelTxns
	 * 		The transactions to clear
	 */
	public static void clearCullMarkers(List<BaseTransaction> topLevelTxns) {
		for (BaseTransaction txn : topLevelTxns) {
			txn.removeInternalProperty("dp.culled");
			txn.removeInternalProperty("dp.culled.txncount");
			clearCullMarkers(txn.getDirectChildren());
		}
	}

	/**
	 * Do the work of building up a map of transactions *based on the combination of a Flat View
	 * flavour option provided with the IR*. This is a somewhat different process to typically
	 * building an IR.
	 *
	 * @param detailMap
	 * 		The request details
	 * @return A map of serialized transactions that match the query
	 */
	private BuilderReturn buildTransactionMapFromQuery_FlatSubflavorVariant(Map<String, Object> detailMap,
																			boolean recurse) {
		short options = Short.parseShort((String) detailMap.get(DETAIL_QUERY_OPTIONS));
		String flavor = (String) detailMap.get(DETAIL_QUERY_FLAVOR);
		boolean shallowSize = detailMap.containsKey(DETAIL_QUERY_SHALLOW_SIZE) && ((String) detailMap.get
				(DETAIL_QUERY_SHALLOW_SIZE)).equalsIgnoreCase("true");
		boolean deepSize = detailMap.containsKey(DETAIL_QUERY_DEEP_SIZE) && ((String) detailMap.get
				(DETAIL_QUERY_DEEP_SIZE)).equalsIgnoreCase("true");

		int limit = getLimit(detailMap);

		List<BaseTransaction> queryResult;
		// Bit 1 selects running transactions, which come from Transit; other queries use the
		// flavor's Metro history series.
		if ((options & 1) == 1) {
			// For "running" we have to do the filtering the long way
			queryResult = queryRunning_FlatListVariant(options, flavor);
		} else {
			// For other query types we re-build this from the metro data -
			// the serializer requests all have to be Base Transaction
			IMetroSeries series = metro.getSeries("/transit/txntracker/" + flavor +
					"/history");
			Collection<? extends IMetroMetric> txns = series.getDiscreteValues();
			if (txns == null) {
				return new BuilderReturn(new ArrayList<Map<String, Object>>(), 0);
			}
			queryResult = new ArrayList<BaseTransaction>(txns.size());

			// Convert to base txns
			for (IMetroMetric txnM : txns) {
				// The values in the history series are assumed to be BaseTransaction instances;
				// any other type throws ClassCastException.
				queryResult.add((BaseTransaction) txnM.getValue());
			}

			// Do a final sort
			Collections.sort(queryResult, new BaseTransactionComparator());
		}

		Map<String, Object> serializerOptions = new HashMap<String, Object>();

		// Now output-control options
		if (configuration.getBooleanValue("fr.gcs.client.obfuscate.data")) {
			serializerOptions.put("OPT_OBFUSCATE", null);
		}
		if (deepSize) {
			serializerOptions.put("OPT_CALCULATE_DEEP_SIZE", null);
		}
		if (shallowSize) {
			serializerOptions.put("OPT_CALCULATE_SHALLOW_SIZE", null);
		}

		int discarded = 0;
		int size = queryResult.size();
		// Example: with 620 results and a limit of 500, the first 500 are kept and discarded is
		// 120.
		if (size > limit) {
			// subList is a view of queryResult, so the list behind it must not be changed while
			// the view is in use.
			queryResult = queryResult.subList(0, limit);
			discarded = size - limit;
		}

		// when recursing, cull masters to enforce the limit
		List<Map<String, Object>> resultList;
		if (recurse) {
			// Culling masters lets the serializer apply the limit when recursion adds children.
			serializerOptions.put("OPT_CULL_MASTERS", null);
			resultList = tss.serialize(queryResult, recurse, limit, serializerOptions);
			clearCullMarkers(queryResult);
		} else {
			// -1 is passed because the list has already been cut to the limit.
			resultList = tss.serialize(queryResult, recurse, -1, serializerOptions);
		}

		return new BuilderReturn(resultList, discarded);
	}

	private List<BaseTransaction> queryRunning_FlatListVariant(short options, final String flavor) {
		return transit.query(flavor,
				options, new BaseTransactionComparator(), new IVisitorCustomizer() {
					@Override
					public boolean allow(BaseTransaction txn) {
						// The special flavor "root transactions" matches any master transaction,
						// whatever its flavor.
						if (flavor.equalsIgnoreCase("root transactions")) {
							return txn.isMasterTransaction();
						}
						if (txn.getFlavor().equals(flavor)) {
							return true;
						} else {
							return false;
						}
					}
				});
	}

	/**
	 * BaseTransaction comparator for sorting descending end time
	 */
	private static class BaseTransactionComparator implements Comparator<BaseTransaction> {
		@Override
		public int compare(BaseTransaction o1, BaseTransaction o2) {
			// Descending by end time; compares values directly instead of subtracting, so long
			// overflow cannot flip the sign.
			if (o1.getEndTime() < o2.getEndTime()) {
				return 1;
			} else if (o1.getEndTime() == o2.getEndTime()) {
				return 0;
			} else {
				return -1;
			}
		}
	}

	/**
	 * Do the work of building up a map of transactions from the typical request options
	 *
	 * @param detailMap
	 * 		The request details
	 * @return A map of serialized transactions that match the query
	 */
	private BuilderReturn buildTransactionMapFromQuery(Map<String, Object> detailMap, boolean recurse) {
		short options = Short.parseShort((String) detailMap.get(DETAIL_QUERY_OPTIONS));
		String flavor = (String) detailMap.get(DETAIL_QUERY_FLAVOR);
		boolean shallowSize = detailMap.containsKey(DETAIL_QUERY_SHALLOW_SIZE) && ((String) detailMap.get
				(DETAIL_QUERY_SHALLOW_SIZE)).equalsIgnoreCase("true");
		boolean deepSize = detailMap.containsKey(DETAIL_QUERY_DEEP_SIZE) && ((String) detailMap.get
				(DETAIL_QUERY_DEEP_SIZE)).equalsIgnoreCase("true");

		int limit = getLimit(detailMap);

		// Have to get rid of the *sub* flavor option here
		short filteredOptions = (short) (options & ~8);

		final Set<Long> seenTxns = new HashSet<Long>();
		List<BaseTransaction> queryResult =
				transit.query(flavor, filteredOptions, new Comparator<BaseTransaction>() {
					@Override
					public int compare(BaseTransaction o1, BaseTransaction o2) {
						// Newest start time first, so the limit below keeps the most recent
						// transactions.
						if (o1.getStartTime() < o2.getStartTime()) {
							return 1;
						} else if (o1.getStartTime() == o2.getStartTime()) {
							return 0;
						} else {
							return -1;
						}
					}
				}, new IVisitorCustomizer() {
					@SuppressWarnings("unused")
					@Override
					public boolean allow(BaseTransaction txn) {
						String flavor = txn.getFlavor();
						// Skip uem transactions
						if (flavor.startsWith("uem")) {
							return false;
						}

						// Skip transactions already seen
						return seenTxns.add(txn.getTransactionId());
					}
				});

		int resultSize = queryResult.size();
		if (resultSize > limit) {
			queryResult = queryResult.subList(0, limit);
		}

		// Now we know how many were discarded
		int discards = resultSize - queryResult.size();

		// Omit any "nascent" txns
		Iterator<BaseTransaction> iterator = queryResult.iterator();
		while (iterator.hasNext()) {
			BaseTransaction txn = iterator.next();
			if (txn.getStatus() == ETransactionStatus.NASCENT) {
				// Removing through the subList view also removes the element from the list behind
				// it.
				iterator.remove();
			}
		}

		Map<String, Object> serializerOptions = new HashMap<String, Object>();

		// Now output-control options
		if (configuration.getBooleanValue("fr.gcs.client.obfuscate.data")) {
			serializerOptions.put("OPT_OBFUSCATE", null);
		}
		if (deepSize) {
			serializerOptions.put("OPT_CALCULATE_DEEP_SIZE", null);
		}
		if (shallowSize) {
			serializerOptions.put("OPT_CALCULATE_SHALLOW_SIZE", null);
		}

		// For running, non-master-only, sub-flavor queries add a custom visitor that marks finished
		// child txns as culled
		if (((options & 1) == 1) &&
				((options & 2) != 2) &&
				((options & 8) == 8)) {
			serializerOptions.put("OPT_CUSTOM_VISITOR",
					new TransactionTraverser.TransactionVisitor<BaseTransaction>() {
						@SuppressWarnings("unused")
						@Override
						public boolean visit(BaseTransaction txn) {
							if (!txn.isMasterTransaction()) {
								if (txn.isFinished()) {
									txn.setInternalProperty("dp.culled", "True");
								}
							}
							return false;
						}

						@Override
						public BaseTransaction result() {
							return null;
						}
					});
		}

		serializerOptions.put("OPT_CULL_MASTERS", null);
		List<Map<String, Object>> resultList = tss.serialize(queryResult, recurse, limit, serializerOptions);

		// Cleanup
		clearCullMarkers(queryResult);

		return new BuilderReturn(resultList, discards);
	}

	private int getLimit(Map<String, Object> detailMap) {
		// With no "limit" option the default of 500 is used; a value that is not a number throws
		// NumberFormatException.
		return detailMap.containsKey(DETAIL_QUERY_LIMIT) ? Integer.parseInt((String) detailMap.get
				(DETAIL_QUERY_LIMIT)) : DEFAULT_TXN_LIMIT;
	}

	protected void bindTransit(ITransit transit) {
		this.transit = transit;
	}

	protected void unbindTransit(ITransit transit) {
		if (this.transit == transit) {
			this.transit = null;
		}
	}

	protected void bindConfiguration(IConfiguration configuration) {
		this.configuration = configuration;
	}

	protected void unbindConfiguration(IConfiguration configuration) {
		if (this.configuration == configuration) {
			this.configuration = null;
		}
	}

	protected void bindTss(ITransactionSerializerService tss) {
		this.tss = tss;
	}

	protected void unbindTss(ITransactionSerializerService service) {
		if (this.tss == service) {
			this.tss = null;
		}
	}


	/**
	 * A return of the transactions to respond with and how many may have been discarded due to a limit request.
	 */
	private static class BuilderReturn {
		private List<Map<String, Object>> transactions;
		private int discarded;

		/**
		 * The same shared instance is returned whenever a lookup by id finds nothing; its list
		 * must not be changed by callers.
		 */
		static BuilderReturn EMPTY = new BuilderReturn(new ArrayList<Map<String, Object>>(), 0);

		public BuilderReturn(List<Map<String, Object>> transactions, int discarded) {
			this.transactions = transactions;
			this.discarded = discarded;
		}

		public List<Map<String, Object>> getTransactions() {
			return transactions;
		}

		public int getDiscarded() {
			return discarded;
		}
	}

}

/*
 * Answers the "profile" immediate command, which starts and stops sampling profiles and reports on
 * them. respond reads "subcommand" from the request detail and dispatch routes it to start/stop,
 * list, retrieve or the active count; any problem with the request is thrown as an
 * ImmediateCommandExcecutionException wrapping a NakError. Active and historic profile contexts
 * come from the injected IProfileActive and IProfileHistory stores. Transactions are looked up
 * through ITransit, and results are converted to JSON-ready maps by Converters. Transaction
 * profile IDs arrive as "domain/session/txn" and must match the current Transit domain and session
 * before the numeric part is used.
 */
package com.valbevan.fusionreactor.plugin.profile.ir;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.gcs.signal.api.ex.ImmediateCommandExcecutionException;
import com.valbevan.fusionreactor.gcs.signal.api.messages.INakErrorConstants;
import com.valbevan.fusionreactor.gcs.signal.api.messages.NakError;
import com.valbevan.fusionreactor.gcs.signal.api.responders.IImmediateCommandResponder;
import com.valbevan.fusionreactor.osgi.IProfiler;
import com.valbevan.fusionreactor.plugin.profile.sampler.IProfileActive;
import com.valbevan.fusionreactor.plugin.profile.sampler.IProfileHistory;
import com.valbevan.fusionreactor.plugin.profile.sampler.ProfileSamplerContext;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.ITransactionSerializerService;
import com.valbevan.fusionreactor.toolkit.thread.ThreadUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;

/**
 * Declared as a Declarative Services component that is created immediately, ignores configuration,
 * and is published under CommandProperty "profile".
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
@Property(name = "CommandProperty", value = ProfileControlResponder.COMMAND)
public class ProfileControlResponder implements IImmediateCommandResponder {
    public static final String COMMAND = "profile";

    /**
     * The sentinel limit that disables truncation in processList; because DEFAULT_LIMIT has the
     * same value, a list request without "limit" returns every stored profile.
     */
    private static final int UNLIMITED = -1;
    private static final int DEFAULT_LIMIT = -1; // Default is to give all stored

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IProfiler profiler;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IProfileActive profileActive;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IProfileHistory profileHistory;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected ITransit transit;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected ITransactionSerializerService tss;

    /**
     * Built once and reused by the thread start and stop paths when a thread ID no longer resolves
     * to a live thread.
     */
    private final NakError threadNotFound = new NakError(INakErrorConstants.PROFILER_THREAD_NOT_FOUND, "ICE", "Thread not found.", "The specified thread was not found.");

    /**
     * Reused by the transaction start and stop paths when Transit returns null for the parsed
     * transaction ID.
     */
    private final NakError txnNotFound = new NakError(INakErrorConstants.PROFILER_TXN_NOT_FOUND, "ICE", "Transaction not found.", "The specified transaction was not found.");


    /**
     * Ignores the command argument and routes only on the "subcommand" entry of detail.
     */
    @Override
    public Map<String, Object> respond(String command, Map<String, Object> detail) throws ImmediateCommandExcecutionException {
        String subcommand = (String) detail.get("subcommand");
        return dispatch(subcommand, detail);
    }

    private Map<String, Object> dispatch(String subcommand, Map<String, Object> detail) throws ImmediateCommandExcecutionException {
        // An absent or empty subcommand is rejected before any store is touched; a subcommand that
        // matches none of the branches falls through to the final "not found" NAK.
        if (subcommand == null || subcommand.isEmpty()) {
            throw new ImmediateCommandExcecutionException(new NakError(INakErrorConstants.NAK_INSUFFICIENT_SUBCOMMAND_DETAIL, "'subcommand' not specified."));
        } else if (subcommand.equals("start") || subcommand.equals("stop")) {
            return processStartStop(subcommand, detail);
        } else if (subcommand.equals("list")) {
            return processList(subcommand, detail);
        } else if (subcommand.equals("retrieve")) {
            return processRetrieve(subcommand, detail);
        } else if (subcommand.equals("active")) {
            return activeCount();
        }
        throw new ImmediateCommandExcecutionException(new NakError(INakErrorConstants.NAK_INSUFFICIENT_SUBCOMMAND_DETAIL, "subcommand '" + subcommand + "' not found."));
    }

    /**
     * <p>Returns the number of active profiles. This is an quick query
     * to check rather than using the list call to get all the info.</p>
     *
     * @return details of the number of active profiles.
     */
    private Map<String, Object> activeCount() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        // Reads the count from the profiler itself rather than sizing profileActive.list().
        map.put("active", profiler.getNumberOfActiveProfileContexts());
        return map;
    }

    /**
     * Processes the start/stop commands
     *
     * @throws ImmediateCommandExcecutionException
     */
    private Map<String, Object> processStartStop(String subcommand, Map<String, Object> detail)
            throws ImmediateCommandExcecutionException {
        String type = (String) detail.get("type");
        Map<String, Object> response = new HashMap<String, Object>();
        // The active list is taken before validation, so both the duplicate check on start and the
        // match search on stop work from this one view.
        Collection<ProfileSamplerContext> list = profileActive.list();
        long id;
        Object passedId;
        if (type == null) {
            throw new ImmediateCommandExcecutionException(new NakError(INakErrorConstants.NAK_INSUFFICIENT_SUBCOMMAND_DETAIL, "'type' must be supplied."));
        } else if (!type.equals("txn") && !type.equals("thread")) {
            throw new ImmediateCommandExcecutionException(new NakError(INakErrorConstants.NAK_INSUFFICIENT_SUBCOMMAND_DETAIL, "'type' must be 'txn' or 'thread'."));
        }
        if (!detail.containsKey("id")) {
            throw new ImmediateCommandExcecutionException(new NakError(INakErrorConstants.NAK_INSUFFICIENT_SUBCOMMAND_DETAIL, "'id' must be specified."));
        }
        passedId = detail.get("id");
        if (passedId == null) {
            throw new ImmediateCommandExcecutionException(new NakError(INakErrorConstants.NAK_INSUFFICIENT_SUBCOMMAND_DETAIL, "'id' must be specified."));
        }
        // Thread IDs may be a numeric String or a Long; any other type, for example an Integer,
        // fails the cast and is reported as PROFILER_THREAD_ID_INVALID alongside unparsable
        // strings.
        if (type.equals("thread")) {
            try {
                if (passedId instanceof String) {
                    id = Long.parseLong((String) passedId);
                } else {
                    id = ((Long) passedId).longValue();
                }
            } catch (Exception e) {
                throw new ImmediateCommandExcecutionException(new NakError(INakErrorConstants.PROFILER_THREAD_ID_INVALID, "'id' must parse to a number."));
            }
        } else {
            // Transaction IDs must be full "domain/session/txn" strings; validateFullProfileID
            // checks the domain and session against Transit and returns only the numeric
            // transaction part.
            if (!(passedId instanceof String)) {
                throw new ImmediateCommandExcecutionException(new NakError(INakErrorConstants.PROFILER_ID_INCORRECT_FORMAT, "'id' must be a string with domain/session/id."));
            }
            id = validateFullProfileID((String) passedId);
        }


        if (subcommand.equals("start")) {
            // Refuses to start a second profile when any active context already has the same
            // thread or transaction ID, and this check runs before the thread or transaction is
            // looked up.
            for (ProfileSamplerContext psc : list) {
                if (type.equals("thread")) {
                    if (psc.getThreadId() == id) {
                        throw new ImmediateCommandExcecutionException(new NakError(INakErrorConstants.PROFILER_PROFILE_ALREADY_STARTED, "A profile has already been started for this thread."));
                    }
                } else if (psc.getTxnId() == id) {
                    throw new ImmediateCommandExcecutionException(new NakError(INakErrorConstants.PROFILER_PROFILE_ALREADY_STARTED, "A profile has already been started for this transaction."));
                }
            }
            if (type.equals("thread")) {
                Thread t = ThreadUtils.getThreadById(id);
                if (t == null) {
                    throw new ImmediateCommandExcecutionException(threadNotFound);
                }
                // The full profile ID returned for a thread comes from the profiler after
                // starting, keyed by the thread's own ID.
                profiler.startProfileThread(t);
                response.put("id", profiler.getFullProfilerIdForThread(t.getId()));
            } else { // transaction
                BaseTransaction txn = transit.getTransaction(id);
                if (txn == null) {
                    throw new ImmediateCommandExcecutionException(txnNotFound);
                }
                profiler.startProfileTransaction(txn);
                // For transactions, the reply ID is read from the "active_pid" payload of the
                // transaction's ProfileSamplerContext context; if that context or key is missing,
                // the response map is returned empty even though profiling was started.
                Context profile = txn.getContext(ProfileSamplerContext.class.getName());
                if (profile != null) {
                    Object activeProfileId = profile.getPayload().get("active_pid");
                    if (activeProfileId != null) {
                        response.put("id", activeProfileId);
                    }
                }
            }
        } else if (subcommand.equals("stop")) {
            boolean found = false;
            // Every active context with a matching ID is stopped, and each match overwrites "id"
            // in the response, so only the last match's full ID is reported.
            for (ProfileSamplerContext psc : list) {
                if (type.equals("thread")) {
                    if (psc.getThreadId() == id) {
                        found = true;
                        Thread t = ThreadUtils.getThreadById(id);
                        // A profile can still be listed as active after its thread has gone; in
                        // that case the stop fails with threadNotFound rather than the
                        // not-found-profile NAK.
                        if (t != null) {
                            profiler.stopProfileThread(t);
                            response.put("id", psc.getFullProfileId());
                        } else {
                            throw new ImmediateCommandExcecutionException(threadNotFound);
                        }
                    }
                } else { // txn
                    if (psc.getTxnId() == id) {
                        found = true;
                        BaseTransaction txn = transit.getTransaction(id);
                        if (txn != null) {
                            profiler.stopProfileTransaction(txn);
                            response.put("id", psc.getFullProfileId());
                        } else {
                            throw new ImmediateCommandExcecutionException(txnNotFound);
                        }
                    }
                }
            }
            // Reached only when no active context matched, and the message echoes the caller's raw
            // id value. For example, stopping thread "42" with no profile on thread 42 yields "No
            // active profile found for thread: 42.".
            if (!found) {
                String responseType = type.equals("thread") ? "thread" : "transaction";
                throw new ImmediateCommandExcecutionException(new NakError(INakErrorConstants.PROFILER_PROFILE_NOT_FOUND, "No active profile found for " + responseType + ": "
                        + passedId + "."));
            }
        }
        return response;
    }

    /**
     * <p>List the profiles based on the text details supplied.</p>
     *
     * @throws ImmediateCommandExcecutionException
     */
    private Map<String, Object> processList(String subcommand, Map<String, Object> detail)
            throws ImmediateCommandExcecutionException {
        Collection<ProfileSamplerContext> list;
        if (!detail.containsKey("type")) {
            throw new ImmediateCommandExcecutionException(new NakError(INakErrorConstants.NAK_INSUFFICIENT_SUBCOMMAND_DETAIL, "'type' must be supplied."));
        }

        boolean withChildren = false;
        // Only the presence of "full" matters; any value, even "false", turns on child details.
        if (detail.containsKey("full")) {
            withChildren = true;
        }

        int limit = DEFAULT_LIMIT;
        if (detail.containsKey("limit")) {
            try {
                // The limit is expected as a String; a non-numeric value such as "ten" is reported
                // as PROFILER_LIMIT_INVALID.
                limit = Integer.parseInt((String) detail.get("limit"));
            } catch (NumberFormatException e) {
                throw new ImmediateCommandExcecutionException(new NakError(INakErrorConstants.PROFILER_LIMIT_INVALID, "'limit' parameter wasn't an integer: " + detail.get("limit")));
            }
        }

        String type = (String) detail.get("type");
        // Only "active" and "history" are accepted as types; any other value is rejected with a
        // NAK.
        if (type.equals("active")) {
            list = profileActive.list();
        } else if (type.equals("history")) {
            list = profileHistory.list();
        } else {
            throw new ImmediateCommandExcecutionException(new NakError(INakErrorConstants.NAK_INSUFFICIENT_SUBCOMMAND_DETAIL, "List type '" + type + "' is not supported."));
        }

        ProfileSamplerContext[] array = new ProfileSamplerContext[list.size()];
        list.toArray(array);

        // The sort runs before truncation, so the limit keeps the leading entries in
        // PSCInverseStartTimeComparator order.
        Arrays.sort(array, new PSCInverseStartTimeComparator());

        if (limit != UNLIMITED) { // Otherwise default object is whole array
            // Math.min stops the copy from padding past the array. For example, with 5 stored
            // profiles, limit 3 keeps entries 0 to 2, limit 10 keeps all 5, and limit 0 yields an
            // empty list.
            array = Arrays.copyOfRange(array, 0, Math.min(limit, array.length));
        }
        short transactionOptions = getTransactionOptions(detail);
        return toJsonList(array, withChildren, transactionOptions);
    }

    /**
     * <p>Converts the details to something ready to be turned into json.</p>
     *
     * @param array               the full profile sampling contexts
     * @param withChildren        if the children of the profile samplers should be included (full details)
     * @param transactionOptions  Options associated with the Transaction serialization.
     *                            This then defines the transaction serialization options which are
     *                            used when serializing TXN. By default the service does not return any TXN.
     * @return a map holding the converted profiles under "response"
     */
    private Map<String, Object> toJsonList(ProfileSamplerContext[] array, boolean withChildren, short transactionOptions) {
        // The result is wrapped under a single "response" key so every list and retrieve reply has
        // the same shape.
        Map<String, Object> returnMap = new LinkedHashMap<String, Object>();
        List<Object> returnList = new ArrayList<Object>(array.length);
        for (ProfileSamplerContext profileSamplerContext : array) {
            // The transaction is looked up by the context's stored transaction ID at conversion
            // time, and whatever Transit returns is passed to Converters along with the serializer
            // service and option bits.
            BaseTransaction txn = transit.getTransaction(profileSamplerContext.getTxnId());
            returnList.add(Converters.asJson(profileSamplerContext, txn, withChildren, tss, transactionOptions));
        }
        returnMap.put("response", returnList);
        return returnMap;
    }

    /**
     * Retrieves the profiles for a comma separated list of full profile IDs.
     *
     * @throws ImmediateCommandExcecutionException
     */
    private Map<String, Object> processRetrieve(String subcommand, Map<String, Object> detail)
            throws ImmediateCommandExcecutionException {
        String idString = (String) detail.get("ids");
        // Options are read before the ids check, so an "options" value that does not parse as a
        // short fails before any ids problem is reported.
        short transactionOptions = getTransactionOptions(detail);

        if (idString == null || idString.isEmpty()) {
            throw new ImmediateCommandExcecutionException(new NakError(INakErrorConstants.NAK_INSUFFICIENT_SUBCOMMAND_DETAIL, "'ids' must be a single ID or list of IDs"));
        }

        // String.split drops trailing empty strings, so "a/b/1," is treated as one ID, but an
        // empty middle entry, as in "x,,y", reaches validateFullProfileID and fails the format
        // check.
        String[] ids = idString.split(",");
        List<ProfileSamplerContext> list = new ArrayList<ProfileSamplerContext>();
        for (String full_id : ids) {
            long id = validateFullProfileID(full_id);
            // History is searched first and the active store only on a miss, so a profile present
            // in both is returned from history.
            ProfileSamplerContext psc = profileHistory.getById(id);
            if (psc == null) {
                psc = profileActive.getById(id);
            }
            if (psc != null) {
                list.add(psc);
            }
        }
        // All requested profiles must be found or the whole request fails. For example, "a,b" with
        // only "a" found gives 1 against 2 and throws, naming the full ids string. Duplicate IDs
        // are looked up separately and yield duplicate entries.
        if (list.size() != ids.length) {
            throw new ImmediateCommandExcecutionException(new NakError(INakErrorConstants.PROFILER_PROFILE_NOT_FOUND, "The profiles with ids '" + idString + "' cannot be found"));
        }
        ProfileSamplerContext[] array = new ProfileSamplerContext[list.size()];
        list.toArray(array);
        // Retrieve always includes child details, unlike list, where they depend on "full".
        return toJsonList(array, true, transactionOptions);
    }

    /**
     * Get the transaction options from the request
     *
     * @param detail  The details of the request
     * @return        The options to be used (bitmask of Transaction Options flags defined in api)
     */
    private short getTransactionOptions(Map<String, Object> detail) {
        // Without "options" the mask is 0, which the toJsonList parameter description says returns
        // no transaction data.
        short ret = 0;
        if (detail.containsKey("options")) {
            ret = Short.parseShort((String) detail.get("options"));
        }
        return ret;
    }

    /**
     * <p>Validates a fully qualified profile id. This will
     * check the ID itself, the domain and session against the current
     * transit domain and session. The request id not matching
     * generally means a restart has occured.</p>
     *
     * @param full_id the full id
     * @return the real transaction id
     * @throws ImmediateCommandExcecutionException if a satisfactory full ID cannot be generated.
     */
    private long validateFullProfileID(String full_id) throws ImmediateCommandExcecutionException {
        // domain/session/txn
        String[] components = full_id.split("/");
        // Exactly three slash-separated parts are required; for example, "d/s" or "d/s/1/x" is
        // rejected before any parsing.
        if (components.length != 3) {
            throw new ImmediateCommandExcecutionException(new NakError(INakErrorConstants.PROFILER_ID_INCORRECT_FORMAT, "OPT",
                    "Incorrect format of 'ID' option", "The 'ID' option (" + full_id + ") must be a full profile ID (domain/session/txn)."));
        }
        long id;
        UUID domain;
        UUID session;
        // NumberFormatException from Long.valueOf is a subclass of IllegalArgumentException, so a
        // bad numeric part is caught here together with malformed UUIDs.
        try {
            domain = UUID.fromString(components[0]);
            session = UUID.fromString(components[1]);
            id = Long.valueOf(components[2]).longValue();
        } catch (IllegalArgumentException iae) {
            throw new ImmediateCommandExcecutionException(new NakError(INakErrorConstants.PROFILER_ID_INCORRECT_FORMAT, "OPT", "Incorrect format of 'ID' UUID options",
                    "The 'ID' UUID components (" + full_id + ") could not be parsed correctly."));
        }
        // The domain is checked before the session, so when both differ only the domain NAK is
        // reported.
        if (!transit.getDomainId().equals(domain)) {
            throw new ImmediateCommandExcecutionException(new NakError(INakErrorConstants.PROFILER_ID_INVALID_DOMAIN, "OPT",
                    "ID 'Domain' part incorrect", "The 'ID' option's domain part (" + domain + ") did not match the profile domain of " +
                    "this Transit service (" + transit.getDomainId() + ")."));
        }
        // A session mismatch means the ID was issued under a different Transit session, and the
        // numeric part is then not trusted.
        if (!transit.getSessionId().equals(session)) {
            throw new ImmediateCommandExcecutionException(new NakError(INakErrorConstants.PROFILER_ID_INVALID_SESSION, "OPT",
                    "ID 'Session' part incorrect", "The 'ID' option's session part (" + session + ") did not match the current session ID of " +
                    "Transit service (" + transit.getSessionId() + "). This generally indicates Transit has been restarted since the requested " +
                    "transaction was generated."));
        }
        return id;
    }

    protected void bindProfiler(IProfiler profiler) {
        this.profiler = profiler;
    }

    protected void unbindProfiler(IProfiler profiler) {
        // Clearing only when the same instance is passed keeps a replacement reference intact when
        // the old service's unbind arrives after the new bind; the other unbind methods follow the
        // same rule.
        if (this.profiler == profiler) {
            this.profiler = null;
        }
    }

    protected void bindProfileActive(IProfileActive profileActive) {
        this.profileActive = profileActive;
    }

    protected void unbindProfileActive(IProfileActive active) {
        if (this.profileActive == active) {
            this.profileActive = null;
        }
    }

    protected void bindProfileHistory(IProfileHistory profileHistory) {
        this.profileHistory = profileHistory;
    }

    protected void unbindProfileHistory(IProfileHistory history) {
        if (this.profileHistory == history) {
            this.profileHistory = null;
        }
    }

    protected void bindTransit(ITransit transit) {
        this.transit = transit;
    }

    protected void unbindTransit(ITransit transit) {
        if (this.transit == transit) {
            this.transit = null;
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
}

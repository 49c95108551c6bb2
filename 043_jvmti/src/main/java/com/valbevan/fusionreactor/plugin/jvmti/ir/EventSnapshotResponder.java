/*
 * Answers the "eventsnapshot" immediate command by returning the event snapshot stored for one
 * transaction. The component is registered as an OSGi service under the CommandProperty value, and
 * its two mandatory references arrive through the bind/unbind methods. respond checks the
 * subcommand and retrieve reads txn_id. validateFullSnapshotID checks that id against the Transit
 * service's current domain and session and extracts the numeric transaction id. The transaction
 * and then its snapshot are looked up. Each failure is thrown as an
 * ImmediateCommandExcecutionException wrapping a NakError with its own error code.
 */
package com.valbevan.fusionreactor.plugin.jvmti.ir;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.capi.eventsnapshot.IEventSnapshotRetriever;
import com.valbevan.fusionreactor.gcs.signal.api.ex.ImmediateCommandExcecutionException;
import com.valbevan.fusionreactor.gcs.signal.api.messages.INakErrorConstants;
import com.valbevan.fusionreactor.gcs.signal.api.messages.NakError;
import com.valbevan.fusionreactor.gcs.signal.api.responders.IImmediateCommandResponder;

import java.util.Map;
import java.util.UUID;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
@Property(name = "CommandProperty", value = "eventsnapshot")
public class EventSnapshotResponder implements IImmediateCommandResponder {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IEventSnapshotRetriever snapshotRetriever;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected ITransit iTransit;

    public static final String COMMAND = "eventsnapshot";

    @Override
    public Map<String, Object> respond(String command, Map<String, Object> detail) throws ImmediateCommandExcecutionException {
        // A subcommand value that is not a String throws ClassCastException here rather than a
        // NakError.
        String subcommand = (String) detail.get("subcommand");
        if ((subcommand == null) || (subcommand.isEmpty())) {
            throw new ImmediateCommandExcecutionException(new NakError(INakErrorConstants.NAK_INSUFFICIENT_SUBCOMMAND_DETAIL, "'subcommand' not specified."));
        } else if (subcommand.equals("retrieve")) {
            return retrieve(detail);
        } else {
            throw new ImmediateCommandExcecutionException(new NakError(INakErrorConstants.NAK_INSUFFICIENT_SUBCOMMAND_DETAIL, "subcommand '" + subcommand + "' not found."));
        }
    }

    private Map<String, Object> retrieve(Map<String, Object> detail) throws ImmediateCommandExcecutionException {
        Object passedId = detail.get("txn_id");
        if (passedId == null) {
            throw new ImmediateCommandExcecutionException(new NakError(INakErrorConstants.NAK_INSUFFICIENT_SUBCOMMAND_DETAIL, "'txn_id' must be specified."));
        }
        // txn_id must be a String of the form domain/session/id.
        String stringID = (String) passedId;
        // Example: "<domain UUID>/<session UUID>/42" resolves to transaction 42, provided both
        // UUIDs match the current Transit service.
        BaseTransaction transaction = iTransit.getTransaction(validateFullSnapshotID(stringID));
        if (transaction == null) {
            throw new ImmediateCommandExcecutionException(new NakError(INakErrorConstants.SNAPSHOT_TXN_NOT_FOUND, "ICE", "Transaction not found.", "The specified transaction was not found."));
        }
        // A transaction can exist without a stored snapshot; that case gets its own error code.
        Map<String, Object> eventSnapshotForTxn = snapshotRetriever.getEventSnapshotForTxn(transaction);
        if (eventSnapshotForTxn == null) {
            throw new ImmediateCommandExcecutionException(new NakError(INakErrorConstants.SNAPSHOT_SNAPSHOT_NOT_FOUND, "ICE", "Snapshot not found.", "The specified snapshot was not found."));
        }
        return eventSnapshotForTxn;
    }

    private long validateFullSnapshotID(String fullId) throws ImmediateCommandExcecutionException {
        // split drops trailing empty strings, so "a/b/" gives two parts and fails the count check.
        // An id with extra slashes fails it too.
        String[] components = fullId.split("/");
        if (components.length != 3) {
            throw new ImmediateCommandExcecutionException(new NakError(INakErrorConstants.SNAPSHOT_ID_INCORRECT_FORMAT, "OPT", "Incorrect format of 'ID' option",
                "The 'ID' option (" + fullId + ") must be a full snapshot ID (domain/session/txn)."));
        }
        UUID domain;
        UUID session;
        long id;
        try {
            domain = UUID.fromString(components[0]);
            session = UUID.fromString(components[1]);
            id = Long.parseLong(components[2]);
        } catch (IllegalArgumentException iae) {
            throw new ImmediateCommandExcecutionException(new NakError(INakErrorConstants.SNAPSHOT_ID_INCORRECT_FORMAT, "OPT", "Incorrect format of 'ID' UUID options",
                "The 'ID' UUID components (" + fullId + ") could not be parsed correctly."));
        }
        // Ids from another domain or from an earlier session are refused before any transaction
        // lookup is tried.
        if (!iTransit.getDomainId().equals(domain)) {
            throw new ImmediateCommandExcecutionException(new NakError(INakErrorConstants.SNAPSHOT_ID_INCORRECT_DOMAIN, "OPT", "ID 'Domain' part incorrect",
                "The 'ID' option's domain part (" + domain + ") did not match the snapshot domain of this Transit service (" + iTransit.getDomainId() + ")."));
        }
        if (!iTransit.getSessionId().equals(session)) {
            throw new ImmediateCommandExcecutionException(new NakError(INakErrorConstants.SNAPSHOT_ID_INCORRECT_SESSION, "OPT", "ID 'Session' part incorrect",
                "The 'ID' option's session part (" + session + ") did not match the current session ID of Transit service (" + iTransit.getSessionId() + "). " +
                "This generally indicates Transit has been restarted since the requested transaction was generated."));
        }
        return id;
    }

    protected void bindSnapshotRetriever(IEventSnapshotRetriever snapshotRetriever) {
        this.snapshotRetriever = snapshotRetriever;
    }

    /**
     * Clears the field only when the departing service is the one held, so a replacement bound
     * before the old one is unbound stays in place.
     */
    protected void unbindSnapshotRetriever(IEventSnapshotRetriever retriever) {
        if (snapshotRetriever == retriever) {
            snapshotRetriever = null;
        }
    }

    protected void bindITransit(ITransit iTransit) {
        this.iTransit = iTransit;
    }

    /**
     * Same identity check as unbindSnapshotRetriever.
     */
    protected void unbindITransit(ITransit transit) {
        if (iTransit == transit) {
            iTransit = null;
        }
    }
}

package com.valbevan.apm.transit.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ITransactionClosedListener;
import com.valbevan.apm.transit.api.ITransactionLifecycleListener;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The transaction engine as the agent uses it: transactions built by the instrumentation start and close themselves
 * against the transit published through {@link AgentImplementationHook}.
 */
public class TransitTest {

    private Transit transit;

    @Before
    public void publishTransit() {
        transit = new Transit();
        AgentImplementationHook.setTransit(transit);
    }

    @After
    public void withdrawTransit() {
        AgentImplementationHook.setTransit(null);
    }

    @Test
    public void childOpenedOnTheMastersThreadAttachesAndClosedMasterMovesToHistory() {
        final List<String> closed = new ArrayList<String>();
        final List<String> transitions = new ArrayList<String>();
        transit.addClosedListener(new ITransactionClosedListener() {
            public void hasClosed(BaseTransaction txn) {
                closed.add(txn.getFlavor());
            }
        });
        transit.addLifecycleListener(new ITransactionLifecycleListener() {
            public boolean lifecycleStateWillChange(BaseTransaction txn, ETransactionStatus oldStatus,
                                                    ETransactionStatus newStatus) {
                transitions.add(txn.getFlavor() + ":" + newStatus.name());
                return false;
            }
        });

        BaseTransaction master = new TrackedTransaction("WebRequest", true, true);
        assertTrue(master.getTransactionId() > 0);
        assertEquals(ETransactionStatus.OPEN, master.getStatus());
        assertSame(master, transit.getActiveMasterTransaction());

        BaseTransaction child = new BaseTransaction("JDBCRequest", true, true);
        assertSame(master, child.getParent());
        assertSame(master, child.getMasterTransaction());
        assertEquals(Arrays.asList(child), master.getDirectChildren());
        assertSame(child, transit.getActiveTransaction());
        assertEquals(1, transit.getCurrentActiveMasterCount());

        child.close();
        assertEquals(ETransactionStatus.FINISHED, child.getStatus());
        assertSame("the master is active again once its child closed", master, transit.getActiveTransaction());
        assertSame("a closed child is found through its open master", child, transit.getTransaction(child.getTransactionId()));

        master.close();
        assertNull(transit.getActiveMasterTransaction());
        assertEquals(0, transit.getCurrentActiveMasterCount());
        assertEquals(Arrays.asList(master), transit.query(null, ITransit.QUERY_HISTORICAL));
        assertEquals(Arrays.asList(child), transit.query(null, (short) (ITransit.QUERY_HISTORICAL | ITransit.QUERY_SUB)));
        assertSame("a closed child is found through its master in the history", child,
            transit.getTransaction(child.getTransactionId()));

        assertEquals(Arrays.asList("JDBCRequest", "WebRequest"), closed);
        assertEquals(Arrays.asList("WebRequest:OPEN", "JDBCRequest:OPEN", "JDBCRequest:FINISHED", "WebRequest:FINISHED"),
            transitions);
    }

    @Test
    public void closingTheMasterCascadesToOpenChildrenAndANewTransactionIsAMasterAgain() {
        BaseTransaction master = new BaseTransaction("WebRequest", true, true);
        BaseTransaction child = new BaseTransaction("HttpClient", true, true);
        BaseTransaction grandChild = new BaseTransaction("JDBCRequest", true, true);
        assertSame("a transaction opens under the deepest open one", child, grandChild.getParent());
        assertSame(master, grandChild.getMasterTransaction());

        master.close();
        assertEquals(ETransactionStatus.CASCADE_FORCED_FINISHED, child.getStatus());
        assertEquals(ETransactionStatus.CASCADE_FORCED_FINISHED, grandChild.getStatus());
        assertEquals(1, transit.query(null, ITransit.QUERY_HISTORICAL).size());

        BaseTransaction next = new BaseTransaction("WebRequest", true, true);
        assertTrue(next.isMasterTransaction());
        assertTrue(next.getTransactionId() > grandChild.getTransactionId());
        next.close();
    }

    @Test
    public void historyKeepsTheNewestMastersUpToTheFlavorsLimit() {
        transit.setPerMasterTransactionLimit("WebRequest", 2);
        List<BaseTransaction> requests = new ArrayList<BaseTransaction>();
        for (int i = 0; i < 3; i++) {
            BaseTransaction request = new BaseTransaction("WebRequest", true, true);
            request.close();
            requests.add(request);
        }
        BaseTransaction other = new BaseTransaction("Kafka", true, true);
        other.close();

        assertEquals(Arrays.asList(requests.get(2), requests.get(1)), transit.query("WebRequest", ITransit.QUERY_HISTORICAL));
        assertEquals("other flavors keep their own limit", Arrays.asList(other),
            transit.query("Kafka", ITransit.QUERY_HISTORICAL));
        assertNull(transit.getTransaction(requests.get(0).getTransactionId()));

        transit.setPerMasterTransactionLimit("WebRequest", 1);
        assertEquals("lowering the limit trims the history at once", Arrays.asList(requests.get(2)),
            transit.query("WebRequest", ITransit.QUERY_HISTORICAL));
    }

    @Test
    public void childTimedElsewhereJoinsTheRunningRequestAndClosesOnce() throws Exception {
        final List<BaseTransaction> closed = new ArrayList<BaseTransaction>();
        transit.addClosedListener(new ITransactionClosedListener() {
            public void hasClosed(BaseTransaction txn) {
                closed.add(txn);
            }
        });

        BaseTransaction master = new TrackedTransaction("WebRequest", true, true);
        BaseTransaction synthetic = transit.txnAddChild("Redis", 1000L, 250L, 0L, false);
        assertSame(master, synthetic.getParent());
        assertTrue(synthetic.isSynthetic());
        assertSame("a child timed elsewhere never becomes the active one", master, transit.getActiveTransaction());

        synthetic.close();
        assertEquals("the closed listeners hear of it once", Arrays.asList(synthetic), closed);
        assertEquals("its timing stays as given", 250L, synthetic.getDuration());
        master.close();
        assertEquals(Arrays.asList(synthetic, master), closed);
    }
}

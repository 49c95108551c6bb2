/*
 * History page for JDBC transaction event snapshots. It reuses TransactionThreadSnapshotHistory
 * with its own URL id and title, and always renders with the JDBCRequestRowCountRenderer.
 */
package com.valbevan.fusionreactor.plugin.jvmti.pages;

import com.valbevan.apm.transit.api.ITransactionRenderer;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class JDBCTransactionThreadSnapshotHistory extends TransactionThreadSnapshotHistory {
    /**
     * flavour is ignored, so every request gets the same renderer.
     */
    public ITransactionRenderer getRenderer(String flavour) {
        return getTransit().getRenderer("JDBCRequestRowCountRenderer");
    }

    protected String getPageUrlId() {
        return "eventSnapshotHistoryJDBC";
    }

    public String getPageTitle() {
        return "JDBC Transaction Event Snapshot History";
    }
}

package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;

/**
 * Implements shell: <code>fcancel</code>.  FCancel allows a currently-queued request
 * to be cancelled.
 */
public class FCancel extends AbstractCommand {
    /**
     * Requires InstanceAdministrator before anything is written.
     */
    public void doCommand(Object[] data) throws InsufficientPrivilegeException {
        // ************ Check permissions ****************

        assertRoleAtLeast(Role.InstanceAdministrator, "Cancel Request");

        // ***** Set up page *****

        PageLayoutEngine layout = new PageLayoutEngine();


        layout.setBackUrl(Layout.frLink("fstatus"));

        if (this.parameters.containsKey("h")) {
            // h must be a decimal number; a non-numeric value throws NumberFormatException out of
            // doCommand.
            Long hc = Long.valueOf((String) this.parameters.get("h"));

            // cpq is only consulted while the queue is active. A request that is no longer queued
            // produces the same failure page as an inactive queue.
            if (FusionReactor.queueActive() && FusionReactor.cpq.cancel(hc)) {
                layout.setHeaderText("Request Cancelled");
                write(layout.startLayout());
                write("The request was removed from the Crash Protection queue and will not be executed.");
            } else {
                layout.setHeaderText("ERROR: Request Cancel Failed");
                write(layout.startLayout());
                write("The request could not be cancelled. This is most likely because it has already started execution or it has already been timed out of the queue.");
            }
        } else {
            layout.setHeaderText("ERROR: Request Cancel Failed");
            write(layout.startLayout());
            write("No request was specified.");
        }

        write(layout.endLayout());
    }
}

package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

/**
 * Runs a garbage collection in this JVM and shows the heap before and after it.
 */

public class FGc extends AbstractCommand {

    public FGc() {
        super();
    }

    public void doCommand(Object[] objects) throws InsufficientPrivilegeException {
        assertRoleAtLeast(Role.InstanceAdministrator, "Garbage Collection");

        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        MemoryUsage before = memory.getHeapMemoryUsage();
        long start = System.currentTimeMillis();
        System.gc();
        long duration = System.currentTimeMillis() - start;
        MemoryUsage after = memory.getHeapMemoryUsage();
        long freed = before.getUsed() - after.getUsed();

        FusionReactor.log("Garbage collection requested by " + (getUser() == null ? "unknown user" : getUser().getLogin())
            + ": " + Layout.numberInK(before.getUsed()) + " KB used before, " + Layout.numberInK(after.getUsed())
            + " KB after (" + duration + " ms).");

        PageLayoutEngine layout = new PageLayoutEngine();
        layout.setHeaderText("Resources &nbsp;|&nbsp; " + "Garbage Collection");
        layout.setBackUrl(Layout.frLink("fmemory"));

        write(layout.startLayout());
        write("<table width='100%' border='0' cellspacing='1' cellpadding='2' class='tableContent'>");
        write("<tr class='tableHeader'><td>Heap Memory (KB)</td><td align='right'>Before</td><td align='right'>After</td></tr>");
        write("<tr class='tableRow'><td>Used</td><td align='right'>" + Layout.numberInK(before.getUsed()) + "</td><td align='right'>"
            + Layout.numberInK(after.getUsed()) + "</td></tr>");
        write("<tr><td>Allocated</td><td align='right'>" + Layout.numberInK(before.getCommitted()) + "</td><td align='right'>"
            + Layout.numberInK(after.getCommitted()) + "</td></tr>");
        write("<tr class='tableRow'><td>Maximum</td><td align='right'>" + Layout.numberInK(before.getMax()) + "</td><td align='right'>"
            + Layout.numberInK(after.getMax()) + "</td></tr>");
        write("</table><br>");
        write("Garbage collection took " + duration + " ms and freed " + Layout.numberInK(Math.max(freed, 0)) + " KB.<br>");
        write(layout.endLayout());
    }
}

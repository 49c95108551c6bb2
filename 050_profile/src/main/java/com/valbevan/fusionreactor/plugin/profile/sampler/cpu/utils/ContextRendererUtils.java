/*
 * Builds the per-thread pieces of the CPU sampler thread table: icon-only action buttons for stack
 * trace, kill, profiling and pausing, the colored state cell, and the footer shown when rows are
 * cut off. Each button carries a command link built from the thread id. ContextRenderer.addRow
 * calls these helpers once per rendered row, and createSection asks for the footer only after its
 * row limit is reached. No state is kept between calls; each result is built from its arguments
 * alone.
 */
package com.valbevan.fusionreactor.plugin.profile.sampler.cpu.utils;

import com.valbevan.fusionreactor.osgi.IProfiler;
import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiFeatures;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiThreadStatus;

class ContextRendererUtils {

    private ContextRendererUtils() {
    }

    static ButtonControl getStackTraceButton(long threadId) {
        ButtonControl result =
                new ButtonControl("stack_trace", "Stack Trace", Link.reactorCommand("traceThread", "&id=" + threadId), IControl.Icon.alignLeft);
        result.setShowLabel(false);
        return result;
    }

    /**
     * The numeric thread id is sent together with mode=name; ContextRenderer adds this button only
     * when the viewer is a manager.
     */
    static ButtonControl getKillThreadButton(long threadId) {
        ButtonControl result =
                new ButtonControl("Kill_thread", "Kill Thread", Link.reactorCommand("killThread", "&mode=name&id=" + threadId), IControl.Icon.remove);
        result.setShowLabel(false);
        return result;
    }

    /**
     * Picks a stop or a start button from the profiler's current state for this thread, so the
     * button offers the opposite of what is happening now. Both share the id "profile" plus the
     * thread id, run as a background command followed by a refresh, and have spinDisableButton set
     * as their before action.
     */
    static ButtonControl getProfilerButton(IProfiler profiler, long threadId) {
        ButtonControl result;
        // if the thread is being profiled, show a stop button
        if (profiler.isProfilingThread(threadId)) {
            result = new ButtonControl("profile" + threadId, "Stop Profiling Thread", Link.reactorCommand("profileThread", "&op=stop&tid=" + threadId), IControl.Icon.stop, "backgroundCmdAndRefresh");
            result.setBefore("spinDisableButton");
            result.setShowLabel(false);
            // the button will be red - referring to stopping
            result.setClassNames(" btn-danger");
        } else {
            result = new ButtonControl("profile" + threadId, "Start Profiling Thread", Link.reactorCommand("profileThread", "&op=start&tid=" + threadId), IControl.Icon.clock, "backgroundCmdAndRefresh");
            result.setBefore("spinDisableButton");
            result.setShowLabel(false);
        }
        return result;
    }

    /**
     * Checks run in this order: known features without the agent installer give a pause button
     * linking to debugNotInstalled; with suspend support, a paused thread gets a warning-colored
     * debug button, and otherwise a manager gets a pause button. A status without suspend support
     * links to debugOutOfDate. Null is returned when suspend is supported but the thread is not
     * paused and the viewer is not a manager, and when debugThreadStatus is null and the first
     * check does not apply.
     */
    static ButtonControl getPauseThreadButton(IJvmtiThreadStatus debugThreadStatus, IJvmtiFeatures debugFeatures, boolean isManager, long threadId) {
        ButtonControl result = null;
        // if debug is not supported at all, display a message.
        if (debugFeatures != null && !debugFeatures.isAgentInstaller()) {
            result = new ButtonControl("debug" + threadId, "Pause Thread", Link.reactorCommand("debugNotInstalled"), IControl.Icon.pause);
            result.setShowLabel(false);

        }
        // if debug is supported, we can add the button
        else if (debugThreadStatus != null && debugThreadStatus.hasSuspendSupport()) {
            // If the thread is currently paused, change the button to reflect this
            if (debugThreadStatus.isPaused(threadId)) {
                result = new ButtonControl("debug" + threadId, "Debug", Link.reactorCommand("debugDebugger", "&details&thread=" + threadId), IControl.Icon.bug);
                result.setShowLabel(false);
                // the button will be yellow - referring to the paused thread
                result.setClassNames(" btn-warning");
            }
            // if the user can suspend threads
            else if (isManager) {
                result = new ButtonControl("debug" + threadId, "Pause Thread", Link.reactorCommand("debugSuspend", "&tid=" + threadId), IControl.Icon.pause, "backgroundCmdAndRefresh");
                result.setShowLabel(false);
                // disable the button if it cannot be suspended
                result.setDisabled(!debugThreadStatus.canSuspendThread(threadId));
            }
            // they can't do anything.

        }
        // the debugger is out of date
        else if (debugThreadStatus != null && !debugThreadStatus.hasSuspendSupport()) {
            result = new ButtonControl("debug" + threadId, "Pause Thread", Link.reactorCommand("debugOutOfDate"), IControl.Icon.pause);
            result.setShowLabel(false);
        }
        return result;
    }

    /**
     * Every state starts from the play icon and btn-runnable, so RUNNABLE and NEW keep those
     * defaults, while TERMINATED keeps the play icon but gets its own class. Only BLOCKED also
     * marks the whole row with the warning class. The icon value is written into the class
     * attribute through its string form.
     */
    static void addState(Thread.State state, RowBuilder row) {
        String stateString = state.toString();
        IControl.Icon icon = IControl.Icon.play;
        String btnClass = " " + "btn-runnable";
        if (state == Thread.State.BLOCKED) {
            // the row will be yellow to indicate the dangers of a blocked thread
            row.setRowClass("warning");
            icon = IControl.Icon.stop;
            btnClass = " btn-blocked";
        } else if (state == Thread.State.TIMED_WAITING) {
            icon = IControl.Icon.clock;
            btnClass = " btn-timedwait";
        } else if (state == Thread.State.WAITING) {
            icon = IControl.Icon.pause;
            btnClass = " btn-wait";
        } else if (state == Thread.State.TERMINATED) {
            icon = IControl.Icon.play;
            btnClass = " btn-terminated";
        }
        Cell stateCell = row.addCell("<i class='" + icon + "'></i>&nbsp;" + stateString);
        stateCell.setClassName(btnClass + " thread-state disabled");
    }

    /**
     * Returns a one-element array because ContextRenderer passes it to setTableFooter. For
     * example, a limit of 50 with 120 sampled threads reads "limited the top 50 threads out of a
     * total of 120 threads". The total is the full sampled list, including threads the filters
     * skipped.
     */
    static String[] getLimitedString(int rowLimit, int size) {
        // create a new string buffer
        StringBuilder stringBuffer = new StringBuilder();
        stringBuffer.append("<center>");
        stringBuffer.append("The CPU Sampler has limited the top ");
        stringBuffer.append(rowLimit);
        stringBuffer.append(" threads out of a total of ");
        stringBuffer.append(size);
        stringBuffer.append(" threads. This can be changed in the ");
        stringBuffer.append(Link.reactorCommandHref("pluginConfig", "&id=fr-profile-sampler-plugin&__toc=profiler", "CPU Sampler Config"));
        stringBuffer.append(".</center>");
        return new String[]{stringBuffer.toString()};
    }
}

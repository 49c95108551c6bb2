/*
 * Renders a page that lists every live JVM thread with its thread group, for users at least at the
 * Observer role. The page first writes JavaScript helpers that navigate to the trace and kill
 * commands, then walks from the top thread group down through each subgroup, writing one table row
 * per thread. Row shading uses the threadRow field, which doCommand resets before each walk. Kill
 * links appear only for instance administrators.
 */
package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;

/**
 * Just show all threads and allow some actions to be performed on them.
 */
public class FShowThreads extends AbstractCommand {

	public static final String MODE_ALL = "all";

	public static final String MODE_GROUP = "group";

	public void doCommand(Object[] objects) throws InsufficientPrivilegeException {
		assertRoleAtLeast(Role.Observer, "List All Threads");

		// The counter is a field, so it is reset here so that striping starts fresh on every
		// render.
		threadRow = 0;

		PageLayoutEngine layout = new PageLayoutEngine();
		layout.setHeaderText("Resources &nbsp;|&nbsp; List All JVM Threads");
		layout.setHomePageUrl(this, Layout.frLink("fshowthreads"));
		//Attach the auto refresh header.
		layout.showAjaxRefresh(parameters);

		// The helpers turn '#' in a thread name into %23 before putting it in a URL, so it is not
		// read as a fragment. The back link is passed through escape so it stays one parameter.
		// clickKill asks for confirmation first, and clickTraceAll asks ftrace for id -2.
		write(layout.startLayout() +
				"<script language='javascript'>" + "function clickTrace(id)" + "{" + "id = id.replace('#', '%23');" + "document.location=\"" +
				Layout.frLink("ftrace", "?name=\"+id+\"&backUrl=") + "\"+escape('" + Layout.frLink("fshowthreads") + "');" + "}\n" + "function clickKill(id)" +
				"{" + "var reply=confirm('Are you sure you want to kill this thread: '+id+'?');" + "if(reply){" + "id = id.replace('#', '%23');" +
				"document.location=\"" + Layout.frLink("fkill", "?mode=name&id=\"+id+\"&backUrl=") + "\"+escape('" + Layout.frLink("fshowthreads") + "');" + "}" +
				"}\n" + "function clickTraceAll()" + "{" + "document.location=\"" + Layout.frLink("ftrace", "?id=-2&backUrl=") + "\"+escape('" +
				Layout.frLink("fshowthreads") + "');" + "}\n" + "</script>" +
				"<input type='button' value='Stack Trace ALL' onclick='javascript:clickTraceAll();'><br>" + "<br>" +
				"<table width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'>" +
				"<tr class='tableHeader'><td></td><td>Group</td><td width=\"100%\">Name</td></tr>");

		showAllThreads();
		write("</table><br>" + layout.endLayout());

	}

	/**
	 * This counts the rows written so far on the page and drives alternate-row shading.
	 */
	private int threadRow;

	/**
	 * Run the actual display of all active threads.
	 */
	private void showAllThreads() {
		ThreadGroup root;
		ThreadGroup currentGroup = Thread.currentThread().getThreadGroup();

		// The code climbs parent links until a group has no parent, so the walk starts at the top
		// group and covers threads outside this request's own group.
		root = currentGroup.getParent();
		while (root.getParent() != null) {
			root = root.getParent();
		}

		dumpThreadGroup(root, 0, true);
	}

	/**
	 * Display the threads of the current thread group only.
	 */
	private void showGroupThreads() {
		ThreadGroup currentGroup = Thread.currentThread().getThreadGroup();

		dumpThreadGroup(currentGroup, 0, false);
	}

	/**
	 * The method lists the threads directly in curGroup, because enumerate with false skips
	 * subgroups. When recurse is set it then visits each direct subgroup the same way, so each
	 * thread is written once. The arrays are sized at twice the active counts to leave room for
	 * threads started meanwhile, and only as many entries as enumerate reports are used. For
	 * example, with activeCount 5 the array has 10 slots, and if 6 threads are found, 6 rows are
	 * written.
	 */
	private void dumpThreadGroup(ThreadGroup curGroup, int level, boolean recurse) {
		int numThreads = curGroup.activeCount();
		Thread[] threads = new Thread[numThreads * 2];
		numThreads = curGroup.enumerate(threads, false);
		for ( int i = 0; i < numThreads; i++ ) {
			dumpSingleThread(curGroup.getName(), threads[i]);
		}

		int numGroups = curGroup.activeGroupCount();
		ThreadGroup[] groups = new ThreadGroup[numGroups * 2];
		numGroups = curGroup.enumerate(groups, false);
		if ( recurse ) {
			for ( int i = 0; i < numGroups; i++ ) {
				dumpThreadGroup(groups[i], level + 1, recurse);
			}
		}
	}

	private void dumpSingleThread(String group, Thread thread) {
		// threadRow++ yields the old value, so rows 0, 2 and 4 are plain and rows 1, 3 and 5 get
		// the tableRow class. The name is escaped for a JavaScript string first, then for the HTML
		// attribute around it.
		write("<tr" + (((threadRow++ % 2) == 1) ? " class='tableRow'" : "") + "><td>" + "<a href='javascript:clickTrace(\"" +
				Layout.htmlEscape(Layout.jsEscape(thread.getName())) + "\")'><img src='" + Layout.frServe("iconExamine.gif") +
				"' border='0' alt='Stack Trace Thread' title='Stack Trace Thread'></a>");
		// Users below InstanceAdministrator get only the stack trace link.
		if ( getUser().getRole().isSufficientToAccess(Role.InstanceAdministrator) ) {
			write("<a href='javascript:clickKill(\"" + Layout.htmlEscape(Layout.jsEscape(thread.getName())) + "\")'><img src='" +
					Layout.frServe("iconDelete.gif") + "' border='0' alt='Kill Thread' title='Kill Thread'></a>");
		}
		write("<br></td><td>" + Layout.htmlEscape(group) + "</td><td>" + Layout.htmlEscape(thread.getName()) + "</td></tr>");
	}

}

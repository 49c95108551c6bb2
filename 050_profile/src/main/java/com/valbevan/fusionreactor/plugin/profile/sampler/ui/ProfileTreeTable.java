/*
 * Builds an HTML tree table from a sampled profile tree. generate creates the one-column section
 * and its root row, then addChildren walks the sample nodes recursively, turning each into a row
 * that shows a colour-coded percentage of the root duration, a formatted duration and a
 * description of the method, lock or other source. Method-call nodes whose class name starts with
 * one of the comma separated prefixes are hidden by getFilteredChildren, which puts their
 * descendants in their place. Chains of nodes that carry their parent's full duration are gathered
 * in a shared skipped list and shown as one collapsed row with an expand link. All cell HTML is
 * built here, so each cell is marked not to be escaped.
 */
package com.valbevan.fusionreactor.plugin.profile.sampler.ui;

import com.valbevan.fusionreactor.plugin.profile.sampler.DurationProfileSampleNodeComparator;
import com.valbevan.fusionreactor.plugin.profile.sampler.LockTime;
import com.valbevan.fusionreactor.plugin.profile.sampler.MethodCall;
import com.valbevan.fusionreactor.plugin.profile.sampler.ProfileSampleNode;
import com.valbevan.fusionreactor.plugin.profile.sampler.ProfileSamplerContext;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.sections.tree.TreeTableCell;
import com.valbevan.fusionreactor.plugin.template.sections.tree.TreeTableNode;
import com.valbevan.fusionreactor.plugin.template.sections.tree.TreeTableSection;
import com.valbevan.fusionreactor.toolkit.JvmtiHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds only static methods and one shared comparator, so no instance is needed.
 */
public class ProfileTreeTable {

    /**
     * Comparator for the nodes
     */
    private static final DurationProfileSampleNodeComparator CMP = new DurationProfileSampleNodeComparator();

    /**
     * Generate the profile tree table.
     *
     * @param profileContext      the context to get data from
     * @param showDecompileLink   whether to link class and method names to the decompiler
     * @param debuggerAvailable   whether source file links open a debugger trigger
     * @param filters             comma separated class name prefixes to hide
     * @return the {@link TreeTableSection}
     */
    public static TreeTableSection generate(final ProfileSamplerContext profileContext, boolean showDecompileLink, boolean debuggerAvailable, String filters) {
        final ArrayList<TreeTableCell> columns = new ArrayList<TreeTableCell>();
        columns.add(new TreeTableCell("Name", "hide"));
        final TreeTableSection treeTable = new TreeTableSection("__profile_treetable", "Profiler", columns);
        treeTable.setShowHeader(false);
        treeTable.setClass("profile-table");
        treeTable.setExpandable(true);
        treeTable.setInitialStateExpanded(true);

        final ProfileSampleNode root = profileContext.getRoot();
        // A null root gives a one-row table with a fixed message instead of a tree.
        if (root != null) {
            long duration = root.getDuration();
            final long threadId = profileContext.getThreadId();
            final long txnId = profileContext.getTxnId();
            final long profileId = profileContext.getProfileId();
            // The root is shown at 100% because its duration is the denominator for every other
            // row's percentage.
            final TreeTableCell nameCell = makeNameCell(100.0f, root.getSource(), root.getDuration(), showDecompileLink, debuggerAvailable);
            final TreeTableNode node = treeTable.createRoot(Arrays.asList(nameCell));
            node.setId(root.getId());
            // filters must not be null, since split would throw a NullPointerException. An empty
            // string splits to one empty prefix, which filter ignores, so nothing is hidden. The
            // skipped list starts empty and is shared by the whole recursion.
            addChildren(duration, node, root, new LinkedList<ProfileSampleNode>(), txnId, threadId, profileId, showDecompileLink, debuggerAvailable, filters.split(","));
        } else {
            final TreeTableCell nameCell = new TreeTableCell("<span class='profile'>No profile data available</span>");
            // The message is markup, so escaping is turned off.
            nameCell.setEscape(false);
            treeTable.createRoot(Arrays.asList(nameCell));
        }

        return treeTable;
    }

    /**
     * Given a percentage return a color used depending on the severity of the percentage.
     *
     * @param percentage perentage to use
     * @return the colour
     */
    public static String colorForPercentage(final float percentage) {
        String c = "black";
        // Above 30 is red, 10 to 30 inclusive is orange, and everything else, including negatives
        // and NaN, is black. For example, 30.0 gives orange and 30.1 gives red.
        if (percentage > 30.0) {
            c = "red";
        } else if (percentage >= 10.0f && percentage <= 30.0f) {
            c = "orange";
        }
        return c;
    }

    /**
     * Format the duration as a human readable string.
     *
     * @param duration the duration to format
     * @return the string representing the duration
     */
    public static String formatDuration(final long duration) {
        // pick the largest unit the duration reaches
        if (duration >= 1000000000.0f) {
            // The input is read as nanoseconds. For example, 2,500,000,000 gives "2.500s", while
            // the smaller units print whole numbers only, so 4,200,000 gives "4ms".
            return String.format("%1.3fs", duration / 1000000000.0f);
        } else if (duration >= 1000000.0f) {
            return String.format("%1.0fms", duration / 1000000.0f);
        } else if (duration >= 1000.0f) { // 1μs or more
            return String.format("%1.0fμs", duration / 1000.0f);
        } else {
            // Anything below 1000, negatives included, is printed in nanoseconds.
            return String.format("%1.0fns", (float) duration);
        }
    }

    /**
     * Given a percentage and a source create a node to display in the tree. The cell will have
     * appropriate colour and HTML content.
     *
     * @param percentage      the percentage to display
     * @param source          the method call, lock or other object this node represents
     * @param duration        the duration taken by this node
     * @param showDecompileLink whether to link class and method names to the decompiler
     * @param debuggerAvailable whether source file links open a debugger trigger
     * @return the {@link TreeTableCell}
     */
    public static TreeTableCell makeNameCell(final float percentage, final Object source, final long duration, boolean showDecompileLink, boolean debuggerAvailable) {
        TreeTableCell nameCell;
        // The duration is formatted once and used by every branch below.
        final String durationFormatted = formatDuration(duration);
        // The layout is chosen by source type: a method call, a lock wait, or anything else, which
        // is shown through its escaped string form.
        if (source instanceof MethodCall) {
            final MethodCall method = (MethodCall) source;
            String classname = method.getClassname();
            String methodName = method.getMethodName();
            final StringBuilder content = new StringBuilder();
            content.append("<span class='profile'><font color='");
            content.append(colorForPercentage(percentage));
            content.append("'>");
            // %4.1f pads to a width of four with one decimal, so 7.0 becomes " 7.0%".
            content.append(String.format("%4.1f%%", percentage));
            content.append(" </font> - <font color='black'>");
            content.append(durationFormatted);
            content.append("</font> <span class='traceClass'>");
            // The class link carries only the class name, while the method link below also adds
            // the method name.
            if (showDecompileLink) {
                content.append("<a class='decompileLink' href='").append(Link.reactorCommand("decompile", "&classname=" + classname)).append("'>").append(classname).append("</a>");
            } else {
                content.append(method.getClassname());
            }
            content.append("</span>.<span class='traceMethod'>");
            if (showDecompileLink) {
                content.append("<a class='decompileLink' href='");
                content.append(Link.reactorCommand("decompile", "&classname=" + classname + "&method=" + methodName));
                content.append("'>");
                // The method name is HTML-escaped in both the linked and the plain form.
                content.append(Formatter.htmlEscape(methodName));
                content.append("</a>");
            } else {
                content.append(Formatter.htmlEscape(methodName));
            }
            content.append("</span>(");
            // Native methods have no source file, so they never get a debugger link.
            if (method.isNative()) {
                content.append("<span class='traceFile'>Native Method</span>");
            } else {
                final String filename = method.getSourceFile();
                int ln = method.getLineNumber();
                boolean addedLink = false;
                if (filename != null && ln > 0 && showDecompileLink) {
                    addedLink = true;
                    String type = "method_entry";
                    // A non-null CF function name for the class switches the trigger type and adds
                    // the CF filename and function parameters to the URL.
                    String cfFunction = JvmtiHelper.getCFFunctionFromClassname(classname);
                    if(cfFunction != null) {
                        type = "cf_method_entry";
                    }
                    String url = Link.reactorCommand("debugNewTrigger", "&trigger=" + type + "&line_file=" + filename + "&line_no=" + ln + "&method_name=" + classname + "." + methodName + (cfFunction != null ? "&cf_filename=" + filename + "&cf_function_name=" + cfFunction: ""));
                    String linkClass = "useHistory";
                    // Without a debugger the link is still shown, but it points to the
                    // debugUnavailable command and uses a different CSS class.
                    if (!debuggerAvailable) {
                        url = Link.reactorCommand("debugUnavailable");
                        linkClass = "frNavigate";
                    }
                    content.append("<a class='");
                    content.append(linkClass);
                    content.append("' href='");
                    content.append(url);
                    content.append("'>");
                }
                if (filename != null) {
                    content.append("<span class='traceFile'>");
                    content.append(filename);
                    content.append("</span>");
                } else {
                    // A null filename shows "Unknown Source". It is never linked, because the link
                    // condition requires a filename.
                    content.append("<span class='traceFile'>Unknown Source</span>");
                }
                if (addedLink) {
                    content.append("</a>");
                }
            }
            content.append(")</span>");

            nameCell = new TreeTableCell(content.toString());
        } else if (source instanceof LockTime) {
            LockTime lockTime = (LockTime) source;

            final StringBuilder lockString = new StringBuilder();
            lockString.append("Waiting on lock ");
            lockString.append("<a style=\"cursor: pointer;\" name=\"lockedLink\"><0x");
            // The lock hash is printed in hex between escaped angle brackets, so a hash of 255
            // shows as <0xff>.
            lockString.append(Integer.toHexString(lockTime.getHash()));
            lockString.append("></a> (a ");
            lockString.append("<span class='traceClass'>");
            if (showDecompileLink) {
                lockString.append("<a class='decompileLink' href='").append(Link.reactorCommand("decompile", "&classname=" + lockTime.getClassname())).append("'>").append(lockTime.getClassname()).append("</a></span>");
            } else {
                lockString.append(lockTime.getClassname()).append("</span>");
            }
            lockString.append(')');
            nameCell = new TreeTableCell(String.format(
                    "<span style=\"display: inline;\" class='profile'><font color='%s'>%4.1f%%</font> - <font color='black'>%s</font> %s</span>",
                    colorForPercentage(percentage),
                    percentage,
                    durationFormatted,
                    lockString.toString()));
        } else {
            // For a null source, String.valueOf gives "null". The text is escaped because it is
            // embedded in markup.
            nameCell = new TreeTableCell(String.format(
                    "<span class='profile'><font color='%s'>%4.1f%%</font> - <font color='black'>%s</font> %s</span>",
                    colorForPercentage(percentage),
                    percentage,
                    durationFormatted,
                    Formatter.htmlEscape(String.valueOf(source))));
        }
        // All three branches produce markup, so escaping is disabled once here.
        nameCell.setEscape(false);
        return nameCell;
    }

    /**
     * Make a cell showing the self time of a profile node.
     *
     * @param percentage the percentage to display
     * @param duration   the self time duration
     * @return the {@link TreeTableCell}
     */
    public static TreeTableCell makeSelfCell(final float percentage, final long duration) {
        final String durationFormatted = formatDuration(duration);
        // Self-time rows have no source, so they show a clock icon and a fixed label instead of a
        // name.
        final TreeTableCell nameCell = new TreeTableCell(String.format(
                "<span class='profile'><i class='icon-time'></i> <font color='%s'>%4.1f%%</font> - <font color='black'>%s</font> Self Time</span>",
                colorForPercentage(percentage),
                percentage,
                durationFormatted));
        nameCell.setEscape(false);
        return nameCell;
    }

    /**
     * Add a single node to the tree.
     */
    public static TreeTableNode makeRealProfileNode(final long totalDuration, final ProfileSampleNode sampleNode, boolean showDecompileLink, boolean debuggerAvailable) {
        long duration = sampleNode.getDuration();
        // The cast comes before the division, so this is float division. For example, 250 out of
        // 1000 gives 25.0, which is orange. A zero total gives NaN or Infinity rather than an
        // exception.
        final float percentage = (float) duration / totalDuration * 100.0f;

        TreeTableCell nameCell;
        // Self-time nodes get the self cell and all others get the name cell.
        nameCell = sampleNode.isSelfTime()
                ? makeSelfCell(percentage, sampleNode.getDuration())
                : makeNameCell(percentage, sampleNode.getSource(), sampleNode.getDuration(), showDecompileLink, debuggerAvailable);

        nameCell.setEscape(false);
        final TreeTableNode node = new TreeTableNode(Arrays.asList(nameCell));
        // The row id copies the sample node id, so rows can be matched back to sample nodes.
        node.setId(sampleNode.getId());

        return node;
    }

    public static TreeTableNode makeSkippedNode(final LinkedList<ProfileSampleNode> skipped, long txnId, long threadId, long profileId, boolean showDecompileLink) {
        ProfileSampleNode first = skipped.getFirst();
        long firstId = first.getId();
        final TreeTableCell nameCell = new TreeTableCell(
                "<span class='profile'>" +
                        "<font color='grey'>" +
                        skipped.size() + " Collapsed Methods " +
                        "(<a class='profile' href='" + Link.reactorCommand("profileTreeExpand", "&txnId=" + txnId + "&nid=" + firstId + "&pid=" + profileId + "&showDecompileLink=" + showDecompileLink) + "'>show</a>)" +
                        "</font>" +
                        "</span>");
        nameCell.setEscape(false);
        final TreeTableNode node = new TreeTableNode(Arrays.asList(nameCell));
        node.setId(firstId);

        return node;
    }

    /**
     * This is the recursive step. It sorts the visible children, decides for each one whether to
     * collapse it, and recurses. The skipped list carries a pending collapsed chain down through
     * the recursion.
     */
    public static void addChildren(final long totalDuration, final TreeTableNode parentNode, final ProfileSampleNode sampleNode, LinkedList<ProfileSampleNode> skipped, long txnId, long threadId, long profileId, boolean showDecompileLink, boolean debuggerAvailable, String[] filters) {
        // Hidden nodes have already been replaced by their visible descendants at this point.
        Collection<ProfileSampleNode> children = getFilteredChildren(sampleNode, filters);
        if (children != null) {
            final ArrayList<ProfileSampleNode> list = new ArrayList<>(children.size());
            list.addAll(children);
            // A copy is sorted so that the node's own child collection is left unchanged.
            Collections.sort(list, CMP);

            for (final ProfileSampleNode childSampleNode : list) {
                TreeTableNode activeParent = parentNode;
                boolean skip = false;
                if (!filter(filters, childSampleNode.getSource())) {
                    // A child is a collapse candidate when its duration equals its parent's and it
                    // has exactly one visible child that is not self time. For example, in A
                    // (800ns) → B (800ns) → C, B goes into skipped and gets no row of its own.
                    if (childSampleNode.getDuration() == sampleNode.getDuration()) {
                        // This method is possibly collapsible - check for kids.
                        Collection<ProfileSampleNode> subChildren = getFilteredChildren(childSampleNode, filters);
                        if (subChildren != null && subChildren.size() == 1) {
                            ProfileSampleNode subChild = subChildren.iterator().next();
                            if (!subChild.isSelfTime()) {
                                // skip this, but include in the skipped list
                                skip = true;
                                skipped.add(childSampleNode);
                            }
                        }
                    }
                    if (!skip) {
                        // When a non-collapsed child arrives, a single pending skipped node is
                        // shown as an ordinary row, while two or more become one "N Collapsed
                        // Methods" row. In both cases the child is hung under that row.
                        if (skipped.size() == 1) {
                            // There is only a single node to collapse, just display
                            final ProfileSampleNode parent = skipped.getFirst();
                            final TreeTableNode newChildNode = makeRealProfileNode(totalDuration, parent, showDecompileLink, debuggerAvailable);
                            activeParent.addChild(newChildNode);
                            activeParent = newChildNode;
                        } else if (skipped.size() > 0) {
                            // We have some skipped, add a node
                            final TreeTableNode skippedNode = makeSkippedNode(skipped, txnId, threadId, profileId, showDecompileLink);
                            parentNode.addChild(skippedNode);
                            activeParent = skippedNode;
                        }
                        final TreeTableNode newChildNode = makeRealProfileNode(totalDuration, childSampleNode, showDecompileLink, debuggerAvailable);
                        activeParent.addChild(newChildNode);
                        activeParent = newChildNode;
                        // The chain has now been shown, so it is emptied before the next child.
                        skipped.clear();
                    }
                }

                // For a skipped child, activeParent is still parentNode, so its descendants attach
                // at this level and can extend the chain. Otherwise they attach under the newly
                // added row.
                addChildren(totalDuration, activeParent, childSampleNode, skipped, txnId, threadId, profileId, showDecompileLink, debuggerAvailable, filters);
                // The list is cleared after the recursion so that a chain left over from one
                // subtree does not spill into the next sibling.
                skipped.clear();
            }
        }
    }

    /**
     * Returns true when a row should be hidden. That happens only for MethodCall sources whose
     * class name starts with a non-empty prefix, so "java." hides java.lang.Thread. Prefixes are
     * not trimmed, so "a, b" yields " b" with a leading space.
     */
    public static boolean filter(final String[] filters, final Object source) {
        if (source instanceof MethodCall) {
            MethodCall method = (MethodCall) source;
            for (String filter : filters) {
                if (!filter.isEmpty() && method.getClassname().startsWith(filter)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Works level by level: visible nodes are collected, and each hidden node is replaced by its
     * children, which are tested on the next round. A hidden node whose only child is self time
     * contributes nothing. The result is a new list, possibly empty, and never null.
     */
    public static Collection<ProfileSampleNode> getFilteredChildren(final ProfileSampleNode node, String[] filters) {
        List<ProfileSampleNode> realChildren = new ArrayList<>();
        Collection<ProfileSampleNode> children = node.getChildren();
        List<ProfileSampleNode> nextLevel;
        while (children != null && !children.isEmpty()) {
            nextLevel = new ArrayList<>();
            for (ProfileSampleNode child : children) {
                if (!filter(filters, child.getSource())) {
                    realChildren.add(child);
                } else {
                    Collection<ProfileSampleNode> subChildren = child.getChildren();
                    if (subChildren != null) {
                        if (subChildren.size() == 1) {
                            ProfileSampleNode subChild = subChildren.iterator().next();
                            if (!subChild.isSelfTime()) {
                                nextLevel.addAll(subChildren);
                            }
                        } else {
                            nextLevel.addAll(subChildren);
                        }
                    }
                }
            }
            if (nextLevel.isEmpty()) {
                // The loop stops once a level contains no hidden nodes with children to lift.
                break;
            }
            children = nextLevel;
        }
        return realChildren;
    }

}

/*
 * Decides which stack frames and which variable children a thread snapshot leaves out, using two
 * rule lists built once in the constructor from comma-separated system properties. skipVariables
 * tests a frame's class name against the package rules, and skipChildren tests a string against
 * the children rules. Each returns true on the first rule that passes, and false when none passes
 * or its list is empty.
 */
package com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot;

import com.valbevan.fusionreactor.toolkit.rules.IRule;
import com.valbevan.fusionreactor.toolkit.rules.StringEndsWithRule;
import com.valbevan.fusionreactor.toolkit.rules.StringPatternMatchRule;
import com.valbevan.fusionreactor.toolkit.rules.StringStartsWithEndsWith;
import com.valbevan.fusionreactor.toolkit.rules.StringStartsWithRule;

import java.util.ArrayList;
import java.util.List;

public class DefaultThreadSnapshotFilter implements IThreadSnapshotFilter {
    private final List<IRule<String>> packagesToSkip = new ArrayList<IRule<String>>();
    private final List<IRule<String>> varChildrenToSkip = new ArrayList<IRule<String>>();
    static final String TS_PACKAGE_FILTER_PROP = "fr.jvmti.es.package.filter";
    static final String TS_VAR_CHILDREN_IGNORE = "fr.jvmti.es.var.children.skip";

    public DefaultThreadSnapshotFilter() {
        // Entries are split on commas and then trimmed, so the spaces after the commas in the
        // default list do not become part of each prefix.
        String tsPackageFilter = System.getProperty(TS_PACKAGE_FILTER_PROP, "java., javax., sun., com.valbevan.");
        String tsVarChildrenFilter = System.getProperty(TS_VAR_CHILDREN_IGNORE, "");
        if (tsPackageFilter != null && tsPackageFilter.trim().length() != 0) {
            String[] split = tsPackageFilter.split(",");
            for (String packageToSkip : split) {
                packagesToSkip.add(new StringStartsWithRule(packageToSkip.trim()));
            }
        }
        if (tsVarChildrenFilter != null && tsVarChildrenFilter.trim().length() != 0) {
            String[] split = tsVarChildrenFilter.split(",");
            for (String childrenToSkip : split) {
                childrenToSkip = childrenToSkip.trim();
                // The bare-wildcard test has to run before the endsWith check, or "*" would turn
                // into a starts-with rule on an empty string; an entry like "*Foo*" still takes
                // the endsWith branch, giving a starts-with rule on "*Foo".
                if (childrenToSkip.equals("*") || childrenToSkip.equals(".*")) {
                	// a bare wildcard skips every child
                	varChildrenToSkip.add(new StringPatternMatchRule(".*"));
                } else if (childrenToSkip.endsWith("*")) {
                    String substring = childrenToSkip.substring(0, childrenToSkip.length() - 1);
					varChildrenToSkip.add(new StringStartsWithRule(substring));
                } else if (childrenToSkip.startsWith("*")) {
                    String substring = childrenToSkip.substring(1);
                    varChildrenToSkip.add(new StringEndsWithRule(substring));
                } else {
                    // An entry with no leading or trailing star passes the same string as both
                    // arguments.
                    varChildrenToSkip.add(new StringStartsWithEndsWith(childrenToSkip, childrenToSkip));
                }
            }
        }
    }

    /**
     * Only the frame's class name is tested; its method name and line number play no part.
     */
    public boolean skipVariables(StackTraceElement stackTraceElement) {
        String classname = stackTraceElement.getClassName();

        for (IRule<String> rule : packagesToSkip) {
            if (rule.passes(classname)) {
                return true;
            }
        }
        return false;
    }

    public boolean skipChildren(String compare) {
        for (IRule<String> rule : varChildrenToSkip) {
            if (rule.passes(compare)) {
                return true;
            }
        }
        return false;
    }
}

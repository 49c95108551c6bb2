package com.valbevan.fusionreactor.plugin.jvmti.cf;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Orders scopes as a CFML developer reads them: function scopes first, then the page and request
 * scopes, then the long lived ones; scopes not listed follow in name order.
 */
public class ScopeComparator implements Comparator<IScope> {

    private static final List<String> ORDER = Arrays.asList("LOCAL", "ARGUMENTS", "THIS", "VARIABLES", "URL", "FORM",
            "REQUEST", "CGI", "COOKIE", "CLIENT", "SESSION", "APPLICATION", "SERVER");

    @Override
    public int compare(IScope left, IScope right) {
        String l = left.getName() == null ? "" : left.getName().toUpperCase();
        String r = right.getName() == null ? "" : right.getName().toUpperCase();
        int li = ORDER.indexOf(l);
        int ri = ORDER.indexOf(r);
        if (li == -1) {
            li = ORDER.size();
        }
        if (ri == -1) {
            ri = ORDER.size();
        }
        if (li != ri) {
            return li < ri ? -1 : 1;
        }
        return l.compareTo(r);
    }
}

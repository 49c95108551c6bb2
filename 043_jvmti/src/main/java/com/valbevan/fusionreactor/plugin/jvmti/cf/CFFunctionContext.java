package com.valbevan.fusionreactor.plugin.jvmti.cf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The CFML context of a paused ColdFusion function (a UDFMethod's runFunction frame): its LOCAL
 * scope, from the frame's "__localScope" variable, followed by the scopes of the page it was
 * called from ("parentPage"). Expressions are evaluated by the parent page.
 */
public class CFFunctionContext implements IPageContext {

    private final CFPageContext parentPageContext;
    private final Object localScope;

    public CFFunctionContext(Object parentPage, Object localScope, Thread thread) {
        this.parentPageContext = new CFPageContext(parentPage, thread);
        this.localScope = localScope;
    }

    @Override
    public Object evaluate(String expression) {
        return parentPageContext.evaluate(expression);
    }

    @Override
    public Collection<IScope> getScopes() {
        List<IScope> scopes = new ArrayList<IScope>();
        if (localScope != null) {
            scopes.add(parentPageContext.new CFScopeWrapper("LOCAL", localScope));
        }
        scopes.addAll(parentPageContext.getScopes());
        Collections.sort(scopes, new ScopeComparator());
        return scopes;
    }
}

package com.valbevan.fusionreactor.plugin.toolkit.json.serializers;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionTraverser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.References;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

/**
 * The core's {@link ITransactionSerializerService}. It tracks the {@link ITransactionSerializer}
 * services by their "flavor" property and the {@link ITransactionContextSerializer} services by
 * their "context_id" property; a later registration for the same flavor or context id replaces an
 * earlier one.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(ITransactionSerializerService.class)
@References({
    @Reference(name = "serializer", referenceInterface = ITransactionSerializer.class,
               cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE, policy = ReferencePolicy.DYNAMIC,
               bind = "bindSerializer", unbind = "unbindSerializer"),
    @Reference(name = "contextSerializer", referenceInterface = ITransactionContextSerializer.class,
               cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE, policy = ReferencePolicy.DYNAMIC,
               bind = "bindContextSerializer", unbind = "unbindContextSerializer")
})
public class TransactionSerializerService implements ITransactionSerializerService {

    private final Map<String, ITransactionSerializer> serializers = new ConcurrentHashMap<String, ITransactionSerializer>();
    private final Map<String, ITransactionContextSerializer> contextSerializers =
            new ConcurrentHashMap<String, ITransactionContextSerializer>();
    private final DefaultTransactionSerializer defaultSerializer = new DefaultTransactionSerializer();

    private volatile BundleContext bundleContext;

    @Activate
    protected void activate(ComponentContext context) {
        bundleContext = context.getBundleContext();
    }

    @Deactivate
    protected void deactivate(ComponentContext context) {
        bundleContext = null;
    }

    public Map<String, Object> serialize(BaseTransaction txn, boolean recurse, int limit, Map<String, Object> options) {
        if (options == null) {
            options = new HashMap<String, Object>();
        }
        Budget budget = new Budget(limit);
        visit(txn, options);
        Map<String, Object> result = null;
        if (!isCulled(txn, options)) {
            result = serializeTree(txn, recurse, budget, options);
        } else {
            budget.culled++;
        }
        adviseCullCount(budget, options);
        return result;
    }

    public List<Map<String, Object>> serialize(List<BaseTransaction> txns, boolean recurse, int limit,
                                               Map<String, Object> options) {
        if (options == null) {
            options = new HashMap<String, Object>();
        }
        Budget budget = new Budget(limit);
        List<Map<String, Object>> results = new ArrayList<Map<String, Object>>(txns.size());
        for (BaseTransaction txn : txns) {
            visit(txn, options);
            if (isCulled(txn, options) || !budget.take()) {
                budget.culled++;
                continue;
            }
            Map<String, Object> map = serializeOne(txn, recurse, budget, options);
            if (map != null) {
                results.add(map);
            }
        }
        adviseCullCount(budget, options);
        return results;
    }

    private Map<String, Object> serializeTree(BaseTransaction txn, boolean recurse, Budget budget,
                                              Map<String, Object> options) {
        if (!budget.take()) {
            budget.culled++;
            return null;
        }
        return serializeOne(txn, recurse, budget, options);
    }

    /**
     * Serializes a transaction already counted against the budget, and its children if asked.
     */
    private Map<String, Object> serializeOne(BaseTransaction txn, boolean recurse, Budget budget,
                                             Map<String, Object> options) {
        Map<String, Object> map = serializeFlat(txn, options);
        if (map == null || !recurse || !txn.hasChildren()) {
            return map;
        }
        List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
        int culled = 0;
        for (BaseTransaction child : txn.getDirectChildren()) {
            if (child.getInternalProperty(CULLED_MARKER) != null || !budget.take()) {
                culled++;
                budget.culled++;
                continue;
            }
            Map<String, Object> c = serializeOne(child, true, budget, options);
            if (c != null) {
                children.add(c);
            }
        }
        map.put(DefaultTransactionSerializer.KEY_CHILDREN, children);
        if (culled > 0) {
            map.put(DefaultTransactionSerializer.KEY_CULLED_CHILDREN, culled);
            txn.setInternalProperty(CULLED_COUNT_MARKER, culled);
        }
        return map;
    }

    /**
     * The transaction alone, with its contexts.
     *
     * @return null if its serializer failed
     */
    private Map<String, Object> serializeFlat(BaseTransaction txn, Map<String, Object> options) {
        ITransactionSerializer serializer = txn.getFlavor() == null ? null : serializers.get(txn.getFlavor());
        if (serializer == null) {
            serializer = defaultSerializer;
        }
        Map<String, Object> map;
        try {
            map = serializer.serialize(txn, options, bundleContext);
        } catch (SerializerException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        }
        if (map == null) {
            return null;
        }
        List<Context> contexts = txn.getContexts();
        if (contexts != null && !contexts.isEmpty() && !contextSerializers.isEmpty()) {
            Map<String, String> contextOptions = new HashMap<String, String>();
            for (String key : options.keySet()) {
                contextOptions.put(key, options.get(key) == null ? null : String.valueOf(options.get(key)));
            }
            Map<String, Object> serializedContexts = new LinkedHashMap<String, Object>();
            for (Context context : contexts) {
                ITransactionContextSerializer cs = context.getId() == null ? null : contextSerializers.get(context.getId());
                if (cs != null) {
                    try {
                        serializedContexts.put(context.getId(), cs.serialize(context, contextOptions));
                    } catch (RuntimeException e) {
                        // that context is left out
                    }
                }
            }
            if (!serializedContexts.isEmpty()) {
                map.put(DefaultTransactionSerializer.KEY_CONTEXTS, serializedContexts);
            }
        }
        return map;
    }

    private static boolean isCulled(BaseTransaction txn, Map<String, Object> options) {
        return options.containsKey(OPT_CULL_MASTERS) && txn.getInternalProperty(CULLED_MARKER) != null;
    }

    @SuppressWarnings("unchecked")
    private static void visit(BaseTransaction txn, Map<String, Object> options) {
        Object visitor = options.get(OPT_CUSTOM_VISITOR);
        if (visitor instanceof TransactionTraverser.TransactionVisitor) {
            new TransactionTraverser<Object>().traverse((TransactionTraverser.TransactionVisitor<Object>) visitor, txn, null);
        }
    }

    private static void adviseCullCount(Budget budget, Map<String, Object> options) {
        if (options.containsKey(OPT_OUTPUT_ADVISE_CULL_COUNT)) {
            options.put(OPT_OUTPUT_CULL_COUNT, Integer.valueOf(budget.culled));
        }
    }

    /**
     * How many more transactions may be serialized, and how many were left out.
     */
    private static class Budget {
        private int left;
        int culled = 0;

        Budget(int limit) {
            this.left = limit;
        }

        /**
         * @return false when the limit is reached
         */
        boolean take() {
            if (left < 0) {
                return true;
            }
            if (left == 0) {
                return false;
            }
            left--;
            return true;
        }
    }

    protected void bindSerializer(ITransactionSerializer serializer, Map<String, Object> properties) {
        for (String flavor : values(properties.get(ITransactionSerializer.FLAVOR_PROPERTY))) {
            serializers.put(flavor, serializer);
        }
    }

    protected void unbindSerializer(ITransactionSerializer serializer, Map<String, Object> properties) {
        for (String flavor : values(properties.get(ITransactionSerializer.FLAVOR_PROPERTY))) {
            serializers.remove(flavor, serializer);
        }
    }

    protected void bindContextSerializer(ITransactionContextSerializer serializer, Map<String, Object> properties) {
        for (String id : values(properties.get(ITransactionContextSerializer.CONTEXT_ID_PROPERTY))) {
            contextSerializers.put(id, serializer);
        }
    }

    protected void unbindContextSerializer(ITransactionContextSerializer serializer, Map<String, Object> properties) {
        for (String id : values(properties.get(ITransactionContextSerializer.CONTEXT_ID_PROPERTY))) {
            contextSerializers.remove(id, serializer);
        }
    }

    /**
     * A service property that is a String or an array or collection of them.
     */
    private static List<String> values(Object property) {
        List<String> values = new ArrayList<String>();
        if (property instanceof String) {
            values.add((String) property);
        } else if (property instanceof Object[]) {
            for (Object o : (Object[]) property) {
                if (o != null) {
                    values.add(String.valueOf(o));
                }
            }
        } else if (property instanceof Iterable) {
            for (Object o : (Iterable<?>) property) {
                if (o != null) {
                    values.add(String.valueOf(o));
                }
            }
        }
        return values.isEmpty() ? Collections.<String>emptyList() : values;
    }
}

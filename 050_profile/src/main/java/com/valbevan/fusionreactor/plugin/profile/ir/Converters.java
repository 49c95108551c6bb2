/*
 * Builds ordered string-keyed maps, ready for JSON output, that describe a profile sampler
 * context, its optional transaction and its tree of sample nodes. The context method writes the
 * fixed profile fields and then either transaction details or thread-only fallbacks. When asked,
 * it recurses into the node method from the root. The node method writes timing fields and a
 * source map, then recurses over the children after sorting them with a duration comparator.
 */
package com.valbevan.fusionreactor.plugin.profile.ir;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.profile.sampler.DurationProfileSampleNodeComparator;
import com.valbevan.fusionreactor.plugin.profile.sampler.LockTime;
import com.valbevan.fusionreactor.plugin.profile.sampler.MethodCall;
import com.valbevan.fusionreactor.plugin.profile.sampler.ProfileSampleNode;
import com.valbevan.fusionreactor.plugin.profile.sampler.ProfileSamplerContext;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.ITransactionSerializerService;
import com.valbevan.fusionreactor.plugin.transitrenderers.TransitRendereringHelper;
import com.valbevan.fusionreactor.plugin.transitrenderers.jdbc.JDBCRowRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class Converters {

    public static Map<String,Object> asJson(final ProfileSamplerContext psc,
                                            final BaseTransaction txn,
                                            final boolean withChildren,
                                            final ITransactionSerializerService tss,
                                            final short txnOptions){
        // LinkedHashMap keeps keys in the order they are put, so profile fields come before
        // transaction fields and the root, when present, comes last.
        final Map<String,Object> map = new LinkedHashMap<String, Object>();
        map.put(IPSCConstants.PROFILE_ID, psc.getFullProfileId());
        map.put(IPSCConstants.THREAD_ID, psc.getThreadId());
        map.put(IPSCConstants.THREAD_NAME, psc.getThreadName());
        map.put(IPSCConstants.START_TIME, psc.getStartTime());
        map.put(IPSCConstants.DURATION, psc.getDuration());
        map.put(IPSCConstants.SAMPLE_COUNT, psc.getSamples());
        // The state is a text label: "Finished" when the sampler reports it is finished, otherwise
        // "Profiling".
        map.put(IPSCConstants.STATE, ((psc.isFinished())?"Finished":"Profiling"));
        if(txn != null){
            // addIfNotNull leaves a key out instead of writing a null value, so readers must treat
            // each of these keys as optional.
            addIfNotNull(IPSCConstants.TRANSACTION_ID, txn.getFullTransactionId(), map);
            addIfNotNull(IPSCConstants.APP_NAME, txn.getApplicationName().getName(), map);
            addIfNotNull(IPSCConstants.TXN_NAME, txn.getFlavor(), map);
            addIfNotNull(IPSCConstants.TRANSACTION_DUR, txn.getDuration(), map);
            map.put(IPSCConstants.DESCRIPTION_A, txn.getDescription());

            //Serialize the txn using the given serializer.
            if(txnOptions != 0){
                // bit 8 of the options requests recursive serialization
                boolean recurse = ((txnOptions & 8) == 8);
                // This call is reached only for nonzero options, so tss must be non-null only
                // then. Only the 8 flag selects recursion: for example, options 9 recurses and
                // options 1 does not.
                addIfNotNull(IPSCConstants.TXN_SERIALIZED, tss.serialize(txn,recurse,-1, null), map);
            }


            // The second description depends on the flavor: the first stack frame for JDBC
            // requests, the query string for web requests, and a fixed notice for any other
            // flavor.
            if(txn.getFlavor().equals("JDBCRequest")){
                final String jdbcStack = JDBCRowRenderer.getFirstStackFrame(txn);
                addIfNotNull(IPSCConstants.DESCRIPTION_B, jdbcStack, map);
            }else if(txn.getFlavor().equals("WebRequest")){
                final String queryString = TransitRendereringHelper.getPropertyFromTransaction(txn, "QueryString");
                addIfNotNull(IPSCConstants.DESCRIPTION_B, queryString, map);
            }else{
                map.put(IPSCConstants.DESCRIPTION_B,"No longer available.");
            }
        }else{
            // Without a transaction, the thread name serves as the description, and no transaction
            // keys or second description are written.
            map.put(IPSCConstants.APP_NAME,"None");
            map.put(IPSCConstants.DESCRIPTION_A, psc.getThreadName());
        }


        if(withChildren){
            final ProfileSampleNode root = psc.getRoot();
            // The key "root" equals IPSCConstants.ROOT, and the whole node tree is rendered
            // beneath it.
            if(root != null) map.put("root", asJson(root, true));
        }

        return map;
    }

    /**
     * Renders one node and, when withChildren is true, its whole subtree, so the recursion depth
     * matches the tree depth.
     */
    public static Map<String,Object> asJson(final ProfileSampleNode psn, final boolean withChildren){
        final Map<String,Object> map = new LinkedHashMap<String, Object>();
        map.put(IPSNConstants.ID,psn.getId());
        map.put(IPSNConstants.START_TIME,psn.getStart());
        map.put(IPSNConstants.DURATION,psn.getDuration());
        map.put(IPSNConstants.SELF_TIME,psn.isSelfTime());

        map.put(IPSNConstants.SOURCE,processSource(psn.getSource()));

        // A null or empty child list writes no children key at all, rather than an empty list.
        if(withChildren && psn.getChildren() != null && psn.getChildren().size() > 0){
            //Sort the children by duration
            final ProfileSampleNode[] childrenArray = psn.getChildren().toArray(new ProfileSampleNode[psn.getChildren().size()]);
            Arrays.sort(childrenArray,new DurationProfileSampleNodeComparator());

            final List<Map<String,Object>> children = new ArrayList<Map<String,Object>>();
            for (ProfileSampleNode child : childrenArray) {
                children.add(asJson(child, true));
            }
            map.put(IPSNConstants.CHILDREN, children);
        }

        return map;
    }

    /**
     * Method calls and lock times get their own fields. Any other object, null included, is stored
     * as its string form, so a null source becomes "u": "null".
     */
    private static Map<String, Object> processSource(Object source) {
        final Map<String, Object> result = new LinkedHashMap<String, Object>();

        if( source instanceof MethodCall){
            MethodCall mc = (MethodCall)source;
            result.put(IPSNConstants.IMethodCall.CLASS_NAME, mc.getClassname());
            result.put(IPSNConstants.IMethodCall.METHOD_NAME, mc.getMethodName());
            result.put(IPSNConstants.IMethodCall.NATIVE_METHOD, mc.isNative());

            addIfNotNull(IPSNConstants.IMethodCall.SOURCE_FILE, mc.getSourceFile(), result);
            // A line number of -1 drops the key; any other value, including 0, is written.
            addIfNotMinus1(IPSNConstants.IMethodCall.SOURCE_LINE, mc.getLineNumber(), result);
        }else if(source instanceof LockTime){
            LockTime lc =(LockTime)source;
            result.put(IPSNConstants.ILockTime.CLASS_NAME, lc.getClassname());
            // Lock times share the "cn" key with method calls, so the class name reads the same
            // way for both kinds.
            result.put(IPSNConstants.ILockTime.HASH, lc.getHash());
        }else{
            result.put(IPSNConstants.IUnknown.UNKNOWN, String.valueOf(source));
        }

        return result;
    }

    
    private static void addIfNotNull(final String name, final Object value, final Map<String,Object> target){
        if(value != null) target.put(name,value);
    }
    
    private static void addIfNotMinus1(final String name, final int i, final Map<String,Object> target){
        if(i != -1) target.put(name,i);
    }

    /**
     * These are the keys of the context map. Some values match IPSNConstants keys, such as "id",
     * "t" and "d", but the two sets never share a map.
     */
    public static interface IPSCConstants{
        String PROFILE_ID="id";

        /* Thread */
        String THREAD_ID="tid";
        String THREAD_NAME="tn";

        String TRANSACTION_ID="txnid";
        String TRANSACTION_DUR="txnd";

        String START_TIME="t";
        String DURATION="d";
        String STATE="s";

        String SAMPLE_COUNT="sc";
        String APP_NAME="an";
        String TXN_NAME="txn";

        String TXN_SERIALIZED="txs";

        String DESCRIPTION_A="dsa";
        String DESCRIPTION_B="dsb";


        String ROOT = "root";
    }

    public static interface IPSNConstants{
        String ID="id";
        String DURATION="d";
        String START_TIME="t";
        String SELF_TIME="st";
        String CHILDREN="c";

        String SOURCE ="s";

        public static interface IUnknown {
            String UNKNOWN="u";
        }

        public static interface ILockTime {
            String CLASS_NAME="cn";
            String HASH="h";
        }

        public static interface IMethodCall {

            String CLASS_NAME="cn";
            String NATIVE_METHOD="n";
            String METHOD_NAME="mn";
            String SOURCE_FILE="sf";
            String SOURCE_LINE="ln";
        }
    }

}

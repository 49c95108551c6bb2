package com.valbevan.fusionreactor.agent.pointcuts.frameworks.coldbox.cbelasticsearch;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.api.JsonDataTrackerUtils;
import java.mixins.fusionreactor.api.lucee.LuceeComponentImplMixin;
import java.mixins.fusionreactor.api.lucee.LuceeComponentScopeShadowMixin;
import java.mixins.fusionreactor.api.lucee.LuceeStructImplMixin;
import java.mixins.fusionreactor.api.lucee.LuceeUDFImplMixin;
import java.net.URI;
import java.util.Arrays;

/**
 * Adds the Elasticsearch pivot to the elasticsearch transaction. Updates the description of the transaction from the type of elasticsearch request.
 * <p>This class is an {@link AbstractPointCut} and implements the {@link #classMatches(String, ClassReader, Class, ClassLoader)}
 * and {@link #matches(ClassLoader, ClassReader, Class, String, int, String, String, String, String[])} to make sure the advice is targeted correctly.
 */
public class HyperResponsePointCut extends AbstractPointCut {
    /**
     * isRedirect sets status, description, pivot and data source; getStatusCode and json only
     * track a struct return value as JSON output.
     */
    private static final String[] FUNCTION_NAMES = {
            "getStatusCode",
            "isRedirect",
            "json"
    };

    /**
     * Bare single-segment endpoints that name no index, so for these the description is the
     * subflavour without a pivot.
     */
    private static final String[] PATH_KEYS = {
            "/_reindex",
            "/_bulk",
            "/_stats",
            "/_alias",
            "/_aliases",
            "/_mget"
    };

    /**
     * Pipeline paths are matched by substring, because the pipeline name follows this prefix.
     */
    private static final String PIPELINE_PATH = "/_ingest/pipeline";

    /**
     * Class must be cbElasticsearch.models.HyperResponse
     */
    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // Matches the compiled Lucee class name of the HyperResponse component.
        return "models/hyperresponse_cfc$cf".equals(className);
    }

    /**
     * Function must be udfCall
     */
    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
        return "udfCall".equals(name);
    }

    @Override
    public AbstractAdvice getAdvice(Object[] args) {
        return new AbstractAdvice(args) {
            /**
             * Updates the description & pivot of the transaction with the type of request being made
             * @param args the data the advice was injected with
             */
            @Override
            public void finish(Object[] args) {
                try {
                    final Object[] methodArguments =
                            (Object[]) PointCutUtil.getMethodArguments(args);
                    final Object returnedValue = PointCutUtil.getReturnedValue(args);

                    // check the function is called by a udfCall method
                    if (!(methodArguments.length >= 2
                            && methodArguments[1] instanceof LuceeUDFImplMixin.IFRLuceeUDFImplMixin
                            && returnedValue != null)) {
                        return;
                    }

                    LuceeUDFImplMixin.IFRLuceeUDFImplMixin fn = (LuceeUDFImplMixin.IFRLuceeUDFImplMixin) methodArguments[1];
                    Object component = fn.$fr$getComponent();
                    String functionName = fn.getFunctionName();
                    // check the function is known
                    if (!(component instanceof LuceeComponentImplMixin.IFRLuceeComponentImplMixin)
                            || functionName == null
                            || !Arrays.asList(FUNCTION_NAMES).contains(functionName)) {
                        return;
                    }

                    // get the HyperResponse component from the component scope
                    Object responseScopeShadow = ((LuceeComponentImplMixin.IFRLuceeComponentImplMixin) component).$fr$getScope();
                    if (!(responseScopeShadow instanceof LuceeComponentScopeShadowMixin.IFRLuceeComponentScopeShadowMixin)) {
                        return;
                    }
                    LuceeComponentScopeShadowMixin.IFRLuceeComponentScopeShadowMixin responseScope =
                            (LuceeComponentScopeShadowMixin.IFRLuceeComponentScopeShadowMixin) responseScopeShadow;
                    // get the HyperRequest component from the response scope
                    Object requestObj = responseScope.$fr$getVariable("REQUEST");
                    if (!(requestObj instanceof LuceeComponentImplMixin.IFRLuceeComponentImplMixin)) {
                        return;
                    }
                    LuceeComponentImplMixin.IFRLuceeComponentImplMixin request =
                            (LuceeComponentImplMixin.IFRLuceeComponentImplMixin) requestObj;

                    // get txn from the request
                    ITransaction txn = request.$fr$getTransaction();
                    if (txn == null) {
                        return;
                    }
                    // The cast assumes the wrapped transaction is a BaseTransaction; if not, the
                    // outer catch logs and skips the update.
                    BaseTransaction t = (BaseTransaction) txn.unwrap();

                    switch (functionName) {
                        // redirect requests return stuff differently
                        case "isRedirect": {
                            // get the status code from the scope
                            Object codeObj = responseScope.$fr$getVariable("statusCode");
                            // Lucee stores numbers as Double, so the status code is truncated to
                            // an int.
                            if (codeObj instanceof Double) {
                                // set the status code on the txn if one has been given
                                t.setPropertyUnsafe("StatusCode", ((Double) codeObj).intValue());
                            }

                            // get the HyperRequest component from the component scope
                            Object requestScopeShadow = request.$fr$getScope();
                            if (!(requestScopeShadow instanceof LuceeComponentScopeShadowMixin.IFRLuceeComponentScopeShadowMixin)) {
                                return;
                            }
                            LuceeComponentScopeShadowMixin.IFRLuceeComponentScopeShadowMixin requestScope =
                                    (LuceeComponentScopeShadowMixin.IFRLuceeComponentScopeShadowMixin) requestScopeShadow;
                            // get the URL from the scope
                            Object url = requestScope.$fr$getVariable("url");
                            if (url == null) {
                                return;
                            }
                            try {
                                // create a uri from the string
                                URI elasticUri = new URI((String) url);
                                // get the host (data source)
                                String host = elasticUri.getHost();
                                // get the path
                                String path = elasticUri.getPath();
                                // if any path has been given
                                if (path != null && !path.isEmpty()) {
                                    // if the url contains the pipeline path
                                    // it needs to be handled differently
                                    if (path.contains(PIPELINE_PATH)) {
                                        // remove all the pipeline parts from the path
                                        String name = path.replace(PIPELINE_PATH, "");
                                        // if no pivot left set to subflavour
                                        if (name.isEmpty()) {
                                            // The path is exactly the pipeline prefix, so no
                                            // pipeline name is known.
                                            t.setDescription(t.getSubFlavour());
                                        } else {
                                            // need to remove the first character of the pivot
                                            name = name.substring(1);
                                            // description becomes "<subflavour>: <pivot>"
                                            t.setDescription(t.getSubFlavour() + ": " + name);
                                            // add pivot to TxnProperties
                                            t.setInternalProperty("__txn_pivot", name);
                                        }
                                    } else {
                                        // by default request have 2 or more parts to the path
                                        String[] sections = path.split("/");
                                        String pivot = null;
                                        // if more than just the initial empty string
                                        if (sections.length > 2) {
                                            pivot = sections[1];
                                        } else if (!Arrays.asList(PATH_KEYS).contains(path)) {
                                            // remove first character of path
                                            pivot = path.substring(1);
                                        } else {
                                            // description becomes "<subflavour>"
                                            t.setDescription(t.getSubFlavour());
                                        }
                                        if (pivot != null) {
                                            // description becomes "<subflavour>: <pivot>"
                                            t.setDescription(t.getSubFlavour() + ": " + pivot);
                                            // add pivot to TxnProperties
                                            t.setInternalProperty("__txn_pivot", pivot);
                                        }
                                    }
                                }
                                // if a host
                                if (host != null && !host.isEmpty()) {
                                    // set as data source
                                    t.setInternalProperty("__txn_data_source", host);
                                } else {
                                    // get the authority
                                    String authority = elasticUri.getAuthority();
                                    // if set
                                    if (authority != null && !authority.isEmpty()) {
                                        // set as data source
                                        t.setInternalProperty("__txn_data_source", authority);
                                    }
                                }
                                // if no pivot set
                                if (t.getInternalProperty("__txn_pivot") == null) {
                                    // set pivot as data source
                                    t.setInternalProperty("__txn_pivot", t.getInternalProperty("__txn_data_source"));
                                }
                                return;
                            } catch (Throwable ignored) {
                                return;
                            }
                        }
                        // by default try to track json output from the json functions
                        default: {
                            // check the return value is a struct
                            if (!(returnedValue instanceof LuceeStructImplMixin.IFRLuceeStructImplMixin)) {
                                // Only a Lucee struct result can be tracked as JSON output; a
                                // scalar such as a status code is skipped.
                                return;
                            }
                            LuceeStructImplMixin.IFRLuceeStructImplMixin struct =
                                    (LuceeStructImplMixin.IFRLuceeStructImplMixin) returnedValue;
                            // check the data is available
                            if (struct.$fr$getMap() == null) {
                                return;
                            }
                            // track the json output as the return
                            JsonDataTrackerUtils.trackJsonOutput(struct.$fr$getMap(), "application/json", t);
                            break;
                        }
                    }
                } catch (Throwable t) {
                    PointCutUtil.debugLogException(t);
                }
            }
        };
    }
}

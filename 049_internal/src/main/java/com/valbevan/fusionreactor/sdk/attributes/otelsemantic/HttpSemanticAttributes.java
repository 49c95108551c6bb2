package com.valbevan.fusionreactor.sdk.attributes.otelsemantic;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Values of the OpenTelemetry HTTP semantic attributes for a web request transaction.
 */
public final class HttpSemanticAttributes {

    /**
     * The methods that {@code http.request.method} names; any other is reported as "_OTHER".
     */
    private static final Set<String> KNOWN_METHODS = new HashSet<>(Arrays.asList(
            "CONNECT", "DELETE", "GET", "HEAD", "OPTIONS", "PATCH", "POST", "PUT", "TRACE"));

    private static final String OTHER_METHOD = "_OTHER";

    private HttpSemanticAttributes() {
    }

    /**
     * @param txn a web request transaction
     * @return its {@code http.request.method}: the method when it is a known one, else "_OTHER"
     */
    public static String getServerRequestMethod(BaseTransaction txn) {
        String method = null;
        if (txn instanceof com.valbevan.fusionreactor.j2ee.core.FusionRequest) {
            method = ((com.valbevan.fusionreactor.j2ee.core.FusionRequest) txn).getMethod();
        } else if (txn instanceof com.valbevan.fusionreactor.j2ee.jakarta.core.FusionRequest) {
            method = ((com.valbevan.fusionreactor.j2ee.jakarta.core.FusionRequest) txn).getMethod();
        }
        return method != null && KNOWN_METHODS.contains(method) ? method : OTHER_METHOD;
    }

    /**
     * @param txn a web request transaction
     * @return its {@code url.scheme}: the scheme of the request URL, "http" when it has none
     */
    public static String getServerUrlScheme(BaseTransaction txn) {
        String url = null;
        if (txn instanceof com.valbevan.fusionreactor.j2ee.core.FusionRequest) {
            url = ((com.valbevan.fusionreactor.j2ee.core.FusionRequest) txn).getUrl();
        } else if (txn instanceof com.valbevan.fusionreactor.j2ee.jakarta.core.FusionRequest) {
            url = ((com.valbevan.fusionreactor.j2ee.jakarta.core.FusionRequest) txn).getUrl();
        }
        int end = url != null ? url.indexOf("://") : -1;
        return end > 0 ? url.substring(0, end).toLowerCase() : "http";
    }
}

package com.valbevan.fusionreactor.j2ee.jakarta.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.impl.Transit;
import com.valbevan.fusionreactor.capi.event.IEvent;
import com.valbevan.fusionreactor.j2ee.common.config.BaseConfiguration;
import com.valbevan.fusionreactor.j2ee.jakarta.core.FusionRequest;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;

/**
 * The status-code rules of the jakarta path (request.statuscode.inclusions / exclusions in the common
 * configuration): which answers of a tracked request count as errors, and which keep their message.
 */
public class StatusCodeRulesTest {

    private static void configure(String active, String inclusions, String exclusions) {
        Map<String, String> settings = new HashMap<String, String>();
        settings.put(BaseConfiguration.ACTIVE, active);
        settings.put(BaseConfiguration.STATUS_CODE_INCLUSIONS, inclusions);
        settings.put(BaseConfiguration.STATUS_CODE_EXCLUSIONS, exclusions);
        JakartaRequests.configure(settings);
    }

    @After
    public void restoreDefaults() {
        configure("false", "500-599", "");
        AgentImplementationHook.setTransit(null);
    }

    /**
     * Runs a request whose application answers with the status (sendError with the message when one is given).
     */
    private static FusionRequest answer(final int status, final String message) throws Exception {
        final AtomicReference<FusionRequest> ranIn = new AtomicReference<FusionRequest>();
        JakartaRequests.get("/shop", new FilterChain() {
            public void doFilter(ServletRequest request, ServletResponse response) throws IOException {
                ranIn.set((FusionRequest) AgentImplementationHook.getTransit().getActiveTransaction());
                if (message == null) {
                    ((HttpServletResponse) response).setStatus(status);
                } else {
                    ((HttpServletResponse) response).sendError(status, message);
                }
            }
        });
        assertEquals(status, ranIn.get().getStatusCode());
        return ranIn.get();
    }

    @Test
    public void inclusionsAndExclusionsDecideWhichAnswersAreErrors() throws Exception {
        AgentImplementationHook.setTransit(new Transit());
        configure("true", "500-599", "");
        assertTrue(answer(503, null).isInError());
        assertFalse(answer(404, null).isInError());

        configure("true", "400-599", "404,,501-502,abc,-5");
        assertFalse("a single excluded value", answer(404, null).isInError());
        assertFalse("an excluded range", answer(501, null).isInError());
        assertTrue(answer(403, null).isInError());
        assertTrue(answer(500, null).isInError());
        assertFalse("outside the inclusions", answer(301, null).isInError());

        FusionRequest excluded = answer(404, "no such item");
        assertEquals(404, excluded.getPropertyUnsafe("/ErrorResponse/Status"));
        assertNull("an excluded status keeps no message", excluded.getPropertyUnsafe("/ErrorResponse/Message"));
        assertEquals("forbidden", answer(403, "forbidden").getPropertyUnsafe("/ErrorResponse/Message"));
        configure("true", "403,500-599", "");
        assertTrue("each listed inclusion counts", answer(403, null).isInError());
        assertTrue(answer(503, null).isInError());
    }

    @Test
    public void anEmptyConfigurationTakesStatusCodeAndExceptionSettings() {
        BaseConfiguration configuration = new BaseConfiguration();
        final Map<String, String> settings = new HashMap<String, String>();
        settings.put(BaseConfiguration.STATUS_CODE_INCLUSIONS, "500-599");
        settings.put(BaseConfiguration.STATUS_CODE_EXCLUSIONS, "404,503");
        settings.put(BaseConfiguration.EXCEPTION_EXCLUSIONS, "java.io.IOException");
        configuration.handleEvent(new IEvent() {
            public Map getPayload() {
                return settings;
            }

            public String getTopic() {
                return BaseConfiguration.getRequiredTopic();
            }
        });
        assertEquals(1, configuration.getStatusCodeInclusionRules().size());
        assertEquals(2, configuration.getStatusCodeExclusions().size());
        assertEquals(Collections.singletonList("java.io.IOException"), configuration.getExceptionExclusions());
    }
}

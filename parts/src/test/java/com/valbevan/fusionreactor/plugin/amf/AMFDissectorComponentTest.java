package com.valbevan.fusionreactor.plugin.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.valbevan.fusionreactor.j2ee.config.J2eeTestSupport.proxy;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.impl.Transit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.j2ee.config.J2eeTestSupport;
import com.valbevan.fusionreactor.j2ee.filter.FusionReactorRequestHandler;
import com.valbevan.fusionreactor.osgi.pluginservice.IPluginService;
import com.valbevan.fusionreactor.plugin.amf.types.AMF3Serializer;
import com.valbevan.fusionreactor.plugin.amf.types.AMFBody;
import com.valbevan.fusionreactor.plugin.amf.types.AMFMessage;
import com.valbevan.fusionreactor.plugin.transitrenderers.TransitRendereringHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;

/**
 * The AMF dissector as the framework runs it once the plugin is licensed: the component, activated with Config Admin
 * and bound as an interposer factory of the transit (as TransitComponent binds it), decodes the AMF body a servlet
 * reads through the agent's request path and attaches it to the request's transaction, where the pages show it.
 */
public class AMFDissectorComponentTest {

    @After
    public void withdrawTransit() {
        J2eeTestSupport.configureActive("false");
        AgentImplementationHook.setTransit(null);
    }

    private static HttpServletRequest post(final String contentType, byte[] body) {
        final InputStream in = new ByteArrayInputStream(body);
        final ServletInputStream servletIn = new ServletInputStream() {
            public boolean isFinished() {
                return false;
            }

            public boolean isReady() {
                return true;
            }

            public void setReadListener(ReadListener listener) {
            }

            public int read() throws java.io.IOException {
                return in.read();
            }
        };
        Map<String, Object> answers = new HashMap<String, Object>();
        answers.put("getInputStream", servletIn);
        answers.put("getContentType", contentType);
        answers.put("getMethod", "POST");
        answers.put("getRequestURI", "/messagebroker/amf");
        answers.put("getServletPath", "/messagebroker/amf");
        answers.put("getRequestURL", (java.util.function.Function<Object[], Object>) a -> new StringBuffer("http://127.0.0.1/messagebroker/amf"));
        answers.put("getRemoteAddr", "127.0.0.1");
        return proxy(HttpServletRequest.class, answers);
    }

    private static HttpServletResponse response() {
        return proxy(HttpServletResponse.class, Collections.<String, Object>singletonMap("getCharacterEncoding", "ISO-8859-1"));
    }

    /** The gateway servlet: reads the whole body, as a Flex message broker does. */
    private static class Gateway implements FilterChain {
        final List<byte[]> read = new ArrayList<byte[]>();
        final List<BaseTransaction> ranIn = new ArrayList<BaseTransaction>();

        public void doFilter(ServletRequest request, ServletResponse response) throws java.io.IOException {
            ranIn.add(AgentImplementationHook.getTransit().getActiveTransaction());
            InputStream in = request.getInputStream();
            ByteArrayOutputStream seen = new ByteArrayOutputStream();
            byte[] chunk = new byte[16];
            for (int n; (n = in.read(chunk, 0, chunk.length)) != -1; ) {
                seen.write(chunk, 0, n);
            }
            read.add(seen.toByteArray());
            ((HttpServletResponse) response).setStatus(200);
        }
    }

    @Test
    public void amfRequestIsDecodedAndShownWithItsRequest() throws Throwable {
        // activation as Felix SCR does it: Config Admin bound, then activate; the defaults are stored on first start
        final Dictionary<String, Object>[] stored = new Dictionary[1];
        Map<String, Object> configurationAnswers = new HashMap<String, Object>();
        configurationAnswers.put("getProperties", (java.util.function.Function<Object[], Object>) a -> stored[0]);
        configurationAnswers.put("update", (java.util.function.Function<Object[], Object>) a -> stored[0] = (Dictionary<String, Object>) a[0]);
        org.osgi.service.cm.Configuration configuration = proxy(org.osgi.service.cm.Configuration.class, configurationAnswers);
        final List<Object> registered = new ArrayList<Object>();
        BundleContext bundleContext = proxy(BundleContext.class, Collections.<String, Object>singletonMap("registerService",
            (java.util.function.Function<Object[], Object>) a -> registered.add(a[1]) ? null : null));
        AMFDissectorComponent component = new AMFDissectorComponent();
        component.bindConfAdmin(proxy(ConfigurationAdmin.class, Collections.<String, Object>singletonMap("getConfiguration", configuration)));
        component.activate(proxy(ComponentContext.class, Collections.<String, Object>singletonMap("getBundleContext", bundleContext)));
        assertEquals("Input Only", stored[0].get("amf.mode"));
        assertTrue(((IPluginService) registered.get(0)).getPlugin() instanceof AMFPlugin);

        Transit transit = new Transit();
        AgentImplementationHook.setTransit(transit);
        transit.addInterposerFactory(component);
        J2eeTestSupport.configureActive("true");

        AMFMessage call = new AMFMessage();
        call.addBody(new AMFBody("OrderService.place", "/1", Arrays.asList((Object) Integer.valueOf(17), "express")));
        byte[] body = new AMF3Serializer().serialize(call);
        Gateway gateway = new Gateway();
        new FusionReactorRequestHandler().handle(post("application/x-amf", body), response(), gateway);
        new FusionReactorRequestHandler().handle(post("text/plain", "hello".getBytes("UTF-8")), response(), gateway);

        assertArrayEquals("the application reads the body unchanged", body, gateway.read.get(0));
        assertEquals("hello", new String(gateway.read.get(1), "UTF-8"));
        BaseTransaction amfRequest = gateway.ranIn.get(0);
        assertSame(amfRequest, transit.query("WebRequest", ITransit.QUERY_HISTORICAL).get(1));
        AMFContext context = (AMFContext) amfRequest.getContext(AMFContext.AMF_CONTEXT_ID);
        assertEquals("OrderService.place", TransitRendereringHelper.putContextShorts(amfRequest));
        Map<?, ?> message = (Map<?, ?>) ((Map<?, ?>) context.getPayload().values().iterator().next()).values().iterator().next();
        Map<?, ?> decodedBody = (Map<?, ?>) message.get("Body [0]");
        assertEquals("OrderService", decodedBody.get("serviceName"));
        assertEquals("place", decodedBody.get("serviceMethod"));
        assertTrue(String.valueOf(decodedBody.get("value")), String.valueOf(decodedBody.get("value")).contains("STRING=express"));
        assertNull("a request that is not AMF is left alone", gateway.ranIn.get(1).getContext(AMFContext.AMF_CONTEXT_ID));
    }

    @Test(expected = IllegalStateException.class)
    public void aConfigurationThatCannotBeStoredFailsTheActivation() throws Throwable {
        org.osgi.service.cm.Configuration configuration = proxy(org.osgi.service.cm.Configuration.class,
            Collections.<String, Object>singletonMap("update", (java.util.function.Function<Object[], Object>) a -> {
                throw new IllegalStateException("the configuration store is read-only");
            }));
        AMFDissectorComponent component = new AMFDissectorComponent();
        component.bindConfAdmin(proxy(ConfigurationAdmin.class, Collections.<String, Object>singletonMap("getConfiguration", configuration)));
        component.activate(null);
    }
}

package com.valbevan.fusionreactor.j2ee.jakarta.filter.surrogate;

import static org.junit.Assert.assertEquals;
import static com.valbevan.fusionreactor.j2ee.config.J2eeTestSupport.proxy;

import com.valbevan.fusionreactor.j2ee.jakarta.core.FusionRequest;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The request the jakarta filter hands the application, as the filter leaves it when the request goes on
 * asynchronously.
 */
public class FusionReactorServletRequestProxyTest {

    @Test
    public void anAsyncHandlerReadsTheBodyAfterTheFilterFinishes() throws Exception {
        final ByteArrayInputStream body = new ByteArrayInputStream("order=17".getBytes("UTF-8"));
        Map<String, Object> answers = new HashMap<String, Object>();
        answers.put("isAsyncStarted", Boolean.TRUE);
        answers.put("getRemoteAddr", "127.0.0.1");
        answers.put("getInputStream", new ServletInputStream() {
            public boolean isFinished() {
                return body.available() == 0;
            }

            public boolean isReady() {
                return true;
            }

            public void setReadListener(ReadListener listener) {
            }

            public int read() {
                return body.read();
            }
        });
        HttpServletRequest request = proxy(HttpServletRequest.class, answers);
        FusionReactorServletRequestProxy proxyRequest = new FusionReactorServletRequestProxy(request);
        proxyRequest.setFusionRequest(new FusionRequest(request, (HttpServletResponseWrapper) null));

        proxyRequest.finish();
        assertEquals("order=17", proxyRequest.getReader().readLine());
    }
}

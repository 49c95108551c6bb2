package com.valbevan.fusionreactor.plugin.cloudwatch.internal.api.impl.aws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.capi.http.IHttpRequestBuilder;
import com.valbevan.fusionreactor.capi.http.IHttpResponse;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.httprequest.IHttpRequest;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.utils.ICloudWatchLogger;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * AWS Signature Version 4 as the CloudWatch plugin signs its requests, checked against the values
 * AWS publishes for its signing example (IAM ListUsers, 2015-08-30T12:36:00Z).
 */
public class AWS4SignerTest {

    private static final String SECRET = "wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY";
    private static final String EMPTY_HASH = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855";
    /** 2015-08-30T12:36:00Z */
    private static final Date DATE = new Date(1440938160000L);

    @Test
    public void signingPrimitivesGiveThePublishedExampleValues() throws Exception {
        String canonicalRequest = "GET\n/\nAction=ListUsers&Version=2010-05-08\n"
                + "content-type:application/x-www-form-urlencoded; charset=utf-8\nhost:iam.amazonaws.com\n"
                + "x-amz-date:20150830T123600Z\n\ncontent-type;host;x-amz-date\n" + EMPTY_HASH;
        assertEquals(EMPTY_HASH, AWS4Signer.sha256(""));
        assertEquals("f536975d06c0309214f805bb90ccff089219ecd68b2577efef23edd43b7e1a59", AWS4Signer.sha256(canonicalRequest));

        byte[] key = AWS4Signer.getSignatureKey(SECRET, "20150830", "us-east-1", "iam");
        assertEquals("c4afb1cc5771d871763a393e44b703571b55cc28424d1a5e86da6ed3c154a4b9", AWS4Signer.bytesToHex(key));
        String stringToSign = "AWS4-HMAC-SHA256\n20150830T123600Z\n20150830/us-east-1/iam/aws4_request\n"
                + AWS4Signer.sha256(canonicalRequest);
        assertEquals("5d672d79c15b13162d9279b0855cfba6789a8edb4c82c400e06b5924a6f2b5d7",
                AWS4Signer.bytesToHex(AWS4Signer.HmacSHA256(stringToSign, key)));
        assertEquals("f4780e2d9f65fa895f9c67b32ce1baf0b0d8a43505a000a1a9e090d414db404d",
                AWS4Signer.bytesToHex(AWS4Signer.getSignatureKey(SECRET, "20120215", "us-east-1", "iam")));
    }

    /** Answers each call by method name from the map (SELF: the proxy itself) and records the call. */
    private static Object stub(final Map<String, Object> answers, final List<String> calls, Class<?>... types) {
        return Proxy.newProxyInstance(AWS4SignerTest.class.getClassLoader(), types, (proxy, method, args) -> {
            calls.add(method.getName());
            Object answer = answers.get(method.getName());
            return answer == SELF ? proxy : answer;
        });
    }

    private static final Object SELF = new Object();

    private static AWS4RequestBuilder builder(IHttpFetcherService fetcher, IConfiguration configuration) {
        AWS4RequestBuilder builder = new AWS4RequestBuilder();
        builder.bindLogger((ICloudWatchLogger) stub(new HashMap<String, Object>(), new ArrayList<String>(), ICloudWatchLogger.class));
        builder.bindHttpFetcherService(fetcher);
        builder.bindConfiguration(configuration);
        builder.activate(null);
        return AWS4RequestBuilder.create().withAccessKey("AKIDEXAMPLE").withSecretAccessKey(SECRET).withDate(DATE)
                .withRegion("us-east-1").withProtocol("https").withHost("monitoring.us-east-1.amazonaws.com")
                .withAction("ListMetrics").withNamespace("AWS/EC2").withVersion("2010-08-01")
                .addParameter("MetricName", "Heap Used");
    }

    @Test
    public void getRequestIsSignedOverTheCanonicalRequest() throws Exception {
        AWS4RequestBuilder builder = builder(null, null).withRequestType(IHttpRequest.RequestType.GET);
        AWS4Request request = builder.build();

        String query = "Action=ListMetrics&MetricName=Heap%20Used&Namespace=AWS%2FEC2&Version=2010-08-01";
        assertEquals("GET\n/\n" + query + "\ncontent-type:application/x-www-form-urlencoded\n"
                + "host:monitoring.us-east-1.amazonaws.com\nx-amz-date:20150830T123600Z\n\n"
                + "content-type;host;x-amz-date\n" + EMPTY_HASH, builder.canonicalRequest);
        assertEquals("AWS4-HMAC-SHA256\n20150830T123600Z\n20150830/us-east-1/monitoring/aws4_request\n"
                + AWS4Signer.sha256(builder.canonicalRequest), builder.stringToSign);
        String signature = AWS4Signer.bytesToHex(AWS4Signer.HmacSHA256(builder.stringToSign,
                AWS4Signer.getSignatureKey(SECRET, "20150830", "us-east-1", "monitoring")));
        assertEquals("AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/20150830/us-east-1/monitoring/aws4_request,"
                + "SignedHeaders=content-type;host;x-amz-date,Signature=" + signature, builder.authHeader);
        assertEquals("https://monitoring.us-east-1.amazonaws.com/?" + query, request.getURL().toString());
        assertEquals(DATE, request.getDate());
    }

    @Test
    public void postRequestSignsItsBodyAndReportsARejection() throws Exception {
        List<String> calls = new ArrayList<String>();
        Map<String, Object> answers = new HashMap<String, Object>();
        answers.put("statusCode", 403);
        answers.put("statusLine", "Forbidden");
        IHttpResponse response = (IHttpResponse) stub(answers, calls, IHttpResponse.class);
        for (String self : new String[] { "builder", "withMethod", "withHeaders", "withEntity", "enableProxy" }) {
            answers.put(self, SELF);
        }
        answers.put("execute", response);
        answers.put("getBooleanValueOrDefault", Boolean.TRUE);
        // the HTTP fetcher, its request builder and the configuration (proxy enabled)
        IHttpFetcherService fetcher = (IHttpFetcherService) stub(answers, calls,
                IHttpFetcherService.class, IHttpRequestBuilder.class, IConfiguration.class);

        AWS4RequestBuilder builder = builder(fetcher, (IConfiguration) fetcher).withRequestType(IHttpRequest.RequestType.POST);
        AWS4Request request = builder.build();
        String body = "Action=ListMetrics&MetricName=Heap+Used&Namespace=AWS%2FEC2&Version=2010-08-01";
        assertEquals(body, builder.payload);
        assertTrue(builder.canonicalRequest, builder.canonicalRequest.startsWith("POST\n/\n\n"));
        assertTrue(builder.canonicalRequest.endsWith("\n" + AWS4Signer.sha256(body)));
        assertEquals("https://monitoring.us-east-1.amazonaws.com/", request.getURL().toString());

        assertTrue(request.successful());
        assertFalse(request.fire(IHttpRequest.RequestType.POST));
        assertFalse("a refused POST marks the request unsuccessful", request.successful());
        assertTrue(calls.contains("enableProxy"));
        assertTrue(calls.contains("close"));

        try {
            AWS4RequestBuilder.create().withAccessKey("a").withSecretAccessKey("s").withRegion("r").withProtocol("https")
                    .withHost("h").withVersion("1").withRequestType(IHttpRequest.RequestType.GET).build();
            fail("a request without a namespace");
        } catch (IllegalArgumentException expected) {
        }
    }
}

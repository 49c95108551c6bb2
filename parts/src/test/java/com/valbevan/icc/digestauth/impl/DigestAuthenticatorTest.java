package com.valbevan.icc.digestauth.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valbevan.icc.digestauth.IDigestAuthenticator;
import com.valbevan.icc.digestauth.IPrincipal;
import com.valbevan.icc.digestauth.IPrincipalSupplier;
import com.valbevan.icc.digestauth.IRequest;
import com.valbevan.icc.digestauth.IResponse;

import java.math.BigInteger;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * HTTP digest authentication (RFC 2069 form): a request without credentials gets a challenge, a
 * reply computed from the challenge's nonce and the right password is accepted, and a wrong
 * password, an unknown user, a made-up nonce or a nonce issued to another client are refused.
 */
public class DigestAuthenticatorTest {

    private static final String REALM = "FusionReactor";

    private final IDigestAuthenticator authenticator = new DigestAuthenticatorFactory()
            .getDigestAuthenticator(new IPrincipalSupplier() {
                public IPrincipal getPrincipal(String username) {
                    if (!"admin".equals(username)) {
                        return null;
                    }
                    return new IPrincipal() {
                        public String getPassword() {
                            return "s3cret";
                        }
                    };
                }
            }, REALM, "test-secret-" + System.nanoTime());

    private final InetAddress client = InetAddress.getLoopbackAddress();

    @Test
    public void challengeThenGoodAndBadReplies() throws Exception {
        IResponse challenge = authenticator.process(request(client, null));
        assertFalse(challenge.isAuthenticated());
        String header = challenge.getHeaders().get("WWW-Authenticate");
        assertNotNull(header);
        assertTrue(header, header.startsWith("Digest realm=\"" + REALM + "\", nonce=\""));
        assertFalse("not stale", header.contains("stale"));
        String nonce = field(header, "nonce");

        IResponse good = authenticator.process(request(client, reply("admin", "s3cret", nonce, "GET", "/fr/api")));
        assertTrue(good.isAuthenticated());
        assertNull("no new challenge once authenticated", good.getHeaders());

        assertFalse(authenticator.process(request(client, reply("admin", "wrong", nonce, "GET", "/fr/api"))).isAuthenticated());
        assertFalse(authenticator.process(request(client, reply("nobody", "s3cret", nonce, "GET", "/fr/api"))).isAuthenticated());
        assertFalse("the digest covers the method",
                authenticator.process(requestWithMethod(client, "POST", reply("admin", "s3cret", nonce, "GET", "/fr/api"))).isAuthenticated());
        assertFalse("the digest covers the request's uri",
                authenticator.process(requestFor(client, "GET", "/fr/other", reply("admin", "s3cret", nonce, "GET", "/fr/api"))).isAuthenticated());
        assertFalse("a nonce never issued",
                authenticator.process(request(client, reply("admin", "s3cret", md5("made up"), "GET", "/fr/api"))).isAuthenticated());
        IResponse otherClient = authenticator.process(request(InetAddress.getByName("::1"), reply("admin", "s3cret", nonce, "GET", "/fr/api")));
        assertFalse("a nonce is bound to the client it was issued to", otherClient.isAuthenticated());
        assertNotNull("a refusal carries a fresh challenge", otherClient.getHeaders().get("WWW-Authenticate"));
        assertFalse(authenticator.process(request(client, "Basic YWRtaW46czNjcmV0")).isAuthenticated());
        IResponse incomplete = authenticator.process(request(client, "Digest username=\"admin\", nonce=\"" + nonce + "\""));
        assertFalse("a digest header without all its fields", incomplete.isAuthenticated());
        assertNotNull(incomplete.getHeaders().get("WWW-Authenticate"));
    }

    /** The client's side of RFC 2069: MD5(MD5(user:realm:password):nonce:MD5(method:uri)). */
    private static String reply(String user, String password, String nonce, String method, String uri) throws Exception {
        String response = md5(md5(user + ":" + REALM + ":" + password) + ":" + nonce + ":" + md5(method + ":" + uri));
        return "Digest username=\"" + user + "\", realm=\"" + REALM + "\", nonce=\"" + nonce + "\", uri=\"" + uri
                + "\", response=\"" + response + "\", opaque=\"OPAQUE\"";
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static String field(String header, String name) {
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(header);
        assertTrue(header, m.find());
        return m.group(1);
    }

    private static IRequest request(InetAddress address, String authorization) {
        return requestWithMethod(address, "GET", authorization);
    }

    private static IRequest requestWithMethod(InetAddress address, String method, String authorization) {
        return requestFor(address, method, "/fr/api", authorization);
    }

    private static IRequest requestFor(final InetAddress address, final String method, final String uri, String authorization) {
        final Map<String, String> headers = new HashMap<String, String>();
        if (authorization != null) {
            headers.put("Authorization", authorization);
        }
        return new IRequest() {
            public Map getHeaders() {
                return headers;
            }

            public InetAddress getClientAddress() {
                return address;
            }

            public String getMethod() {
                return method;
            }

            public String getUri() {
                return uri;
            }
        };
    }
}

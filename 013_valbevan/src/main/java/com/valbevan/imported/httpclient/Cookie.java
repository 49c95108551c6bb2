package com.valbevan.imported.httpclient;

/**
 * A cookie that a {@link CookiePolicyHandler} decides to accept or send.
 */
public class Cookie {
}

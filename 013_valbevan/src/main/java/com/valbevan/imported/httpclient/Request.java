package com.valbevan.imported.httpclient;

/**
 * A request being processed by the {@link HTTPClientModule}s, which may change it.
 */
public class Request implements RoRequest {
}

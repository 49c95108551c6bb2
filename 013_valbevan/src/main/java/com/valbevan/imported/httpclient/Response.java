package com.valbevan.imported.httpclient;

/**
 * A response being processed by the {@link HTTPClientModule}s.
 */
public class Response implements RoResponse {
}

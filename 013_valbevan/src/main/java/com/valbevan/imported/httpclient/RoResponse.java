package com.valbevan.imported.httpclient;

/**
 * A response as the handlers that may only look at it see it. The agent itself reads no responses
 * through this client, so the view declares nothing of its own yet.
 */
public interface RoResponse {
}

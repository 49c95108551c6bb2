package com.valbevan.imported.httpclient;

/**
 * A request as the modules and handlers that may only look at it see it. The agent itself sends no
 * requests through this client, so the view declares nothing of its own yet.
 */
public interface RoRequest {
}

/*
 * Declares a handler that serves a UI page command from request metadata, parameters, page name,
 * client address, user and service tracker id. It answers with headers, MIME type, status and a
 * body stream.
 */
package com.valbevan.fusionreactor.plugin.ux;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.Map;

public interface IPageContributor {

  public IResponse doCommand(Map metaData, Map paramData, String page, InetAddress clientAddress, String userName,
                             String serviceTrackerId) throws Exception;


  public interface IResponse {

    public Map<String, String> getHeaders();

    public String getMime();

    public String getStatus();

    public InputStream getInputStream();

  }

}

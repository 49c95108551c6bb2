/*
 * Contract for a page handler: doCommand takes request parameters, session, page and service IDs,
 * caller address and command, and returns headers, MIME type, status and body stream.
 */
package com.valbevan.fusionreactor.plugin.ux;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.Map;

public interface IPageContributor
{
   public interface IResponse
   {
      public Map<String, String> getHeaders();
      public String getMime();
      public String getStatus();
      public InputStream getInputStream();
   }
   
   public IResponse doCommand(
      Map parameters,
      Map session,
      String pageID,
      InetAddress sourceAddr,
      String serviceID,
      String pageCMD) throws Exception;
}

/*
 * Handles an admin request to drop a queued request from the crash protection queue by its numeric
 * handle, then renders a page reporting success or one of two failures. On every path the page
 * header, then a message, then the footer are written, in that order.
 */
package com.valbevan.fusionreactor.instancemanager;

import com.valbevan.fusionreactor.core.Configuration;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.core.security.AccessLevel;
import com.valbevan.fusionreactor.html.HtmlPage;
import com.valbevan.fusionreactor.html.HtmlUtil;

/**
 * Cancel a request in the crash protection queue.
 *
 */
public class CancelRequest extends AbstractPage {

  /*
   * (non-Javadoc)
   * @see com.valbevan.fusionreactor.instancemanager.AbstractPage#execute(java.lang.Object[])
   */
  public void execute(Object[] args) throws InsufficientPrivilegeException {
    requireAccess(AccessLevel.ADMIN_ACCESS, "Cancel Request");

    HtmlPage page = new HtmlPage();
    page.setBackUrl(HtmlUtil.buildAppUrl("fstatus"));

    if (params.containsKey("h")) {
      // The h parameter must be decimal text, because Long.valueOf throws NumberFormatException
      // otherwise and nothing here catches it.
      Long handle = Long.valueOf((String) params.get("h"));
      // The && short-circuits, so when crash protection is off the queue is never touched and the
      // failure page is shown.
      if (Configuration.isCrashProtectionEnabled() && Configuration.crashProtectionQueue.removeRequest(handle)) {
        page.setHeader("Request Cancelled");
        write(page.render());
        write("The request was removed from the Crash Protection queue and will not be executed.");
      } else {
        page.setHeader("ERROR: Request Cancel Failed");
        write(page.render());
        write("The request could not be cancelled. This is most likely because it has already started execution or it has already been timed out of the queue.");
      }
    } else {
      page.setHeader("ERROR: Request Cancel Failed");
      write(page.render());
      write("No request was specified.");
    }

    write(page.renderFooter());
  }

}

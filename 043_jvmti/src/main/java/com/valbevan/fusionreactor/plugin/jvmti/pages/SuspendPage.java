/*
 * Handles a manager-level request that suspends one thread, identified by its numeric tid
 * parameter, through the injected JVMTI thread-status service. Success answers with an empty JSON
 * object. A capability failure redirects to the debugNoCapabilities page, and any other failure
 * answers with a JSON error that names the tid.
 */
package com.valbevan.fusionreactor.plugin.jvmti.pages;

import com.valbevan.fusionreactor.plugin.jvmti.exception.JVMTICapabilityException;
import com.valbevan.fusionreactor.plugin.jvmti.log.Log;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiThreadStatus;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

// provide an end point for suspending a thread from the GUI

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE )
public class SuspendPage extends PageContributorImpl
{
  public static final String PAGE_URL = "debugSuspend";
  @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
  protected IJvmtiThreadStatus threadStatus;

  @Override
  protected void doCommand() throws Exception
  {
    String tid = parameters.get("tid");

    try
    {
      // A missing or non-numeric tid makes parseLong throw NumberFormatException, which lands in
      // the Throwable branch below.
      threadStatus.suspendThread(Long.parseLong(tid));
      Log.logInfo("Suspended Thread = '" + tid + '\'');

      setPageString("{}");
    } catch( JVMTICapabilityException e )
    {
      Log.logError("Failed to suspend thread", e);
      // The capability case is caught before Throwable, so it gets a redirect instead of the
      // generic error response.
      setPageString(Link.redirectCommand(Link.reactorCommand("debugNoCapabilities")));
    } catch( Throwable t )
    {
      Log.logError("Failed to suspend thread", t);
      setPageString(ResponsePage.errorResponse("Suspending thread=" + tid + " failed").toJSONString(), "application/json", "200 OK");
    }
  }

  @Override
  protected String getPageUrlId()
  {
    return PAGE_URL;
  }

  @Override
  protected String getRequiredUserLevel()
  {
    return "manager";
  }


  //---------------------------------------------------------------------------------------------+
  //  service interface
  //---------------------------------------------------------------------------------------------+

  protected void bindThreadStatus(final IJvmtiThreadStatus threadStatus)
  {
    this.threadStatus = threadStatus;
  }


  protected void unbindThreadStatus(final IJvmtiThreadStatus status)
  {
    // Clears the reference only when the same instance is unbound, so an earlier service's unbind
    // never drops a newer one.
    if( threadStatus == status )
    {
      this.threadStatus = null;
    }
  }
}

/*
 * Serves a page that shows the tail of the "device-log" log and lets administrators delete that
 * log. doCommand first acts on any delete command in the request parameters, then builds the page
 * with PageBuilder and stores its JSON through setPageString. The component runtime injects the
 * logger service through the bind and unbind methods, and the mandatory reference keeps the
 * component inactive until a service is bound.
 */
package com.valbevan.fusionreactor.system.monitor.osgi.internal.pages;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.file.FileSection;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate=true, policy=ConfigurationPolicy.IGNORE)
public class DeviceLogPage
  extends PageContributorImpl
{
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IFusionLoggerService iFusionLoggerService;
  
  protected String getRequiredUserLevel()
  {
    // Viewing needs the manager level; deleting is gated separately by the administrator check in
    // doCommand.
    return "manager";
  }
  
  protected void doCommand()
    throws Exception
  {
    // The administrator check is repeated here because hiding the button does not stop a direct
    // request carrying cmd=delete; the delete runs before the tail is read, so the rebuilt page
    // reflects it.
    if ((isUserSufficient(PageContributorImpl.UserLevel.administrator)) && 
      (this.parameters.containsKey("cmd")) && 
      (this.parameters.get("cmd").equals("delete"))) {
      this.iFusionLoggerService.deleteLog("device-log");
    }
    PageBuilder pageBuilder = new PageBuilder(getPageUrlId(), "Device Detection Log");
    pageBuilder.addTopControl(buildTailButton());
    pageBuilder.addJsSource("js/functions.js");
    if (isUserSufficient(PageContributorImpl.UserLevel.administrator))
    {
      ButtonControl control = pageBuilder.addTopButton("delete", "Delete Log File", null);
      // The button sends cmd=delete as a background command to this same page id, which comes back
      // through the check above.
      control.setEventFunction("backgroundCmd", new String[] { Link.reactorCommand(getPageUrlId(), "&cmd=delete") });
    }
    pageBuilder.addRefreshButton();
    StringBuffer stringBuffer = new StringBuffer();
    this.iFusionLoggerService.getLogTail("device-log", stringBuffer, true);
    FileSection log = pageBuilder.addFileSection("_log", "Device Detection Log", stringBuffer.toString());
    log.setShowHeader(false);
    setPageString(pageBuilder.toJSONString());
  }
  
  private IControl buildTailButton()
  {
    ButtonControl buttonControl = new ButtonControl("_tail_log", "Tail", null);
    buttonControl.setEventFunction("tailLog", new String[0]);
    return buttonControl;
  }
  
  protected String getPageUrlId()
  {
    return "deviceLog";
  }
  
  protected void bindIFusionLoggerService(IFusionLoggerService service)
  {
    this.iFusionLoggerService = service;
  }
  
  protected void unbindIFusionLoggerService(IFusionLoggerService service)
  {
    // Clears only when the departing service is the one held, so a late unbind after a replacement
    // bind keeps the new service.
    if (this.iFusionLoggerService == service) {
      this.iFusionLoggerService = null;
    }
  }
}

/*
 * Builds and handles the settings form of one plugin inside an FHtml page. page() finds the plugin
 * container from the pid parameter, applies a submitted form when the a parameter is "commit", and
 * then renders the form, so a submit redraws the page with the current values. A commit hands the
 * form fields to the plugin's configure method and stores either an HTML error list or an "OK:"
 * message through setObjects. The form follows the plugin's configuration elements in order, with
 * each section header starting a new table.
 */
package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.commands.fhtml.FHtml;
import com.valbevan.fusionreactor.plugin.cfg.BooleanConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.ConfigurationSectionHeaderElement;
import com.valbevan.fusionreactor.plugin.cfg.NStateConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.StringConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.UxPluginConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.UxPluginConfigurationResponse;
import com.valbevan.fusionreactor.plugin.impl.PluginManager;
import com.valbevan.fusionreactor.plugin.osgi.IPluginContainer;
import com.valbevan.fusionreactor.ui.FormTableLayout;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;
import com.valbevan.fusionreactor.ui.SelectOption;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FPluginConfiguration {
  private FHtml fhtml;
  private IPluginContainer pc;
  /**
   * Holds the responses from the last configure call; null until a commit runs, and read by
   * generateExceptions.
   */
  private List exceptions;
  
  public FPluginConfiguration(FHtml fhtml) {
    exceptions = null;
    this.fhtml = fhtml;
  }
  
  public void page() {
    // pc has to be set here first, since processCommit and doPage both use it on this call.
    pc = PluginManager.instance().findById((String)fhtml.getParameters().get("pid"));    
    // The match is exact and case-sensitive; any other value of a only renders the form.
    if (fhtml.getParameters().get("a") != null && ((String)fhtml.getParameters().get("a")).equals("commit")) {
      processCommit();
    }
    doPage();
  }
  
  private final void write(String s) {
    fhtml.write(s);
  }
  
  private void processCommit() {
    Map m = fhtml.getParameters();
    // The routing keys a, mode and pid are removed so configure receives the form fields without
    // them.
    m.remove("a");
    m.remove("mode");
    m.remove("pid");
    exceptions = null;
    
    exceptions = pc.getPlugin().configure(m);
    // A null or empty response list counts as success.
    if (exceptions != null && exceptions.size() != 0) {
      fhtml.setObjects(new String[] {
        generateExceptions()
      });
    } else
      fhtml.setObjects(new String[] {
        "OK:Plugin settings successfully updated."
      });
  }
  
  private String generateExceptions() {
    StringBuffer err = new StringBuffer("Configuration was not accepted by the plugin:<br/><ul>");
    UxPluginConfigurationResponse exception;
    // Responses name the failed element by its label, so elements are indexed by label to show the
    // element's name instead; if two elements share a label, the later one wins.
    Map<String, UxPluginConfigurationElement> elementsByLabel = new HashMap<String, UxPluginConfigurationElement>();
    
    for (Iterator i = pc.getPlugin().getUxPluginConfigurationElements().iterator(); i.hasNext(); ) {
      UxPluginConfigurationElement pce = (UxPluginConfigurationElement)i.next();
      elementsByLabel.put(pce.getLabel(), pce);
    }
    
    // Each response adds a list item with the element name in bold followed by its error message.
    for (int j = 0; j < exceptions.size(); j++) {
      exception = (UxPluginConfigurationResponse)exceptions.get(j);
      err.append("<li><b>");
      err.append(elementsByLabel.get(exception.getFailedElement()).getName());
      err.append("</b>: ");
      err.append(exception.getErrorMessage());
    }
    err.append("</ul>");
    return err.toString();
  }
  
  private void doPage() {
    PageLayoutEngine layout = new PageLayoutEngine();
    // The bundle name titles the header and both submit buttons.
    String bundleName = pc.getBundle().getBundleName();
    
    layout.setHeaderText("Plugin | " + bundleName + " | Configuration");
    layout.includeClipboardCopyFunction();

    // The form posts back with a=commit and the bundle's symbolic name as pid, which page() passes
    // to findById on submit.
    String ln = Layout.frLink("fhtml", "?mode=pluginConfig&a=commit&pid=" + pc.getBundle().getSymbolicName());
    layout.setForm("facPluginSettings", ln);
    
    write(layout.startLayout());
    write(Layout.submitButton(bundleName + " Configuration", fhtml.generateErrorMessage()));
    
    List configElements = pc.getPlugin().getUxPluginConfigurationElements();
    // True while a table is open: a section header closes the open one before starting its own,
    // and the first field opens one if no header came before it.
    boolean startWritten = false;
    ConfigurationSectionHeaderElement element;
    
    BooleanConfigurationElement element2;
    StringConfigurationElement element3;
    NStateConfigurationElement element4;
    UxPluginConfigurationElement typedElement;
    
    for (Iterator<UxPluginConfigurationElement> it = configElements.iterator(); it.hasNext(); ) {
      typedElement = it.next();
      // Headers have no continue, so the type checks below still run for them.
      if (typedElement instanceof ConfigurationSectionHeaderElement) {
        element = (ConfigurationSectionHeaderElement)typedElement;
        if (startWritten) {
          write(FormTableLayout.tableEnd());
        }
        write(FormTableLayout.tableHeader(element.getName()));
        startWritten = true;
        write(FormTableLayout.tableStart());
        startWritten = true;
        write(FormTableLayout.tableRowDescription(element.getDescription() + "<br/><br/>"));
        startWritten = true;
      }
      
      if (typedElement instanceof BooleanConfigurationElement) {
        if (!startWritten) {
          write(FormTableLayout.tableStart());
          startWritten = true;
        }
        element2 = (BooleanConfigurationElement)typedElement;
        // Shown as a two-option select with values true and false, the element's current value
        // preselected.
        write(FormTableLayout.tableSelectRow(
          element2.getLabel(), 
          element2.getName(), 
          element2.getDescription(), 
          new SelectOption[] { 
            new SelectOption("true", element2.getTrueLabel()), 
            new SelectOption("false", element2.getFalseLabel()) }, 
            element2.getValue() ? "true" : "false"));
        continue;
      } 
      
      if (typedElement instanceof StringConfigurationElement) {
        if (!startWritten) {
          write(FormTableLayout.tableStart());
          startWritten = true;
        }
        element3 = (StringConfigurationElement)typedElement;
        write(FormTableLayout.tableTextInputRow(element3.getLabel(), element3.getName(), element3.getDescription(), element3.getValue(), true));
        continue;
      } 
      
      if (typedElement instanceof NStateConfigurationElement) {
        if (!startWritten) {
          write(FormTableLayout.tableStart());
          startWritten = true;
        }
        element4 = (NStateConfigurationElement)typedElement;
        // Each choice serves as both option value and visible text, in the plugin's order, with
        // the current value preselected.
        SelectOption[] options = new SelectOption[element4.getChoices().length];
        for (int j=0; j < options.length; j++) {
          options[j] = new SelectOption(element4.getChoices()[j], element4.getChoices()[j]);
        }
        write(FormTableLayout.tableSelectRow(element4.getLabel(), element4.getName(), element4.getDescription(), options, element4.getValue()));
      } 
    } 
    // Closes the last table opened; the submit button then repeats below the fields.
    write(FormTableLayout.tableEnd());
    write(Layout.submitButton(bundleName + " Configuration", fhtml.generateErrorMessage()));
    write(layout.endLayout());
  }
}

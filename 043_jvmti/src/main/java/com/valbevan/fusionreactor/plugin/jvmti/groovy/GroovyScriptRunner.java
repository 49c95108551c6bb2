/*
 * Refers to a stored Script only by its id. The script is looked up again in OsgiProvider's script
 * inventory each time it is shown as a table cell or its Groovy content is needed. Only the id is
 * marked for Gson.
 */
package com.valbevan.fusionreactor.plugin.jvmti.groovy;

import com.google.gson.annotations.Expose;
import com.valbevan.fusionreactor.plugin.jvmti.ICell;
import com.valbevan.fusionreactor.plugin.jvmti.impl.OsgiProvider;
import com.valbevan.fusionreactor.plugin.jvmti.scripts.Script;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;

import java.io.IOException;

public class GroovyScriptRunner extends AbstractGroovyScriptListener implements ICell {

  @Expose private final long id;

  /**
   * Leaves id at -1 when the object is made without an id, for example by Gson through a no-args
   * constructor.
   */
  private GroovyScriptRunner() {
    this.id = -1;
  }

  public GroovyScriptRunner(long id) {
    this.id = id;
  }

  public long getId() {
    return id;
  }

  @Override
  public Cell getCell() {
    OsgiProvider provider = OsgiProvider.getInstance();
    if (provider != null) {
      Script groovyScript = provider.getScriptInventory().lookup(id);
      // A script removed from the inventory still yields a cell, showing a red notice instead of
      // the HTML-escaped name.
      return new Cell("Script " + (groovyScript == null ? " is <font style='color: #FF2100;'><b>no longer available</b></font>" : Formatter.htmlEscape(groovyScript.getName())));
    }

    return new Cell(super.toString());
  }

  @Override
  protected String getGroovyScriptContent() throws IOException {
    // Unlike getCell, a missing script is an error here.
    Script groovyScript = OsgiProvider.getInstance().getScriptInventory().lookup(id);
    if (groovyScript == null) {
      throw new IllegalStateException("Script with id='" + id + "' is no longer available");
    }
    return groovyScript.getContent();
  }
}

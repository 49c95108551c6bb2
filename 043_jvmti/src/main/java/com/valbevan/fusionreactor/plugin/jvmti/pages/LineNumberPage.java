/*
 * Serves a manager-level page listing, for one loaded class named by the classname request
 * parameter, the bytecode location and source line pairs that JvmtiApi reports for each declared
 * constructor and method. doCommand finds the class among those JvmtiApi lists and builds one
 * table section per member kind. logLineNumbers turns each reported pair into a row. The page, or
 * an error response when the parameter is missing or no class matches, is stored as JSON with
 * setPageString.
 */
package com.valbevan.fusionreactor.plugin.jvmti.pages;

import com.valbevan.fusionreactor.plugin.jvmti.IClassListener;
import com.valbevan.fusionreactor.plugin.jvmti.ILineNumberListener;
import com.valbevan.fusionreactor.plugin.jvmti.api.JvmtiApi;
import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class LineNumberPage extends PageContributorImpl {

  public static final String PAGE_URL = "debugLineNumbers";

  protected void doCommand() throws Exception {
    String classname = parameters.get("classname");
    if (classname != null) {
      // The class is looked up only among the classes JvmtiApi lists, so a class that is not in
      // that listing gets the not-found error below.
      final Class clazz = getClassByName(classname);
      if (clazz != null) {
        final PageBuilder builder = new PageBuilder("pb", "Line Numbers for " +
                classname);

        builder.addCssSource(buildBundleResourceLink("/css/jvmti.css"));

        /*
        * Constructors
        */
        Constructor[] constructors = clazz.getDeclaredConstructors();
        // getDeclaredConstructors skips inherited constructors and is empty for interfaces, and
        // then the whole section is left out.
        if (constructors.length > 0) {
          final TableSectionBuilder tableSectionBuilder = builder.addTableSection("constructors", "Constructors");
          tableSectionBuilder.getSection().setWide(false);
          tableSectionBuilder.setShowHeader(true);
          // Three columns with relative widths 50, 25 and 25; the methods section below repeats
          // the same layout.
          tableSectionBuilder.setHeaders(new String[]{"Signature", "Byte Code Location", "Line Number"},
                  new double[]{50, 25, 25});
          for (Constructor constructor : constructors) {
            logLineNumbers(tableSectionBuilder, constructor.toString(), constructor);
          }
        }

        /*
        * Methods
        */
        Method[] methods = clazz.getDeclaredMethods();
        if (methods.length > 0) {
          final TableSectionBuilder tableSectionBuilder = builder.addTableSection("methods", "Methods");
          tableSectionBuilder.getSection().setWide(false);
          tableSectionBuilder.setShowHeader(true);
          tableSectionBuilder.setHeaders(new String[]{"Signature", "Byte Code Location", "Line Number"},
                  new double[]{50, 25, 25});
          for (Method m : methods) {
            logLineNumbers(tableSectionBuilder, m.toString(), m);
          }
        }

        setPageString(builder.toJSONString());
      } else {
        setPageString(ResponsePage.errorResponse("Class " + classname + " " +
                "cannot be found.").toJSONString());
      }
    } else {
      setPageString(ResponsePage.errorResponse("classname not specified." +
              "").toJSONString());
    }
  }

  /**
   * Asks JvmtiApi for one member's line table and appends a row for each pair passed to the
   * listener. A Member that is neither a Constructor nor a Method adds nothing. If no pair is
   * reported, not even the signature is shown.
   */
  public void logLineNumbers(final TableSectionBuilder tableSectionBuilder, final String prefix, Member m) {
    ILineNumberListener scanner = new ILineNumberListener() {
      // Each member gets its own listener, so this flag restarts for every member.
      private boolean first = true;

      @Override
      public void lineNumber(long location, int lineNumber) {
        RowBuilder rowBuilder = tableSectionBuilder.addRow();
        // The first pair shows the signature in bold with row class first, and later pairs leave
        // that cell blank. For example, pairs (0, 12) and (5, 13) give one row with the signature,
        // 0 and 12, then one row with a blank cell, 5 and 13.
        if (first) {
          rowBuilder.setRowClass("first");
          rowBuilder.addCell("<b>" + prefix + "</b>", "tiny", 1);
          first = false;
        } else
          rowBuilder.addCell("", "tiny", 1);

        rowBuilder.addCell(String.valueOf(location), "tiny", 1);
        rowBuilder.addCell(String.valueOf(lineNumber), "tiny", 1);
      }
    };

    if (m instanceof Constructor) {
      JvmtiApi.getLineNumbersForConstructor((Constructor) m, scanner);
    } else if (m instanceof Method) {
      JvmtiApi.getLineNumbersForMethod((Method) m, scanner);
    }
  }

  /**
   * Collects every listed class whose name equals classname and returns the first one, or null if
   * there is none. When several class loaders hold the same name, the listing order decides which
   * class is used.
   */
  public Class getClassByName(String classname) {
    final List<Class> found = new ArrayList<Class>();
    JvmtiApi.listClasses(new IClassListener() {
      @Override
      public void classFound(Class clazz) {
        if (clazz.getName().equals(classname))
          found.add(clazz);
      }
    });
    if (found.isEmpty())
      return null;

    return found.get(0);
  }

  protected String getPageUrlId() {
    return PAGE_URL;
  }

  protected String getRequiredUserLevel() {
    return "manager";
  }
}

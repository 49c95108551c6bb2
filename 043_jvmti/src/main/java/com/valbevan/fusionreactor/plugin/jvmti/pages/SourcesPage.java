/*
 * Serves a manager-level page that lists the configured source roots and lets the user add,
 * remove, enable or disable, and reorder them. Each request first asks the installation checker
 * for error content. If there is none, a request without an op renders the overview table, and a
 * request with an op runs doOperation, which changes the injected source inventory and usually
 * re-renders the table. Every action button links back to this same page URL with an op and an id,
 * so the inventory and these links are the state shared between rendering and the operations.
 */
package com.valbevan.fusionreactor.plugin.jvmti.pages;

import com.valbevan.fusionreactor.plugin.jvmti.log.Log;
import com.valbevan.fusionreactor.plugin.jvmti.pages.errors.IInstallationChecker;
import com.valbevan.fusionreactor.plugin.jvmti.source.ISourceInventory;
import com.valbevan.fusionreactor.plugin.jvmti.source.SourceRoot;
import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PopUpPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextField;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.io.File;
import java.util.Collection;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.InvalidSyntaxException;

// offer the option to add/remove/alter source directories we use

@Component( immediate = true, policy = ConfigurationPolicy.IGNORE )
@Service
public class SourcesPage extends PageContributorImpl
{
  /**
   * Page id returned by getPageUrlId and used in every command link built here, so all buttons
   * route back to this class.
   */
  public static final String PAGE_URL = "debugSourcesTable";
  @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
  private ISourceInventory sources;
  @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
  protected IInstallationChecker checker;

  /**
   * Two columns, the absolute path and an action column with an empty header; WIDTHS pairs with
   * HEADERS by index, 75 and 25.
   */
  private static final String[] HEADERS = { "Source Root", "" };
  private static final double[] WIDTHS = { 75, 25 };

  @Override
  protected void doCommand() throws Exception
  {
    // Non-null error content from the checker replaces the whole page and skips both the operation
    // and the table.
    String pageString = checker.getErrorContent();
    if( pageString != null )
    {
      setPageString(pageString);
      return;
    }

    if( parameters.containsKey("op") )
    {
      // Any exception from an operation is logged and returned as a JSON error with a 200 status
      // instead of propagating. This includes the NullPointerException that new File throws in
      // addConfirm when filename is missing.
      try
      {
        doOperation();
      } catch( Exception e )
      {
        Log.logError("SourcesPage operation error", e);
        setPageString(ResponsePage.errorResponse(e.getMessage()).toJSONString(), "application/json", "200 OK");
      }
    }
    else
    {
      generateOverviewTable();
    }
  }

  @Override
  protected String getPageUrlId()
  {
    return PAGE_URL;
  }

  protected void generateOverviewTable() throws InvalidSyntaxException
  {
    PageBuilder page = new PageBuilder(PAGE_URL, "Sources");
    page.addTopButton("btn_Add", "Add", Link.reactorCommand(PAGE_URL, "&op=add"));
    page.addSetHomePageButton();
    page.addRefreshControl(PageBuilder.RefreshValue.None);
    page.addJsSource(buildBundleResourceLink("/js/jvmti.js"));
    page.addCssSource(buildBundleResourceLink("/css/jvmti.css"));

    Collection<SourceRoot> allroots = sources.getRoots();
    int count = allroots.size();
    // With no roots the table is omitted, and the warning text links straight to the add popup.
    if( count == 0 )
    {
      page.addTextSection("No source directories are configured.  Please click <a class='jvmtilink' href='"
          + Link.reactorCommand(PAGE_URL, "&op=add") + "'>here</a> to configure the location for your source code.", " left alert alert-warn");
    }
    else
    {
      TableSectionBuilder table = page.addTableSection("jvmti_sources", "Sources");
      table.setShowHeader(false);
      table.setHeaders(HEADERS, WIDTHS);

      // Numbering starts at 1 so the button ids and the first/last checks line up. With three
      // roots, Up is disabled on row 1 and Down on row 3, because 3 >= count.
      int i = 1;
      for( SourceRoot root : allroots )
      {
        String id = root.getId();
        // An invalid root gets the error row class but keeps all of its buttons.
        RowBuilder sourceRow = table.addRow("row_id_" + i, root.isValid() ? "" : "error", new String[]{ root.getAbsolutePath() });

        ButtonControl but = new ButtonControl("up_" + i, "Up", Link.reactorCommand(PAGE_URL, "&op=up&id=" + Formatter.urlEscape(Formatter.urlEscape(id))),
            IControl.Icon.arrowUp, "backgroundCmd");
        but.setShowLabel(false);
        but.setDisabled(i == 1);
        sourceRow.addAction(but);

        but = new ButtonControl("down_" + i, "Down", Link.reactorCommand(PAGE_URL, "&op=down&id=" + Formatter.urlEscape(Formatter.urlEscape(id))),
            IControl.Icon.arrowDown, "backgroundCmd");
        but.setShowLabel(false);
        but.setDisabled(i >= count);
        sourceRow.addAction(but);

        // Label and icon show the current state, so an enabled root shows Disable with a check
        // icon; clicking sends toggleState, which flips it.
        but = new ButtonControl("state_" + i, root.isEnabled() ? "Disable" : "Enable",
            Link.reactorCommand(PAGE_URL, "&op=toggleState&id=" + Formatter.urlEscape(Formatter.urlEscape(id))),
            root.isEnabled() ? IControl.Icon.check : IControl.Icon.uncheck, "backgroundCmd");
        but.setShowLabel(false);
        if( !root.isEnabled() )
        {
          but.setClassNames(" btn-warning");
        }
        sourceRow.addAction(but);

        ButtonControl removeControl = new ButtonControl("remove_" + i, "Remove",
            Link.reactorCommand(PAGE_URL, "&op=remove&id=" + Formatter.urlEscape(Formatter.urlEscape(id))), IControl.Icon.remove, "backgroundCmd");
        removeControl.setShowLabel(false);
        removeControl.setClassNames(" btn-danger");
        removeControl.setConfirmation("Do you really want to delete this source directory?");
        sourceRow.addAction(removeControl);

        i++;
      }
    }
    setPageString(page.toJSONString());
  }

  public void doOperation() throws InvalidSyntaxException
  {
    String op = parameters.get("op");
    // Each mutating op re-renders the table after its change, while add only returns the popup; an
    // op not listed here sets no page string in this method.
    if( op.equals("addConfirm") )
    {
      doAddConfirm();
      generateOverviewTable();
    }
    else if( op.equals("add") )
    {
      showAddModal();
    }
    else if( op.equals("remove") )
    {
      doRemove();
      generateOverviewTable();
    }
    else if( op.equals("toggleState") )
    {
      toggleState();
      generateOverviewTable();
    }
    else if( op.equals("up") )
    {
      up();
      generateOverviewTable();
    }
    else if( op.equals("down") )
    {
      down();
      generateOverviewTable();
    }
  }

  public void showAddModal()
  {
    PopUpPageBuilder pop = new PopUpPageBuilder("add_pop", "Add Source");

    FormSectionBuilder formSectionBuilder = pop.addFormSection("add_form", "");
    formSectionBuilder.setShowHeader(false);

    formSectionBuilder.addHeader("Add Source");
    TextField textField = formSectionBuilder
        .addTextField("filename", "Directory", "Source Root");
    // Required, with autocomplete from the debugRestFilename command; the field name filename is
    // what doAddConfirm reads back.
    textField.addKnownValidation(IControl.Validation.isRequired);
    textField.setAutoCompleteUrl(Link.reactorCommand("debugRestFilename"));
    formSectionBuilder
        .addTextField("x", "", "", "", "", "", null, "popup hide");

    IControl cont = pop.addBottomButton("add_submit_btn", "Confirm", "");
    // Confirm calls the jvmtiSubmitForm script function with the addConfirm URL as its single
    // argument.
    cont.setEventFunction("jvmtiSubmitForm",
        new String[]{ Link.reactorCommand(PAGE_URL, "&op=addConfirm") });

    setPageString(pop.toJSONString());
  }


  public void doAddConfirm()
  {
    String filename = parameters.get("filename");

    // The path is wrapped as given, with no existence check here.
    sources.addRoot(new SourceRoot(new File(filename)));
  }


  public void doRemove()
  {
    String id = parameters.get("id");

    // An id that matches no root is ignored, and doOperation still re-renders the table.
    SourceRoot root = sources.lookup(id);
    if( root != null )
    {
      sources.remove(root);
    }
  }


  public void toggleState()
  {
    String id = parameters.get("id");

    // Flips only the enabled flag on the looked-up root; an unknown id changes nothing.
    SourceRoot root = sources.lookup(id);
    if( root != null )
    {
      root.setEnabled(! root.isEnabled());
    }
  }


  public void up()
  {
    String id = parameters.get("id");

    // Priority changes go through the inventory, so the next getRoots call reflects the new order;
    // an unknown id is ignored.
    SourceRoot root = sources.lookup(id);
    if( root != null )
    {
      sources.increasePriority(root);
    }
  }

  public void down()
  {
    String id = parameters.get("id");

    // Mirror of up using decreasePriority, with the same silent skip for an unknown id.
    SourceRoot root = sources.lookup(id);
    if( root != null )
    {
      sources.decreasePriority(root);
    }
  }


  @Override
  protected String getRequiredUserLevel()
  {
    return "manager";
  }


  protected void bindSources(ISourceInventory sources)
  {
    this.sources = sources;
  }


  protected void unbindSources(ISourceInventory inventory)
  {
    // Clears the field only if the unbinding instance is the one held, so an unbind arriving after
    // a replacement bind leaves the new service in place.
    if( this.sources == inventory )
    {
      this.sources = null;
    }
  }


  protected void bindChecker(final IInstallationChecker checker)
  {
    this.checker = checker;
  }


  protected void unbindChecker(final IInstallationChecker checker)
  {
    // Same identity check as unbindSources.
    if( this.checker == checker )
    {
      this.checker = null;
    }
  }
}

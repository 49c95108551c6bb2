/*
 * Serves the web page for stored event snapshot files: a table of all files, a detail view for one
 * file, and JSON child nodes for lazily expanding its variable tree. doCommand picks the mode from
 * the request parameters "view" and "path". The detail view puts four parts into one column
 * section: a cause text, a table of stack frames, a sorted variables tree for the selected frame,
 * and a read-only editor showing that frame's source with breakpoint marks. The "offset" parameter
 * selects the frame (0 is the top frame) and is shared by all of these parts. Variable nodes carry
 * a slash-separated path of identity keys, and buildChildTree walks that path back down the
 * snapshot's variables.
 */
package com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot;

import com.valbevan.fusionreactor.osgi.fwh.IInstrumentationProvider;
import com.valbevan.fusionreactor.plugin.decompiler.api.DecompilationResult;
import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointRegistration;
import com.valbevan.fusionreactor.plugin.jvmti.ITrigger;
import com.valbevan.fusionreactor.plugin.jvmti.LocalVariable;
import com.valbevan.fusionreactor.plugin.jvmti.api.JvmtiApi;
import com.valbevan.fusionreactor.plugin.jvmti.cf.CFUtils;
import com.valbevan.fusionreactor.plugin.jvmti.log.Log;
import com.valbevan.fusionreactor.plugin.jvmti.pages.ThreadPage;
import com.valbevan.fusionreactor.plugin.jvmti.pages.UIMessages;
import com.valbevan.fusionreactor.plugin.jvmti.smap.FRLuceeSourceMapParser;
import com.valbevan.fusionreactor.plugin.jvmti.smap.SourceMap;
import com.valbevan.fusionreactor.plugin.jvmti.smap.SourceMapLookup;
import com.valbevan.fusionreactor.plugin.jvmti.smap.SourceMapParser;
import com.valbevan.fusionreactor.plugin.jvmti.source.ISourceInventory;
import com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.reader.TSMapEntry;
import com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.reader.TSVariable;
import com.valbevan.fusionreactor.plugin.jvmti.trigger.LineTrigger;
import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.columns.ColumnSection;
import com.valbevan.fusionreactor.plugin.template.sections.editor.Breakpoint;
import com.valbevan.fusionreactor.plugin.template.sections.editor.EditorSection;
import com.valbevan.fusionreactor.plugin.template.sections.editor.Marker;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.template.sections.tree.TreeTableCell;
import com.valbevan.fusionreactor.plugin.template.sections.tree.TreeTableNode;
import com.valbevan.fusionreactor.plugin.template.sections.tree.TreeTableSection;
import com.valbevan.fusionreactor.plugin.toolkit.decompiler.IDecompiler;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.toolkit.JvmtiHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.json.simple.JSONArray;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Runs as a declarative-services component that is activated at once and ignores configuration;
 * the four mandatory references below must all be bound before it is used.
 */
@Component( immediate = true, policy = ConfigurationPolicy.IGNORE )
public class ThreadSnapshotHistoryPage extends PageContributorImpl
{
	/**
	 * Command id used both to register the page and to build every link back to it, including the
	 * view, delete, ordering and lazy-expansion URLs.
	 */
	public static final String PAGE_URL = "debugEventSnapshot";
	/**
	 * Store of snapshot files; it supplies the list for the overview table and resolves a file by
	 * the name carried in the "view" parameter.
	 */
	@Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
	private IThreadSnapshotHistory history;
	/**
	 * Supplies the Instrumentation used by getClassFromName to search every loaded class.
	 */
	@Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
	private IInstrumentationProvider instrumentationProvider;
	@Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
	private ISourceInventory sources;
	/**
	 * Produces Java text and line mappings for a loaded class when no source file is found.
	 */
	@Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
	protected IDecompiler decompiler;

	/**
	 * Read once when the class loads from a system property, defaulting to true; when false, the
	 * editor shows a notice in place of generated source.
	 */
	private static final boolean DECOMPILE_ENABLED = Boolean.parseBoolean( System.getProperty( "fr.decompile.enabled", "true" ) );
	/**
	 * Defaults to false, so requests flagged as coming through the external web server get a
	 * notice in place of generated source unless this property is set to true.
	 */
	private static final boolean DECOMPILE_EXTERNAL_ENABLED = Boolean.parseBoolean( System.getProperty( "fr.decompile.external.enabled", "false" ) );


	/**
	 * Four columns: name link, time, size, and an unlabelled last column; WIDTHS gives them 30,
	 * 30, 30 and 10, which add up to 100.
	 */
	private static final String[] HEADERS = new String[] { "File Name", "Time", "File Size (bytes)", "" };
	private static final double[] WIDTHS = new double[] { 30D, 30D, 30D, 10D };


	/**
	 * Sends a request to one of three outputs: "view" with "path" returns JSON child nodes, "view"
	 * alone renders one snapshot, and anything else renders the file table.
	 */
	protected void doCommand() throws Exception
	{
		PageBuilder builder = new PageBuilder( "Event Snapshots", "Event Snapshot Files" );

		// add source
		builder.addCssSource( buildBundleResourceLink( "/css/jvmti.css" ) );
		builder.addJsSource( buildBundleResourceLink( "/js/jvmti.js" ) );

		// A "view" key whose value is null falls through to the file table instead of the detail
		// view.
		boolean isDetailView = parameters.containsKey( "view" );
		boolean isPathCommand = parameters.containsKey( "path" );

		if ( isDetailView )
		{
			String view = parameters.get( "view" );
			if ( view != null )
			{
				if ( isPathCommand )
				{
					// getByName may return null; buildChildTree and showThreadSnapshots each
					// handle a missing file themselves.
					buildChildTree( history.getByName( view ) );
				}
				else
				{
					showThreadSnapshots( history.getByName( view ) );
				}
				// The detail branches set the page string themselves, so the list builder above is
				// dropped.
				return;
			}
		}

		// add the snapshot file table
		List<ThreadSnapshotFile> entries = history.list();

		// With no files, only the empty page shell with its CSS and JS is sent.
		if ( !entries.isEmpty() )
		{
			TableSectionBuilder tableSectionBuilder = builder.addTableSection( "heapSnapshotTable", "Event Snapshot Files" );

			( tableSectionBuilder.getSection() ).setWide( false );
			tableSectionBuilder.setShowHeader( false ); // save vertical space
			tableSectionBuilder.setHeaders( HEADERS, WIDTHS );

			for ( ThreadSnapshotFile entry : entries )
			{
				String id = entry.getName();
				// The row id is derived from the file name, and each button id repeats it so that
				// controls stay unique per row.
				RowBuilder rowBuilder = tableSectionBuilder.addRow( "row:" + id );

				// name of snapshot file
				String viewUrl = Link.reactorCommandHref( PAGE_URL, "&view=" + entry.getName(), "<i class=\"icon-file-alt\"></i>" + entry.getName(), "nostylehref" );
				rowBuilder.addCell( viewUrl );

				// time and date
				Date date = new Date( entry.getLastModified() );
				Cell dateTime = rowBuilder.addCell( Formatter.formatTime( date ) );
				// The time is the cell's main text, with the date attached as extra content.
				dateTime.addExtra( Formatter.formatDate( date ) );

				// size in bytes
				rowBuilder.addCell( Formatter.addCommas( entry.getSize() ) );


				// view button
				ButtonControl view = new ButtonControl( "view_" + id,
				"View",
				Link.reactorCommand( PAGE_URL, "&view=" + entry.getName() ),
				IControl.Icon.read );
				view.setShowLabel( false );
				rowBuilder.addAction( view );

				// The delete link goes out as a background command, so the page stays in place
				// while it runs.
				ButtonControl delete = new ButtonControl( "delete_" + id,
				"Delete",
				Link.reactorCommand( PAGE_URL, "&delete=" + entry.getName() ),
				IControl.Icon.trash,
				"backgroundCmd" );
				delete.setShowLabel( false );
				rowBuilder.addAction( delete );
			}

			// Column reordering sends its request back to this page with no other parameters, so
			// it lands in the table branch.
			tableSectionBuilder.setOrderable( true, Link.reactorCommand( PAGE_URL, "" ) );
		}
		setPageString( builder.toJSONString() );
	}

	/**
	 * Builds the detail page for one snapshot; each of the cause, frames, variables and editor
	 * parts catches its own IOException and falls back to placeholder content, so a damaged file
	 * still produces a page.
	 */
	private void showThreadSnapshots( final ThreadSnapshotFile threadSnapshot )
	{
		final PageBuilder pageBuilder = new PageBuilder( "eventSnapshot", "Event Snapshot" );

		pageBuilder.addCssSource( buildBundleResourceLink( "/css/jvmti.css" ) );
		pageBuilder.addJsSource( buildBundleResourceLink( "/js/jvmti.js" ) );

		// An unknown name gives a text section built from the three parts of the "not found"
		// message, with a matching heading.
		if ( threadSnapshot == null )
		{
			String[] fNFMessage = UIMessages.getTSFileNotFoundMessage();
			pageBuilder.addTextSection( fNFMessage[0], fNFMessage[1] + fNFMessage[2] );
			pageBuilder.setHeading( "Event Snapshot - Not found" );
			setPageString( pageBuilder.toJSONString() );
			return;
		}

		String offsetString = parameters.get( "offset" );

		int offset = 0;

		if ( offsetString != null )
		{
			// A non-numeric offset makes parseInt throw NumberFormatException, which no block in
			// this method catches.
			offset = Integer.parseInt( offsetString );
		}

		pageBuilder.setHeading( "Event Snapshot - " + threadSnapshot.getName() );

		try
		{
			String source = "";
			// The source map describes what produced the snapshot; its "type", "class" and
			// "message" keys are each optional.
			Map map = threadSnapshot.getSource();
			if ( map.containsKey( "type" ) )
			{

				if ( map.get( "type" ).equals( "log" ) )
				{
					// String.valueOf turns a missing level into the text "null", which is why that
					// string is checked next to the null check.
					String level = String.valueOf( map.get( "level" ) );
					if ( level != null && !level.equals( "null" ) )
					{
						source += "The snapshot was generated by the following log call: \n" + level + " \n" + getLogMessage( threadSnapshot );
					}
				}
				else
				{
					// For example, type "exception" with class "java.io.IOException" and message
					// "closed" builds "A exception has occurred:\njava.io.IOException: closed".
					source += "A " + map.get( "type" ) + " has occurred:";
				}
			}

			if ( map.containsKey( "class" ) )
			{
				source += "\n" + map.get( "class" );
			}

			if ( map.containsKey( "message" ) )
			{
				source += ": " + map.get( "message" );
			}

			pageBuilder.addCodeSection( source );
		}
		catch ( IOException e )
		{
			Log.logDebug( "Could not build cause section", e );
		}

		TableSectionBuilder stackTraceSection;
		try
		{
			// Failing to read the stack trace replaces the frames table with a single-row message,
			// so the column section below still has a left-hand table.
			stackTraceSection = buildFrameSection( offset, threadSnapshot );
		}
		catch ( final IOException e )
		{
			Log.logDebug( "Could not build stack trace section", e );
			final TableSectionBuilder st = new TableSectionBuilder( "empty_stacktrace" );
			st.addRow( "stack_empty", new String[] { "Could not retrieve the stacktrace from the Event Snapshot file. This file may be corrupt." } );
			stackTraceSection = st;
		}

		List<TreeTableCell> varColumns = new ArrayList<>();
		TreeTableCell nameCol = new TreeTableCell( "Variables" );
		nameCol.setWidth( 100 );
		varColumns.add( nameCol );
		TreeTableSection varTreeTable;
		try
		{
			// The variables belong to the frame at offset; they are sorted by name before being
			// turned into tree nodes.
			List<TSVariable> vars = threadSnapshot.getVariables( offset );
			if ( vars != null && !vars.isEmpty() )
			{
				// sort the vars array into alphabetical order
				Collections.sort( vars, new Comparator<TSVariable>()
				{


					public int compare( final TSVariable t1,
										final TSVariable t2 )
					{
						// compareTo is called on t1.name, so every variable in the frame needs a
						// non-null name.
						return t1.name.compareTo( t2.name );
					}
				} );
			}

			// Null or empty vars still give a table that has a header but no rows.
			varTreeTable = buildVariablesTable( offset, varColumns, vars );
		}
		catch ( final IOException e )
		{
			Log.logDebug( "Could not retrieve variables", e );
			varTreeTable = new TreeTableSection( "empty_tree", "Variables", varColumns );
		}

		// build the editor section
		EditorSection editorSection = null;
		try
		{
			int counter = -1;
			// counter starts at -1 so that the pre-increment makes the first frame index 0 and
			// matches offset; if offset is beyond the last frame, editorSection stays null.
			for ( StackTraceElement stackTraceElement : threadSnapshot.getStackTrace() )
			{
				if ( offset == ++counter )
				{
					// this is the line to get
					editorSection = buildTopSection( stackTraceElement );
				}
			}
		}
		catch ( IOException e )
		{
			Log.logDebug( "Could not build editor section", e );
			// Fallback editor with the same id as the normal one; its action list holds one empty
			// map.
			editorSection = new EditorSection( "__var_source",
											   "Empty Editor",
											   "/**\n" +
											   "* Could not retrieve the stacktrace from the Event Snapshot file. " +
											   "This file may be corrupt. \n**/\n",
											   null )
			{
				@Override
				protected Map getJsonObject()
				{
					Map jsonObject = super.getJsonObject();
					Map<String, String> scrollToView = new HashMap<>();

					jsonObject.put( "actions", Collections.singletonList( scrollToView ) );
					return jsonObject;
				}
			};
			editorSection.setShowHeader( false );
			editorSection.setReadOnly( true );
			editorSection.setMinLines( null );
			editorSection.setMaxLines( null );
			editorSection.setHighlightActiveLine( false );
			editorSection.setHighlightGutterLine( false );
		}
		final EditorSection finalEditorSection = editorSection;

		final TableSectionBuilder finalStackTraceSection = stackTraceSection;
		final TreeTableSection finalVarTreeTable = varTreeTable;
		// Joins the three parts into one JSON object of type "debugsection", with the frames under
		// "left", the variables under "mid" and the editor under "top".
		ColumnSection stackTraceColumns = new ColumnSection( "__bottom_cols", "Stack Trace" )
		{
			@Override
			protected Map getJsonObject()
			{
				final Map jsonObject = super.getJsonObject();

				jsonObject.put( "type", "debugsection" );

				jsonObject.put( "left", finalStackTraceSection.getSection() );

				jsonObject.put( "mid", finalVarTreeTable );
				jsonObject.put( "top", finalEditorSection );
				jsonObject.put( "subtype", "eventSnapshot" );


				return jsonObject;
			}
		};
		stackTraceColumns.setShowHeader( false );

		pageBuilder.addSection( stackTraceColumns );

		setPageString( pageBuilder.toJSONString() );
	}

	/**
	 * Answers the lazy-load request for one expanded tree node: it rebuilds the frame's variables,
	 * follows "path" to the chosen variable and writes that variable's children as a JSON array.
	 */
	private void buildChildTree( ThreadSnapshotFile threadSnapshot )
	{
		if ( threadSnapshot == null )
		{
			// A missing file returns the JSON string "TSNF" and not an array.
			setPageString( "\"TSNF\"" );
			return;
		}

		Collection nodes = new ArrayList();
		String pathParam = parameters.get( "path" );
		String offsetString = parameters.get( "offset" );

		int offset = 0;

		if ( offsetString != null )
		{
			offset = Integer.parseInt( offsetString );
		}

		List<TSVariable> vars;
		try
		{
			vars = threadSnapshot.getVariables( offset );
		}
		catch ( final IOException e )
		{
			Log.logDebug( "Could not load variables", e );
			// If the variables cannot be read, no page string is set at all.
			return;
		}

		// Paths are built as "" + "/" + key for each level, so splitting gives an empty first
		// element, which the bare iterator.next() below skips. A path with no slash skips its only
		// segment and returns an empty array.
		String[] pathSplit = pathParam.split( "/" );
		final ArrayList<String> paths = new ArrayList<>( pathSplit.length );
		Collections.addAll( paths, pathSplit );

		Iterator<String> iterator = paths.iterator();
		TSVariable prev = null;
		iterator.next();
		while ( iterator.hasNext() )
		{
			String pathName = iterator.next();

			// Each segment goes one level deeper from the variable matched for the previous
			// segment; children are emitted only at the last segment.
			prev = findAddChildNodes( nodes, pathParam, offset, vars, prev, pathName, !iterator.hasNext() );
		}

		JSONArray arr = new JSONArray();
		for ( Object node : nodes )
		{
			arr.add( ( ( TreeTableNode ) node ).toJSON() );
		}

		setPageString( arr.toJSONString(), "application/json", "200 OK" );
	}

	/**
	 * Matches the path segment next against identity keys of the form id + (name, or value when
	 * name is null) + hash. With prev null it searches the frame's top-level vars; otherwise it
	 * searches prev's fields, array, map values and collection. On a match it calls itself again
	 * with the match as prev and the same segment, and that call, seeing its own key, adds the
	 * children to nodes when lastInPath is true. It returns the variable matched at this level, or
	 * prev unchanged if nothing matched.
	 */
	private TSVariable findAddChildNodes( Collection nodes,
										  final String url,
										  final int offset,
										  final List<TSVariable> vars,
										  TSVariable prev,
										  final String next,
										  final boolean lastInPath )
	{
		String compare;

		if ( prev != null )
		{
			// For example, id "12", name "user" and hash "3af" give the key "12user3af"; a null
			// name with value "5" gives "125" followed by the hash.
			compare = prev.id + ( prev.name == null ? prev.value : prev.name ) + prev.hash;
			if ( next.equals( compare ) )
			{
				List<TSVariable> fields = prev.fields;
				List<TSVariable> array = prev.array;
				List<TSMapEntry> map = prev.map;
				final List<TSVariable> collection = prev.collection;

				if ( lastInPath )
				{
					if ( fields != null && !fields.isEmpty() )
					{
						// sort the fields array into alphabetical order
						Collections.sort( fields, new Comparator<TSVariable>()
						{
							public int compare( final TSVariable t1,
												final TSVariable t2 )
							{
								return t1.name.compareTo( t2.name );
							}
						} );

						for ( final TSVariable field : fields )
						{
							// false marks child nodes as fields, which gives them the Field icon
							// and not the local-variable icon.
							addChildrenNodes( nodes, url, offset, field, false );
						}
					}

					if ( array != null && !array.isEmpty() )
					{
						for ( final TSVariable arrayElement : array )
						{
							addChildrenNodes( nodes, url, offset, arrayElement, false );
						}
					}

					if ( map != null && !map.isEmpty() )
					{
						for ( final TSMapEntry tsMapEntry : map )
						{
							TSVariable mapValue = tsMapEntry.value;
							// The entry's key text replaces the value's name so that the node
							// label, and the key used for the next path level, show the map key.
							mapValue.name = tsMapEntry.key.value;

							addChildrenNodes( nodes, url, offset, mapValue, false );
						}
					}

					if ( collection != null && !collection.isEmpty() )
					{
						for ( final TSVariable tsVariable : collection )
						{
							addChildrenNodes( nodes, url, offset, tsVariable, false );
						}
					}
				}
			}
			else
			{
				List<TSVariable> fields = prev.fields;
				List<TSVariable> array = prev.array;
				List<TSMapEntry> map = prev.map;
				final List<TSVariable> collection = prev.collection;

				if ( fields != null && !fields.isEmpty() )
				{
					for ( final TSVariable field : fields )
					{
						String fieldCompare = field.id + ( field.name == null ? field.value : field.name ) + field.hash;
						if ( next.equals( fieldCompare ) )
						{
							prev = field;
							// The recursive call's return value is ignored; the local prev, now
							// the matched child, is what the caller gets back.
							findAddChildNodes( nodes, url, offset, vars, prev, next, lastInPath );
						}
					}
				}

				if ( array != null && !array.isEmpty() )
				{
					for ( final TSVariable arrayElement : array )
					{
						String arrayCompare = arrayElement.id + ( arrayElement.name == null ? arrayElement.value : arrayElement.name ) + arrayElement.hash;
						if ( next.equals( arrayCompare ) )
						{
							prev = arrayElement;
							findAddChildNodes( nodes, url, offset, vars, prev, next, lastInPath );
						}
					}
				}

				if ( map != null && !map.isEmpty() )
				{
					for ( final TSMapEntry tsMapEntry : map )
					{
						TSVariable mapValue = tsMapEntry.value;
						// The name is set here too, before the key is built, so that matching uses
						// the same key that the nodes emitted for this map carry.
						mapValue.name = tsMapEntry.key.value;
						String mapCompare = mapValue.id + ( mapValue.name == null ? mapValue.value : mapValue.name ) + mapValue.hash;
						if ( next.equals( mapCompare ) )
						{
							prev = mapValue;
							findAddChildNodes( nodes, url, offset, vars, prev, next, lastInPath );
						}
					}
				}

				if ( collection != null && !collection.isEmpty() )
				{

					for ( final TSVariable tsVariable : collection )
					{
						String collectionCompare = tsVariable.id + ( tsVariable.name == null ? tsVariable.value : tsVariable.name ) + tsVariable.hash;
						if ( next.equals( collectionCompare ) )
						{
							prev = tsVariable;
							findAddChildNodes( nodes, url, offset, vars, prev, next, lastInPath );
						}
					}
				}
			}
		}
		else
		{
			// Top level: a match is looked up among the frame's own variables. If several share a
			// key, each one matched adds its children, and prev ends up as the last of them.
			for ( TSVariable var : vars )
			{
				compare = var.id + ( var.name == null ? var.value : var.name ) + var.hash;

				if ( next.equals( compare ) )
				{
					prev = var;
					findAddChildNodes( nodes, url, offset, vars, prev, next, lastInPath );
				}
			}
		}
		return prev;
	}

	/**
	 * Adds one variable as a root of the variables tree, marked as a local variable, with the
	 * empty string as the start of its lazy path.
	 */
	private void addChildrenNodes( final TreeTableSection variablesTable,
								   final String urlPath,
								   final int offset,
								   final TSVariable field )
	{
		Collection nodes = new ArrayList();
		addChildrenNodes( nodes, urlPath, offset, field );

		for ( final Object nodeObj : nodes )
		{
			final TreeTableNode node = ( TreeTableNode ) nodeObj;
			variablesTable.addRoot( node );
		}
	}

	/**
	 * Turns one variable into a tree node whose single cell holds HTML for name, type, hash and
	 * value. Maps and collections show their size, arrays show only type and hash, and plain
	 * values go through CFUtils.valueOf. The cell is left unescaped, so the text parts are
	 * HTML-escaped here. A lazy URL is set only when the variable has children and the request
	 * carries "view".
	 */
	void addChildrenNodes( Collection nodes,
						   final String urlPath,
						   final int offset,
						   final TSVariable field,
						   final boolean isLocalVar )
	{
		final String type = field.type;

		// escapeMarkup prints "null" for a missing type or hash, so the markup always has text
		// there.
		final String typeMarkup = escapeMarkup( field.type );
		final String hashMarkup = escapeMarkup( field.hash );
		String nameKey = "<span class='var var-name'>" + escapeMarkup( field.name ) + "</span> ";
		String valueString;
		LocalVariable v = null;
		if ( type != null )
		{
			if ( field.map != null )
			{
				// The LocalVariable built in each branch exists only to produce the tooltip below.
				v = new LocalVariable( type, field.map );

				try
				{
					valueString = nameKey + "= " +
								  "<span class='var var-type'>{" + typeMarkup + "@" +
								  hashMarkup + "}</span>&nbsp;<span class='var var-value'>" + " size = " +
								  field.map.size() + "</span>";
				}
				catch ( final NullPointerException e )
				{
					valueString = nameKey + "= " +
								  "<span class='var var-type'>{" + typeMarkup + "@" +
								  hashMarkup + "}</span>&nbsp;<span class='var var-value'>" + " size = null </span>";
				}
			}
			else if ( field.array != null )
			{
				v = new LocalVariable( type, field.array );
				valueString = nameKey + "= " + "<span class='var var-type'>{" + typeMarkup + "@" + hashMarkup + "}</span>";
			}
			else if ( field.collection != null )
			{
				v = new LocalVariable( type, field.collection );
				try
				{
					valueString = nameKey + "= " +
								  "<span class='var var-type'>{" + typeMarkup + "@" +
								  hashMarkup + "}</span>&nbsp;<span class='var var-value'>" + " size = " +
								  field.collection.size() + "</span>";
				}
				catch ( final NullPointerException e )
				{
					valueString = nameKey + "= " +
								  "<span class='var var-type'>{" + typeMarkup + "@" +
								  hashMarkup + "}</span>&nbsp;<span class='var var-value'>" + " size = null </span>";
				}
			}
			else
			{
				v = new LocalVariable( type, field.value );
				String value = field.value;
				if ( value != null )
				{
					String objectString = Formatter.htmlEscape( CFUtils.valueOf( value, field.hash ) );
					if ( objectString != null )
					{
						// When the rendered value does not already contain the type name, the type
						// and hash are shown before it; for example, a value string that holds its
						// own class name gets just "= value".
						if ( !objectString.contains( field.type ) )
						{
							// is the value string different to the type string?
							valueString = nameKey +
										  "<span class='var var-type'>{" + typeMarkup + "@" + hashMarkup + "}</span> = " +
										  "<span class='var var-value'>" + Formatter.jsEscape( objectString ) + "</span>";
						}
						else
						{
							valueString = nameKey + "= <span class='var var-value'>" + Formatter.jsEscape( objectString ) + "</span>";
						}
					}
					else
					{
						valueString = nameKey + "= <span class='var var-value'>null</span>";
					}
				}
				else
				{
					valueString = nameKey + "= <span class='var var-value'>null</span>";
				}
			}
		}
		else
		{
			// With no type, the raw value is escaped for JavaScript and then for HTML, the reverse
			// of the typed branch.
			if ( field.value != null )
			{
				v = new LocalVariable( "", field.value );
				valueString = nameKey + "= <span class='var var-value'>" + Formatter.htmlEscape( Formatter.jsEscape( field.value ) ) + "</span>";
			}
			else
			{
				valueString = nameKey + "= <span class='var var-value'>null</span>";
			}
		}

		// v stays null only when both type and value are null, so the tooltip comes from a null
		// variable in that case.
		String tooltip = ThreadPage.buildTooltip( v );
		TreeTableCell nameCell = new TreeTableCell( valueString );
		if ( tooltip != null )
		{
			nameCell.setTooltip( Formatter.jsEscape( tooltip ) );
		}

		// Escaping is turned off because valueString is already markup whose text parts were
		// escaped above.
		nameCell.setEscape( false );

		TreeTableNode node = new TreeTableNode( Collections.singletonList( nameCell ) );

		if ( isLocalVar )
		{
			node.setIcon( buildBundleResourceLink( "/icons/LocalVariable.gif" ), "Local Variable" );
		}
		else
		{
			node.setIcon( buildBundleResourceLink( "/icons/Field.gif" ), "Field" );
		}

		if ( ( ( field.fields != null && !field.fields.isEmpty() ) || ( field.array != null && !field.array.isEmpty() ) || ( field.map != null && !field.map.isEmpty() ) ||
			   ( field.collection != null && !field.collection.isEmpty() ) ) && parameters.containsKey( "view" ) )
		{
			String view = parameters.get( "view" );
			// The key appended to the path here uses "" for a null name, and each lazy request
			// adds one more "/key" level to urlPath.
			String compare = field.id + ( field.name == null ? "" : field.name ) + field.hash;
			node.setLazyUrl( Link.reactorCommand( PAGE_URL + "&view=" + view + "&path=" + urlPath + "/" + compare + "&offset=" + offset ) );
		}

		nodes.add( node );
	}

	private void addChildrenNodes( Collection nodes,
								   final String urlPath,
								   final int offset,
								   final TSVariable field )
	{
		addChildrenNodes( nodes, urlPath, offset, field, true );
	}

	/**
	 * Turns null into the literal "null" so callers can concatenate without null checks.
	 */
	private static String escapeMarkup( final Object value )
	{
		return value == null ? "null" : Formatter.htmlEscape( String.valueOf( value ) );
	}

	/**
	 * Builds the frames table for the snapshot's stack trace. The overridden data section also
	 * carries the active row, the row count, the whole trace as HTML and four action buttons.
	 * Previous is disabled at offset 0 and next at the last frame; for example, with 5 frames and
	 * offset 4 next is disabled.
	 */
	private TableSectionBuilder buildFrameSection( final int offset, final ThreadSnapshotFile ts ) throws IOException
	{
		final StackTraceElement[] stackTrace = ts.getStackTrace();
		TableSectionBuilder stackTraceSection = new TableSectionBuilder( new TableSection( "__code_trace", "Frames" )
		{
			@Override
			protected Map buildDataSection()
			{
				Map map = super.buildDataSection();

				map.put( "type", "scroll-table" );

				map.put( "activeRow", offset );
				map.put( "rowCount", stackTrace.length );
				map.put( "st", stackTraceToFormattedHtml( Arrays.asList( stackTrace ) ) );

				HashMap<String, String> viewTrace = new HashMap<>();
				viewTrace.put( "icon", "icon-external-link" );
				viewTrace.put( "className", "" );
				viewTrace.put( "tooltip", "View Stack Trace" );
				viewTrace.put( "func", "viewStackTrace" );
				viewTrace.put( "id", "viewStackTrace" );

				HashMap<String, String> scrollTO = new HashMap<>();
				scrollTO.put( "icon", "icon-bullseye" );
				scrollTO.put( "className", "" );
				scrollTO.put( "tooltip", "Scroll to selected" );
				scrollTO.put( "func", "scrollToActiveFrame" );
				scrollTO.put( "id", "scrollToFrameSelect" );

				HashMap<String, String> arrowUp = new HashMap<>();
				arrowUp.put( "icon", "icon-arrow-up" );
				arrowUp.put( "className", offset == 0 ? "disabled" : "" );
				arrowUp.put( "tooltip", "Previous Frame" );
				arrowUp.put( "func", "prevFrame" );
				arrowUp.put( "id", "prevFrameSelect" );

				HashMap<String, String> downArrow = new HashMap<>();
				downArrow.put( "icon", "icon-arrow-down" );
				downArrow.put( "className", offset == stackTrace.length - 1 ? "disabled" : "" );
				downArrow.put( "tooltip", "Next Frame" );
				downArrow.put( "func", "nextFrame" );
				downArrow.put( "id", "nextFrameSelect" );


				map.put( "actions", Arrays.asList( viewTrace, scrollTO, arrowUp, downArrow ) );
				return map;
			}
		} );
		stackTraceSection.setShowHeader( false );
		stackTraceSection.setClass( "frames" );
		stackTraceSection.setHeaders( new String[] { "" }, new double[] { 100D } );
		( stackTraceSection.getSection() ).setUseStripedStyle( false );

		// Rows are added after the section is built; buildDataSection runs later, when the page is
		// serialised.
		addToTable( stackTraceSection, ts, stackTrace, offset );

		return stackTraceSection;
	}

	/**
	 * Adds one row per frame, with the frame index as the row id; the row at frameOffset gets the
	 * "active" class. Each cell gets its line, class and whether variables were captured as
	 * attributes for the page script. Any IOException from hasVariables goes to the caller.
	 */
	private void addToTable( final TableSectionBuilder stackTraceSection, final ThreadSnapshotFile ts,
							 final StackTraceElement[] stackTrace, final int frameOffset ) throws IOException
	{
		int counter = -1;
		for ( StackTraceElement stackTraceElement : stackTrace )
		{
			counter++;
			final boolean hasAtts = ts.hasVariables( counter );
			final String frameCell = buildFrame( stackTraceElement, hasAtts );

			RowBuilder rowBuilder = stackTraceSection.addRow( String.valueOf( counter ) );
			rowBuilder.getRow().addRowClass( "frame-select" );

			if ( frameOffset == counter )
			{
				rowBuilder.getRow().addRowClass( "active" );
			}

			Cell cell = rowBuilder.addCell( frameCell );
			cell.setTitle( buildTitle( stackTraceElement, hasAtts ) );
			cell.addAttr( "decomp-line", String.valueOf( stackTraceElement.getLineNumber() ) );
			cell.addAttr( "decomp-class", stackTraceElement.getClassName() );
			cell.addAttr( "has-atts", String.valueOf( hasAtts ) );
		}
	}

	private String stackTraceToFormattedHtml( List<StackTraceElement> elements )
	{

		int decompileId = -1;
		int frameId = -1;
		final StringBuilder str = new StringBuilder();
		for ( final StackTraceElement element : elements )
		{

			frameId++;
			decompileId++;
			// A null element still advances both counters, so each link's index stays equal to the
			// element's position in the list.
			if ( element == null )
			{
				continue;
			}
			int ln = element.getLineNumber();
			String classname = element.getClassName();

			str.append( "<span class='traceClass'>" );
			str.append( "<a class='decompileLink' href='" ).append( Link.reactorCommand( "decompile", "&classname=" + classname + "&lineNo=" + ln ) )
			   .append( "&advanceModal=true&index=" ).append( decompileId ).append( "&filename=" ).append( element.getFileName() ).append( "'>" ).append( classname ).append(
					"</a>" );
			str.append( "</span>.<span class='traceMethod'>" );

			String methodName = element.getMethodName();
			methodName = Formatter.htmlEscape( methodName );
			str.append( "<a class='decompileLink' href='" ).append( Link.reactorCommand( "decompile",
																						 "&classname=" + classname + "&advanceModal=true&method=" + methodName + "&lineNo=" + ln ) )
			   .append( "&index=" ).append( decompileId ).append( "&filename=" ).append( element.getFileName() ).append( "'>" ).append( methodName ).append( "</a>" );

			str.append( "</span>" );


			if ( element.isNativeMethod() )
			{
				str.append( "(<span class='traceFile'>Native Method</span>)" );
			}
			else
			{
				str.append( "(" );
				String filename = element.getFileName();
				boolean addedLink = false;
				if ( filename != null && ln > 0 )
				{
					addedLink = true;

					// A non-null function name from JvmtiHelper adds the cf_filename and
					// cf_function_name parameters to the trigger link.
					String cfFunction = JvmtiHelper.getCFFunctionFromClassname( classname );

					str.append( "<a class='useHistory' href='" );
					str.append( Link.reactorCommand( "debugNewTrigger",
													 "&trigger=line" +
													 "&line_file=" +
													 filename +
													 "&line_no=" +
													 ln +
													 "&method_name=" +
													 classname +
													 "." +
													 methodName +
													 ( cfFunction != null ? "&cf_filename=" + filename + "&cf_function_name=" + cfFunction : "" ) ) );
					str.append( "'>" );
				}

				str.append( "<span class='traceFile'>" );
				if ( filename == null )
				{
					str.append( "Unknown Source" );
				}
				else
				{
					str.append( element.getFileName() );
				}

				str.append( "</span>" );

				if ( ln > 0 )
				{
					str.append( ":<span class='traceLine'>" ).append( ln ).append( "</span>" );
				}

				if ( addedLink )
				{
					str.append( "</a>" );
				}

				str.append( ")" );
			}
			str.append( "<br/>" );
		}
		return str.toString();
	}

	/**
	 * Builds the frame cell: an icon that depends on whether variables were captured, the escaped
	 * method name, then ":native", "(Unknown Source)" for line -1, or ":line", then the split
	 * class name.
	 */
	private String buildFrame( final StackTraceElement stackTraceElement, final boolean hasAtts )
	{
		StringBuilder str = new StringBuilder();

		if ( hasAtts )
		{
			str.append( "<span class=\"ts-icon\"><i class=\"icon-circle-blank\"></i></span>" );
		}
		else
		{
			str.append( "<span class=\"ts-icon\"><i class=\"icon-ellipsis-vertical\"></i></span>" );
		}

		str
				.append( "<span class='method traceMethod'>" )
				.append( Formatter.htmlEscape( stackTraceElement.getMethodName() ) )
				.append( "</span>" )
				.append( stackTraceElement.isNativeMethod() ? ":native"
						: stackTraceElement.getLineNumber() == -1 ? "(<span class=\"traceFile\">Unknown Source</span>)" : ":"
								+ stackTraceElement.getLineNumber() )
				.append( ", " )
				.append( reverseClassName( stackTraceElement.getClassName(), stackTraceElement.getFileName() ) );

		return str.toString();
	}

	/**
	 * Splits a name into a short label and its prefix in parentheses; for example, "com.acme.Foo"
	 * gives "Foo (com.acme)". A class name with no dot whose file ends in "cfm" or "cfc" uses the
	 * file path instead, so "/www/app/index.cfm" gives "index.cfm (/www/app)", with a backslash
	 * used as the separator when there is no slash.
	 */
	private String reverseClassName( final String className, final String fileName )
	{
		int i = className.lastIndexOf( '.' );
		if ( i == -1 && ( fileName.endsWith( "cfm" ) || fileName.endsWith( "cfc" ) ) )
		{
			int slashIndex = fileName.lastIndexOf( "/" );
			if ( slashIndex == -1 )
			{
				int backslashIndex = fileName.lastIndexOf( "\\" );
				if ( backslashIndex == -1 )
				{
					return "<span class='traceClass'>" + fileName + "</span>";
				}
				String substring = fileName.substring( backslashIndex + 1 );
				return "<span class='traceClass'>" + substring + "</span> (" + fileName.substring( 0, backslashIndex ) + ")";
			}
			String substring = fileName.substring( slashIndex + 1 );
			return "<span class='traceClass'>" + substring + "</span> (" + fileName.substring( 0, slashIndex ) + ")";
		}
		if ( i == -1 )
		{
			return "<span class='traceClass'>" + className + "</span>";
		}
		String substring = className.substring( i + 1 );
		return "<span class='traceClass'>" + substring + "</span> (" + className.substring( 0, i ) + ")";
	}

	/**
	 * Plain-text version of the frame label used as the cell title; it adds " - no variables
	 * captured" when the frame has none.
	 */
	private String buildTitle( final StackTraceElement stackTraceElement, final boolean hasAtts )
	{
		StringBuilder str = new StringBuilder();
		str
				.append( Formatter.htmlEscape( stackTraceElement.getMethodName() ) )
				.append( ":" )
				.append( stackTraceElement.isNativeMethod() ? "native"
						: stackTraceElement.getLineNumber() == -1 ? "(Unknown Source)" : stackTraceElement.getLineNumber() )
				.append( ", " )
				.append( classTooltip( stackTraceElement.getClassName(), stackTraceElement.getFileName() ) );
		if ( !hasAtts )
		{
			str.append( " - no variables captured" );
		}
		return str.toString();
	}

	/**
	 * Returns the file name in place of the class name only for a dotless class name whose file
	 * ends in "cfm" or "cfc".
	 */
	private String classTooltip( final String className, final String fileName )
	{
		int i = className.lastIndexOf( '.' );
		if ( i == -1 && ( fileName.endsWith( "cfm" ) || fileName.endsWith( "cfc" ) ) )
		{
			return fileName;
		}
		return className;
	}

	/**
	 * Creates the variables tree with one extra header action. The height is fixed at 290 and
	 * nodes are expandable; each variable becomes a root in the order given, which the caller has
	 * already sorted.
	 */
	private TreeTableSection buildVariablesTable( final int offset, final List<TreeTableCell> varColumns, final List<TSVariable> vars )
	{
		final TreeTableSection variablesTable = new TreeTableSection( "__var_treetable", "Variables", varColumns )
		{
			@Override
			protected Map getJsonObject()
			{
				Map jsonObject = super.getJsonObject();
				HashMap<String, String> action = new HashMap<>();
				action.put( "className", "jvmticfset" );
				action.put( "tooltip", "Frame variables" );
				action.put( "id", "jvmticfset_tree_btn" );
				jsonObject.put( "actions", Collections.singletonList( action ) );
				return jsonObject;
			}
		};
		variablesTable.setShowHeader( false );
		variablesTable.setClass( "var-table" );
		variablesTable.setHeight( 290 );
		variablesTable.setExpandable( true );
		if ( vars != null && !vars.isEmpty() )
		{
			for ( TSVariable ts : vars )
			{
				addChildrenNodes( variablesTable, "", offset, ts );
			}
		}
		return variablesTable;
	}

	/**
	 * Scans every loaded class for one whose getName equals name and returns the first hit, or
	 * null. With several class loaders, which class is returned depends on the order of
	 * getAllLoadedClasses.
	 */
	private Class< ? > getClassFromName( final String name ) throws IllegalArgumentException
	{
		if ( name == null )
		{
			throw new IllegalArgumentException( "Canonical name cannot be null" );
		}

		final Class< ? >[] allClasses = instrumentationProvider.getInstrumentation().getAllLoadedClasses();
		for ( final Class< ? > clazz : allClasses )
		{
			if ( name.equals( clazz.getName() ) )
			{
				return clazz;
			}
		}

		return null;
	}

	private EditorSection buildTopSection( final StackTraceElement stackTraceElement )
	{
		String content = null;
		final String stackClassName = stackTraceElement.getClassName();
		// The null check is needed because getClassFromName throws IllegalArgumentException for a
		// null name.
		final Class< ? > clazz = stackClassName == null ? null : getClassFromName( stackClassName );

		String filename = stackTraceElement.getFileName();
		if ( clazz != null )
		{
			// The class's recorded source file name takes the place of the frame's file name once
			// the class is found.
			filename = JvmtiApi.getSourceFileName( clazz );
		}
		int lineNo = stackTraceElement.getLineNumber();

		int mappedLineNo = -1;
		String mappedFilename = null;
		if ( filename != null && stackClassName != null )
		{
			if ( filename.endsWith( "_jsp.java" ) && clazz != null )
			{
				String classSourceDebug = JvmtiApi.getSourceDebugExtension( clazz );
				if ( classSourceDebug != null && !classSourceDebug.isEmpty() )
				{
					SourceMapParser parser = new SourceMapParser( classSourceDebug );
					try
					{
						SourceMap sMap = parser.parse();

						// The lookup translates the generated line to the line in the original
						// file; both are used only if the source loads, as the branch further down
						// shows.
						SourceMapLookup lookup = sMap.lookup( lineNo );
						if ( lookup != null )
						{
							mappedFilename = lookup.getFilename();
							mappedLineNo = lookup.getLineNumber();
						}
					}
					catch ( Exception e )
					{
						Log.logWarning( "Failed to parse SourceDebugExtension for " + clazz, e );
					}
				}
			}

			// The file name is tried in order: the mapped file, then FRLuceeSourceMapParser's full
			// name, then the plain file name.
			String sourceFileName = mappedFilename;

			if ( sourceFileName == null )
			{
				sourceFileName = FRLuceeSourceMapParser.parseFullFileNameFromClass( clazz );
			}
			if ( sourceFileName == null )
			{
				sourceFileName = filename;
			}
			
			content = sources.loadFile( stackClassName, sourceFileName );
		}

		String fileType = "";
		if ( filename != null )
		{
			fileType = ThreadPage.filenameToEditorType( filename );
		}

		Map< Integer, Integer > decompiledToSrcLine = null;
		Map< Integer, Integer > srcToLineDecompiledLine = null;

		final boolean isNative = stackTraceElement.isNativeMethod();

		boolean errorContent = false;

		if ( content == null )
		{
			if ( !DECOMPILE_ENABLED )
			{
				// Decompilation has been disabled
				content =
				"/**\n" +
				"* Decompilation has been disabled by your administrator.\n" +
				"**/\n";
				fileType = "java";
				errorContent = true;
			}
			else if ( requestHeaders.get( "__fusionreactor_external" ) == Boolean.TRUE && !DECOMPILE_EXTERNAL_ENABLED )
			{
				content =
				"/**\n" +
				"* Decompilation has not been enabled over the external web server.\n" +
				"* Please contact your administrator.\n" +
				"**/\n";
				fileType = "java";
				errorContent = true;
			}
			// Attempt to decompile it
			else if ( !decompiler.isAvailable() )
			{
				// client on a pre-java-7 VM
				content =
				"/**\n" +
				"* Decompilation requires Java 7 or higher\n" +
				"**/\n";
				fileType = "java";
				errorContent = true;
			}
			else if ( clazz == null )
			{
				content =
				"/**\n" +
				"* Could not decompile " +
				stackClassName +
				"\n" +
				"**/\n";
				fileType = "java";
				errorContent = true;
			}
			else if ( !decompiler.canDecompile( clazz ) )
			{
				content =
				"/**\n" +
				"* Decompilation is not supported on " +
				stackClassName +
				"\n" +
				"**/\n";
				fileType = "java";
				errorContent = true;
			}
			else
			{
				try
				{
					DecompilationResult res = decompiler.decompile( clazz );
					content = res.getText();
					fileType = "java";

					// The two mappings tie generated lines to original lines; they drive the
					// gutter numbers and the line mapping below.
					decompiledToSrcLine = res.getDecompiledToSourceLineNumbers();
					srcToLineDecompiledLine = res.getSourceToDecompiledLineNumbers();
				}
				catch ( IOException e )
				{
					// If this fails, content stays null and the editor shows "Source code is
					// unavailable" without a highlighted line.
					Log.logWarning( "Failed to decompile " + stackClassName, e );
				}
			}
		}
		else if ( mappedFilename != null )
		{
			// The source-map result is used only when the original file was loaded, so line and
			// title then refer to that file.
			lineNo = mappedLineNo;
			filename = mappedFilename;
		}

		// The title is "file:line", "file(Native Method)" or "file (Unknown Source)" for line -1;
		// with no resolved file name, only the frame's file name is shown.
		EditorSection editorSection = new EditorSection( "__var_source",
														 filename == null ? stackTraceElement.getFileName()
																 : filename +
																   ( isNative ? "(Native Method)"
																		   : lineNo == -1 ? " (Unknown Source)" : ":" + lineNo ),
														 content == null ? "/**\n" +
																		   "* Source code is unavailable.\n" +
																		   "**/\n" : content,
														 fileType == null ? "java" : fileType )
		{
			@Override
			protected Map getJsonObject()
			{
				Map jsonObject = super.getJsonObject();
				Map<String, String> scrollToView = new HashMap<>();
				scrollToView.put( "icon", "icon-bullseye" );
				scrollToView.put( "className", "" );
				scrollToView.put( "tooltip", "Scroll To Line" );
				scrollToView.put( "func", "scrollToEditorLine" );
				scrollToView.put( "id", "scrollToEditorLine" );

				Map<String, String> resetPanels = new HashMap<>();
				resetPanels.put( "icon", "icon-list-alt" );
				resetPanels.put( "className", "" );
				resetPanels.put( "tooltip", "Reset Layout" );
				resetPanels.put( "func", "resetDebugPanels" );
				resetPanels.put( "id", "resetPanels" );

				List<Map<String, String>> panelbtnheaders = new ArrayList<>();

				panelbtnheaders.add( scrollToView );
				panelbtnheaders.add( resetPanels );

				jsonObject.put( "actions", panelbtnheaders );
				return jsonObject;
			}
		};
		editorSection.setShowHeader( false );
		editorSection.setReadOnly( true );
		editorSection.setMinLines( null );
		editorSection.setMaxLines( null );
		editorSection.setHighlightActiveLine( false );
		editorSection.setHighlightGutterLine( false );

		if ( decompiledToSrcLine != null )
		{
			// The gutter then shows original line numbers beside the generated lines.
			editorSection.setGutterValues( decompiledToSrcLine );
		}

		// A click in the gutter posts the file name to the breakpoint-toggle command.
		editorSection.setGutterClickFunction( "toggle_breakpoint" );
		Map< String, Object > clickData = new HashMap< String, Object >();
		clickData.put( "filename", filename );
		clickData.put( "url", "?p=debugToggleBreakpoint" );
		editorSection.setGutterClickData( clickData );

		if ( content != null && !errorContent )
		{
			if ( srcToLineDecompiledLine != null && lineNo > 0 )
			{
				// Need to map source to decompiled here
				int sourceLine = lineNo;
				Integer mapped = srcToLineDecompiledLine.get( sourceLine );
				while ( mapped == null && sourceLine != 0 )
				{
					mapped = srcToLineDecompiledLine.get( --sourceLine );
				}
				if ( mapped != null )
				{
					if ( sourceLine == lineNo )
					{
						lineNo = mapped;
					}
					else
					{
						// A bp is not at the actual bp location so don't colour the populated line
						lineNo = -1;
					}
					editorSection.setScrollToLine( mapped );
				}
				else
				{
					// Don't map at all
					lineNo = -1;
				}
			}
			else
			{
				// The line number matches the source
				editorSection.setScrollToLine( lineNo );
			}

			// Holds a line-number-to-enabled map for the breakpoints registered on this file.
			Map< Integer, Boolean > lineNumbers = new HashMap< Integer, Boolean >();

			try
			{
				lineNumbers.putAll( getLineNumbersForFilename( filename ) );
			}
			catch ( InvalidSyntaxException e )
			{
				Log.logDebug( "", e );
			}

			if ( filename == null || !filename.equals( filename ) )
			{
				try
				{
					lineNumbers.putAll( getLineNumbersForFilename( filename ) );
				}
				catch ( InvalidSyntaxException e )
				{
					Log.logDebug( "", e );
				}
			}

			boolean lineSet = false;
			for ( Map.Entry< Integer, Boolean > bpLineNumberEntry : lineNumbers.entrySet() )
			{
				int bpLineNumber = bpLineNumberEntry.getKey();
				boolean enabled = bpLineNumberEntry.getValue();

				// With generated text, breakpoints on lines that have no mapping are skipped, and
				// the rest move to their generated line.
				if ( srcToLineDecompiledLine != null )
				{
					Integer mapped = srcToLineDecompiledLine.get( bpLineNumber );
					if ( mapped == null )
					{
						continue;
					}
					bpLineNumber = mapped;
				}

				// A breakpoint on the frame's own line gets a "current" style and a green mark;
				// others are red when enabled and gray when disabled.
				if ( bpLineNumber == lineNo )
				{
					if ( enabled )
					{
						editorSection.addBreakpoint( new Breakpoint( bpLineNumber - 1, "bp-current" ) );

						editorSection.addMarker( new Marker( bpLineNumber - 1, 0, bpLineNumber - 1, 999, "bp-mark-green", true, true ) );
						lineSet = true;
					}
					else
					{
						editorSection.addBreakpoint( new Breakpoint( bpLineNumber - 1, "bp-current-disabled" ) );
						editorSection.addMarker( new Marker( bpLineNumber - 1, 0, bpLineNumber - 1, 999, "bp-mark-green", true, true ) );
						lineSet = true;
					}
				}
				else
				{
					editorSection.addBreakpoint( new Breakpoint( bpLineNumber - 1, enabled ? "bp-active" : "bp-disabled" ) );
					editorSection.addMarker( new Marker( bpLineNumber - 1, 0, bpLineNumber - 1, 999, enabled ? "bp-mark-red" : "bp-mark-gray", true, true ) );
				}

			}
			// If no breakpoint sits on the frame line, that line still gets the current-position
			// mark, as long as it was not reset to -1 above.
			if ( !lineSet && lineNo != -1 )
			{
				editorSection.addBreakpoint( new Breakpoint( lineNo - 1, "pc-current" ) );
				editorSection.addMarker( new Marker( lineNo - 1, 0, lineNo - 1, 999, "bp-mark-green", true, true ) );
			}
		}

		return editorSection;
	}

	/**
	 * Looks up breakpoint registrations whose service property "filename" matches, then keeps only
	 * line triggers whose file name is equal to the given one. The result maps each line number to
	 * whether the breakpoint is enabled; if two triggers share a line, the one visited last wins.
	 */
	public Map< Integer, Boolean > getLineNumbersForFilename( final String filename ) throws InvalidSyntaxException
	{
		// The file name is put into the LDAP-style filter unescaped, so characters such as
		// parentheses can make the filter invalid and throw InvalidSyntaxException.
		final ServiceReference[] refs = context.getBundleContext().getServiceReferences( IBreakpointRegistration.class.getName(), "(filename=" + filename + ")" );
		final Map< Integer, Boolean > lineNumbers = new HashMap< Integer, Boolean >();

		if ( refs != null )
		{
			for ( ServiceReference ref : refs )
			{
				IBreakpointRegistration bpReg = ( IBreakpointRegistration ) context.getBundleContext().getService( ref );
				if ( bpReg != null )
				{
					final ITrigger trigger = bpReg.getTrigger();
					if ( trigger instanceof LineTrigger )
					{
						LineTrigger line = ( LineTrigger ) trigger;
						if ( line.getFilename().equals( filename ) )
						{
							lineNumbers.put( line.getLineNumber(), bpReg.isEnabled() );
						}
					}
				}
			}
		}

		return lineNumbers;
	}

	/**
	 * Joins the "value" of each entry in source.args.array, one per line. Any missing key, wrong
	 * type or read failure is caught and logged, and an empty or blank result becomes "Log Message
	 * Unavailable.".
	 */
	String getLogMessage( final ThreadSnapshotFile threadSnapshot )
	{
		StringBuilder logMessage = null;
		try
		{
			final Map source = threadSnapshot.getSource();
			final Map args = ( Map ) source.get( "args" );
			final List array = ( List ) args.get( "array" );
			for ( Object argument : array )
			{
				final Map entry = ( Map ) argument;
				logMessage = ( logMessage == null ? new StringBuilder() : logMessage ).append( entry.get( "value" ) ).append( "\n" );
			}
		}
		catch ( final Throwable t )
		{
			Log.logError( "Failed to parse log message.", t );
		}

		if ( logMessage == null || logMessage.toString().trim().isEmpty() )
		{
			return "Log Message Unavailable.";
		}
		else
		{
			return logMessage.toString();
		}
	}

	protected String getPageUrlId()
	{
		return PAGE_URL;
	}

	protected void bindHistory( final IThreadSnapshotHistory history )
	{
		this.history = history;
	}

	/**
	 * Clears the field only if it still holds the service being unbound, so a late unbind after a
	 * rebind keeps the new service; the other unbind methods follow the same rule.
	 */
	protected void unbindHistory( final IThreadSnapshotHistory history )
	{
		if ( this.history == history )
		{
			this.history = null;
		}
	}

	protected void bindInstrumentationProvider( final IInstrumentationProvider instrumentationProvider )
	{
		this.instrumentationProvider = instrumentationProvider;
	}

	protected void unbindInstrumentationProvider( final IInstrumentationProvider provider )
	{
		if ( instrumentationProvider == provider )
		{
			instrumentationProvider = null;
		}
	}

	protected void bindSources( final ISourceInventory sources )
	{
		this.sources = sources;
	}

	protected void unbindSources( final ISourceInventory inventory )
	{
		if ( sources == inventory )
		{
			sources = null;
		}
	}

	protected void bindDecompiler( final IDecompiler decompiler )
	{
		this.decompiler = decompiler;
	}

	protected void unbindDecompiler( final IDecompiler decompiler )
	{
		if ( this.decompiler == decompiler )
		{
			this.decompiler = null;
		}
	}
}

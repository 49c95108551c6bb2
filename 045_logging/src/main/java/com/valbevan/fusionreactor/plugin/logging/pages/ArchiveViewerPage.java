/*
 * Serves the archive viewer page, which answers three kinds of request chosen by URL parameters.
 * With download set it streams one entry out of an archive's zip file; with uuid and file it
 * parses one log and returns a page holding a text, graph or spreadsheet section; otherwise it
 * lists the archives for a date with their log names. Archives come from the archiver, log names
 * from the loader and log content from the parser, all three injected as mandatory references.
 * Replies other than downloads are pages built by autoBuild and sent as JSON, and failures become
 * JSON error responses.
 */
package com.valbevan.fusionreactor.plugin.logging.pages;

import com.valbevan.fusionreactor.capi.archiver.ArchiveException;
import com.valbevan.fusionreactor.capi.archiver.IArchive;
import com.valbevan.fusionreactor.capi.archiver.IArchiver;
import com.valbevan.fusionreactor.plugin.logging.json.SerializableArchive;
import com.valbevan.fusionreactor.plugin.logging.parser.GraphParseResult;
import com.valbevan.fusionreactor.plugin.logging.parser.IArchiveParser;
import com.valbevan.fusionreactor.plugin.logging.parser.ParseResult;
import com.valbevan.fusionreactor.plugin.logging.parser.SpreadSheetParseResult;
import com.valbevan.fusionreactor.plugin.logging.parser.TextParseResult;
import com.valbevan.fusionreactor.plugin.logging.parser.exception.ArchiveLoadingException;
import com.valbevan.fusionreactor.plugin.logging.parser.exception.ArchiveParsingException;
import com.valbevan.fusionreactor.plugin.logging.parser.loader.IArchiveLoader;
import com.valbevan.fusionreactor.plugin.logging.renderer.ArchiveRenderer;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.template.sections.file.FileSection;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSection;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * A page that loads archives for viewing. This first call will load the
 * available archives, each of which can be loaded the display the archive.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class ArchiveViewerPage extends PageContributorImpl {

   private static final String PAGE_ID = "archiveViewer";
   private static final String PAGE_TITLE = "Archive Viewer";
   private static final String PAGE_JS_SRC = "/js/logHistoryView.js";
   private static final String PAGE_CSS_SRC = "/css/logViewer.css";
   private static final String UUID_URL_PARAM = "uuid";
   private static final String FILE_URL_PARAM = "file";
   private static final String DATE_SEARCH_URL_PARAM = "date";
   private static final String TYPE_PARAM = "type";
   private static final String DOWNLOAD_PARAM = "download";
   private static final String DATE_CREATED_URL_PARAM = "dateCreated";

   @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
   protected IArchiveParser archiveParser;

   @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
   protected IArchiveLoader archiveLoader;

   @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
   protected IArchiver archiver;

   /**
    * Request parameters come from the inherited parameters map, and a missing one is null. The
    * branches are checked in order, so download wins even when uuid and file are also present.
    */
   protected void doCommand() {
      String uuid = parameters.get(UUID_URL_PARAM);
      String file = parameters.get(FILE_URL_PARAM);

      String date = parameters.get(DATE_SEARCH_URL_PARAM);
      String dateCreated = parameters.get(DATE_CREATED_URL_PARAM);

      String download = parameters.get(DOWNLOAD_PARAM);
      if (download != null) {
         // The download value is passed on as the response's MIME type.
         serve(date, dateCreated, uuid, file, download);
         return;
      }

      String type = parameters.get(TYPE_PARAM);

      if (uuid != null && file != null) {
         try {
            // getArchive may return null here; getPage then answers "Could not find archive"
            // instead of throwing.
            IArchive archive = getArchive(date, dateCreated, uuid);
            setPageString(getPage(archive, file, IArchiveParser.ParseType.getValue(type)));
         } catch (ArchiveLoadingException e) {
            setPageString(ResponsePage.errorResponse(e.getMessage()).toJSONString());
         } catch (ArchiveException e) {
            setPageString(ResponsePage.errorResponse("Could not find Archive").toJSONString());
         }
      } else {
         if (date == null) {
            // Without a date the listing defaults to today's archives, formatted by PageUtils in
            // the archiver's year-month-day pattern.
            date = PageUtils.archiverDateFormat(new Date());
         }
         try {
            setPageString(getResponse(archiver.getAll(date)));
         } catch (Exception e) {
            setPageString(
                  ResponsePage.errorResponse("A fatal issue with the Archiver has occurred.").toJSONString());
         }
      }
   }

   /**
    * Looks the archive up by name under date first and, only if nothing is found and dateCreated
    * was sent, under dateCreated; the result may still be null. For example, uuid U missing under
    * date X but present under dateCreated Y returns the Y match.
    */
   private IArchive getArchive(String date, String dateCreated, String uuid) throws ArchiveException {
      IArchive archive = archiver.getByArchivedName(date, uuid);
      if (archive == null && dateCreated != null) {
         archive = archiver.getByArchivedName(dateCreated, uuid);
      }
      return archive;
   }

   /**
    * Picks the first zip entry whose name contains file as a substring, so "app.log" matches
    * "logs/app.log" but also any earlier entry such as "app.log.1"; the order is the zip's own. A
    * null archive throws a NullPointerException inside the try, which is caught like any other
    * failure and becomes "Could not download file".
    */
   private void serve(String date, String dateCreated, String uuid, String file, String mime) {
      ZipFile zipFile = null;
      try {
         File archiveFile = getArchive(date, dateCreated, uuid).getArchive();
         zipFile = new ZipFile(archiveFile);
         ZipEntry entry = null;
         Enumeration<? extends ZipEntry> entries = zipFile.entries();
         while (entries.hasMoreElements()) {
            ZipEntry candidate = entries.nextElement();
            if (candidate.getName().contains(file)) {
               entry = candidate;
               break;
            }
         }

         if (entry != null) {
            // The zip file is closed with the entry's stream, once the response has been sent.
            final ZipFile zip = zipFile;
            // The wrapper's close closes the entry stream first and the zip file in the finally,
            // so the zip is released even if the stream close fails.
            setServeResponse(file, mime, new FilterInputStream(zipFile.getInputStream(entry)) {
               @Override
               public void close() throws IOException {
                  try {
                     super.close();
                  } finally {
                     zip.close();
                  }
               }
            }, entry.getSize());
         } else {
            // With no matching entry the zip is released at once, since no stream will own it.
            zipFile.close();
         }
      } catch (Throwable t) {
         // This covers failures after the zip was opened; a close error is dropped so that the
         // error response still gets set.
         if (zipFile != null) {
            try {
               zipFile.close();
            } catch (IOException ignored) {
            }
         }
         setPageString(ResponsePage.errorResponse("Could not download file").toJSONString());
      }
   }

   /**
    * The headers describe the whole entry as one range; for len 100 the range is "0-99/100". The
    * file parameter is quoted as the download's file name.
    */
   private void setServeResponse(String file, String mime, InputStream in, long len) {
      responseHeaders.put("Content-Disposition", "attachment; filename=\"" + file + "\"");
      responseHeaders.put("Content-length", "" + len);
      responseHeaders.put("Content-range", "0-" + (len - 1) + "/" + len);
      setResponseContent(in, mime, "200 OK");
   }

   /**
    * Parses logFile from archive in the requested form and wraps the result in a section chosen by
    * the result's own type. The other types the log can be shown as travel with it so the client
    * can offer them. Text and graph sections also carry the archive and all its log names, while
    * the spreadsheet section carries only columns and rows.
    */
   private String getPage(IArchive archive, String logFile, IArchiveParser.ParseType parseType) throws
         ArchiveLoadingException {
      if (archive == null) {
         return ResponsePage.errorResponse("Could not find archive").toJSONString();
      }
      ParseResult pr;
      try {
         pr = archiveParser.parse(logFile, archive, parseType);
      } catch (ArchiveParsingException e) {
         return ResponsePage.errorResponse(e.getMessage()).toJSONString();
      } catch (NullPointerException e) {
         return ResponsePage.errorResponse("Log file is missing").toJSONString();
      }
      String name = pr.getLogName();

      Set<IArchiveParser.ParseType> possible = archiveParser.getPossibleTypes(pr.getContext());
      Section section = null;
      switch (pr.getType()) {
         case TEXT:
            String data = ((TextParseResult) pr).getData();
            FileSection fileSection = new FileSection("fileSection" + name, name, data);
            // The section id joins "fileSection" with the log name, e.g. "fileSectionapp.log".
            section = PageUtils
                  .inject(fileSection, pr.isTruncated(), archive, archiveLoader.getLogFileNames(archive), possible);
            break;
         case GRAPH:
            GraphSection graphSection = ArchiveRenderer.createSection(name, (GraphParseResult) pr);
            section = PageUtils
                  .inject(graphSection, pr.isTruncated(), archive, archiveLoader.getLogFileNames(archive), possible);
            break;
         case SPREADSHEET:
            // Raw cast: the rows are taken as String arrays, which PageUtils.injectSpreadSheet
            // turns into lists when serialized.
            Collection<String[]> spreadSheetLines = (Collection) ((SpreadSheetParseResult) pr).getData();
            section = PageUtils.injectSpreadSheet(pr.getContext().getColumns(), pr.isTruncated(), spreadSheetLines, possible);
            break;
      }
      return autoBuild(section).toJSONString();
   }

   /**
    * Collects the log file names of each archive, then serializes the archives into a listing
    * section. A loader IOException propagates to the catch in doCommand.
    */
   private String getResponse(List<IArchive> archives) throws IOException {
      Map<IArchive, Collection<String>> logsPerArchive = new HashMap<>();
      for (IArchive archive : archives) {
         logsPerArchive.put(archive, archiveLoader.getLogFileNames(archive));
      }
      Section section = PageUtils.inject(SerializableArchive.toSerializable(logsPerArchive));
      section.setShowHeader(false);
      return autoBuild(section).toJSONString();
   }

   /**
    * Builds the page shell shared by all responses. It adds the viewer script and stylesheet from
    * the bundle and a row of top buttons, each naming the client-side function its event calls. It
    * then adds a set-home-page button and finally the given section with its header hidden.
    */
   private PageBuilder autoBuild(Section section) {
      PageBuilder pg = new PageBuilder(PAGE_ID, PAGE_TITLE);
      pg.addJsSource(buildBundleResourceLink(PAGE_JS_SRC));
      pg.addCssSource(buildBundleResourceLink(PAGE_CSS_SRC));

      ButtonControl recentButton = new ButtonControl("recent_button", "Today", "");
      recentButton.setEventFunction("moveToMostRecentLog");
      pg.addTopControl(recentButton);

      ButtonControl compareButton = new ButtonControl("compare_button", "Compare Selected", "");
      compareButton.setEventFunction("compareSelectedCharts");
      pg.addTopControl(compareButton);

      ButtonControl resetViewButton = new ButtonControl("resetView_button", "Reset Selected", "");
      resetViewButton.setEventFunction("resetView");
      pg.addTopControl(resetViewButton);

      ButtonControl syncTooltipButton = new ButtonControl("syn_tooltip_control", "Sync Tooltips", "");
      syncTooltipButton.setEventFunction("syncTooltip");
      pg.addTopControl(syncTooltipButton);

      ButtonControl viewMenuButton = new ButtonControl("view_as", "View", "");
      viewMenuButton.setEventFunction("viewAs");
      pg.addTopControl(viewMenuButton);

      ButtonControl exportButton = new ButtonControl("export_button", "Export", "");
      exportButton.setEventFunction("exportAllCharts");
      pg.addTopControl(exportButton);

      ButtonControl displayAvgButton = new ButtonControl("graph_averages_button", "Display Average", "");
      displayAvgButton.setEventFunction("toggleGraphAveraging");
      pg.addTopControl(displayAvgButton);

      pg.addSetHomePageButton();
      section.setShowHeader(false);
      pg.addSection(section);

      return pg;
   }

   /** {@inheritDoc} */
   @Override protected String getPageUrlId() {
      return PAGE_ID;
   }

   protected void bindArchiveParser(IArchiveParser archiveParser) {
      this.archiveParser = archiveParser;
   }

   /**
    * Unbind clears the field only when the departing service is the one held, so a replacement
    * bound before the old one is unbound is kept.
    */
   protected void unbindArchiveParser(IArchiveParser parser) {
      if (archiveParser == parser) {
         archiveParser = null;
      }
   }

   protected void bindArchiveLoader(IArchiveLoader archiveLoader) {
      this.archiveLoader = archiveLoader;
   }

   /**
    * Same identity check as unbindArchiveParser.
    */
   protected void unbindArchiveLoader(IArchiveLoader loader) {
      if (archiveLoader == loader) {
         archiveLoader = null;
      }
   }

   protected void bindArchiver(IArchiver archiver) {
      this.archiver = archiver;
   }

   /**
    * Same identity check as unbindArchiveParser.
    */
   protected void unbindArchiver(IArchiver archiver) {
      if (this.archiver == archiver) {
         this.archiver = null;
      }
   }
}

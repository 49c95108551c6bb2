/*
 * Builds the sections that carry archive viewer data to the client. Each builder returns an
 * anonymous Section whose toJSONString takes the section's base JSON object, adds a map of view
 * data under the key "data" and serializes the whole. The graph and file variants hold one parsed
 * log with its archive, a truncated flag and the alternative view types; the list variant holds
 * archive summaries; the spreadsheet variant holds columns and rows. It also formats dates for
 * archiver lookups.
 */
package com.valbevan.fusionreactor.plugin.logging.pages;

import com.valbevan.fusionreactor.capi.archiver.IArchive;
import com.valbevan.fusionreactor.j2ee.core.FastDateFormat;
import com.valbevan.fusionreactor.plugin.logging.json.SerializableArchive;
import com.valbevan.fusionreactor.plugin.logging.parser.IArchiveParser;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.template.sections.file.FileSection;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility functions for the log viewer pages
 */
class PageUtils {

   private static final String DATA_ROOT = "data";
   private static final String ARCHIVER_DATE_PATTERN = "yyyy-MM-dd";
   private static final FastDateFormat FDF = FastDateFormat.getInstance(ARCHIVER_DATE_PATTERN);

   private PageUtils() {
   }

   public static Section inject(GraphSection graphSection, boolean truncated, IArchive archive,
         Collection<String> logFiles, Set<IArchiveParser.ParseType> possible) {
      // Nothing is serialized until toJSONString runs, so the map and the SerializableArchive are
      // rebuilt from the captured arguments on every call.
      return new Section("archive-view-data", "archiveData", "Archive Viewer") {
         @Override
         public String toJSONString() {
            Map root = getJsonObject();

            Map<String, Object> map = new HashMap<>();
            map.put("graph", graphSection);
            map.put("archive", new SerializableArchive(archive, logFiles));
            map.put("truncated", truncated);
            // The set of possible types is copied to a list for serialization, in the set's
            // iteration order.
            map.put("alternative", new ArrayList<>(possible));
            root.put(DATA_ROOT, map);
            return SerializeJson.serialize(root).toString();
         }
      };
   }

   /**
    * Same layout as the graph variant, with the log content under "file" instead of "graph".
    */
   public static Section inject(FileSection fileSection, boolean truncated, IArchive archive,
         Collection<String> logFiles, Set<IArchiveParser.ParseType> possible) {
      return new Section("archive-view-data", "archiveData", "Archive Viewer") {
         @Override
         public String toJSONString() {
            Map root = getJsonObject();

            Map<String, Object> map = new HashMap<>();
            map.put("file", fileSection);
            map.put("archive", new SerializableArchive(archive, logFiles));
            map.put("truncated", truncated);
            map.put("alternative", new ArrayList<>(possible));
            root.put(DATA_ROOT, map);
            return SerializeJson.serialize(root).toString();
         }
      };
   }

   public static Section inject(final List<SerializableArchive> serializableArchives) {
      return new Section("archive-response-data", "archiveData", "Archive Viewer") {
         @Override
         public String toJSONString() {
            Map root = getJsonObject();

            Map<String, Object> map = new HashMap<>();

            // The archive list is serialized before it is put in the map.
            map.put("archives", SerializeJson.serialize(serializableArchives));

            root.put(DATA_ROOT, map);
            return SerializeJson.serialize(root).toString();
         }
      };
   }

   /**
    * Rows arrive as String arrays and are wrapped, without copying, as fixed-size lists by
    * Arrays.asList each time the section is serialized.
    */
   public static Section injectSpreadSheet(List<String> columns, boolean truncated, Collection<String[]> mappedLines,
         Set<IArchiveParser.ParseType> possible) {
      return new Section("archive-response-data", "archiveData", "Archive Viewer") {
         @Override
         public String toJSONString() {
            List<List<String>> remappedLines = new ArrayList<>();
            for (String[] line : mappedLines) {
               remappedLines.add(Arrays.asList(line));
            }

            Map root = getJsonObject();
            Map<String, Object> map = new HashMap<>();
            map.put("columns", SerializeJson.serialize(columns));
            map.put("mappedLines", SerializeJson.serialize(remappedLines));
            map.put("truncated", truncated);
            map.put("alternative", new ArrayList<>(possible));
            root.put(DATA_ROOT, map);
            return SerializeJson.serialize(root).toString();
         }
      };
   }

   /**
    * Formats with the year-month-day pattern (a four-digit year and a two-digit month and day
    * joined by hyphens), as used to key archiver lookups.
    */
   public static String archiverDateFormat(Date date) {
      return FDF.format(date);
   }
}

package com.valbevan.fusionreactor.plugin.logging.parser;

import com.valbevan.fusionreactor.capi.archiver.IArchive;
import com.valbevan.fusionreactor.osgi.IJsonSerializer;
import com.valbevan.fusionreactor.osgi.SerializationException;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.logging.parser.exception.ArchiveLoadingException;
import com.valbevan.fusionreactor.plugin.logging.parser.exception.ArchiveParsingException;
import com.valbevan.fusionreactor.plugin.logging.parser.loader.ArchiveContext;
import com.valbevan.fusionreactor.plugin.logging.parser.loader.IArchiveLoader;
import com.valbevan.fusionreactor.plugin.logging.renderer.data.LogContext;
import com.valbevan.fusionreactor.plugin.logging.renderer.data.LogContextWrapper;
import com.valbevan.fusionreactor.plugin.logging.renderer.data.LogGraph;
import com.valbevan.fusionreactor.plugin.logging.renderer.data.LogMemoryLimits;
import com.valbevan.fusionreactor.plugin.logging.renderer.data.LogSeries;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

/**
 * OSGi component that parses one archived log file into text, graph points or spreadsheet rows,
 * using grammar contexts loaded once from a JSON resource at activation.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IArchiveParser.class)
public class ArchiveParser implements IArchiveParser {

	private static final String SRC = "/log_dashboards.json";

	private static final int MAX_COL_CHARS = 128;

	private static final int DEFAULT_PARSE_LINE_LIM = 20000;

	/**
	 * Replaces the last kept character of an over-long column, so a truncated value keeps exactly
	 * the limit's length.
	 */
	private static final char TRUNCATION_COL_INDICATOR = '\uFFFD';

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IJsonSerializer jsonSerializer;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected LogService log;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IArchiveLoader archiveLoader;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IConfiguration configuration;

	/**
	 * Immutable list for grammar
	 */
	private List<LogContext> grammarContexts = new ArrayList<LogContext>();

	/**
	 * Graph lines are split on runs of whitespace, so several spaces or tabs count as one
	 * separator.
	 */
	private Pattern spreadSheetPattern = Pattern.compile("\\s+");

	//Dealing with multiple threads
	private volatile boolean lineLimitHit = false;

	/**
	 * Iterates through the base file at a line by line level. Empty lines are skipped.
	 *
	 * @param context the current Archive context
	 * @param callback the callback for acting on the lines.
	 * @param lineLimit the ceiling on the number of lines
	 * @return true if the line limit was reached before the end of the file
	 * @throws ArchiveLoadingException
	 * @throws ArchiveParsingException
	 */
	private static boolean runCallback(final ArchiveContext context, final ILineReaderCallback callback, final int lineLimit)
			throws ArchiveLoadingException, ArchiveParsingException {
		// The stream comes from the loader; a null stream is reported as a missing file rather
		// than an empty one.
		final InputStream in = context.getInputStream();
		if (in == null) {
			throw new ArchiveLoadingException("File does not exist");
		}
		try {
			final BufferedReader br = new BufferedReader(new InputStreamReader(in));
			int lineNumber = 0;
			String line;
			while ((line = br.readLine()) != null) {
				// Checked before the next non-empty line is handed over, so exactly lineLimit
				// lines are delivered and true means at least one more line existed.
				if (lineNumber >= lineLimit) {
					return true;
				}
				// Empty lines neither reach the callback nor count towards the limit, so
				// lineNumber is the index among non-empty lines only.
				if (!line.isEmpty()) {
					callback.onLineRead(lineNumber++, line);
				}
			}
			// A file made only of empty lines is treated the same as a zero-length file and fails
			// parsing.
			if (lineNumber == 0) {
				throw new ArchiveParsingException(context.getCurrent() + " is empty");
			}
			return false;
		} catch (final IOException e) {
			// The IOException is not kept as a cause; only the current path appears in the
			// message.
			throw new ArchiveLoadingException("An error occurred reading lines from " + context.getCurrent());
		}
	}

	@Activate
	protected void activate(final ComponentContext context) throws IOException, SerializationException {
		// Without the resource, grammarContexts stays an empty list and every lookup later logs an
		// error.
		final URL resource = getClass().getResource(SRC);
		if (resource == null) {
			log(LogService.LOG_ERROR, "Could not find grammar contexts.", null);
		} else {
			final LogContextWrapper input = jsonSerializer.deserialize(resource.openStream(),
					IJsonSerializer.Type.Json, LogContextWrapper.class);
			// Wrapped unmodifiable so callers of findContext cannot change the shared grammar.
			grammarContexts = Collections.unmodifiableList(input.getContexts());
		}
	}

	@Override
	public synchronized ParseResult<?> parse(final String path, final IArchive archive, ParseType type)
			throws ArchiveParsingException, ArchiveLoadingException {
		if (path == null || path.isEmpty() || archive == null) {
			throw new ArchiveParsingException("Invalid parameters.");
		}
		final LogContext context = findContext(path);
		final Set<ParseType> possibles = getPossibleTypes(context);
		if (type == null) {
			// With no type given, the first possible type is used; getPossibleTypes inserts in the
			// order GRAPH, SPREADSHEET, TEXT, so graphs win when defined.
			type = possibles.iterator().next();
		} else if (!possibles.contains(type)) {
			throw new ArchiveParsingException("The logfile: " + path + " cannot be parsed to the type: " + type.toString());
		}
		// Default cap is 20000 non-empty lines unless archive.viewer.max_lines is configured.
		final int lineLimit = configuration.getIntValueOrDefault("archive.viewer.max_lines", DEFAULT_PARSE_LINE_LIM);
		final ArchiveContext archiveContext = archiveLoader.loadContext(archive);
		// Must be set before reading, since runCallback uses the current path in its error
		// messages.
		archiveContext.setCurrent(path);
		final ParseResult<?> result;
		try {
		switch (type) {
		case TEXT:
			result = new TextParseResult(path, context, build(archiveContext, lineLimit), lineLimitHit);
			break;
		case GRAPH:
			final Map<LogSeries, List<List<?>>> data = graphTokenize(archiveContext, lineLimit, context);
			result = new GraphParseResult(path, context, data, lineLimitHit);
			break;
		case SPREADSHEET:
			final TokenAnalysis analysis = blockTokenize(archiveContext, lineLimit, context);
			result = new SpreadSheetParseResult(path, context, lineLimitHit, analysis);
			break;
		default:
			throw new ArchiveParsingException("Unsupported type");
		}
		} finally {
			// Runs whether the parse branch succeeds or throws.
			archiveLoader.cleanUp(archiveContext);
		}
		return result;
	}

	private String build(final ArchiveContext archiveContext, final int lineLimit) throws ArchiveLoadingException, ArchiveParsingException {
		final StringBuilder sb = new StringBuilder();
		lineLimitHit = runCallback(archiveContext, new ILineReaderCallback() {
			@Override
			public void onLineRead(final int lineNumber, final String line) {
				sb.append(line);
				sb.append("\n");
			}
		}, lineLimit);
		return sb.toString();
	}

	/**
	 * Collects the (x,y) points for the graph data.
	 *
	 * @param context the current Archive context
	 * @param lineLimit the ceiling on number of lines
	 * @param logContext the logcontext for the given file
	 * @return a map of series- with each element containing the x,y co-ordinates
	 * @throws ArchiveLoadingException
	 * @throws ArchiveParsingException
	 */
	private Map<LogSeries, List<List<?>>> graphTokenize(final ArchiveContext context, final int lineLimit, final LogContext logContext)
			throws ArchiveLoadingException, ArchiveParsingException {
		final List<String> columns = logContext.getColumns();
		final Map<LogSeries, List<List<?>>> seriesMap = new HashMap<LogSeries, List<List<?>>>();
		for (final LogSeries series : logContext.getAllChildSeries()) {
			seriesMap.put(series, new ArrayList<List<?>>());
		}
		final String logName = logContext.getName();
		lineLimitHit = runCallback(context, new ILineReaderCallback() {
			@Override
			public void onLineRead(final int lineCounter, final String line) throws ArchiveParsingException {
				final String[] tokens = spreadSheetPattern.split(line);
				for (final LogSeries series : seriesMap.keySet()) {
					final List<List<?>> list = seriesMap.get(series);
					final int ix = columns.indexOf(series.getAxisX());
					final int iy = columns.indexOf(series.getAxisY());
					// Series naming a column absent from the grammar, or lines too short for it,
					// are skipped instead of failing.
					if (ix < 0 || iy < 0 || ix >= tokens.length || iy >= tokens.length) {
						continue;
					}
					final String xTup = tokens[ix];
					final String yTup = tokens[iy];
					if (xTup.isEmpty() || yTup.isEmpty()) {
						continue;
					}
					try {
						// x must be an integer and y any double, e.g. "1700000 12.5" gives
						// [1700000, 12.5]; any other shape aborts the whole parse.
						final Long x = Long.parseLong(xTup);
						final Double y = Double.parseDouble(yTup);
						list.add(Arrays.asList(x, y));
					} catch (final NumberFormatException ex) {
						throw new ArchiveParsingException("Logfile: " + logName + " has incorrect data shape. Cannot be parsed (" + xTup
								+ ", " + yTup + ")");
					}
				}
			}
		}, lineLimit);
		return seriesMap;
	}

	/**
	 * This method creates a array of strings that represent the columns supplied in the base file.
	 * These are stored in a collection where each array is a representation of a line line in the given log file
	 *
	 * @param context the current Archive context
	 * @param lineLimit the ceiling on number of lines
	 * @param logContext the Log context
	 * @return the tokenized rows and whether any row had to be resized to fit the columns
	 * @throws ArchiveLoadingException
	 * @throws ArchiveParsingException
	 */
	private TokenAnalysis blockTokenize(final ArchiveContext context, final int lineLimit, final LogContext logContext)
			throws ArchiveLoadingException, ArchiveParsingException {
		final List<String> columns = logContext.getColumns();
		final int columnSize = columns.size();
		final List<LogMemoryLimits> limits = logContext.getMemoryLimits();
		final List<String> encodedColumns = logContext.getEncodedColumns();
		final List<String[]> lineColumns = new ArrayList<String[]>();
		// A one-element array so the anonymous callback can set the flag; set once any row is
		// padded or cut.
		final boolean[] reformatted = new boolean[1];
		lineLimitHit = runCallback(context, new ILineReaderCallback() {
			@Override
			public void onLineRead(final int lineNumber, final String line) {
				String[] tokens = getBlocks(line);
				if (tokens.length < columnSize) {
					tokens = resize(tokens, columnSize);
					if (!reformatted[0]) {
						reformatted[0] = true;
					}
				} else if (tokens.length > columnSize) {
					tokens = cutOff(tokens, columnSize);
					if (!reformatted[0]) {
						reformatted[0] = true;
					}
				}
				// Truncation runs before encoding, so limits apply to raw text and escaping may
				// lengthen the stored value past the limit.
				truncateTokens(tokens, limits, columns);
				encodeColumns(tokens, encodedColumns, columns);
				lineColumns.add(tokens);
			}
		}, lineLimit);
		return new TokenAnalysis(reformatted[0], lineColumns);
	}

	/**
	 * Encodes any columns required for the display on the web
	 *
	 * @param tokens the array of column values
	 * @param encodedColumns a list of columns that require encoding
	 * @param columns the column names, in the order of the tokens
	 */
	private void encodeColumns(final String[] tokens, final List<String> encodedColumns, final List<String> columns) {
		for (int i = 0; i < tokens.length; i++) {
			final String col = tokens[i];
			// Relies on tokens having already been resized to exactly the column count, otherwise
			// get(i) could run past the column list.
			final String columnName = columns.get(i);
			if (encodedColumns != null && encodedColumns.contains(columnName)) {
				tokens[i] = Formatter.htmlEscape(col);
			}
		}
	}

	/**
	 * Truncates any columns based upon the given limits.
	 * Alternatively, sets the maximum column length to a constant
	 *
	 * @param tokens the array of column values
	 * @param limits the per column limits, may be null
	 * @param columns a list of columns- will be used to work out limits for individual columns
	 */
	private void truncateTokens(final String[] tokens, final List<LogMemoryLimits> limits, final List<String> columns) {
		for (int i = 0; i < tokens.length; i++) {
			final String col = tokens[i];
			final String columnName = columns.get(i);
			int limit = MAX_COL_CHARS;
			if (limits != null) {
				for (final LogMemoryLimits limitsObj : limits) {
					if (limitsObj.getColumnName().equals(columnName)) {
						// The first limit matching the column name wins; columns without one keep
						// the 128-character default.
						limit = limitsObj.getColumnLimit();
						break;
					}
				}
			}
			if (col.length() > limit) {
				// Keeps limit-1 characters plus the indicator, e.g. limit 128 on a 200-character
				// value gives 127 characters and the indicator; a limit of 0 or less would throw
				// here.
				tokens[i] = col.substring(0, limit - 1) + TRUNCATION_COL_INDICATOR;
			}
		}
	}

	/**
	 * resize the array
	 *
	 * @param objects the original array
	 * @param newSize the new size of array
	 * @return a re-sized array
	 */
	private String[] resize(final Object[] objects, final int newSize) {
		// Created as String[] so the cast on return succeeds; missing trailing columns become
		// empty strings.
		final Object[] resizedObjs = new String[newSize];
		System.arraycopy(objects, 0, resizedObjs, 0, objects.length);
		Arrays.fill(resizedObjs, objects.length, resizedObjs.length, "");
		return (String[]) resizedObjs;
	}

	/**
	 * Sometimes columns are irrelevant so need to be removed
	 */
	private String[] cutOff(final Object[] objects, final int newSize) {
		final Object[] resizedObjs = new String[newSize];
		// Extra trailing tokens are dropped; the first newSize are kept in order.
		System.arraycopy(objects, 0, resizedObjs, 0, newSize);
		return (String[]) resizedObjs;
	}

	/**
	 * Splits the line into blocks on spaces, keeping double-quoted sections together as one block
	 */
	private String[] getBlocks(String line) {
		final List<String> result = new ArrayList<String>();
		// A trailing space guarantees the last unquoted block ends at a space and is collected.
		line = line.concat(" ");
		// Backslash-escaped quotes become plain quotes first, so they then act as quote delimiters
		// or doubled quotes.
		line = line.replace("\\\"", "\"");
		int izCounter = 0;
		int iC;
		while (izCounter < line.length()) {
			if (line.charAt(izCounter) == '"') {
				iC = line.indexOf('"', izCounter + 1);
				// A doubled quote inside a quoted block is skipped as an escaped quote, and the
				// matching close is searched after it; "" inside becomes a single quote.
				while (iC != -1 && iC + 1 <= line.length() && line.charAt(iC + 1) == '"') {
					iC = line.indexOf('"', iC + 2);
				}
				// An unclosed quote takes the rest of the line, without the appended space, as the block.
				if (iC == -1) {
					iC = line.length() - 1;
				}
				final String szMatch = line.substring(izCounter + 1, iC).replace("\"\"", "\"");
				result.add(szMatch);
				// Resumes right after the closing quote; the following space is then consumed by
				// the unquoted branch as an empty block.
				izCounter = iC + 1;
			} else {
				iC = line.indexOf(' ', izCounter);
				if (iC != -1) {
					final String szMatch = line.substring(izCounter, iC);
					// Consecutive spaces produce empty matches, which are dropped so they do not
					// create columns.
					if (!szMatch.isEmpty()) {
						result.add(szMatch);
					}
					izCounter = iC;
				}
				izCounter++;
			}
		}
		return result.toArray(new String[result.size()]);
	}

	@Override
	public Set<ParseType> getPossibleTypes(final LogContext context) {
		final Set<ParseType> type = new LinkedHashSet<ParseType>();
		final List<LogGraph> graphs = context.getGraphs();
		if (graphs != null && !graphs.isEmpty()) {
			type.add(ParseType.GRAPH);
		}
		// Contexts whose name contains "Undefined" only offer text and graphs.
		if (!context.getName().contains("Undefined")) {
			type.add(ParseType.SPREADSHEET);
		}
		type.add(ParseType.TEXT);
		return type;
	}

	@Override
	public LogContext findContext(final String file) {
		// Only logs; matching still runs and falls back to undefined.log.
		if (grammarContexts.isEmpty()) {
			log(LogService.LOG_ERROR, "Grammar contexts empty", new ArchiveParsingException("JSON Grammar empty!"));
		}

		for (final LogContext context : grammarContexts) {
			boolean isGeneric = false;
			// Generic contexts match by prefix of the id, others only by exact id; the first match
			// in grammar order wins.
			if (file.startsWith(context.getId()) && context.isGeneric()) {
				isGeneric = true;
			}
			boolean isEquivalent = false;
			if (file.equals(context.getId())) {
				isEquivalent = true;
			}
			if (isGeneric || isEquivalent) {
				return context;
			}
		}
		// Recurses until a context matches "undefined.log"; if the grammar has none, this never
		// ends and overflows the stack.
		return findContext("undefined.log");
	}

	/**
	 * Reads the field once so an unbind between the check and the call cannot cause a null
	 * dereference.
	 */
	protected void log(final int severity, final String message, final Throwable t) {
		final LogService l = this.log;
		if (l != null) {
			l.log(severity, message, t);
		}
	}

	protected void bindJsonSerializer(final IJsonSerializer jsonSerializer) {
		this.jsonSerializer = jsonSerializer;
	}

	protected void unbindJsonSerializer(final IJsonSerializer jsonSerializer) {
		// Only clears the field when the departing service is the bound one, so a replacement
		// already bound is kept.
		if (this.jsonSerializer == jsonSerializer) {
			this.jsonSerializer = null;
		}
	}

	protected void bindLog(final LogService l) {
		this.log = l;
	}

	protected void unbindLog(final LogService l) {
		if (this.log == l) {
			this.log = null;
		}
	}

	protected void bindArchiveLoader(final IArchiveLoader archiveLoader) {
		this.archiveLoader = archiveLoader;
	}

	protected void unbindArchiveLoader(final IArchiveLoader archiveLoader) {
		if (this.archiveLoader == archiveLoader) {
			this.archiveLoader = null;
		}
	}

	protected void bindConfiguration(final IConfiguration configuration) {
		this.configuration = configuration;
	}

	protected void unbindConfiguration(final IConfiguration configuration) {
		if (this.configuration == configuration) {
			this.configuration = null;
		}
	}

}

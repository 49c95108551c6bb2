/*
 * Writes a JSON snapshot of a thread's stack frames and local variables to a file. It works either
 * by walking the calling thread's live frames through JvmtiApi (log) or from a given stack array
 * plus a map of top-frame values (logSingleFrame). Both entry points check their arguments, take
 * an exclusive lock on the output file, and write a header via writeProperties and then a
 * "stacktrace" array. Both then purge the file's directory. Each variable passes through
 * writeVariable, which hands out numeric ids, writes repeated objects by identity as
 * back-references, trims value strings, and expands new objects through writeChildren. The
 * identity map and counters are instance fields kept for the instance's lifetime, so ids and the
 * maxVariables budget are shared by every snapshot written by the same instance.
 */
package com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.valbevan.fusionreactor.plugin.jvmti.BreakpointLocation;
import com.valbevan.fusionreactor.plugin.jvmti.ILocalVariableListener;
import com.valbevan.fusionreactor.plugin.jvmti.IStackTraceListener;
import com.valbevan.fusionreactor.plugin.jvmti.api.JvmtiApi;
import com.valbevan.fusionreactor.plugin.jvmti.cf.CFFunctionContext;
import com.valbevan.fusionreactor.plugin.jvmti.cf.CFPageContext;
import com.valbevan.fusionreactor.plugin.jvmti.cf.CFUtils;
import com.valbevan.fusionreactor.plugin.jvmti.cf.IScope;
import com.valbevan.fusionreactor.plugin.jvmti.cf.RailoPageContext;
import com.valbevan.fusionreactor.plugin.jvmti.impl.NamingUtils;
import com.valbevan.fusionreactor.plugin.jvmti.log.Log;
import com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.config.IThreadSnapshotConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import org.osgi.service.log.LogService;

/**
 * Thread dump for a configured exception.
 */
public class ThreadSnapshot {

	/**
	 * Read once when the class loads and defaults to true; any value other than a case-insensitive
	 * "true" turns off the skipping of leading frames in log().
	 */
	private static final boolean SKIP_FR_AT_START = Boolean.parseBoolean(System.getProperty("fr.jvmti.skip.fr.at.start", "true"));
	
	/**
	 * These defaults feed the four-argument constructor; Integer.parseInt fails class
	 * initialisation if one of these properties holds a non-numeric value.
	 */
	private static final int MAX_COLLECTION_SIZE = Integer.parseInt(System.getProperty("fr.jvmti.es.max.collection", "5"));
	private static final int MAX_DEPTH_SIZE = Integer.parseInt(System.getProperty("fr.jvmti.es.max.depth", "5"));
	private static final int MAX_VARIABLES_SIZE = Integer.parseInt(System.getProperty("fr.jvmti.es.max.variables", "1000"));
	private static final int MAX_STRING_LENGTH = Integer.parseInt(System.getProperty("fr.jvmti.es.max.string.length", "512"));
	protected final int maxCollectionSize;
	/**
	 * Unlike the other limits this is not a constructor argument but is read per instance. -1
	 * means no limit, 0 writes no scope entries, and a positive n stops writeScope after n
	 * entries.
	 */
	protected final int maxScopeSize = Integer.parseInt(System.getProperty("fr.jvmti.es.max.scope", "-1"));
	protected final int maxDepth;
	protected final int maxVariables;
	protected final int maxStringLength;
	/**
	 * Maps each object already written to its id, compared by identity rather than equals, so a
	 * repeated object is written as a back-reference. It is never cleared, so ids carry over
	 * between snapshots from the same instance.
	 */
	private IdentityHashMap<Object, Short> varMap = new IdentityHashMap<Object, Short>();
	/**
	 * Counts the ids handed out so far; the next new variable gets vars+1, and once this reaches
	 * maxVariables new values are dropped.
	 */
	private short vars = 0;
	/**
	 * dups and nulls count back-references and null values; the shown code only ever increments
	 * them.
	 */
	private int dups = 0;
	private int nulls = 0;
	private final LogService logger;
	private final IThreadSnapshotConfig config;
	
	/**
	 * Uses the limits read from system properties: by default 5 elements per collection, 5 levels
	 * of nesting, 1000 variables and 512-character strings.
	 */
	public ThreadSnapshot(LogService logger, IThreadSnapshotConfig config) {
		this(MAX_COLLECTION_SIZE, MAX_DEPTH_SIZE, MAX_VARIABLES_SIZE, MAX_STRING_LENGTH, logger, config);
	}
	
	/**
	 * maxDepth bounds the ancestor stack in writeChildren, maxVariables bounds distinct ids,
	 * maxCollectionSize bounds elements per map, collection or array, and maxStringLength bounds
	 * each value string.
	 */
	public ThreadSnapshot(int maxCollectionSize, int maxDepth, int maxVariables, int maxStringLength, LogService logger, IThreadSnapshotConfig config) {
		this.maxCollectionSize = maxCollectionSize;
		this.maxDepth = maxDepth;
		this.maxVariables = maxVariables;
		this.maxStringLength = maxStringLength;
		this.logger = logger;
		this.config = config;
	}
	
	/**
	 * Works from a captured stack array instead of the live thread, and only the first element
	 * gets a "variables" array, built from topElements. A null id, source, filter or jsonFile
	 * throws before the file is touched and before any purge runs.
	 */
	public void logSingleFrame(String id, ISource source, IThreadSnapshotFilter filter, File jsonFile, StackTraceElement[] stack, Map<String, Object> topElements) {
		
		if (id == null) {
			throw new IllegalArgumentException("id is null");
		}
		if (source == null) {
			throw new IllegalArgumentException("source is null");
		}
		if (filter == null) {
			throw new IllegalArgumentException("filter is null");
		}
		if (jsonFile == null) {
			throw new IllegalArgumentException("jsonFile is null");
		}
		
		try {
			
			// Creates the configured directory if it is missing; jsonFile itself is opened by its
			// own path.
			if (this.config.getDir() != null && !this.config.getDir().exists()) {
				this.config.getDir().mkdirs();
			}
			
			JsonFactory jsonF = new JsonFactory();
			
			//Open the output file with an exclusive lock
			final FileOutputStream fout = new FileOutputStream(jsonFile, false);
			// tryLock returns null when another process holds the lock, and then nothing is
			// written. A lock already held within this JVM raises OverlappingFileLockException,
			// which is caught below. Closing fout in the finally also releases the lock.
			final FileLock lock = fout.getChannel().tryLock();
			
			if (lock != null) {
				
				try {
				
					final JsonGenerator json = jsonF.createGenerator(fout);
					json.useDefaultPrettyPrinter();
					
					json.writeStartObject();
					
					writeProperties(json, id, source);
					
					json.writeArrayFieldStart("stacktrace");
					
					// Depth counts down from the array length, so a three-element stack numbers
					// its frames 3, 2 and 1, top frame first.
					int depth = stack.length;
					
					boolean first = true;
					
					int curr = depth;
					
					for (StackTraceElement st : stack) {
						
						String classname = st.getClassName();
						
						json.writeStartObject();
						
						json.writeStringField("classname", classname);
						json.writeStringField("methodname", st.getMethodName());
						json.writeNumberField("linenumber", st.getLineNumber());
						json.writeStringField("filename", st.getFileName());
						json.writeNumberField("depth", curr);
						curr--;

						if (first) {
							json.writeArrayFieldStart("variables");
							for (String name : topElements.keySet()) {
								Stack s = new Stack();
								Object o = topElements.get(name);
								// This key is not written under its own name: its value is wrapped
								// in a CFPageContext, and each scope it exposes is written as a
								// separate variable whose type is the class of the scope's
								// underlying object.
								if (name.equals("__cfFusionContext")) {
									CFPageContext context = new CFPageContext(o, Thread.currentThread());
									Collection<IScope> scopes = context.getScopes();
									for (IScope scope : scopes) {
										try {
											// A failure in one scope is logged at debug level and
											// the remaining scopes are still written.
											this.writeVariable(json, scope.getName(), scope, scope.getScope().getClass().getName(),s, true, filter);
										}
										catch(Throwable t) {
											Log.logDebug("Failed to process scope "+scope.getName(), t);
										}
									}
								}
								else {
									// A null value in topElements has no class, so it is passed on
									// with a null type and written as a null value.
									this.writeVariable(json, name, o, o == null ? null : o.getClass().getName(), s, true, filter);
								}
							}
							json.writeEndArray();
						}
						
						// Cleared after the first element, so later frames get no "variables"
						// array.
						first = false;
						
						json.writeEndObject();
					}
					
					json.writeEndArray();
										
					json.writeEndObject();
								
					// Pushes buffered output to the stream before it is closed in the finally
					// below.
					json.flush();
								
					json.close();
				}
				finally {
					fout.close();
				}
			}
		}
		catch(OverlappingFileLockException e) {
			//Ignore truly they are already writing to this file.
		}
		catch(Throwable t) {
			Log.logError("Failed to generate event snapshot " + jsonFile, t);
		}
		finally {
			// Runs after a success, a lock conflict or a logged error, and prunes the directory
			// that holds jsonFile.
			SnapshotPurger purger = new SnapshotPurger(jsonFile.getParentFile(), this.logger, this.config);
			purger.purge();
		}		
	}
	
	/**
	 * Walks the calling thread's live frames through JvmtiApi and writes each frame's locals. It
	 * uses the same argument checks, locking and purge as logSingleFrame.
	 */
	public void log(String id, ISource source, IThreadSnapshotFilter filter, File jsonFile) {
		
		if (id == null) {
			throw new IllegalArgumentException("id is null");
		}
		if (source == null) {
			throw new IllegalArgumentException("source is null");
		}
		if (filter == null) {
			throw new IllegalArgumentException("filter is null");
		}
		if (jsonFile == null) {
			throw new IllegalArgumentException("jsonFile is null");
		}
		
		try {
			
			if (this.config.getDir() != null && !this.config.getDir().exists()) {
				this.config.getDir().mkdirs();
			}
			
			JsonFactory jsonF = new JsonFactory();
			
			//Open the output file with an exclusive lock
			final FileOutputStream fout = new FileOutputStream(jsonFile, false);
			final FileLock lock = fout.getChannel().tryLock();
			
			if (lock != null) {
				
				try {
				
					final JsonGenerator json = jsonF.createGenerator(fout);
					json.useDefaultPrettyPrinter();
					
					json.writeStartObject();
					
					writeProperties(json, id, source);
					
					json.writeArrayFieldStart("stacktrace");
					
					// The listener below starts from this depth and counts down by one for each
					// reported frame.
					int depth = JvmtiApi.getStackDepth(Thread.currentThread());
					
					JvmtiApi.listStack(Thread.currentThread(), depth, new IStackTraceListener() {
						
						// Stays true only while every frame seen so far matches the skip prefixes;
						// the first non-matching frame clears it, so later matching frames are
						// written normally.
						private boolean infr = true;
						// Decremented in the finally of every frame callback, including skipped
						// and failed frames. This keeps the written "depth" and the value passed
						// to listVariables in step with the frame's position.
						private int curr = depth;
						
						public void frame(BreakpointLocation location) {
							
							try {
								
								final StackTraceElement st = location.toStackTraceElement();
								String classname = st.getClassName();
								
								// Leading frames whose class starts with either listed prefix are
								// dropped unless the class name ends in "Test". For example, with
								// two matching frames and then a non-matching one, output begins
								// at the third frame.
								if (SKIP_FR_AT_START && infr && (classname.startsWith("com.valbevan.fusionreactor") || classname.startsWith("java.mixin")) && !classname.endsWith("Test")) {
									return;
								}
								
								infr = false;
								
								json.writeStartObject();
								
								json.writeStringField("classname", classname);
								json.writeStringField("methodname", st.getMethodName());
								json.writeNumberField("linenumber", st.getLineNumber());
								json.writeStringField("filename", st.getFileName());
								json.writeNumberField("depth", curr);
								
								// When the filter asks for it, the frame keeps its location fields
								// but gets no "variables" array.
								if (filter.skipVariables(st)) {
									json.writeEndObject();
									return;
								}
								
								boolean isCfMethod = false;
								boolean isCfPage = false;
								// A class starting with "cf" and containing "$func" counts as a
								// function frame only if its direct superclass has the name
								// checked below. Other "cf" classes containing "2ecfm" or "2ecfc"
								// count as page frames.
								if (classname.startsWith("cf") && classname.contains("$func")) {
									Class c = location.getMemberClass();
									Class parent = c.getSuperclass();
									if (parent != null) {
										if (parent.getName().equals("coldfusion.runtime.UDFMethod")) {
											//This is a method!
											isCfMethod = true;
										}
									}
								} 
								else if (classname.startsWith("cf") && (classname.contains("2ecfm") || classname.contains("2ecfc"))) {
									isCfPage = true;
								}
								
								// Copied into finals so the anonymous variable listener can read
								// them.
								final boolean cfMethod = isCfMethod;
								final boolean cfPage = isCfPage;
								json.writeArrayFieldStart("variables");
								
								// Lists this frame's locals, passing the running curr value and 1.
								// The listener returns true from every call, including after an
								// error.
								JvmtiApi.listVariables(Thread.currentThread(), curr, 1, new ILocalVariableListener () {
									
									// In a function frame, parentPage and __localScope may arrive
									// in either order, so they are held here until both have been
									// seen.
									private Object parentPage = null;
									private Object localScope = null;
									
									
									public boolean variable(String name, Object o, String jniType) {
										Stack s = new Stack();
										try {
											// In a page frame, the "this" local is replaced by the
											// scopes of a CFPageContext built around it, and scope
											// entries are typed "__frScope" instead of with a
											// class name.
											if (cfPage && name.equals("this")) {
												
												CFPageContext context = new CFPageContext(o, Thread.currentThread());
												Collection<IScope> scopes = context.getScopes();
												
												for (IScope scope : scopes) {
													try {
														ThreadSnapshot.this.writeVariable(json, scope.getName(), scope, "__frScope", s, true, filter);
													}
													catch(Throwable t) {
														Log.logDebug("Failed to process scope "+scope.getName(), t);
													}
												}
											}
											else if (cfMethod) {
											
												// In a function frame only these two locals are
												// used; every other local of that frame is left out.
												if (name.equals("parentPage")) {
													parentPage = o;
												}
												else if (name.equals("__localScope")) {
													localScope = o;
												}
												
												// Once both are present the function's scopes are
												// written and both fields are reset, so another pair
												// in the same frame would be handled again.
												if (parentPage != null && localScope != null) {
													CFFunctionContext context = new CFFunctionContext(parentPage, localScope, Thread.currentThread());
													Collection<IScope> scopes = context.getScopes();
													for (IScope scope : scopes) {
														try {
															ThreadSnapshot.this.writeVariable(json, scope.getName(), scope, "__frScope", s, true, filter);
														}
														catch(Throwable t) {
															Log.logDebug("Failed to process scope " + scope.getName(), t);
														}
													}
													
													parentPage = null;
													localScope = null;
												}
												
											}
											else if(name.equals("this")) {
												//Railo / Lucee CFPageContext?
												if(o.getClass().getName().equals("lucee.runtime.PageContextImpl")
														|| o.getClass().getName().equals("railo.runtime.PageContextImpl")) {
													// Scopes are written only when "this" is one of the
													// two page-context classes named above; any other
													// "this" in a non-page frame is omitted.
													RailoPageContext context = new RailoPageContext(o);
													Collection<IScope> scopes = context.getScopes();
													for (IScope scope : scopes) {
														try {
															ThreadSnapshot.this.writeVariable(json, scope.getName(), scope, "__frScope", s, true, filter);
														}
														catch(Throwable t) {
															Log.logDebug("Failed to process scope "+scope.getName(), t);
														}
													}
												}
												
											}
											else {
												// Ordinary locals carry the JNI type signature
												// reported for them, which writeVariable converts to
												// a display name.
												ThreadSnapshot.this.writeVariable(json, name, o, jniType, s, true, filter);
											}
										
											return true;
										}
										catch(Throwable ex) {
											Log.logError("Failed to process variable " + name + " for stack frame " + location, ex);
											// Returning true after logging lets the listing go on
											// to the next local.
											return true;
										}
									}
								});
								json.writeEndArray();
								
								json.writeEndObject();
							}
							catch(Throwable ex) {
								// The error is logged and the walk continues with the next frame.
								Log.logError("Failed to process stack frame " + location, ex);
							}
							finally {
								curr--;
							}
						}
					});
					
					json.writeEndArray();
										
					json.writeEndObject();
								
					json.flush();
								
					json.close();
				}
				finally {
					fout.close();
				}
			}
			
		}
		catch(OverlappingFileLockException e) {
			//Ignore truly they are already writing to this file.
		}
		catch(Throwable t) {
			Log.logError("Failed to generate event snapshot " + jsonFile, t);
		}
		finally {
			// As in logSingleFrame, purging runs whatever happened after the argument checks.
			SnapshotPurger purger = new SnapshotPurger(jsonFile.getParentFile(), this.logger, this.config);
			purger.purge();
		}		
	}
	
	/**
	 * Writes the header fields id and ts (milliseconds since the epoch), then a "source" object
	 * holding the source type and its properties.
	 */
	private void writeProperties(JsonGenerator json, String id, ISource source) throws IOException, ArrayIndexOutOfBoundsException, IllegalArgumentException {
		json.writeStringField("id", id);
		json.writeNumberField("ts", System.currentTimeMillis());
		
		json.writeObjectFieldStart("source");
		json.writeStringField("type", source.getType());
		
		final Map<String, Object> sourceMap = source.getProperties();
		if (sourceMap != null) {
			for (String key : sourceMap.keySet()) {
				
				final Object value = sourceMap.get(key);
				
				// Only string, number, map, collection, array and null values are written; a
				// property of any other type, such as a Boolean, is left out.
				if (value instanceof String) {
					json.writeStringField(key, (String)value);
				}
				else if (value instanceof Number) {
					json.writeObjectField(key, value);
				}
				else if (value instanceof Map) {
					//Map all the values in the map vars.
					json.writeObjectFieldStart(key);
					try {
						// Maps, collections and arrays go through the same helpers used for
						// variables, so each element takes a variable id and counts toward
						// maxCollectionSize.
						writeMap(value, json);
					}
					finally {
						json.writeEndObject();
					}
				}
				else if (value instanceof Collection) {
					//Map all the values in the collection vars.
					json.writeObjectFieldStart(key);
					try {
						writeCollection(value, json);
					}
					finally {
						json.writeEndObject();
					}
				}
				else if (value != null && value.getClass().isArray()) {
					//Map all the values in the array vars.
					json.writeObjectFieldStart(key);
					try {
						writeArray(value, json);
					}
					finally {
						json.writeEndObject();
					}
				}
				else if (value == null) {
					json.writeNullField(key);
				}
			}
		}
		
		json.writeEndObject();
	}
	
	/**
	 * Prints each entry of the identity map to standard output: class name, toString, identity
	 * hash and assigned id, each entry preceded by a blank line.
	 */
	private static void dumpVarMap(IdentityHashMap<Object, Short> map) {
		for (Object key : map.keySet()) {
			System.out.println();
			System.out.println(key.getClass().getName());
			
			System.out.println(key.toString());
			System.out.println(System.identityHashCode(key));
			System.out.println(map.get(key));
			
		}
	}
	
	/**
	 * Writes a value without children: stack and filter are null and withChildren is false. As a
	 * result, elements of maps, collections, arrays and scopes are never expanded any further.
	 */
	private void writeObjectOnly(JsonGenerator json, String variableName, Object value, String type) throws IOException {
		writeObjectOnly(json, variableName, value, type, null);
	}
	
	private void writeObjectOnly(JsonGenerator json, String variableName, Object value, String type, String fieldName) throws IOException {
		writeVariable(json, variableName, value, type, null, false, fieldName, null);
	}
	
	/**
	 * str must not be null. With the default limit of 512, a 600-character value keeps only its
	 * first 512 characters.
	 */
	protected String trim(String str) {
		final int len = str.length();
		if (len > this.maxStringLength) {
			return str.substring(0, this.maxStringLength);
		}
		return str;
	}
	
	private void writeVariable(JsonGenerator json, String variableName, Object value, String type, Stack<Object> stack, boolean withFields, IThreadSnapshotFilter filter) throws IOException {
		writeVariable(json, variableName, value, type, stack, withFields, null, filter);
	}
	
	/**
	 * Produces one JSON object per variable. A first sighting of a non-null value gets name, id,
	 * type, trimmed value, hash and then children. A repeated object gets only name and id, and a
	 * null gets a fresh id and a null "value".
	 */
	private void writeVariable(JsonGenerator json, String variableName, Object value, String type, Stack<Object> stack, boolean withChildren, String jsonFieldName, IThreadSnapshotFilter filter) throws IOException {

		// The identity map itself is skipped entirely, and nothing is written for it.
		if (value == varMap) {
			//Ignore self
		}
		else {
		
			// This is an identity lookup; null is never stored, so every null value takes the
			// new-id path.
			Short id = varMap.get(value);
			
			if (id != null) {
				this.dups++;
			}
			else {
				// Each new value costs one id. Once maxVariables ids are used, new values are
				// dropped with nothing written, not even the field name, while repeats of objects
				// already written still appear. With 1000, the 1001st distinct value is skipped.
				if (vars < this.maxVariables) {
					vars++;
				}
				else {
					return;
				}
			}
			
			// Set when the variable is a named member of an enclosing entry, such as "key" or
			// "value" in a map entry.
			if (jsonFieldName != null) {
				json.writeFieldName(jsonFieldName);
			}
			
			json.writeStartObject();
			try {
									
				if (variableName != null) {
					json.writeStringField("name", variableName);
					
				}
				
				if (id != null) {
					json.writeNumberField("id", id.shortValue());
				}
				else {
					
					// Ids start at 1, because the first new variable raises vars from 0 to 1
					// before this write.
					json.writeNumberField("id", vars);
					
					if (value != null) {
						json.writeStringField("type", NamingUtils.signatureToDisplay(type));
						json.writeStringField("value", this.trim(CFUtils.valueOf(value)));
						// Recorded before children are written, so a child that refers back to
						// this object is emitted as a reference to this id.
						varMap.put(value, vars);
						
						json.writeStringField("hash", Integer.toHexString(value.hashCode()));
						
						boolean ignoreChildren = false;
						
						// Children are skipped if the filter matches the variable name, the raw
						// type, or its display form.
						if (filter != null) {
							ignoreChildren = filter.skipChildren(variableName);
							ignoreChildren = ignoreChildren || filter.skipChildren(type);
							ignoreChildren = ignoreChildren || filter.skipChildren(NamingUtils.signatureToDisplay(type));
						}
						
						// Passes the caller's stack along, so nesting depth accumulates across
						// recursive field writes.
						if (withChildren && !ignoreChildren) {
							writeChildren(json, value, stack, this.maxDepth, filter);
						}
					}
					else {
						// Nulls are counted but never added to varMap.
						json.writeNullField("value");
						this.nulls++;
					}
					
				}
			}
			finally {
				json.writeEndObject();
			}
		}
	}
	
	/**
	 * Expands an object's contents inside its JSON object. Nothing is written for null, for an
	 * object already on the stack, once the stack holds maxDepth objects, or for numbers, strings,
	 * enums and booleans. Stack.contains compares with equals, so an equal but distinct ancestor
	 * also stops expansion.
	 */
	public final void writeChildren(JsonGenerator json, Object o, Stack<Object> stack, int maxDepth, IThreadSnapshotFilter filter) throws IOException {
		
		if (o == null)
			return;
		
		if (stack.contains(o)) {
			return;
		}
		
		// With maxDepth 5, the top object has an empty stack here and an object reached through
		// five nested fields finds five ancestors, so it is written but not expanded.
		if (stack.size() >= maxDepth) {
			return;
		}
		
		if (o instanceof Number || o instanceof String || o instanceof Enum || o instanceof Boolean) {
			return;
		}
		
		// Pushed for the duration of the expansion and popped in the finally, so the stack only
		// ever holds the current chain of ancestors.
		stack.push(o);
		try {
			
			// IScope is tested first, so scope objects are written as key/value entries even if
			// they also implement Collection or Map.
			if (o instanceof IScope) {
				writeScope(o, json);
			}
			else if (o instanceof Collection) {
				writeCollection(o, json);
			}
			else if (o instanceof Map) {
				writeMap(o, json);
			}
			else if (o.getClass().isArray()) {
				writeArray(o, json);
			}
			else {
				writeFields(o, json, stack, filter);
			}
		}
		finally {
			stack.pop();
		}

	}
	
	/**
	 * Writes "size" from scope.size() and a "map" array of key/value entries, limited by
	 * maxScopeSize rather than maxCollectionSize.
	 */
	private void writeScope(Object o, JsonGenerator json) throws IOException {
		int cnt = 0;
		IScope scope = (IScope)o;
			
		final int size = scope.size();
			
		json.writeNumberField("size", size);
		json.writeArrayFieldStart("map");
		try {
			for (Iterator it = scope.getKeys(); it.hasNext() && maxScopeSize != 0; ) {
				
				Object key = it.next();
				
				json.writeStartObject();
				
				try {
				
					//Map all the keys in the Map to vars.
					if (key == null) {
						// Null keys and values are written as the string literal "null". Because
						// literals are interned, the first one takes an id and later ones become
						// back-references to it.
						writeObjectOnly(json, null, "null", "null", "key");
					}
					else {
						writeObjectOnly(json, null, key, key.getClass().getName(), "key");
					}
					
					//Map all the values in the map vars.
					Object value = scope.getValue(key);
					if (value == null) {
						writeObjectOnly(json, null, "null", "null", "value");
					}
					else {
						writeObjectOnly(json, null, value, value.getClass().getName(), "value");
					}
				}
				finally {
					json.writeEndObject();
				}
				
				cnt++;

				// a negative maxScopeSize means no limit
				if (maxScopeSize > -1 && cnt >= maxScopeSize)
					break;
			}
		}
		finally {
			json.writeEndArray();
		}
	}
	
	/**
	 * Only fields declared by the object's own class are written, not inherited ones, and static
	 * and synthetic fields are skipped. A class with no declared fields gets no "fields" array.
	 */
	private void writeFields(Object o, JsonGenerator json, Stack<Object> stack, IThreadSnapshotFilter filter) throws IOException, SecurityException {
		
		final Field[] fields = o.getClass().getDeclaredFields();
		if (fields.length > 0) {
			
			//Map all the values in the fields vars.
			json.writeArrayFieldStart("fields");
			try {
				for (Field field : fields) {
					
					//Don't map static, just too much.
					if (!field.isSynthetic() && !Modifier.isStatic(field.getModifiers())) {
					
						try {
							
							try {
								// A field that cannot be made accessible is skipped without
								// logging.
								field.setAccessible(true);
							}
							catch(Exception e) {
								continue;
							}
							
							Object value = field.get(o);
							
							String type = field.getType().getName();
							
							// A reference field holding a value is typed by that value's runtime
							// class; a primitive field keeps its declared name, such as "int".
							if (!field.getType().isPrimitive() && value != null) {
								type = value.getClass().getName();
							}
							
							this.writeVariable(json, field.getName(), value, type, stack, true, filter);
						}
						catch(Throwable t) {
							Log.logDebug("Cannot process field" + field.getName(), t);
						}
					}
				}
			}
			finally {
				json.writeEndArray();
			}
		}
	}
	
	/**
	 * Writes "size" as the full array length but at most maxCollectionSize elements, each named by
	 * its index. For example, an array of 8 with the default limit writes "size": 8 and elements 0
	 * to 4.
	 */
	private void writeArray(Object o, JsonGenerator json) throws IOException, IllegalArgumentException, ArrayIndexOutOfBoundsException {
		final int len = Array.getLength(o);
		
		json.writeNumberField("size", len);
		json.writeArrayFieldStart("array");
		try {
			int cnt = 0;
			for (int i = 0 ; i < len ; i++) {
				Object val = Array.get(o,  i);
			
				if (val == null) {
					writeObjectOnly(json, String.valueOf(cnt), "null", "null");
				} 
				else {
					// Non-null elements are typed by the array's component type, so an Object[]
					// holding an Integer reports java.lang.Object.
					Class<?> ct = o.getClass().getComponentType();
					if (ct != null) {
						writeObjectOnly(json, String.valueOf(cnt), val, ct.getName());
					}
					else {
						writeObjectOnly(json, String.valueOf(cnt), val, val.getClass().getName());
					}
				}
				cnt++;
				if (cnt >= this.maxCollectionSize)
					break;
			}
		}
		finally {
			json.writeEndArray();
		}
	}
	
	/**
	 * Writes "size" and up to maxCollectionSize key/value entries in the map's iteration order.
	 * Null keys and values are passed as real nulls, so each takes a fresh id and a null "value".
	 */
	private void writeMap(Object o, JsonGenerator json) throws IOException {
		int cnt = 0;
		Map m = (Map)o;
		
		int size = m.size();
		
		json.writeNumberField("size", size);
		json.writeArrayFieldStart("map");
		try {
			for (Iterator iterator = m.keySet().iterator(); iterator.hasNext();) {
				
				Object key = iterator.next();
				
				json.writeStartObject();
				
				try {
					
					//Map all the keys in the Map to vars.
					if (key == null) {
						writeObjectOnly(json, null, null, null, "key");
					}
					else {
						writeObjectOnly(json, null, key, key.getClass().getName(), "key");
					}
					
					//Map all the values in the map vars.
					Object value = m.get(key);
					if (value == null) {
						writeObjectOnly(json, null, null, null, "value");
					}
					else {
						writeObjectOnly(json, null, value, value.getClass().getName(), "value");
					}
				}
				finally {
					json.writeEndObject();
				}
				
				cnt++;
				if (cnt >= this.maxCollectionSize)
					break;
			}
		}
		finally {
			json.writeEndArray();
		}
	}

	/**
	 * Follows the same shape as writeMap, but writes a "collection" array whose elements are named
	 * by their position.
	 */
	private void writeCollection(Object o, JsonGenerator json) throws IOException {
		int cnt = 0;
		Collection c = (Collection)o;
	
		json.writeNumberField("size", c.size());
		json.writeArrayFieldStart("collection");
		try {
			for (Iterator iterator = c.iterator(); iterator.hasNext();) {
				Object element = iterator.next();
				if (element == null) {
					writeObjectOnly(json, String.valueOf(cnt), null, null);
				}
				else {
					writeObjectOnly(json, String.valueOf(cnt), element, element.getClass().getName());
				}	
				
				cnt++;
				if (cnt >= this.maxCollectionSize)
					break;
			}
		}
		finally {
			json.writeEndArray();
		}
	}
	
	/**
	 * Flattens nested Object[] arguments recursively and appends every other argument followed by
	 * a space, so ("a", new Object[]{"b", 1}) gives "a b 1 ". Primitive arrays are not Object[]
	 * and are appended through their toString.
	 */
	public String formatVarArgs(Object ... args) {
		StringBuilder str = new StringBuilder();
		
		for (Object arg : args) {
			if (arg instanceof Object[]) {
				str.append(formatVarArgs((Object[]) arg));
			}
			else {
				str.append(arg);
				str.append(" ");
			}
		}
		return str.toString();
	}
}

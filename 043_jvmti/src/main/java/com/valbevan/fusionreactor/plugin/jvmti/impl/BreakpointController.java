/*
 * Keeps breakpoint registrations keyed by source file name or by class name, and turns them into
 * JVMTI breakpoints and field watches on classes that are already loaded, newly prepared, or
 * loaded again after a redefinition. Native callbacks for breakpoints, exceptions, field access
 * and modification, threads and aborted stepping look up the owning registration in concurrent
 * maps. They call its listener and then apply the disable and park flags from the state it
 * returns. Changes to the enabled property of registrations and locations come back through
 * propertyChange, which installs or removes locations. The class prepare, field and exception
 * hooks are registered only while something needs them, and setEnabled, run under the instance
 * lock, switches the whole controller on or off.
 */
package com.valbevan.fusionreactor.plugin.jvmti.impl;

import com.valbevan.fusionreactor.plugin.jvmti.BreakpointLocation;
import com.valbevan.fusionreactor.plugin.jvmti.FieldLocation;
import com.valbevan.fusionreactor.plugin.jvmti.GCPathEntry;
import com.valbevan.fusionreactor.plugin.jvmti.IActivatable;
import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointHook;
import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointListener;
import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointRegistration;
import com.valbevan.fusionreactor.plugin.jvmti.IClassListener;
import com.valbevan.fusionreactor.plugin.jvmti.IClassPrepareHook;
import com.valbevan.fusionreactor.plugin.jvmti.IController;
import com.valbevan.fusionreactor.plugin.jvmti.IExceptionHook;
import com.valbevan.fusionreactor.plugin.jvmti.IFieldHook;
import com.valbevan.fusionreactor.plugin.jvmti.IFileLoadHook;
import com.valbevan.fusionreactor.plugin.jvmti.IInteractiveHandler;
import com.valbevan.fusionreactor.plugin.jvmti.ILocation;
import com.valbevan.fusionreactor.plugin.jvmti.ISteppingAbortedHook;
import com.valbevan.fusionreactor.plugin.jvmti.IThreadFilter;
import com.valbevan.fusionreactor.plugin.jvmti.IThreadHook;
import com.valbevan.fusionreactor.plugin.jvmti.IThreadListener;
import com.valbevan.fusionreactor.plugin.jvmti.IThreadPauseRateLimiter;
import com.valbevan.fusionreactor.plugin.jvmti.ITimeoutProvider;
import com.valbevan.fusionreactor.plugin.jvmti.ITrigger;
import com.valbevan.fusionreactor.plugin.jvmti.ThreadContext;
import com.valbevan.fusionreactor.plugin.jvmti.api.JvmtiApi;
import com.valbevan.fusionreactor.plugin.jvmti.conf.IJvmtiConfig;
import com.valbevan.fusionreactor.plugin.jvmti.event.ActivationEvent;
import com.valbevan.fusionreactor.plugin.jvmti.event.BreakpointEvent;
import com.valbevan.fusionreactor.plugin.jvmti.event.ExceptionEvent;
import com.valbevan.fusionreactor.plugin.jvmti.event.ExceptionThrownEvent;
import com.valbevan.fusionreactor.plugin.jvmti.event.FieldAccessEvent;
import com.valbevan.fusionreactor.plugin.jvmti.event.FieldModificationCompleteEvent;
import com.valbevan.fusionreactor.plugin.jvmti.event.FieldModificationEvent;
import com.valbevan.fusionreactor.plugin.jvmti.exception.JVMTICapabilityException;
import com.valbevan.fusionreactor.plugin.jvmti.exception.JVMTIException;
import com.valbevan.fusionreactor.plugin.jvmti.log.ILog;
import com.valbevan.fusionreactor.plugin.jvmti.log.Log;
import com.valbevan.fusionreactor.plugin.jvmti.smap.SourceMap;
import com.valbevan.fusionreactor.plugin.jvmti.smap.SourceMapLineStartEnd;
import com.valbevan.fusionreactor.plugin.jvmti.smap.SourceMapLookup;
import com.valbevan.fusionreactor.plugin.jvmti.smap.SourceMapParser;
import com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.IThreadSnapshotGenerator;
import com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.config.EnabledConfigEvent;
import com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.config.IThreadSnapshotConfig;
import com.valbevan.fusionreactor.plugin.jvmti.trigger.CFFunctionEntryTrigger;
import com.valbevan.fusionreactor.plugin.jvmti.trigger.ExceptionTrigger;
import com.valbevan.fusionreactor.plugin.jvmti.trigger.FieldTrigger;
import com.valbevan.fusionreactor.plugin.jvmti.trigger.LineTrigger;
import com.valbevan.fusionreactor.plugin.jvmti.trigger.MethodEntryTrigger;
import com.valbevan.fusionreactor.plugin.lucee.ILuceeClassLoaderListener;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiThreadStatus;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * This {@link com.valbevan.fusionreactor.plugin.jvmti.impl.BreakpointController} manages all breakpoints and installs
 * their locations through JVMTI as matching classes are prepared.
 */
@Component(policy = ConfigurationPolicy.IGNORE)
@Service({IController.class, ILuceeClassLoaderListener.class})
public class BreakpointController
		implements IClassPrepareHook, IBreakpointHook, IController, IExceptionHook, IThreadHook, IFieldHook,
		EventHandler, PropertyChangeListener, ISteppingAbortedHook, ILuceeClassLoaderListener, IFileLoadHook {

	/**
	 * Map of source location to breakpoints
	 */
	private final Map<String, List<BreakpointRegistration>> filenameToBreakpointRegistrations = new HashMap<>();
	// Field, method-entry and CF function-entry registrations keyed by fully qualified class name.
	// Writers synchronize on this map, just as filename registrations are guarded by their own
	// map's lock.
	private final Map<String, List<BreakpointRegistration>> classnameToBreakpointRegistrations = new HashMap<>();

	/**
	 * Breakpoints that are currently installed
	 */
	private final ConcurrentHashMap<BreakpointLocation, BreakpointRegistration> installedBreakpoints = new ConcurrentHashMap<BreakpointLocation, BreakpointRegistration>(
			16,
			0.75f,
			1);

	/**
	 * Exceptions that are currently handled
	 */
	private final ConcurrentHashMap<String, BreakpointRegistration> onCatchExceptionHandlers = new ConcurrentHashMap<String, BreakpointRegistration>(
			16,
			0.75f,
			1);

	// Keyed by the exact runtime class name of the exception, so subclasses do not match. Only one
	// registration per name is kept, and a later put replaces an earlier one.
	private final ConcurrentHashMap<String, BreakpointRegistration> onThrowExceptionHandlers = new ConcurrentHashMap<String, BreakpointRegistration>(
			16,
			0.75f,
			1);

	/**
	 * Fields that are currently watched for access
	 */
	private final ConcurrentHashMap<Field, BreakpointRegistration> fieldAccessHandlers = new ConcurrentHashMap<Field, BreakpointRegistration>(
			16,
			0.75f,
			1);

	// Keyed by reflected Field. Field.equals compares declaring class, name and type, so a Field
	// passed in by a native callback finds the entry made from a separately obtained Field.
	private final ConcurrentHashMap<Field, BreakpointRegistration> fieldModificationHandlers = new ConcurrentHashMap<Field, BreakpointRegistration>(
			16,
			0.75f,
			1);

	/**
	 * A thread local that holds a listener responsible for handling the "modification complete" callback for this
	 * thread.
	 */
	private final ThreadLocal<FieldModificationCompleteContext> fieldModificationCompleteListener = new ThreadLocal<>();

	/**
	 * A thread local to record the last catch exception for this thread
	 */
	private final ThreadLocal<Throwable> lastCatchException = new ThreadLocal<>();
	/**
	 * A thread local to record the last thrown exception for this thread
	 */
	private final ThreadLocal<Throwable> lastThrowException = new ThreadLocal<>();

	/**
	 * The state of the exception hook
	 */
	private final HookState exceptionHookState = new HookState();
	/**
	 * The state of the field hook
	 */
	private final HookState fieldHookState = new HookState();
	/**
	 * The state of the class prepare hook
	 */
	private final HookState classPrepareHookState = new HookState();

	/**
	 * A reference for interaction with threads
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, bind = "bindInteractiveHandler", unbind = "unbindInteractiveHandler")
	protected IInteractiveHandler interactiveHandler;

	/**
	 * A reference to the jvmti configuration.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, bind = "bindConfig", unbind = "unbindConfig")
	protected IJvmtiConfig config;

	/*
	 * A reference to the log for this controller
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, bind = "bindLog", unbind = "unbindLog")
	protected ILog log;

	/*
	 * A reference for the FR ui requests.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, bind = "bindFrUIRequests", unbind = "unbindFrUIRequests")
	protected IFRUIRequests frUIRequests;

	/*
	 * A reference to the thread filter
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, bind = "bindThreadFilter", unbind = "unbindThreadFilter")
	protected IThreadFilter threadFilter;

	/**
	 * A reference to the exception thread dump handler
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, bind = "bindExceptionThreadHandler", unbind = "unbindExceptionThreadHandler")
	protected IThreadSnapshotGenerator exceptionThreadHandler;

	/**
	 * A reference to the thread dump config
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, bind = "bindThreadSnapshotConfig", unbind = "unbindThreadSnapshotConfig")
	protected IThreadSnapshotConfig threadSnapshotConfig;

	/**
	 * The component context, passed on to activatable listeners.
	 */
	protected ComponentContext context;

	/**
	 * The OSGi registered event handler to listen for changes
	 * <ul>
	 * <li>Activation events</li>
	 * <li>Thread snapshot enabled events</li>
	 * </ul>
	 * <p>
	 * On deactivation the service is unregistered
	 */
	private ServiceRegistration eventServiceRegistration;

	/**
	 * The watch dog controller for blocked threads.
	 */
	private FRUIBlockWatchdog watchdog;
	/**
	 * If the thread snapshots for exceptions is enabled
	 */
	private boolean threadSnapshotEnabled;

	// SCR bind callbacks named in the @Reference annotations. Every reference is mandatory, so SCR
	// binds each service before activate runs.
	public void bindConfig(IJvmtiConfig config) {
		this.config = config;
	}

	public void unbindConfig(IJvmtiConfig config) {
		this.config = config;
	}

	public void bindLog(ILog log) {
		this.log = log;
	}

	public void unbindLog(ILog log) {
		this.log = log;
	}

	public void bindInteractiveHandler(IInteractiveHandler interactiveHandler) {
		this.interactiveHandler = interactiveHandler;
	}

	public void unbindInteractiveHandler(IInteractiveHandler interactiveHandler) {
		this.interactiveHandler = interactiveHandler;
	}

	public void bindFrUIRequests(IFRUIRequests frUIRequests) {
		this.frUIRequests = frUIRequests;
	}

	public void unbindFrUIRequests(IFRUIRequests frUIRequests) {
		this.frUIRequests = frUIRequests;
	}

	public void bindThreadFilter(IThreadFilter threadFilter) {
		this.threadFilter = threadFilter;
	}

	public void unbindThreadFilter(IThreadFilter threadFilter) {
		this.threadFilter = threadFilter;
	}

	public void bindExceptionThreadHandler(IThreadSnapshotGenerator exceptionThreadHandler) {
		this.exceptionThreadHandler = exceptionThreadHandler;
	}

	public void unbindExceptionThreadHandler(IThreadSnapshotGenerator exceptionThreadHandler) {
		this.exceptionThreadHandler = exceptionThreadHandler;
	}

	public void bindThreadSnapshotConfig(IThreadSnapshotConfig threadSnapshotConfig) {
		this.threadSnapshotConfig = threadSnapshotConfig;
	}

	public void unbindThreadSnapshotConfig(IThreadSnapshotConfig threadSnapshotConfig) {
		this.threadSnapshotConfig = threadSnapshotConfig;
	}

	/**
	 * Prepare a class in the JVM.
	 *
	 * @param t thread
	 * @param c class
	 */
	@Override
	public void prepareClass(Thread t, Class c) {
		// The whole install is wrapped so that any Throwable is logged rather than propagated back
		// into the native class-prepare caller.
		try {
			installAllForClass(c);
		} catch (Throwable tw) {
			Log.logError("prepareClass hook failed", tw);
		}
	}

	private void installAllForClass(Class c) throws SecurityException {
		// The source file name comes from the class's SourceFile attribute. Registration keys must
		// equal either this string or its last path component to match.
		String classFilename = JvmtiApi.getSourceFileName(c);
		if (classFilename.endsWith("_jsp.java")) {
			// Unfortunately the "Java" compiler for JSPs loses much of the line number information, so we need to
			// examine the source debug extension information that was also added to the class.
			String classSourceDebug = JvmtiApi.getSourceDebugExtension(c);
			// With an empty debug extension there is no JSP-to-Java map, so only the plain Java
			// install below applies.
			if (!classSourceDebug.isEmpty()) {
				SourceMapParser parser = new SourceMapParser(classSourceDebug);
				try {
					SourceMap sourceMap = parser.parse();
					// Held for the whole walk so that setBreakpoint and removeBreakpoint cannot
					// change the lists while they are being iterated.
					synchronized (filenameToBreakpointRegistrations) {
						// Install line breakpoints for JSP
						List<String> mappedFilenames = sourceMap.getFilenames();
						for (String mappedFilename : mappedFilenames) {
							List<BreakpointRegistration> registrations = filenameToBreakpointRegistrations.get(
									mappedFilename);
							if (registrations != null) {
								for (BreakpointRegistration registration : registrations) {
									// The cast is safe because setBreakpoint puts only LineTrigger
									// registrations into the filename map.
									LineTrigger line = (LineTrigger) registration.getTrigger();
									List<SourceMapLineStartEnd> lineNumbers = sourceMap.map(mappedFilename,
											line.getLineNumber());
									for (SourceMapLineStartEnd lineNumber : lineNumbers) {
										BreakpointLocation pos = BreakpointLocation.findLocationForLineNumber(c,
												lineNumber.getStart());
										// Null means no bytecode carries that Java line number, so
										// nothing is installed for this range.
										if (pos != null) {
											addBreakpointRegistrationLocation(registration, pos);
											installLocation(registration, pos);
										}
									}
								}
							}
						}
					}
				} catch (IOException ioe) {
					Log.logWarning("Failed to parse SourceDebugExtension for " + classFilename, ioe);
				}
			}
		}
		synchronized (filenameToBreakpointRegistrations) {
			// Install line breakpoints for Java classes - class maybe loaded using the simple name or full path
			File f = new File(classFilename);
			// For a path such as "com/x/Foo.java" the registrations under the bare "Foo.java" are
			// installed as well. When the name has no directory, both keys are identical, and this
			// check stops the same list from being installed twice.
			if (!f.getName().equals(classFilename)) {
				List<BreakpointRegistration> registrations = filenameToBreakpointRegistrations.get(f.getName());
				// installLineTriggers accepts a null list, so a missing key is simply a no-op.
				installLineTriggers(c, registrations);
			}
			List<BreakpointRegistration> registrations = filenameToBreakpointRegistrations.get(classFilename);
			installLineTriggers(c, registrations);
		}
		synchronized (classnameToBreakpointRegistrations) {
			// Install field, method entry and CF function entry breakpoints
			String classname = c.getName();
			List<BreakpointRegistration> registrations = classnameToBreakpointRegistrations.get(classname);
			if (registrations != null) {
				for (BreakpointRegistration registration : registrations) {
					// Line triggers never reach this map and exception triggers are not stored
					// here, so only these three trigger kinds are dispatched.
					if (registration.getTrigger() instanceof FieldTrigger) {
						FieldTrigger fieldTrigger = (FieldTrigger) registration.getTrigger();
						String fieldName = fieldTrigger.getFieldName();
						Field f;
						try {
							// getDeclaredField searches this class only. A field inherited from a
							// superclass therefore throws NoSuchFieldException and is logged.
							f = c.getDeclaredField(fieldName);
							FieldLocation fieldLocation = new FieldLocation(f,
									fieldTrigger.isOnAccess(),
									fieldTrigger.isOnModification());
							if (fieldTrigger.isOnAccess()) {
								// A plain put makes the newest registration own the field. The
								// putIfAbsent inside installLocation then leaves this entry
								// unchanged.
								fieldAccessHandlers.put(f, registration);
							}
							if (fieldTrigger.isOnModification()) {
								fieldModificationHandlers.put(f, registration);
							}
							addBreakpointRegistrationLocation(registration, fieldLocation);
							installLocation(registration, fieldLocation);
							// Registers the field hook and enables field events on live threads
							// once either handler map becomes non-empty.
							updateFieldHook();
						} catch (NoSuchFieldException ex) {
							Log.logWarning("Cannot find field " + fieldName + " on class " + classname);
							Log.logDebug("Cannot find field " + fieldName + " on class " + classname, ex);
						} catch (SecurityException ex) {
							Log.logWarning("Cannot access field " + fieldName + " on class " + classname, ex);
						}
					} else if (registration.getTrigger() instanceof MethodEntryTrigger) {
						MethodEntryTrigger methodEntryTrigger = (MethodEntryTrigger) registration.getTrigger();
						// Every overload that shares the trigger's method name gets a breakpoint
						// at bytecode index 0, which is the method entry.
						for (Method method : c.getDeclaredMethods()) {
							if (method.getName().equals(methodEntryTrigger.getMethodName())) {
								BreakpointLocation pos = new BreakpointLocation(method, 0L);
								addBreakpointRegistrationLocation(registration, pos);
								installLocation(registration, pos);
							}
						}
						// getDeclaredMethods never lists constructors, so "<init>" is handled
						// separately. getConstructors returns only public constructors.
						if (methodEntryTrigger.getMethodName().equals("<init>")) {
							for (Constructor ctor : c.getConstructors()) {
								BreakpointLocation pos = new BreakpointLocation(ctor, 0L);
								addBreakpointRegistrationLocation(registration, pos);
								installLocation(registration, pos);
							}
						}
					} else if (registration.getTrigger() instanceof CFFunctionEntryTrigger) {
						for (Method method : c.getDeclaredMethods()) {
							// Every declared method named runFunction gets a breakpoint, so
							// overloads each receive one.
							if (method.getName().equals("runFunction")) {
								FirstPositionWithLineNumber firstFinder = new FirstPositionWithLineNumber();
								// The finder is fed the method's line-number table and remembers
								// the earliest bytecode position that has a line number.
								JvmtiApi.getLineNumbersForMethod(method, firstFinder);
								long bcLocation = firstFinder.getFirstPositionWithLineNumber();
								// -1 means no line-numbered position was found, so fall back to the method start
								BreakpointLocation pos = new BreakpointLocation(method,
										-1L != bcLocation ? bcLocation : 0L);
								addBreakpointRegistrationLocation(registration, pos);
								installLocation(registration, pos);
							}
						}
					}
				}
			}
		}
	}

	// Registering the controller as a listener routes later enabled toggles on this location into
	// propertyChange. The remove method below undoes both steps.
	protected void addBreakpointRegistrationLocation(BreakpointRegistration registration, AbstractLocation newLocation) {
		newLocation.addPropertyChangeListener(this);
		registration.addLocation(newLocation);
	}

	protected void removeBreakpointRegistrationLocation(BreakpointRegistration registration, AbstractLocation location) {
		location.removePropertyChangeListener(this);
		registration.removeLocation(location);
	}

	// Used from propertyChange, where the location already carries its parent registration, so no
	// parent is set.
	private void installLocation(AbstractLocation location) {
		installLocation(null, location);
	}

	// Returns true only when the native install succeeded. A location under a disabled
	// registration is marked neither installed nor enabled; enabling the registration later
	// re-enables its locations, which triggers this method again through propertyChange.
	protected boolean installLocation(BreakpointRegistration bpReg, AbstractLocation location) {
		if (bpReg != null) {
			// The parent is set first because the handler maps below are filled from
			// location.getParent().
			location.setParent(bpReg);
		}
		if (bpReg != null && !bpReg.isEnabled()) {
			location.setInstalled(false);
			location.setEnabled(false);
			return false;
		} else {
			try {
				if (location instanceof BreakpointLocation) {
					BreakpointLocation bpLoc = (BreakpointLocation) location;
					// The map entry is made before the native call, so a hit that fires right
					// after setBreakpoint already finds its registration. putIfAbsent keeps the
					// first registration that claimed this location.
					installedBreakpoints.putIfAbsent(bpLoc, location.getParent());
					JvmtiApi.setBreakpoint(bpLoc);
				} else if (location instanceof FieldLocation) {
					FieldLocation fieldLocation = (FieldLocation) location;
					Field field = fieldLocation.getField();
					Class clazz = field.getDeclaringClass();
					if (fieldLocation.isOnAccess()) {
						fieldAccessHandlers.putIfAbsent(field, location.getParent());
						// The access watch is set before the modification watch, which is what
						// makes the rollback in the catch below possible.
						JvmtiApi.setFieldAccessWatch(clazz, field);
					}
					if (fieldLocation.isOnModification()) {
						try {
							fieldModificationHandlers.putIfAbsent(field, location.getParent());
							JvmtiApi.setFieldModificationWatch(clazz, field);
						} catch (JVMTIException e) {
							// If the first call succeeded, then make sure we roll that back so we don't leave watches installed
							// that aren't maintained
							if (fieldLocation.isOnAccess()) {
								// Undoes the access watch set just above, so a failed install
								// never leaves half the watch in place. The exception is then
								// rethrown to the outer handler.
								JvmtiApi.clearFieldAccessWatch(clazz, field);
							}
							throw e;
						}
					}
					// Updates the field hook to match the handler maps, whether this install added
					// entries or not.
					updateFieldHook();
				}
				// Reached only when every native call succeeded. Any JVMTIException skips this and
				// returns false.
				location.setInstalled(true);
				return true;
			} catch (JVMTIException e) {
				Log.logWarning("Cannot install location", e);
				return false;
			}
		}
	}

	// A null list means no registrations for that file name and does nothing.
	protected void installLineTriggers(Class clazz, List<BreakpointRegistration> registrations) {
		if (registrations != null) {
			for (BreakpointRegistration registration : registrations) {
				installLineTrigger(clazz, registration);
			}
		}
	}

	// Callers pass only LineTrigger registrations. When the line has no bytecode in this class,
	// nothing is added.
	protected void installLineTrigger(Class clazz, BreakpointRegistration bpReg) {
		LineTrigger line = (LineTrigger) bpReg.getTrigger();
		BreakpointLocation pos = BreakpointLocation.findLocationForLineNumber(clazz, line.getLineNumber());
		if (pos != null) {
			addBreakpointRegistrationLocation(bpReg, pos);
			installLocation(bpReg, pos);
		}
	}

	/**
	 * Called by JVMTI when a breakpoint is hit. This then calls the breakpoint listener and based on the listener return
	 * state decide what methods to call
	 *
	 * @param location location within the method
	 * @param ctx thread context
	 * @return event state
	 */
	@Override
	public int breakpointHit(BreakpointLocation location, ThreadContext ctx) {
		try {
			BreakpointEvent event = new BreakpointEvent(ctx, location);
			// The lookup relies on BreakpointLocation equality. A hit with no registration, such
			// as a step position, falls through to default stepping.
			BreakpointRegistration bpReg = installedBreakpoints.get(location);
			if (bpReg != null) {
				// Custom handling
				IBreakpointListener listener = bpReg.getListener();
				int state = listener.breakpointHit(event);
				return checkListenerReturnState(bpReg, event, state);
			} else {
				// Default handling
				return handleSteppingEvent(event);
			}
		} catch (Throwable t) {
			Log.logError("breakpointHit failed", t);
			// On any failure the thread is told to take no action rather than being left in an
			// undefined state.
			return IBreakpointListener.NOOP;
		}
	}

	protected int handleSteppingEvent(BreakpointEvent event) {
		// For JSP classes only stop on bytecode that maps back to a source line
		Class clazz = event.getSource().getMember().getDeclaringClass();
		String classname = clazz.getName();
		// This matches the class name suffix, while the install code matches the "_jsp.java"
		// source file suffix.
		if (classname.endsWith("_jsp")) {
			String sourceDebugExt = JvmtiApi.getSourceDebugExtension(clazz);
			if (!sourceDebugExt.isEmpty()) {
				SourceMapParser parser = new SourceMapParser(sourceDebugExt);
				try {
					SourceMap sourceMap = parser.parse();
					// The lookup uses the Java line number of the event. A null result means the
					// generated line has no JSP source line.
					SourceMapLookup lookup = sourceMap.lookup(event.getSource().getLineNumber());
					if (lookup == null) {
						// No source line mapping for this bytecode so keep stepping
						return IBreakpointListener.STEP_OVER;
					}
				} catch (IOException ioe) {
					// A parse failure does not block stepping; the event still goes to the
					// interactive handler below.
					Log.logWarning("Failed to parse SourceDebugExtension for " + classname, ioe);
				}
			}
		}
		// Read once into a local, so an unbind between the null check and the call cannot cause a
		// NullPointerException.
		IInteractiveHandler interactive = interactiveHandler;
		if (interactive == null) {
			return IBreakpointListener.CONTINUE;
		}
		// Default stepping has no registration, so there is no timeout provider, no rate limiter,
		// and false for the registration flag.
		return interactive.handle(event, null, null, false);
	}

	protected int checkListenerReturnState(IBreakpointRegistration bpReg, BreakpointEvent event, int state) {
		// Handle the state changes
		int newState = state;
		// The disable bit is cleared first, so checkForPark can compare the remaining state
		// exactly with STOP or STOP_WITH_TIMEOUT. For example, STOP with DISABLE set disables the
		// registration and then still parks.
		newState = checkForDisable(bpReg, newState);
		// Check if need to wait for user input
		newState = checkForPark(bpReg, newState, event);
		return newState;
	}

	/**
	 * Check if a registration needs to be disabled (flag 0x80) - if it does disable it and clear the flag.
	 */
	protected int checkForDisable(IBreakpointRegistration bpReg, int state) {
		// Returns the state with DISABLE masked out. The registration's setEnabled fires
		// propertyChange, which removes its locations.
		if ((state & IBreakpointListener.DISABLE) != 0) {
			bpReg.setEnabled(false);
			return state & ~IBreakpointListener.DISABLE;
		} else {
			return state;
		}
	}

	/**
	 * Park the thread in the interactive handler when the listener asked for it (state 1, or 6 with a timeout).
	 */
	protected int checkForPark(IBreakpointRegistration bpReg, int state, BreakpointEvent event) {
		// Every other state goes back to the native layer unchanged, without involving the
		// interactive handler.
		if (state != IBreakpointListener.STOP && state != IBreakpointListener.STOP_WITH_TIMEOUT) {
			return state;
		}
		IBreakpointListener listener = bpReg.getListener();
		IThreadPauseRateLimiter limiter = null;
		// A listener may optionally limit how often threads are paused. Otherwise the handler gets
		// a null limiter.
		if (listener instanceof IThreadPauseRateLimiter) {
			limiter = (IThreadPauseRateLimiter) listener;
		}
		ITimeoutProvider timeoutProvider = null;
		// A timeout is applied only for STOP_WITH_TIMEOUT. A plain STOP passes a null provider
		// even when the listener could supply a timeout.
		if (listener instanceof ITimeoutProvider && state == IBreakpointListener.STOP_WITH_TIMEOUT) {
			timeoutProvider = (ITimeoutProvider) listener;
		}
		IInteractiveHandler interactive = interactiveHandler;
		if (interactive == null) {
			return IBreakpointListener.CONTINUE;
		}
		// The handler's answer can itself carry the DISABLE bit, so it goes through
		// checkForDisable once more.
		int interactiveOperation = interactive.handle(event, timeoutProvider, limiter, bpReg != null);
		return checkForDisable(bpReg, interactiveOperation);
	}

	/**
	 * Add a breakpoint to the controller so that it will be setup when the triggers are matched
	 *
	 * @param trigger trigger
	 * @param listener Listener to be notified when a breakpoint triggers
	 * @param enabled should the breakpoint be enabled
	 * @return The breakpoint registration that was created.
	 */
	@Override
	public IBreakpointRegistration setBreakpoint(ITrigger trigger, IBreakpointListener listener, boolean enabled) {
		// The registration is created and enabled before it is filed, so the installs below
		// already see its final enabled state.
		BreakpointRegistration bpReg = new BreakpointRegistration(listener, trigger);
		bpReg.setEnabled(enabled);
		// Makes later setEnabled calls on the registration reach propertyChange.
		bpReg.addPropertyChangeListener(this);
		// Line triggers are filed by source file name; the other class-based triggers are filed by
		// class name below.
		if (trigger instanceof LineTrigger) {
			LineTrigger line = (LineTrigger) trigger;
			synchronized (filenameToBreakpointRegistrations) {
				List<BreakpointRegistration> existingRegistrations = filenameToBreakpointRegistrations.get(line
						.getFilename());
				if (existingRegistrations == null) {
					existingRegistrations = new ArrayList<BreakpointRegistration>();
					filenameToBreakpointRegistrations.put(line.getFilename(), existingRegistrations);
				}
				existingRegistrations.add(bpReg);
			}
		} else if (trigger instanceof ExceptionTrigger) {
			// Exception triggers have no class or file key. They go straight into the handler
			// maps, and only when enabled; a disabled one is added later by propertyChange when it
			// is enabled.
			if (bpReg.isEnabled()) {
				setException(bpReg);
			}
		} else if (trigger instanceof FieldTrigger) {
			FieldTrigger fieldTrigger = (FieldTrigger) trigger;
			synchronized (classnameToBreakpointRegistrations) {
				List<BreakpointRegistration> existingRegistrations = classnameToBreakpointRegistrations.get(
						fieldTrigger.getClassname());
				if (existingRegistrations == null) {
					existingRegistrations = new ArrayList<BreakpointRegistration>();
					classnameToBreakpointRegistrations.put(fieldTrigger.getClassname(), existingRegistrations);
				}
				existingRegistrations.add(bpReg);
			}
		} else if (trigger instanceof MethodEntryTrigger) {
			MethodEntryTrigger methodEntryTrigger = (MethodEntryTrigger) trigger;
			synchronized (classnameToBreakpointRegistrations) {
				List<BreakpointRegistration> existingRegistrations = classnameToBreakpointRegistrations.get(
						methodEntryTrigger.getClassname());
				if (existingRegistrations == null) {
					existingRegistrations = new ArrayList<BreakpointRegistration>();
					classnameToBreakpointRegistrations.put(methodEntryTrigger.getClassname(), existingRegistrations);
				}
				existingRegistrations.add(bpReg);
			}
		} else if (trigger instanceof CFFunctionEntryTrigger) {
			CFFunctionEntryTrigger cfMethodEntryTrigger = (CFFunctionEntryTrigger) trigger;
			synchronized (classnameToBreakpointRegistrations) {
				List<BreakpointRegistration> existingRegistrations = classnameToBreakpointRegistrations.get(
						cfMethodEntryTrigger.getClassname());
				if (existingRegistrations == null) {
					existingRegistrations = new ArrayList<BreakpointRegistration>();
					classnameToBreakpointRegistrations.put(cfMethodEntryTrigger.getClassname(), existingRegistrations);
				}
				existingRegistrations.add(bpReg);
			}
		}
		// Read under the instance lock so the check cannot interleave with a setEnabled call in
		// progress.
		boolean isActive;
		synchronized (this) {
			isActive = JvmtiApi.isInstalled() && JvmtiApi.isActive();
		}
		if (isActive) {
			// Covers classes that are already loaded. Classes prepared later reach
			// installAllForClass through the class prepare hook updated below.
			installOnCurrentlyLoadedClasses(bpReg);
		}
		// This may register the class prepare hook now that the class or file map is non-empty.
		updateClassPrepareHook();
		return bpReg;
	}

	private void removeLocation(AbstractLocation location) {
		// Locations that were never installed have no native state and are left alone.
		if (location.isInstalled()) {
			try {
				if (location instanceof BreakpointLocation) {
					BreakpointLocation pos = (BreakpointLocation) location;
					// The native breakpoint is cleared before the map entry is removed, so a hit
					// racing with removal still finds its registration.
					JvmtiApi.clearBreakpoint(pos);
					installedBreakpoints.remove((BreakpointLocation) location);
				} else if (location instanceof FieldLocation) {
					FieldLocation pos = (FieldLocation) location;
					Field f = pos.getField();
					Class c = f.getDeclaringClass();
					if (pos.isOnAccess()) {
						JvmtiApi.clearFieldAccessWatch(c, f);
						fieldAccessHandlers.remove(f);
					}
					if (pos.isOnModification()) {
						JvmtiApi.clearFieldModificationWatch(c, f);
						fieldModificationHandlers.remove(f);
					}
					updateFieldHook();
				}
				// Skipped when a JVMTI call throws, so a location that failed to clear still
				// reports itself as installed.
				location.setInstalled(false);
			} catch (JVMTIException e) {
				Log.logWarning("Cannot remove location", e);
			}
		}
	}

	/**
	 * Remove a breakpoint from the controller
	 */
	@Override
	public void removeBreakpoint(IBreakpointRegistration registration) {
		// Disabling each location fires propertyChange, which clears the native breakpoint or
		// watch. Only then is the controller detached from that location.
		for (ILocation location : registration.getLocations()) {
			if (location.isEnabled()) {
				location.setEnabled(false);
			}
			removeBreakpointRegistrationLocation((BreakpointRegistration) registration, (AbstractLocation) location);
		}
		// The field handler maps may have emptied above, so the field hook is brought in line with
		// them.
		updateFieldHook();
		if (registration.getTrigger() instanceof LineTrigger) {
			LineTrigger lineTrigger = (LineTrigger) registration.getTrigger();
			synchronized (filenameToBreakpointRegistrations) {
				List<BreakpointRegistration> regs = filenameToBreakpointRegistrations.get(lineTrigger.getFilename());
				regs.remove((BreakpointRegistration) registration);
				if (regs.isEmpty()) {
					filenameToBreakpointRegistrations.remove(lineTrigger.getFilename());
				}
			}
		} else if (registration.getTrigger() instanceof FieldTrigger) {
			FieldTrigger fieldTrigger = (FieldTrigger) registration.getTrigger();
			synchronized (classnameToBreakpointRegistrations) {
				List<BreakpointRegistration> regs = classnameToBreakpointRegistrations.get(
						fieldTrigger.getClassname());
				regs.remove((BreakpointRegistration) registration);
				if (regs.isEmpty()) {
					classnameToBreakpointRegistrations.remove(fieldTrigger.getClassname());
				}
			}
		} else if (registration.getTrigger() instanceof MethodEntryTrigger) {
			MethodEntryTrigger methodEntryTrigger = (MethodEntryTrigger) registration.getTrigger();
			synchronized (classnameToBreakpointRegistrations) {
				List<BreakpointRegistration> regs = classnameToBreakpointRegistrations.get(
						methodEntryTrigger.getClassname());
				regs.remove((BreakpointRegistration) registration);
				if (regs.isEmpty()) {
					classnameToBreakpointRegistrations.remove(methodEntryTrigger.getClassname());
				}
			}
		} else if (registration.getTrigger() instanceof CFFunctionEntryTrigger) {
			CFFunctionEntryTrigger cfMethodEntryTrigger = (CFFunctionEntryTrigger) registration.getTrigger();
			synchronized (classnameToBreakpointRegistrations) {
				List<BreakpointRegistration> regs = classnameToBreakpointRegistrations.get(
						cfMethodEntryTrigger.getClassname());
				regs.remove((BreakpointRegistration) registration);
				if (regs.isEmpty()) {
					classnameToBreakpointRegistrations.remove(cfMethodEntryTrigger.getClassname());
				}
			}

		} else if (registration.getTrigger() instanceof ExceptionTrigger) {
			// Exception registrations are removed from the handler maps, which may deregister the
			// exception hook.
			removeException((BreakpointRegistration) registration);
		}
		((BreakpointRegistration) registration).removePropertyChangeListener(this);
		// With the last class or file registration gone, this deregisters the class prepare hook.
		updateClassPrepareHook();
	}

	protected void installOnCurrentlyLoadedClasses(final BreakpointRegistration bpReg) {
		// JvmtiApi calls back once per loaded class, and the trigger checks in installOnClass skip
		// classes that do not match.
		JvmtiApi.listClasses(new IClassListener() {
			@Override
			public void classFound(Class clazz) {
				installOnClass(bpReg, clazz);
			}
		});
	}

	protected void installOnClass(BreakpointRegistration bpReg, Class clazz) {
		ITrigger trigger = bpReg.getTrigger();
		if (trigger instanceof LineTrigger) {
			LineTrigger line = (LineTrigger) trigger;
			// Class maybe loaded using the simple name or full path
			String filename = JvmtiApi.getSourceFileName(clazz);
			File f = new File(filename);
			// The bare file name is compared first. For example, a class whose source is
			// "com/x/Foo.java" matches a trigger on "Foo.java".
			if (f.getName().equals(line.getFilename())) {
				installLineTrigger(clazz, bpReg);
			} else {
				// This exact-string match covers triggers given with the same path as the class's
				// source file name.
				if (filename.equals(line.getFilename())) {
					installLineTrigger(clazz, bpReg);
				} else if (filename.endsWith("_jsp.java")) {
					// Unfortunately the "Java" compiler for JSPs loses much of the line number information, so we need to
					// examine the source debug extension information that was also added to the class.
					String classSourceDebug = JvmtiApi.getSourceDebugExtension(clazz);
					if (!classSourceDebug.isEmpty()) {
						SourceMapParser parser = new SourceMapParser(classSourceDebug);
						try {
							SourceMap sourceMap = parser.parse();
							// Installs only when this JSP map contains the trigger's file. Each
							// mapped range start then gets a breakpoint, as in installAllForClass.
							if (sourceMap.getFilenames().contains(line.getFilename())) {
								List<SourceMapLineStartEnd> lineNumbers = sourceMap.map(line.getFilename(),
										line.getLineNumber());
								for (SourceMapLineStartEnd lineNumber : lineNumbers) {
									BreakpointLocation pos = BreakpointLocation.findLocationForLineNumber(clazz,
											lineNumber.getStart());
									if (pos != null) {
										addBreakpointRegistrationLocation(bpReg, pos);
										installLocation(bpReg, pos);
									}
								}
							}
						} catch (IOException ioe) {
							Log.logWarning("Failed to parse SourceDebugExtension for " + clazz.getName(), ioe);
						}
					}
				}
			}
		} else if (trigger instanceof FieldTrigger) {
			FieldTrigger fieldTrigger = (FieldTrigger) trigger;
			String triggerClassname = fieldTrigger.getClassname();
			String thisClassname = clazz.getName();
			// Only the exact class named by the trigger is used; subclasses are not considered.
			if (thisClassname.equals(triggerClassname)) {
				String fieldName = fieldTrigger.getFieldName();
				Field f;
				try {
					f = clazz.getDeclaredField(fieldName);
					FieldLocation fieldLocation = new FieldLocation(f,
							fieldTrigger.isOnAccess(),
							fieldTrigger.isOnModification());
					if (fieldTrigger.isOnAccess()) {
						// Unlike installAllForClass, putIfAbsent is used here, so an existing
						// owner of the field keeps it.
						fieldAccessHandlers.putIfAbsent(f, bpReg);
					}
					if (fieldTrigger.isOnModification()) {
						fieldModificationHandlers.putIfAbsent(f, bpReg);
					}
					addBreakpointRegistrationLocation(bpReg, fieldLocation);
					// When the install fails, the handler entries made above are dropped.
					// Otherwise the field hook could stay registered for a field with no watch.
					if (!installLocation(bpReg, fieldLocation)) {
						if (fieldTrigger.isOnAccess()) {
							fieldAccessHandlers.remove(f);
						}
						if (fieldTrigger.isOnModification()) {
							fieldModificationHandlers.remove(f);
						}
					}
					updateFieldHook();
				} catch (NoSuchFieldException ex) {
					Log.logWarning("Cannot find field " + fieldName + " on class " + thisClassname);
					Log.logDebug("Cannot find field " + fieldName + " on class " + thisClassname, ex);
				} catch (SecurityException ex) {
					Log.logWarning("Cannot access field " + fieldName + " on class " + thisClassname, ex);
				}
			}
		} else if (trigger instanceof MethodEntryTrigger) {
			MethodEntryTrigger methodEntryTrigger = (MethodEntryTrigger) trigger;
			String triggerClassname = methodEntryTrigger.getClassname();
			String thisClassname = clazz.getName();
			if (thisClassname.equals(triggerClassname)) {
				for (Method method : clazz.getDeclaredMethods()) {
					if (method.getName().equals(methodEntryTrigger.getMethodName())) {
						BreakpointLocation pos = new BreakpointLocation(method, 0L);
						addBreakpointRegistrationLocation(bpReg, pos);
						installLocation(bpReg, pos);
					}
				}
				// As in installAllForClass, only public constructors get an entry breakpoint.
				if (methodEntryTrigger.getMethodName().equals("<init>")) {
					for (Constructor ctor : clazz.getConstructors()) {
						BreakpointLocation pos = new BreakpointLocation(ctor, 0L);
						addBreakpointRegistrationLocation(bpReg, pos);
						installLocation(bpReg, pos);
					}
				}
			}
		} else if (trigger instanceof CFFunctionEntryTrigger) {
			CFFunctionEntryTrigger cfMethodEntryTrigger = (CFFunctionEntryTrigger) trigger;
			String triggerClassname = cfMethodEntryTrigger.getClassname();
			String thisClassname = clazz.getName();
			if (thisClassname.equals(triggerClassname)) {
				for (Method method : clazz.getDeclaredMethods()) {
					if (method.getName().equals("runFunction")) {
						FirstPositionWithLineNumber firstFinder = new FirstPositionWithLineNumber();
						JvmtiApi.getLineNumbersForMethod(method, firstFinder);
						long bcLocation = firstFinder.getFirstPositionWithLineNumber();
						// A value of -1 means no line-numbered position was found, so the
						// breakpoint falls back to index 0.
						BreakpointLocation pos = new BreakpointLocation(method,
								-1L != bcLocation ? bcLocation : 0L);
						addBreakpointRegistrationLocation(bpReg, pos);
						installLocation(bpReg, pos);
					}
				}
			}
		}
	}

	@Activate
	public void activate(ComponentContext context) {
		if (context != null) {
			Dictionary<String, Object> dictionary = new Hashtable<String, Object>();
			// Subscribes to activation and thread-snapshot-enabled events, which arrive in
			// handleEvent. The registration is kept so deactivate can remove it.
			dictionary.put("event.topics", new String[]{EnabledConfigEvent.TOPIC, ActivationEvent.TOPIC});
			dictionary.put("Service Name", this.getClass().getName());
			eventServiceRegistration = context.getBundleContext().registerService(
					EventHandler.class.getName(),
					this,
					dictionary);
			// Kept so that listeners implementing IActivatable can be given the component context
			// in propertyChange.
			this.context = context;
		}
		// Without the native agent, only the event handler is registered; nothing else is set up.
		if (!JvmtiApi.isInstalled()) {
			Log.logError(
					"Production Debugger is not installed fully.\nPlease add the native agent to the jvm arguments e.g.\n" +
							"-agentpath:/opt/fusionreactor/instance/tomcat8/libfrjvmti_x64.so",
					null);
			return;
		}
		Log.logInfo("API = " + JvmtiApi.getVersion());
		try {
			// An older native library may lack this method. The UnsatisfiedLinkError is swallowed
			// so activation carries on.
			Log.logInfo("Native = " + JvmtiApi.getLibraryVersionString());
		} catch (UnsatisfiedLinkError e) {
		} // Ignore
		// Read before setEnabled so that updateExceptionHook, run during enabling, already knows
		// whether snapshots need the exception hook.
		if (threadSnapshotConfig != null) {
			threadSnapshotEnabled = threadSnapshotConfig.isEnabled();
		}
		try {
			// The native layer is given these classes by name before any hook is enabled.
			JvmtiApi.registerOsgiClass("GCPathEntry", GCPathEntry.class);
			JvmtiApi.registerOsgiClass("BreakpointLocation", BreakpointLocation.class);
			JvmtiApi.registerOsgiClass("ThreadContext", ThreadContext.class);
			JvmtiApi.registerOsgiClass("JVMTIException", JVMTIException.class);
			JvmtiApi.registerOsgiClass("JVMTICapabilityException", JVMTICapabilityException.class);
			// When no config is bound, the debugger is enabled by default.
			if (config == null) {
				setEnabled(true);
			} else {
				if (config.isEnabled()) {
					try {
						// The step limit is set before enabling. A missing native method is
						// logged, and enabling still goes ahead.
						JvmtiApi.setMaxStepDuration(config.getMaxStepDuration());
					} catch (UnsatisfiedLinkError usle) {
						Log.logError(
								"Failed to setMaxStepDuration. The native debug library is out of date.  Please upgrade the native debug library.",
								usle);
					}
					setEnabled(true);
				}
			}
		} catch (UnsatisfiedLinkError usle) {
			Log.logError("Failed to initialise Production Debugger\n" +
					"Please add the native agent to the jvm arguments e.g.\n" +
					"-agentpath:/opt/fusionreactor/instance/tomcat8/libfrjvmti_x64.so", usle);
		}
	}

	@Deactivate
	public void deactivate(ComponentContext context) {
		if (eventServiceRegistration != null) {
			// The handler is unregistered before disabling, so no activation event can enable the
			// controller again during shutdown.
			eventServiceRegistration.unregister();
			eventServiceRegistration = null;
		}
		setEnabled(false);
		this.context = null;
	}

	public void prepareAllLoadedClasses() {
		// Runs prepareClass on every loaded class. This is used after enabling, to install
		// registrations filed while the controller was inactive.
		JvmtiApi.listClasses(new IClassListener() {
			@Override
			public void classFound(Class clazz) {
				prepareClass(Thread.currentThread(), clazz);
			}
		});
	}

	// Synchronized so the activation checks in setBreakpoint, updateClassPrepareHook and
	// propertyChange see a consistent state.
	public synchronized void setEnabled(boolean enabled) {
		if (!JvmtiApi.isInstalled()) {
			return;
		}
		// With an out-of-date native library the call does nothing at all, not even a disable.
		if (JvmtiApi.isOutOfDate()) {
			return;
		}
		boolean beforeState = JvmtiApi.isActive();
		// Registrations are detached and thread events switched off before JVMTI is deactivated.
		if (!enabled) {
			deactivateRegistrations();
			deactivateEventsForLiveThreads();
		}
		// setActive returns the resulting state. Hooks change only when that state differs from
		// the previous one, so a repeated call with the same value does nothing.
		boolean afterState = JvmtiApi.setActive(enabled);
		if (beforeState != afterState) {
			if (afterState) {
				Log.logInfo("Enabled JVMTI capabilities");
				// A new watchdog is started on every off-to-on transition, and stopped and cleared
				// on the reverse.
				watchdog = new FRUIBlockWatchdog(interactiveHandler, frUIRequests);
				watchdog.start();
				JvmtiApi.registerThreadHook(this);
				JvmtiApi.registerBreakpointHook(this);
				int api = JvmtiApi.getVersion();
				// The stepping-aborted and file-load hooks exist only from the given native API
				// versions on, so older libraries never see these calls.
				if (api >= JvmtiApi.API_VERSION_3) {
					JvmtiApi.registerSteppingAbortedHook(this);
				}
				if (api >= JvmtiApi.API_VERSION_4) {
					JvmtiApi.registerFileLoadHook(this);
				}
				// These run after setActive(true) because each update method does nothing unless
				// JVMTI reports itself active.
				updateClassPrepareHook();
				updateExceptionHook();
				updateFieldHook();
				// Events are enabled on threads that already exist. Threads started later are
				// handled by threadStart through the thread hook.
				activateEventsForLiveThreads();
				// Loaded classes are walked last, once the hooks are in place.
				prepareAllLoadedClasses();
			} else {
				Log.logInfo("Disabled JVMTI capabilities");
				if (watchdog != null) {
					watchdog.stop();
					watchdog = null;
				}
				// Every hook is cleared and the state flags reset. The next enable then sees the
				// hooks as unregistered and registers them again when needed.
				JvmtiApi.registerThreadHook(null);
				JvmtiApi.registerBreakpointHook(null);
				JvmtiApi.registerSteppingAbortedHook(null);
				JvmtiApi.registerClassPrepareHook(null);
				classPrepareHookState.setHookEnabled(false);
				JvmtiApi.registerFieldHook(null);
				fieldHookState.setHookEnabled(false);
				JvmtiApi.registerExceptionHook(null);
				exceptionHookState.setHookEnabled(false);
			}
		}
	}

	@Modified
	protected void modified(ComponentContext context) {
		// Not needed since the callback will inform this component when setEnabled needs to be called.
	}

	@Override
	public int exceptionThrown(BreakpointLocation location, final ThreadContext context, Throwable t,
			BreakpointLocation catchLocation) {
		// The thread dump is generated before the handler lookup, so snapshots are taken even for
		// exceptions with no registration.
		try {
			// Handle thread dumps if enabled
			if (exceptionThreadHandler != null) {
				// Generate the exception thread dump
				exceptionThreadHandler.generateExceptionThreadDump(location, context, t, catchLocation);
			}
			// Handle breakpoints
			String classname = t.getClass().getName();
			// No registration for this exact class name means the exception is reported with no
			// action.
			IBreakpointRegistration bpReg = onThrowExceptionHandlers.get(classname);
			if (bpReg == null) {
				return IBreakpointListener.NOOP;
			}
			IBreakpointListener listener = bpReg.getListener();
			Throwable last = lastThrowException.get();
			// The same Throwable object seen again on this thread, for example when it is
			// rethrown, reaches the listener only once. Each thread keeps its own last value.
			if (last == t) {
				return IBreakpointListener.NOOP;
			}
			// Recorded before the listener runs, so a repeat report during or after the listener
			// call is ignored.
			lastThrowException.set(t);
			ExceptionThrownEvent event = new ExceptionThrownEvent(context, location, t, catchLocation);
			int state = listener.breakpointHit(event);
			return checkListenerReturnState(bpReg, event, state);
		} catch (Throwable throwable) {
			Log.logError("exceptionThrown failed", throwable);
			return IBreakpointListener.NOOP;
		}
	}

	@Override
	public int exceptionCatch(BreakpointLocation location, final ThreadContext context, Throwable t) {
		try {
			String classname = t.getClass().getName();
			// Works like exceptionThrown, but uses the catch map and its own thread-local last
			// exception. No thread dump is taken here.
			IBreakpointRegistration bpReg = onCatchExceptionHandlers.get(classname);
			if (bpReg == null) {
				return IBreakpointListener.NOOP;
			}
			IBreakpointListener listener = bpReg.getListener();
			Throwable last = lastCatchException.get();
			if (last == t) {
				return IBreakpointListener.NOOP;
			}
			lastCatchException.set(t);
			ExceptionEvent event = new ExceptionEvent(context, location, t);
			int state = listener.breakpointHit(event);
			return checkListenerReturnState(bpReg, event, state);
		} catch (Throwable throwable) {
			Log.logError("exceptionCatch failed", throwable);
			return IBreakpointListener.NOOP;
		}
	}

	@Override
	public void threadStart(Thread t) {
		try {
			// A null filter allows every thread. A filtered-out thread gets no events and so never
			// hits breakpoints.
			if (threadFilter == null || threadFilter.isAllowedThread(t)) {
				Log.logDebug("Enabling events on thread=" + t.getId() + " " + t.getName());
				JvmtiApi.enableBreakpointEvents(t);
				// Field events are enabled only while the field hook is registered, which keeps
				// their overhead off when no field is watched.
				if (fieldHookState.isHookEnabled()) {
					JvmtiApi.enableFieldAccessEvents(t);
					JvmtiApi.enableFieldModificationEvents(t);
				}
				// Exception events additionally require an up-to-date native library that supports
				// exceptions, and a registered exception hook.
				if (!JvmtiApi.isOutOfDate() && JvmtiApi.isExceptionsEnabled() && exceptionHookState
						.isHookEnabled()) {
					JvmtiApi.enableExceptionEvents(t);
					JvmtiApi.enableExceptionCatchEvents(t);
				}
			}
		} catch (Throwable throwable) {
			Log.logError("threadStart exception", throwable);
		}
	}

	@Override
	public void threadEnd(Thread t) {
		IInteractiveHandler ih = interactiveHandler;
		if (ih != null && ih instanceof IJvmtiThreadStatus) {
			IJvmtiThreadStatus status = (IJvmtiThreadStatus) ih;
			// A thread that ends while paused is resumed, so the interactive handler does not keep
			// a paused entry for a dead thread.
			if (status.isPaused(t.getId())) {
				status.resumeThread(t.getId());
			}
		}
	}

	// Applies threadStart to every live thread, so the filter and hook-state checks are the same
	// as for new threads.
	protected void activateEventsForLiveThreads() {
		JvmtiApi.listThreads(new IThreadListener() {
			@Override
			public void thread(Thread t) {
				threadStart(t);
			}
		});
	}

	// Every event kind is disabled on every thread, with no filter check, so threads the filter
	// rejected are covered too.
	protected void deactivateEventsForLiveThreads() {
		JvmtiApi.listThreads(new IThreadListener() {
			@Override
			public void thread(Thread t) {
				Log.logDebug("Disabling events on thread=" + t.getId() + " " + t.getName());
				JvmtiApi.disableBreakpointEvents(t);
				JvmtiApi.disableFieldAccessEvents(t);
				JvmtiApi.disableFieldModificationEvents(t);
				JvmtiApi.disableExceptionEvents(t);
				JvmtiApi.disableExceptionCatchEvents(t);
			}
		});
	}

	// Used when the exception hook becomes registered. The thread filter is applied as in
	// threadStart.
	protected void activateExceptionEventsForLiveThreads() {
		JvmtiApi.listThreads(new IThreadListener() {
			@Override
			public void thread(Thread t) {
				if (threadFilter == null || threadFilter.isAllowedThread(t)) {
					JvmtiApi.enableExceptionEvents(t);
					JvmtiApi.enableExceptionCatchEvents(t);
				}
			}
		});
	}

	protected void deactivateExceptionEventsForLiveThreads() {
		JvmtiApi.listThreads(new IThreadListener() {
			@Override
			public void thread(Thread t) {
				JvmtiApi.disableExceptionEvents(t);
				JvmtiApi.disableExceptionCatchEvents(t);
			}
		});
	}

	// Used when the field hook becomes registered, with the same filter rule as threadStart.
	protected void activateFieldEventsForLiveThreads() {
		JvmtiApi.listThreads(new IThreadListener() {
			@Override
			public void thread(Thread t) {
				if (threadFilter == null || threadFilter.isAllowedThread(t)) {
					JvmtiApi.enableFieldAccessEvents(t);
					JvmtiApi.enableFieldModificationEvents(t);
				}
			}
		});
	}

	protected void deactivateFieldEventsForLiveThreads() {
		JvmtiApi.listThreads(new IThreadListener() {
			@Override
			public void thread(Thread t) {
				JvmtiApi.disableFieldAccessEvents(t);
				JvmtiApi.disableFieldModificationEvents(t);
			}
		});
	}

	@Override
	public int fieldAccess(BreakpointLocation location, final ThreadContext context, Class clazz, Object obj, Field f) {
		try {
			// Looked up by Field equality. A watch with no handler, for example after removal,
			// results in no action.
			BreakpointRegistration bpReg = fieldAccessHandlers.get(f);
			if (bpReg == null) {
				return IBreakpointListener.NOOP;
			}
			IBreakpointListener listener = bpReg.getListener();
			FieldAccessEvent event = new FieldAccessEvent(context, location, f, obj);
			int state = listener.breakpointHit(event);
			return checkListenerReturnState(bpReg, event, state);
		} catch (Throwable throwable) {
			Log.logError("fieldAccess failed", throwable);
			return IBreakpointListener.NOOP;
		}
	}

	@Override
	public int fieldModified(BreakpointLocation location, final ThreadContext context, Class clazz, Object obj, Field f,
			Object newValue) {
		try {
			BreakpointRegistration bpReg = fieldModificationHandlers.get(f);
			if (bpReg == null) {
				return IBreakpointListener.NOOP;
			}
			IBreakpointListener listener = bpReg.getListener();
			FieldModificationEvent event = new FieldModificationEvent(context, location, f, obj, newValue);
			int state = listener.breakpointHit(event);
			// The completion context is stored in the thread-local before any parking. The native
			// layer's later fieldModifiedComplete call on this thread can then find it.
			checkForFieldModifiedComplete(event, state, listener);
			return checkListenerReturnState(bpReg, event, state);
		} catch (Throwable throwable) {
			Log.logError("fieldModified failed", throwable);
			return IBreakpointListener.NOOP;
		}
	}

	@Override
	public int fieldModifiedComplete(BreakpointLocation location, final ThreadContext context) {
		try {
			// Empty unless the preceding fieldModified on this thread returned
			// FIELD_MODIFICATION_COMPLETE.
			FieldModificationCompleteContext fieldContext = fieldModificationCompleteListener.get();
			if (fieldContext != null) {
				try {
					IBreakpointListener listener = fieldContext.getListener();
					FieldModificationCompleteEvent event = new FieldModificationCompleteEvent(context,
							location,
							fieldContext.getField(),
							fieldContext.getObject(),
							fieldContext.getOldValue());
					// The listener's return state is ignored; this callback always reports NOOP.
					listener.breakpointHit(event);
				} finally {
					// Removed in finally, so each stored context is delivered at most once, even
					// if the listener throws.
					fieldModificationCompleteListener.remove();
				}
			}
		} catch (Throwable throwable) {
			Log.logError("fieldModifiedComplete failed", throwable);
		}
		return IBreakpointListener.NOOP;
	}

	protected void checkForFieldModifiedComplete(FieldModificationEvent event, int state,
			IBreakpointListener listener) {
		// State 7 asks for a callback once the modification has completed
		if (state == IBreakpointListener.FIELD_MODIFICATION_COMPLETE) {
			// The value taken from the modification event is passed on as the old value of the
			// completion event.
			FieldModificationCompleteContext ctx = new FieldModificationCompleteContext(listener,
					event.getField(),
					event.getObject(),
					event.getValue());
			// The context is kept in a thread-local because the completion callback arrives later
			// on the same thread.
			fieldModificationCompleteListener.set(ctx);
		}
	}

	protected void setException(BreakpointRegistration bpReg) {
		// Handlers are recorded only when the native library is out of date or exceptions are
		// enabled; otherwise the trigger is not recorded.
		if (JvmtiApi.isOutOfDate() || JvmtiApi.isExceptionsEnabled()) {
			ExceptionTrigger trigger = (ExceptionTrigger) bpReg.getTrigger();
			// A trigger can watch both catch and throw, in which case it goes into both maps under
			// the same class name.
			if (trigger.isOnCatch()) {
				onCatchExceptionHandlers.put(trigger.getClassname(), bpReg);
			}
			if (trigger.isOnThrow()) {
				onThrowExceptionHandlers.put(trigger.getClassname(), bpReg);
			}
			// This may register the exception hook now that a handler map is non-empty.
			updateExceptionHook();
		}
	}

	protected void removeException(BreakpointRegistration bpReg) {
		// Uses the same condition as setException, so removal only happens in the cases where
		// entries could have been added.
		if (JvmtiApi.isOutOfDate() || JvmtiApi.isExceptionsEnabled()) {
			ExceptionTrigger trigger = (ExceptionTrigger) bpReg.getTrigger();
			if (trigger.isOnCatch()) {
				onCatchExceptionHandlers.remove(trigger.getClassname());
			}
			if (trigger.isOnThrow()) {
				onThrowExceptionHandlers.remove(trigger.getClassname());
			}
			updateExceptionHook();
		}
	}

	private void updateExceptionHook() {
		// Nothing changes unless JVMTI is installed, active and supports exceptions. A trigger
		// added while inactive gets its hook during setEnabled(true).
		if (JvmtiApi.isInstalled() && JvmtiApi.isActive() && JvmtiApi.isExceptionsEnabled()) {
			synchronized (exceptionHookState) {
				if (exceptionHookState.isHookEnabled()) {
					// Thread snapshots also keep the hook alive, so it is dropped only when both
					// handler maps are empty and snapshots are off.
					if (onCatchExceptionHandlers.isEmpty() && onThrowExceptionHandlers.isEmpty() && !threadSnapshotEnabled) {
						Log.logInfo("Deregistering exception hook");
						JvmtiApi.registerExceptionHook(null);
						exceptionHookState.setHookEnabled(false);
						deactivateExceptionEventsForLiveThreads();
					}
				} else {
					// The hook is registered before events are enabled on live threads, so the
					// first exception event finds a hook.
					if (!onCatchExceptionHandlers.isEmpty() || !onThrowExceptionHandlers.isEmpty() || threadSnapshotEnabled) {
						Log.logInfo("Registering exception hook");
						JvmtiApi.registerExceptionHook(this);
						exceptionHookState.setHookEnabled(true);
						activateExceptionEventsForLiveThreads();
					}
				}
			}
		}
	}

	private void updateFieldHook() {
		if (JvmtiApi.isInstalled() && JvmtiApi.isActive()) {
			// The state object is locked so that concurrent installs and removals cannot register
			// or deregister the hook twice.
			synchronized (fieldHookState) {
				if (fieldHookState.isHookEnabled()) {
					// Deregisters the hook and turns off field events on all threads once no field
					// is watched by either map.
					if (fieldAccessHandlers.isEmpty() && fieldModificationHandlers.isEmpty()) {
						Log.logInfo("Deregistering field hook");
						JvmtiApi.registerFieldHook(null);
						fieldHookState.setHookEnabled(false);
						deactivateFieldEventsForLiveThreads();
					}
				} else {
					if (!fieldAccessHandlers.isEmpty() || !fieldModificationHandlers.isEmpty()) {
						Log.logInfo("Registering field hook");
						JvmtiApi.registerFieldHook(this);
						fieldHookState.setHookEnabled(true);
						activateFieldEventsForLiveThreads();
					}
				}
			}
		}
	}

	private void updateClassPrepareHook() {
		synchronized (this) {
			// Read the activation state under the same lock as setEnabled
			boolean active = JvmtiApi.isInstalled() && JvmtiApi.isActive();
			if (!active) {
				return;
			}
		}
		// The maps are read here without their own locks, so this decision reflects only a
		// snapshot of whether they are empty.
		synchronized (classPrepareHookState) {
			if (classPrepareHookState.isHookEnabled()) {
				// The hook stays registered while either the class map or the file map holds a
				// registration, since both are served by installAllForClass.
				if (classnameToBreakpointRegistrations.isEmpty() && filenameToBreakpointRegistrations.isEmpty()) {
					Log.logInfo("Deregistering class prepare hook");
					JvmtiApi.registerClassPrepareHook(null);
					classPrepareHookState.setHookEnabled(false);
				}
			} else {
				if (!classnameToBreakpointRegistrations.isEmpty() || !filenameToBreakpointRegistrations.isEmpty()) {
					Log.logInfo("Registering class prepare hook");
					JvmtiApi.registerClassPrepareHook(this);
					classPrepareHookState.setHookEnabled(true);
				}
			}
		}
	}

	/**
	 * Handle FR activation and thread snapshot config events.
	 */
	@Override
	public void handleEvent(Event event) {
		// Activation events switch the whole controller; config events only affect whether the
		// exception hook is needed.
		if (event instanceof ActivationEvent) {
			ActivationEvent ae = (ActivationEvent) event;
			setEnabled(ae.isActive());
		} else if (event instanceof EnabledConfigEvent) {
			EnabledConfigEvent ece = (EnabledConfigEvent) event;
			setThreadSnapshotEnabled(ece.isEnabled());
		}
	}

	/**
	 * React to changes to the thread snapshot config
	 *
	 * @param enabled is thread snapshot enabled
	 */
	protected void setThreadSnapshotEnabled(boolean enabled) {
		// updateExceptionHook is run right away, so turning snapshots on or off registers or
		// deregisters the hook at once.
		threadSnapshotEnabled = enabled;
		updateExceptionHook();
	}

	/**
	 * Detach all locations from their registrations.
	 */
	protected void deactivateRegistrations() {
		// Registrations reachable from the installed and field maps, and from both trigger maps,
		// have their locations detached. A registration found in several places is processed each
		// time, and later passes find no locations left.
		deactivateRegistrations(installedBreakpoints.values());
		deactivateRegistrations(fieldModificationHandlers.values());
		deactivateRegistrations(fieldAccessHandlers.values());
		synchronized (classnameToBreakpointRegistrations) {
			for (List<BreakpointRegistration> regs : classnameToBreakpointRegistrations.values()) {
				deactivateRegistrations(regs);
			}
		}
		synchronized (filenameToBreakpointRegistrations) {
			for (List<BreakpointRegistration> regs : filenameToBreakpointRegistrations.values()) {
				deactivateRegistrations(regs);
			}
		}
	}

	/**
	 * Detach the locations of a collection of registrations.
	 *
	 * @param registrations registrations to deactivate
	 */
	protected void deactivateRegistrations(Collection<BreakpointRegistration> registrations) {
		for (BreakpointRegistration bpReg : registrations) {
			for (ILocation location : bpReg.getLocations()) {
				// This only removes the listener and the location from the registration. Native
				// breakpoints are not cleared here; setEnabled deactivates JVMTI right after.
				removeBreakpointRegistrationLocation(bpReg, (AbstractLocation) location);
			}
		}
	}

	/**
	 * Handle property changes:
	 * <ul>
	 * <li>Enabled</li>
	 * </ul>
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Changes arriving while JVMTI is missing or inactive are dropped. Activation later
		// reinstalls everything by scanning loaded classes.
		if (!JvmtiApi.isInstalled()) {
			// If the JVMTI is not installed then requests are ignored
			return;
		}
		// The active flag is read under the same lock that setEnabled holds.
		synchronized (this) {
			if (!JvmtiApi.isActive()) {
				// If the JVMTI is not active then requests are ignored
				return;
			}
		}
		if (evt.getPropertyName().equals("enabled")) {
			boolean enabled = (Boolean) evt.getNewValue();
			Object source = evt.getSource();
			// A toggled location is installed or removed on its own, with no effect on its
			// registration.
			if (source instanceof AbstractLocation) {
				AbstractLocation location = (AbstractLocation) source;
				if (enabled) {
					installLocation(location);
				} else {
					removeLocation(location);
				}
			} else {
				// Any other source is taken to be a registration, since locations and
				// registrations are the only objects the controller listens to.
				BreakpointRegistration registration = (BreakpointRegistration) evt.getSource();
				boolean updateLocationsState;
				// A plain PropertyChangeEvent cascades to the locations. The specialised event can
				// ask to leave each location's own enabled state alone.
				if (evt instanceof BreakpointRegistration.BreakpointRegistrationEnabledChangeEvent) {
					updateLocationsState = ((BreakpointRegistration.BreakpointRegistrationEnabledChangeEvent) evt)
							.shouldUpdateLocations();
				} else {
					updateLocationsState = true;
				}
				if (enabled) {
					// A registration whose class was redefined has lost its locations, so they are
					// rebuilt from the loaded classes before being enabled.
					if (registration.isOnRedefinedClass()) {
						try {
							installOnCurrentlyLoadedClasses(registration);
						} finally {
							// The flag is cleared even if the rescan throws, so a failed rescan is
							// not retried on every enable.
							registration.setOnRedefinedClass(false);
						}
					}
					if (updateLocationsState) {
						for (ILocation location : registration.getLocations()) {
							// Each location's setEnabled fires this method again with the location
							// as source, which installs it.
							location.setEnabled(true);
						}
					}
					// Exception registrations have no locations; enabling them means adding them
					// to the handler maps.
					if (registration.getTrigger() instanceof ExceptionTrigger) {
						setException(registration);
					}
				} else {
					if (updateLocationsState) {
						for (ILocation location : registration.getLocations()) {
							location.setEnabled(false);
						}
					}
					if (registration.getTrigger() instanceof ExceptionTrigger) {
						removeException(registration);
					}
				}
				IBreakpointListener listener = registration.getListener();
				// The listener follows its registration's enabled state and receives the component
				// context stored by activate.
				if (listener instanceof IActivatable) {
					if (enabled) {
						((IActivatable) listener).activate(context);
					} else {
						((IActivatable) listener).deactivate(context);
					}
				}
			}
		}
	}

	@Override
	public void steppingAborted(Thread thread) {
		IInteractiveHandler ih = interactiveHandler;
		// The call is forwarded only when the interactive handler implements the hook; otherwise
		// the event is dropped.
		if (ih != null && ih instanceof ISteppingAbortedHook) {
			ISteppingAbortedHook hook = (ISteppingAbortedHook) ih;
			hook.steppingAborted(thread);
		}
	}

	/**
	 * Allows the Lucee class loader handling to be disabled via a system property.
	 */
	private static final boolean ENABLE_LUCEE_CLASSLOADER_HANDLER = Boolean.parseBoolean(System.getProperty(
			"fr" + ".jvmti.enable.lucee.classloader",
			"true"));

	/**
	 * Redefined Lucee CF classes -> enabled registrations to re-install when the class is loaded
	 */
	private final Map<Class, List<BreakpointRegistration>> redefinedLuceeCfClasses = new WeakHashMap<>();

	/**
	 * A new class has been loaded
	 *
	 * @param c class that is has been loaded
	 */
	public void classLoaded(Class c) {
		// When disabled, classes recorded by redefinedClass are never reinstalled through this
		// path.
		if (!ENABLE_LUCEE_CLASSLOADER_HANDLER) { // check if the JVM has disabled this behaviour
			return;
		}

		// The removal means each recorded redefinition triggers a reinstall at most once.
		List<BreakpointRegistration> regs = redefinedLuceeCfClasses.remove(c);
		if (regs != null) {
			// Locations are rebuilt for this class first. Re-enabling each registration then
			// installs them through propertyChange.
			installAllForClass(c);
			for (BreakpointRegistration reg : regs) {
				reg.setEnabled(true);
			}
		}
	}

	/**
	 * A class has been redefined
	 *
	 * @param c class that is redefined
	 */
	@Override
	public void redefinedClass(Class c) {
		// Locations installed on a redefined class are no longer valid. Flag the matching registrations so they
		// can be installed again later.

		if (c == null)
			return;

		String classname = c.getName();
		// These lookups read the maps without their locks. A registration is looked up by class
		// name, exact source file name and bare file name.
		List<BreakpointRegistration> classnameRegistrations = classnameToBreakpointRegistrations.get(classname);
		// Class maybe loaded using the simple name or full path
		String filename = JvmtiApi.getSourceFileName(c);
		List<BreakpointRegistration> exactFilenameRegistrations = filenameToBreakpointRegistrations.get(filename);
		File f = new File(filename);
		List<BreakpointRegistration> filenameRegistrations = filenameToBreakpointRegistrations.get(f.getName());

		// Only class names ending in "$cf" are recorded for reinstall in classLoaded. Other
		// classes just have their locations cleared and are flagged.
		if (classname != null && classname.endsWith("$cf")) {
			// Lucee CF class: remember only the enabled registrations so they are re-installed when the class is
			// loaded again

			ArrayList<BreakpointRegistration> activeRegistrations = new ArrayList<>();
			if (classnameRegistrations != null) {
				for (BreakpointRegistration reg : classnameRegistrations) {
					// Disabled registrations are not recorded, so classLoaded re-enables only the
					// ones that were active before the redefinition.
					if (reg.isEnabled())
						activeRegistrations.add(reg);
				}
			}
			if (exactFilenameRegistrations != null) {
				for (BreakpointRegistration reg : exactFilenameRegistrations) {
					if (reg.isEnabled())
						activeRegistrations.add(reg);
				}
			}
			if (filenameRegistrations != null) {
				for (BreakpointRegistration reg : filenameRegistrations) {
					if (reg.isEnabled())
						activeRegistrations.add(reg);
				}
			}
			// A registration found under both file name keys appears twice in this list.
			redefinedLuceeCfClasses.put(c, activeRegistrations);
		}
		// Runs for every redefined class, Lucee or not, after the enabled registrations have been
		// recorded.
		removeInvalidLocations(classnameRegistrations);
		removeInvalidLocations(exactFilenameRegistrations);
		removeInvalidLocations(filenameRegistrations);
	}

	/**
	 * Clear down any invalid locations from the registration. Then set a flag on the registration - this registration
	 * could be made late
	 *
	 * @param registrations The set of registrations to check
	 */
	private void removeInvalidLocations(List<BreakpointRegistration> registrations) {
		if (registrations != null) {
			for (BreakpointRegistration reg : registrations) {
				// The flag tells propertyChange to rescan loaded classes the next time the
				// registration is enabled.
				reg.setOnRedefinedClass(true);
				for (ILocation location : reg.getLocations()) {
					// Locations are only detached here; their native installed state is not
					// changed.
					removeBreakpointRegistrationLocation(reg, (AbstractLocation) location);
				}
			}
		}
	}

	/**
	 * Rescan all breakpoint registrations and attempt to install breakpoints for any registrations from a re-defined
	 * class.
	 */
	@Override
	public void rescanRedefinedBreakpoints() {
		// Go through the registrations and enabling them - this will normally force the installation of locations
		// without any other code.
		for (List<BreakpointRegistration> registrations : classnameToBreakpointRegistrations.values()) {
			// Enabling an already enabled registration may fire no change event. The flag then
			// stays set until a real disable and enable cycle.
			for (BreakpointRegistration reg : registrations) {
				if (reg.isOnRedefinedClass()) {
					reg.setEnabled(true);
				}
			}
		}
		for (List<BreakpointRegistration> registrations : filenameToBreakpointRegistrations.values()) {
			for (BreakpointRegistration reg : registrations) {
				// Same pass over line registrations; each flagged one goes through the
				// redefined-class path in propertyChange.
				if (reg.isOnRedefinedClass()) {
					reg.setEnabled(true);
				}
			}
		}
	}
}

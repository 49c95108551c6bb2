/*
 * Counts finished web request transactions per application and hands the totals out as datapack
 * extension data. As a lifecycle listener it records each finished WebRequest's duration under its
 * app, in 4xx and 5xx aggregates and one aggregate per status code. Each extend call snapshots and
 * clears the live map, then reports per-app lists, a merged global total and code-count stats for
 * the interval since the previous call.
 */
package com.valbevan.fusionreactor.gcs.client.impl.dpextensions;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ITransactionLifecycleListener;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.gcs.signal.api.IDatapackExtension;
import com.valbevan.fusionreactor.toolkit.LongUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class WebRequestStatusCodeExtender implements IDatapackExtension, ITransactionLifecycleListener {
	/**
	 * Most status codes listed per app; read once from the fr.gcs.status.code.limit system
	 * property, default 20.
	 */
	private static final int CODE_LIMIT = Integer.getInteger("fr.gcs.status.code.limit", 20);

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private LogService log;

	/**
	 * Keyed by application name; many listener threads may add apps at once, and putIfAbsent
	 * settles races for a new name.
	 */
	private final ConcurrentMap<String, App> apps = new ConcurrentHashMap<>();
	private ServiceRegistration<IDatapackExtension> iDatapackExtensionServiceRegistration;
	private ServiceRegistration<ITransactionLifecycleListener> iTransactionLifecycleListenerServiceRegistration;

	WebRequestStatusCodeExtender(LogService log) {
		this.log = log;
	}

	public WebRequestStatusCodeExtender() {
	}

	@Activate
	protected void activate(ComponentContext context) {
		// With fr.gcs.wrrce.inhibit true nothing is registered, so no transactions are seen, no
		// data is contributed and both registration fields stay null.
		if(Boolean.getBoolean("fr.gcs.wrrce.inhibit")){
			return;
		}
		final BundleContext bundleContext = context.getBundleContext();
		// The component has no @Service annotation, so these two registrations, with empty
		// properties, are the only way it is published.
		this.iDatapackExtensionServiceRegistration = bundleContext
			.registerService(IDatapackExtension.class, this, new Hashtable<String, Object>());
		this.iTransactionLifecycleListenerServiceRegistration = bundleContext
			.registerService(ITransactionLifecycleListener.class, this, new Hashtable<String, Object>());
	}

	@Deactivate
	protected void deactivate(ComponentContext context) {
		// Null checks cover the inhibited case, and exceptions are swallowed so a failure on the
		// first unregister does not skip the second.
		if (iDatapackExtensionServiceRegistration != null) {
			try {
				this.iDatapackExtensionServiceRegistration.unregister();
			} catch (Exception ignored) {
			}
		}
		if (iTransactionLifecycleListenerServiceRegistration != null) {
			try {
				this.iTransactionLifecycleListenerServiceRegistration.unregister();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Returns false on every path, after recording the sample when it qualifies.
	 */
	public boolean lifecycleStateWillChange(BaseTransaction baseTransaction, ETransactionStatus oldState, ETransactionStatus newState) {
		if (!newState.isFinished()) {
			return false;
		}
		if (!baseTransaction.getFlavor().equals("WebRequest")) {
			return false;
		}
		final int resultCode;
		try {
			Object statusCode = baseTransaction.getProperty("StatusCode");
			// A missing or non-Integer StatusCode skips the transaction silently; only a
			// PathException is logged.
			if (statusCode == null || !(statusCode instanceof Integer)) {
				return false;
			}
			resultCode = (int) statusCode;
		} catch (BaseTransaction.PathException e) {
			this.log.log(LogService.LOG_WARNING, "Couldn't get status code for a WebRequest", e);
			return false;
		}

		final String appname = baseTransaction.getApplicationName().getName();
		final App currentApp = this.apps.get(appname);
		final long duration = baseTransaction.getDuration();
		// The new App is filled before putIfAbsent; if another thread inserted one for the same
		// name meanwhile, the sample is applied to that winner so it is not lost.
		if (currentApp == null) {
			App value = new App();
			// update our object
			value.update(resultCode, duration);
			// add to map
			final App app = this.apps.putIfAbsent(appname, value);
			// if could not add to map, integrate with what is there
			if (app != null) {
				app.update(resultCode, duration);
			}
		} else {
			currentApp.update(resultCode, duration);
		}
		return false;
	}

	public Map<EExtensionType, ?> extend() {
		// Copy then clear, so counting restarts for the next interval.
		Map<String, App> stringAppHashMap = new HashMap<>(this.apps);
		this.apps.clear();
		App global = new App();
		Map<String, List<Map<String, Object>>> perApp = new LinkedHashMap<>();
		final Map<String, Map<String, Object>> statsMap = new HashMap<>();

		for (Map.Entry<String, App> entry : stringAppHashMap.entrySet()) {
			final App value = entry.getValue();
			perApp.put(entry.getKey(), value.toMap());
			global.update(value);
		}

		// Stats come from the global merge, so t counts distinct codes across all apps, before any
		// CODE_LIMIT cut.
		statsMap.put("global", global.stats());

		Map<EExtensionType, Object> returnMap = new LinkedHashMap<>();
		// The stats map is nested as Generic, then status_code_stats, then global.
		returnMap.put(EExtensionType.ApplicationMetrics, perApp);
		returnMap.put(EExtensionType.GlobalMetrics, global.toMap());

		final Map<String, Map<String, Map<String, Object>>> stats = new HashMap<>();
		stats.put("status_code_stats", statsMap);

		returnMap.put(EExtensionType.Generic, stats);
		return returnMap;
	}

	protected void bindLog(LogService log) {
		this.log = log;
	}

	protected void unbindLog(LogService service) {
		if (this.log == service) {
			this.log = null;
		}
	}

	private static class App {
		/**
		 * Durations of 4xx and 5xx requests; each code also keeps its own aggregate in
		 * statusCodes.
		 */
		private final AggregatePackage clientErrors = new AggregatePackage();
		private final AggregatePackage serverErrors = new AggregatePackage();
		private final ConcurrentMap<Integer, AppCode> statusCodes = new ConcurrentHashMap<>();

		void update(int code, long duration) {
			// Codes 100 to 999 are classed by hundreds digit: 404 / 100.0 = 4.04, cast to 4, so
			// clientErrors; 503 gives 5, serverErrors. Other codes only reach the per-code map.
			if (code >= 100 && code < 1000) {
				int codeType = (int) (code / 100D);
				switch (codeType) {
					case 4:
						this.clientErrors.update(duration);
						break;
					case 5:
						this.serverErrors.update(duration);
						break;
				}
			}
			// Same race handling as for apps: a new AppCode is seeded with this duration, and if
			// another thread won, the duration is added to its entry.
			final AggregatePackage currentValue = this.statusCodes.get(code);
			if (currentValue == null) {
				final AggregatePackage aggregatePackage = this
					.statusCodes.putIfAbsent(code, new AppCode(code, duration));
				if (aggregatePackage != null) {
					aggregatePackage.update(duration);
				}
			} else {
				currentValue.update(duration);
			}
		}

		List<Map<String, Object>> toMap() {
			ArrayList<Map<String, Object>> maps = new ArrayList<>();
			maps.add(this.toMap("client_errors", this.clientErrors));
			maps.add(this.toMap("server_errors", this.serverErrors));
			final List<AppCode> values = new ArrayList<>(this.statusCodes.values());
			// Codes are ordered by descending count using LongUtils.compare before the list is cut to
			// CODE_LIMIT.
			Collections.sort(values, new Comparator<AppCode>() {
				@Override
				public int compare(AppCode o1, AppCode o2) {
					return LongUtils.compare(o2.getCount(), o1.getCount());
				}
			});
			// With the default 20 and 35 distinct codes, the 20 most frequent remain; with 5
			// codes, all 5 remain.
			final List<AppCode> appCodes = values
				.subList(0, CODE_LIMIT > values.size() ? values.size() : CODE_LIMIT);
			for (AppCode appCode : appCodes) {
				maps.add(this.toMap(appCode));
			}
			return maps;
		}

		/**
		 * The id is /app/WebRequest/status/ plus the code, e.g. /app/WebRequest/status/404.
		 */
		private Map<String, Object> toMap(AppCode appCode) {
			return this.toMap("/app/WebRequest/status/" + appCode.code, appCode);
		}

		private Map<String, Object> toMap(String id, AggregatePackage aggregatePackage) {
			HashMap<String, Object> stringObjectHashMap = new HashMap<>();
			stringObjectHashMap.put("id", id);
			stringObjectHashMap.put("aggregate", this.toMap(aggregatePackage));
			return stringObjectHashMap;
		}

		Map<String, Object> toMap(AggregatePackage aggregatePackage) {
			HashMap<String, Object> map = new HashMap<>();
			map.put("min", aggregatePackage.getMin());
			map.put("max", aggregatePackage.getMax());
			map.put("count", aggregatePackage.getCount());
			map.put("sum", aggregatePackage.getSum());
			return map;
		}

		/**
		 * Merges another App into this one for the global totals: each code either gets a new
		 * AppCode built from the source or is integrated into the existing one.
		 */
		public void update(App value) {
			this.clientErrors.integrate(value.clientErrors);
			this.serverErrors.integrate(value.serverErrors);
			final ConcurrentMap<Integer, AppCode> statusCodes = value.statusCodes;
			for (Map.Entry<Integer, AppCode> codeEntry : statusCodes.entrySet()) {
				final Integer code = codeEntry.getKey();
				final AppCode aggregate = codeEntry.getValue();
				final AppCode currentValue = this.statusCodes.get(code);
				if (currentValue == null) {
					final AggregatePackage aggregatePackage = this.statusCodes
						.putIfAbsent(code, new AppCode(code, aggregate));
					if (aggregatePackage != null) {
						aggregatePackage.integrate(aggregate);
					}
				} else {
					currentValue.integrate(aggregate);
				}
			}
		}

		Map<String, Object> stats() {
			final Map<String, Object> map = new HashMap<>();
			// t is the number of distinct codes held and l the limit, so a reader can tell whether
			// per-code lists were cut.
			map.put("t", statusCodes.size());
			map.put("l", CODE_LIMIT);
			return map;
		}
	}

	private static class AppCode extends AggregatePackage {
		private final int code;

		/**
		 * Seeds from one sample: the duration is the first, second and fourth arguments, the third
		 * is 1 and the fifth is its square.
		 */
		AppCode(int code, long duration) {
			super(duration, duration, 1, duration, duration * duration);
			this.code = code;
		}

		/**
		 * Used when a code first appears while merging Apps.
		 */
		AppCode(int code, AppCode aggregate) {
			super(aggregate);
			this.code = code;
		}
	}
}

/*
 * Aggregates the durations of finished WebRequest transactions per application, keyed by their
 * integer status code, and also pools them into a 4xx bucket and a 5xx bucket. Transaction threads
 * write into the shared apps map through lifecycleStateWillChange. The OpenTelemetry batch
 * callback set up in registerOtlp copies and then clears that map on each collection. It records
 * mean, count and sum on nine gauges, tagged with the app name and, for per-code series, the
 * status. Both sides share the map, and concurrent first inserts are settled with putIfAbsent.
 * Each collection exports only the CODE_LIMIT most frequent codes per app.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ITransactionLifecycleListener;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.otlp.OtlpMetricComponent;
import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;
import com.valbevan.fusionreactor.sdk.metric.IMetricWithCleanUp;
import com.valbevan.fusionreactor.toolkit.LongUtils;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableDoubleMeasurement;
import io.opentelemetry.api.metrics.ObservableLongMeasurement;
import io.opentelemetry.api.metrics.ObservableMeasurement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.osgi.service.log.LogService;

public class WebRequestStatusCodeCollector implements ITransactionLifecycleListener, IMetricWithCleanUp {

    /**
     * Read once at class load from a system property, defaulting to 20, and used as the cap on
     * per-code series exported per app in each collection.
     */
    private static final int CODE_LIMIT = Integer.getInteger( "fr.gcs.status.code.limit", 20 );
    /**
     * Boolean.getBoolean is true only when the property is set to "true" (any case), so ACTIVE
     * stays true unless that property is set that way.
     */
    public static final boolean ACTIVE = !Boolean.getBoolean( "fr.gcs.wrrce.inhibit" );

    /**
     * Keyed by application name: filled by transaction threads and drained by the batch callback,
     * so it needs to be a concurrent map.
     */
    private final ConcurrentMap<String, App> apps = new ConcurrentHashMap<>();


    @Override
    public AutoCloseable registerOtlp( LogService logger, Meter otelMeter ) {
        // Nine gauges in three groups of three (per-status, 4xx, 5xx), each group reporting an
        // AggregatePackage's mean, count and sum.
        ObservableDoubleMeasurement webRequest = otelMeter.gaugeBuilder( "app_WebRequest" )
                .setDescription( "Per-application average duration (ms) of WebRequest transactions over the past minute." )
                .buildObserver();
        ObservableLongMeasurement webRequestCnt = otelMeter.gaugeBuilder( "app_WebRequest_cnt" )
                .setDescription( "Per-application count of WebRequest transactions over the past minute." )
                .ofLongs()
                .buildObserver();
        ObservableDoubleMeasurement webRequestSum = otelMeter.gaugeBuilder( "app_WebRequest_sum" )
                .setDescription( "Per-application total duration (ms) of WebRequest transactions over the past minute." )
                .buildObserver();
        ObservableDoubleMeasurement clientErr = otelMeter.gaugeBuilder( "app_client_error_count" )
                .setDescription( "Per-application average duration (ms) of WebRequest transactions with a 4xx response code over the past minute." )
                .buildObserver();
        ObservableLongMeasurement clientErrCnt = otelMeter.gaugeBuilder( "app_client_error_count_cnt" )
                .setDescription( "Per-application count of WebRequest transactions with a 4xx response code over the past minute." )
                .ofLongs()
                .buildObserver();
        ObservableDoubleMeasurement clientErrSum = otelMeter.gaugeBuilder( "app_client_error_count_sum" )
                .setDescription( "Per-application total duration (ms) of WebRequest transactions with a 4xx response code over the past minute." )
                .buildObserver();
        ObservableDoubleMeasurement serverErr = otelMeter.gaugeBuilder( "app_server_error_count" )
                .setDescription( "Per-application average duration (ms) of WebRequest transactions with a 5xx response code over the past minute." )
                .buildObserver();
        ObservableLongMeasurement serverErrCnt = otelMeter.gaugeBuilder( "app_server_error_count_cnt" )
                .setDescription( "Per-application count of WebRequest transactions with a 5xx response code over the past minute." )
                .ofLongs()
                .buildObserver();
        ObservableDoubleMeasurement serverErrSum = otelMeter.gaugeBuilder( "app_server_error_count_sum" )
                .setDescription( "Per-application total duration (ms) of WebRequest transactions with a 5xx response code over the past minute." )
                .buildObserver();
        // The returned AutoCloseable is the OpenTelemetry batch callback handle, and closing it
        // stops these observations.
        return otelMeter.batchCallback( () -> {
            try {
                // Copying and then clearing starts a new window each collection, so every export
                // covers only transactions seen since the previous one.
                HashMap<String, App> appsSnapshot = new HashMap<>( apps );
                apps.clear();
                for ( Map.Entry<String, App> entry : appsSnapshot.entrySet() ) {
                    String appName = entry.getKey();
                    Attributes appNameAttrs = CollectorUtils.withAttribute( AttributeConstants.APP_NAME_KEY, appName );
                    // Each map holds one entry: "client_errors", then "server_errors", then up to
                    // CODE_LIMIT per-code "/app/WebRequest/status/<code>" entries.
                    for ( Map<String, AggregatePackage> metricMap : entry.getValue().toMap() ) {
                        for ( Map.Entry<String, AggregatePackage> metricEntry : metricMap.entrySet() ) {
                            String localMetricName = metricEntry.getKey();
                            AggregatePackage agg = metricEntry.getValue();
                            if ( localMetricName.startsWith( "/app/WebRequest/" ) ) {
                                // The status attribute is the text after the last '/'; for
                                // "/app/WebRequest/status/404" it is "404".
                                Attributes attrs = CollectorUtils.withAttribute( AttributeConstants.APP_NAME_KEY, appName,
                                        AttributeConstants.METRICS_STATUS_KEY, localMetricName.substring( localMetricName.lastIndexOf( '/' ) + 1 ) );
                                webRequest.record( agg.getMean(), attrs );
                                webRequestCnt.record( agg.getCount(), attrs );
                                webRequestSum.record( agg.getSum(), attrs );
                            } else if ( "client_errors".equals( localMetricName ) ) {
                                clientErr.record( agg.getMean(), appNameAttrs );
                                clientErrCnt.record( agg.getCount(), appNameAttrs );
                                clientErrSum.record( agg.getSum(), appNameAttrs );
                            } else if ( "server_errors".equals( localMetricName ) ) {
                                serverErr.record( agg.getMean(), appNameAttrs );
                                serverErrCnt.record( agg.getCount(), appNameAttrs );
                                serverErrSum.record( agg.getSum(), appNameAttrs );
                            } else if ( logger != null ) {
                                logger.log( LogService.LOG_WARNING,
                                        "unknown WebRequestStatusCode metric: " + localMetricName );
                            }
                        }
                    }
                }
            } catch ( Throwable t ) {
                if ( logger != null ) {
                    logger.log( LogService.LOG_ERROR,
                            "failed to collect WebRequestStatusCode otlp", t );
                }
            }
        }, webRequest, webRequestCnt, webRequestSum, clientErr, clientErrCnt, clientErrSum, serverErr, serverErrCnt, serverErrSum );
    }


    /**
     * Discards every pending aggregate, so nothing collected since the last export is reported.
     */
    @Override
    public void cleanup() {
        apps.clear();
    }

    /**
     * Per-application state: one aggregate each for 4xx and 5xx durations, plus one AppCode per
     * distinct status code.
     */
    private static class App {
        private final AggregatePackage clientErrors = new AggregatePackage();
        private final AggregatePackage serverErrors = new AggregatePackage();
        private final ConcurrentMap<Integer, AppCode> statusCodes = new ConcurrentHashMap<>();

        /**
         * Codes outside 100..999 skip the 4xx/5xx buckets but still get their own per-code entry
         * below.
         */
        void update( int code, long duration ) {
            if ( code >= 100 && code < 1000 ) {
                // The hundreds digit chooses the bucket: 404 gives 4.04, cast to 4, so
                // clientErrors; 503 gives 5, so serverErrors; 200 and 302 fall through the switch.
                int codeType = (int) (code / 100.0);
                switch ( codeType ) {
                    case 4:
                        clientErrors.update( duration );
                        break;
                    case 5:
                        serverErrors.update( duration );
                        break;
                }
            }

            // Check then putIfAbsent: if this thread's insert wins, the new AppCode already holds
            // this duration; if another thread inserted first, putIfAbsent returns that entry and
            // the duration is added to it instead.
            AggregatePackage currentValue = statusCodes.get( code );
            if ( currentValue == null ) {
                AggregatePackage aggregatePackage = statusCodes.putIfAbsent( code, new AppCode( code, duration ) );
                if ( aggregatePackage != null ) {
                    aggregatePackage.update( duration );
                }
            } else {
                currentValue.update( duration );
            }
        }

        /**
         * Builds the list of single-entry name-to-aggregate maps that the batch callback turns
         * into gauge records.
         */
        List<Map<String, AggregatePackage>> toMap() {
            List<Map<String, AggregatePackage>> maps = new ArrayList<>();
            maps.add( toMap( "client_errors", clientErrors ) );
            maps.add( toMap( "server_errors", serverErrors ) );

            List<AppCode> values = new ArrayList<>( statusCodes.values() );
            // The sort is descending by count, so the subList below keeps the CODE_LIMIT most
            // frequent codes.
            Collections.sort( values, new Comparator<AppCode>() {
                @Override
                public int compare( AppCode o1, AppCode o2 ) {
                    return LongUtils.compare( o2.getCount(), o1.getCount() );
                }
            } );
            // Math.min keeps subList in range: with 25 codes and a limit of 20 the top 20 by count
            // remain; with 3 codes all 3 do.
            List<AppCode> appCodes = values.subList( 0, Math.min( CODE_LIMIT, values.size() ) );

            for ( AppCode appCode : appCodes ) {
                maps.add( toMap( appCode ) );
            }

            return maps;
        }

        /**
         * The series key embeds the stored code, e.g. code 503 becomes
         * "/app/WebRequest/status/503".
         */
        private Map<String, AggregatePackage> toMap( AppCode appCode ) {
            return toMap( "/app/WebRequest/status/" + appCode.code, appCode );
        }

        private Map<String, AggregatePackage> toMap( String id, AggregatePackage aggregatePackage ) {
            HashMap<String, AggregatePackage> map = new HashMap<>();
            map.put( id, aggregatePackage );

            return map;
        }

        /**
         * Merges another App's aggregates into this one: the buckets via integrate, and each
         * status code with the same putIfAbsent race handling as the single-sample update.
         */
        public void update( App value ) {
            clientErrors.integrate( value.clientErrors );
            serverErrors.integrate( value.serverErrors );

            ConcurrentMap<Integer, AppCode> statusCodes = value.statusCodes;
            for ( Map.Entry<Integer, AppCode> codeEntry : statusCodes.entrySet() ) {
                Integer code = codeEntry.getKey();
                AppCode aggregate = codeEntry.getValue();
                AppCode currentValue = this.statusCodes.get( code );
                if ( currentValue == null ) {
                    AggregatePackage aggregatePackage =
                            this.statusCodes.putIfAbsent( code, new AppCode( code, aggregate ) );
                    if ( aggregatePackage != null ) {
                        aggregatePackage.integrate( aggregate );
                    }
                } else {
                    currentValue.integrate( aggregate );
                }
            }
        }
    }

    /**
     * An AggregatePackage that also remembers its status code, so the entries sorted in toMap can
     * still name their series.
     */
    private static class AppCode extends AggregatePackage {
        private final int code;

        AppCode( int code, long duration ) {
            // Starts from a single observation: the duration is passed for several fields, along
            // with a count of 1 and the duration squared.
            super( duration, duration, 1, duration, duration * duration );
            this.code = code;
        }

        AppCode( int code, AppCode aggregate ) {
            super( aggregate );
            this.code = code;
        }
    }

    /**
     * Acts only on the transition to a finished state for "WebRequest" transactions, and never
     * asks to change the lifecycle, as every path returns false.
     */
    @Override
    public boolean lifecycleStateWillChange( BaseTransaction baseTransaction, ETransactionStatus oldState,
            ETransactionStatus newState ) {
        if ( !newState.isFinished() ) {
            // we aren't interested in when the transaction starts
            return false;
        }

        if ( !baseTransaction.getFlavor().equals( "WebRequest" ) ) {
            // we only care for web requests
            return false;
        }

        int resultCode;

        try {
            // A missing property or a non-Integer value fails the instanceof check, and that
            // transaction is ignored.
            Object statusCode = baseTransaction.getProperty( "StatusCode" );
            if ( !(statusCode instanceof Integer) ) {
                return false;
            }
            resultCode = (Integer) statusCode;
        } catch ( BaseTransaction.PathException e ) {
            // A PathException from the property lookup is logged as a warning and the transaction
            // is skipped.
            OtlpMetricComponent.logger.log( LogService.LOG_WARNING, "Couldn't get status code for a WebRequest", e );
            return false;
        }


        String appname = baseTransaction.getApplicationName().getName();
        App currentApp = apps.get( appname );
        long duration = baseTransaction.getDuration();

        // Same race handling as App.update: the new App already holds this sample, so the duration
        // is applied again only to the App another thread stored first.
        if ( currentApp == null ) {
            App value = new App();
            value.update( resultCode, duration );
            App app = apps.putIfAbsent( appname, value );

            if ( app != null ) {
                app.update( resultCode, duration );
            }
        } else {
            currentApp.update( resultCode, duration );
        }

        return false;
    }
}

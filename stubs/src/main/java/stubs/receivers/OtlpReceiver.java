/*
 * Stands in for an OpenTelemetry collector's OTLP/HTTP metrics endpoint (the receiving side of the
 * metrics the program exports over OTLP): a small working replacement on loopback, never packed into
 * the agent jar.
 */
package stubs.receivers;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.DynamicMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Takes OTLP/HTTP metric exports (a protobuf ExportMetricsServiceRequest of opentelemetry-proto,
 * application/x-protobuf, plain or gzip) at /v1/metrics and keeps their data points: gauges and sums
 * with their value, histograms with their sum and count.
 */
public class OtlpReceiver extends HttpReceiver {

    private static final Descriptor REQUEST;

    static {
        FileDescriptor file = Protos.file("otlp_metrics.proto", "otlp", new FileDescriptor[0],
                Protos.message("ExportMetricsServiceRequest", Protos.field("resource_metrics", 1, ".otlp.ResourceMetrics", true)),
                Protos.message("ResourceMetrics", Protos.field("resource", 1, ".otlp.Resource", false),
                        Protos.field("scope_metrics", 2, ".otlp.ScopeMetrics", true)),
                Protos.message("Resource", Protos.field("attributes", 1, ".otlp.KeyValue", true)),
                Protos.message("ScopeMetrics", Protos.field("scope", 1, ".otlp.InstrumentationScope", false),
                        Protos.field("metrics", 2, ".otlp.Metric", true)),
                Protos.message("InstrumentationScope", Protos.field("name", 1, "TYPE_STRING", false)),
                Protos.message("Metric", Protos.field("name", 1, "TYPE_STRING", false),
                        Protos.field("description", 2, "TYPE_STRING", false), Protos.field("unit", 3, "TYPE_STRING", false),
                        Protos.field("gauge", 5, ".otlp.Gauge", false), Protos.field("sum", 7, ".otlp.Sum", false),
                        Protos.field("histogram", 9, ".otlp.Histogram", false)),
                Protos.message("Gauge", Protos.field("data_points", 1, ".otlp.NumberDataPoint", true)),
                Protos.message("Sum", Protos.field("data_points", 1, ".otlp.NumberDataPoint", true)),
                Protos.message("Histogram", Protos.field("data_points", 1, ".otlp.HistogramDataPoint", true)),
                Protos.message("NumberDataPoint", Protos.field("attributes", 7, ".otlp.KeyValue", true),
                        Protos.field("time_unix_nano", 3, "TYPE_FIXED64", false),
                        Protos.field("as_double", 4, "TYPE_DOUBLE", false), Protos.field("as_int", 6, "TYPE_SFIXED64", false)),
                Protos.message("HistogramDataPoint", Protos.field("attributes", 9, ".otlp.KeyValue", true),
                        Protos.field("time_unix_nano", 3, "TYPE_FIXED64", false),
                        Protos.field("count", 4, "TYPE_FIXED64", false), Protos.field("sum", 5, "TYPE_DOUBLE", false)),
                Protos.message("KeyValue", Protos.field("key", 1, "TYPE_STRING", false),
                        Protos.field("value", 2, ".otlp.AnyValue", false)),
                Protos.message("AnyValue", Protos.field("string_value", 1, "TYPE_STRING", false),
                        Protos.field("bool_value", 2, "TYPE_BOOL", false), Protos.field("int_value", 3, "TYPE_INT64", false),
                        Protos.field("double_value", 4, "TYPE_DOUBLE", false)));
        REQUEST = file.findMessageTypeByName("ExportMetricsServiceRequest");
    }

    /**
     * One data point of a metric.
     */
    public static final class Point {
        private final String metric;
        private final String type;
        private final Map<String, String> attributes;
        private final Map<String, String> resource;
        private final double value;
        private final long count;

        Point(String metric, String type, Map<String, String> attributes, Map<String, String> resource, double value,
              long count) {
            this.metric = metric;
            this.type = type;
            this.attributes = attributes;
            this.resource = resource;
            this.value = value;
            this.count = count;
        }

        public String metric() {
            return metric;
        }

        /**
         * @return gauge, sum or histogram
         */
        public String type() {
            return type;
        }

        public Map<String, String> attributes() {
            return attributes;
        }

        /**
         * @return the attributes of the resource the point was exported for
         */
        public Map<String, String> resource() {
            return resource;
        }

        /**
         * @return the value of a gauge or sum point, the sum of a histogram point
         */
        public double value() {
            return value;
        }

        /**
         * @return the count of a histogram point, 1 for other points
         */
        public long count() {
            return count;
        }

        @Override
        public String toString() {
            return metric + attributes + "=" + value;
        }
    }

    /**
     * Starts a receiver taking exports at /v1/metrics.
     */
    public OtlpReceiver() throws IOException {
        super("/v1/metrics", 200);
    }

    @Override
    protected Object decode(Map<String, String> headers, byte[] body) throws IOException {
        String type = headers.get("content-type");
        if (type == null || !type.startsWith("application/x-protobuf")) {
            throw new IOException("Unsupported Content-Type " + type);
        }
        List<Point> points = new ArrayList<Point>();
        for (DynamicMessage rm : Protos.list(DynamicMessage.parseFrom(REQUEST, body), "resource_metrics")) {
            Map<String, String> resource = attributes(Protos.list((DynamicMessage) Protos.get(rm, "resource"), "attributes"));
            for (DynamicMessage sm : Protos.list(rm, "scope_metrics")) {
                for (DynamicMessage metric : Protos.list(sm, "metrics")) {
                    String name = (String) Protos.get(metric, "name");
                    for (String kind : new String[] { "gauge", "sum" }) {
                        if (Protos.has(metric, kind)) {
                            for (DynamicMessage p : Protos.list((DynamicMessage) Protos.get(metric, kind), "data_points")) {
                                double value = Protos.has(p, "as_int") ? (Long) Protos.get(p, "as_int")
                                        : (Double) Protos.get(p, "as_double");
                                points.add(new Point(name, kind, attributes(Protos.list(p, "attributes")), resource, value, 1));
                            }
                        }
                    }
                    if (Protos.has(metric, "histogram")) {
                        for (DynamicMessage p : Protos.list((DynamicMessage) Protos.get(metric, "histogram"), "data_points")) {
                            points.add(new Point(name, "histogram", attributes(Protos.list(p, "attributes")), resource,
                                    (Double) Protos.get(p, "sum"), (Long) Protos.get(p, "count")));
                        }
                    }
                }
            }
        }
        return Collections.unmodifiableList(points);
    }

    private static Map<String, String> attributes(List<DynamicMessage> keyValues) {
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        for (DynamicMessage kv : keyValues) {
            DynamicMessage value = (DynamicMessage) Protos.get(kv, "value");
            Object v = "";
            for (String field : new String[] { "string_value", "bool_value", "int_value", "double_value" }) {
                if (Protos.has(value, field)) {
                    v = Protos.get(value, field);
                }
            }
            attributes.put((String) Protos.get(kv, "key"), String.valueOf(v));
        }
        return Collections.unmodifiableMap(attributes);
    }

    /**
     * @return the exports received, each holding its data points
     */
    public List<Received<List<Point>>> exports() {
        return requests();
    }

    /**
     * @return every data point received so far, in order
     */
    public List<Point> points() {
        List<Point> all = new ArrayList<Point>();
        for (Received<List<Point>> export : exports()) {
            all.addAll(export.body());
        }
        return all;
    }
}

/*
 * Stands in for a Prometheus remote-write endpoint (the receiving side of the metrics the program
 * ships with remote write): a small working replacement on loopback, never packed into the agent jar.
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
 * Takes remote-write requests (a snappy-compressed protobuf WriteRequest of remote.proto, types.proto)
 * and keeps their time series.
 */
public class RemoteWriteReceiver extends HttpReceiver {

    private static final Descriptor WRITE_REQUEST;

    static {
        FileDescriptor file = Protos.file("remote.proto", "prometheus", new FileDescriptor[0],
                Protos.message("WriteRequest", Protos.field("timeseries", 1, ".prometheus.TimeSeries", true)),
                Protos.message("TimeSeries", Protos.field("labels", 1, ".prometheus.Label", true),
                        Protos.field("samples", 2, ".prometheus.Sample", true)),
                Protos.message("Label", Protos.field("name", 1, "TYPE_STRING", false),
                        Protos.field("value", 2, "TYPE_STRING", false)),
                Protos.message("Sample", Protos.field("value", 1, "TYPE_DOUBLE", false),
                        Protos.field("timestamp", 2, "TYPE_INT64", false)));
        WRITE_REQUEST = file.findMessageTypeByName("WriteRequest");
    }

    /**
     * One time series: its labels in the order sent ("__name__" holds the metric name) and its
     * samples.
     */
    public static final class TimeSeries {
        private final Map<String, String> labels;
        private final List<double[]> samples;

        TimeSeries(Map<String, String> labels, List<double[]> samples) {
            this.labels = labels;
            this.samples = samples;
        }

        public String name() {
            return labels.get("__name__");
        }

        public Map<String, String> labels() {
            return labels;
        }

        /**
         * @return each sample as {value, timestamp in milliseconds}
         */
        public List<double[]> samples() {
            return samples;
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder().append(labels);
            for (double[] sample : samples) {
                s.append(' ').append(sample[0]).append('@').append((long) sample[1]);
            }
            return s.toString();
        }
    }

    /**
     * Starts a receiver taking requests at /api/v1/write.
     */
    public RemoteWriteReceiver() throws IOException {
        super("/api/v1/write", 204);
    }

    @Override
    protected byte[] decompress(String encoding, byte[] body) throws IOException {
        // the remote-write body is always snappy (block format), whether or not the header says so
        return super.decompress(encoding == null ? "snappy" : encoding, body);
    }

    @Override
    protected Object decode(Map<String, String> headers, byte[] body) throws IOException {
        List<TimeSeries> series = new ArrayList<TimeSeries>();
        for (DynamicMessage one : Protos.list(DynamicMessage.parseFrom(WRITE_REQUEST, body), "timeseries")) {
            Map<String, String> labels = new LinkedHashMap<String, String>();
            for (DynamicMessage label : Protos.list(one, "labels")) {
                labels.put((String) Protos.get(label, "name"), (String) Protos.get(label, "value"));
            }
            List<double[]> samples = new ArrayList<double[]>();
            for (DynamicMessage sample : Protos.list(one, "samples")) {
                samples.add(new double[] { (Double) Protos.get(sample, "value"), (Long) Protos.get(sample, "timestamp") });
            }
            series.add(new TimeSeries(Collections.unmodifiableMap(labels), samples));
        }
        return Collections.unmodifiableList(series);
    }

    /**
     * @return the requests received, each holding its time series
     */
    public List<Received<List<TimeSeries>>> writes() {
        return requests();
    }

    /**
     * @return every time series received so far, in order
     */
    public List<TimeSeries> series() {
        List<TimeSeries> all = new ArrayList<TimeSeries>();
        for (Received<List<TimeSeries>> write : writes()) {
            all.addAll(write.body());
        }
        return all;
    }
}

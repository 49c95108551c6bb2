/*
 * Stands in for a Loki push endpoint (the receiving side of the log lines the program ships): a small
 * working replacement on loopback, never packed into the agent jar.
 */
package stubs.receivers;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Timestamp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes Loki pushes (a snappy-compressed protobuf PushRequest of Loki's push.proto, as
 * application/x-protobuf) and keeps their streams.
 */
public class LokiPushReceiver extends HttpReceiver {

    private static final Descriptor PUSH_REQUEST;
    private static final Pattern LABEL = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)=\"((?:[^\"\\\\]|\\\\.)*)\"");

    static {
        FileDescriptor file = Protos.file("push.proto", "logproto",
                new FileDescriptor[] { Timestamp.getDescriptor().getFile() },
                Protos.message("PushRequest", Protos.field("streams", 1, ".logproto.StreamAdapter", true)),
                Protos.message("StreamAdapter", Protos.field("labels", 1, "TYPE_STRING", false),
                        Protos.field("entries", 2, ".logproto.EntryAdapter", true)),
                Protos.message("EntryAdapter", Protos.field("timestamp", 1, ".google.protobuf.Timestamp", false),
                        Protos.field("line", 2, "TYPE_STRING", false)));
        PUSH_REQUEST = file.findMessageTypeByName("PushRequest");
    }

    /**
     * One log line with the time it carries.
     */
    public static final class Entry {
        private final long epochMillis;
        private final int nanos;
        private final String line;

        Entry(long epochMillis, int nanos, String line) {
            this.epochMillis = epochMillis;
            this.nanos = nanos;
            this.line = line;
        }

        public long epochMillis() {
            return epochMillis;
        }

        /**
         * @return the nanoseconds within the second
         */
        public int nanos() {
            return nanos;
        }

        public String line() {
            return line;
        }

        @Override
        public String toString() {
            return epochMillis + " " + line;
        }
    }

    /**
     * One stream: its label set as sent ("{a=\"b\", ...}"), the labels read from it, and its lines.
     */
    public static final class Stream {
        private final String labelSet;
        private final Map<String, String> labels;
        private final List<Entry> entries;

        Stream(String labelSet, Map<String, String> labels, List<Entry> entries) {
            this.labelSet = labelSet;
            this.labels = labels;
            this.entries = entries;
        }

        public String labelSet() {
            return labelSet;
        }

        /**
         * @return the label values, unescaped
         */
        public Map<String, String> labels() {
            return labels;
        }

        public List<Entry> entries() {
            return entries;
        }

        @Override
        public String toString() {
            return labelSet + " " + entries;
        }
    }

    /**
     * Starts a receiver taking pushes at /loki/api/v1/push.
     */
    public LokiPushReceiver() throws IOException {
        super("/loki/api/v1/push", 204);
    }

    @Override
    protected byte[] decompress(String encoding, byte[] body) throws IOException {
        // Loki's protobuf push body is always snappy (block format), whether or not the header says so
        return super.decompress(encoding == null ? "snappy" : encoding, body);
    }

    @Override
    protected Object decode(Map<String, String> headers, byte[] body) throws IOException {
        String type = headers.get("content-type");
        if (type == null || !type.startsWith("application/x-protobuf")) {
            throw new IOException("Unsupported Content-Type " + type);
        }
        List<Stream> streams = new ArrayList<Stream>();
        for (DynamicMessage stream : Protos.list(DynamicMessage.parseFrom(PUSH_REQUEST, body), "streams")) {
            String labelSet = (String) Protos.get(stream, "labels");
            Map<String, String> labels = new LinkedHashMap<String, String>();
            Matcher m = LABEL.matcher(labelSet);
            while (m.find()) {
                labels.put(m.group(1), m.group(2).replaceAll("\\\\(.)", "$1"));
            }
            List<Entry> entries = new ArrayList<Entry>();
            for (DynamicMessage entry : Protos.list(stream, "entries")) {
                DynamicMessage time = (DynamicMessage) Protos.get(entry, "timestamp");
                long seconds = (Long) Protos.get(time, "seconds");
                int nanos = (Integer) Protos.get(time, "nanos");
                entries.add(new Entry(seconds * 1000 + nanos / 1000000, nanos, (String) Protos.get(entry, "line")));
            }
            streams.add(new Stream(labelSet, Collections.unmodifiableMap(labels), Collections.unmodifiableList(entries)));
        }
        return Collections.unmodifiableList(streams);
    }

    /**
     * @return the pushes received, each holding its streams
     */
    public List<Received<List<Stream>>> pushes() {
        return requests();
    }

    /**
     * @return every stream received so far, in order
     */
    public List<Stream> streams() {
        List<Stream> all = new ArrayList<Stream>();
        for (Received<List<Stream>> push : pushes()) {
            all.addAll(push.body());
        }
        return all;
    }
}

package logproto;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Timestamp;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The messages of Loki's push format ({@code package logproto}) that the log shipper sends, with the
 * fields it sets, written with protobuf-java's wire encoding:
 *
 * <pre>
 * message PushRequest   { repeated StreamAdapter streams = 1; }
 * message StreamAdapter { string labels = 1; repeated EntryAdapter entries = 2; }
 * message EntryAdapter  { google.protobuf.Timestamp timestamp = 1; string line = 2; }
 * </pre>
 *
 * As in proto3, a field holding its default value (empty string, unset message) is not written.
 */
public final class Logproto {

    private Logproto() {
    }

    /**
     * A message that can write itself in the protobuf wire format.
     */
    private abstract static class Message {
        private int serializedSize = -1;

        abstract int computeSize();

        abstract void writeTo(CodedOutputStream out) throws IOException;

        final int getSerializedSize() {
            if (serializedSize < 0) {
                serializedSize = computeSize();
            }
            return serializedSize;
        }

        /**
         * @return the message in the protobuf wire format
         */
        public final byte[] toByteArray() {
            byte[] bytes = new byte[getSerializedSize()];
            CodedOutputStream out = CodedOutputStream.newInstance(bytes);
            try {
                writeTo(out);
                out.checkNoSpaceLeft();
            } catch (IOException e) {
                throw new IllegalStateException("Serializing to a byte array threw an IOException", e);
            }
            return bytes;
        }

        static int nestedSize(int field, Message message) {
            int size = message.getSerializedSize();
            return CodedOutputStream.computeTagSize(field) + CodedOutputStream.computeUInt32SizeNoTag(size) + size;
        }

        static void writeNested(CodedOutputStream out, int field, Message message) throws IOException {
            out.writeTag(field, WireFormat.WIRETYPE_LENGTH_DELIMITED);
            out.writeUInt32NoTag(message.getSerializedSize());
            message.writeTo(out);
        }
    }

    /**
     * The body of a push: the streams of log lines.
     */
    public static final class PushRequest extends Message {
        private final List<StreamAdapter> streams;

        private PushRequest(List<StreamAdapter> streams) {
            this.streams = streams;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public List<StreamAdapter> getStreamsList() {
            return streams;
        }

        @Override
        int computeSize() {
            int size = 0;
            for (StreamAdapter stream : streams) {
                size += nestedSize(1, stream);
            }
            return size;
        }

        @Override
        void writeTo(CodedOutputStream out) throws IOException {
            for (StreamAdapter stream : streams) {
                writeNested(out, 1, stream);
            }
        }

        public static final class Builder {
            private final List<StreamAdapter> streams = new ArrayList<>();

            private Builder() {
            }

            public Builder addAllStreams(Iterable<? extends StreamAdapter> values) {
                for (StreamAdapter stream : values) {
                    streams.add(stream);
                }
                return this;
            }

            public PushRequest build() {
                return new PushRequest(Collections.unmodifiableList(new ArrayList<>(streams)));
            }
        }
    }

    /**
     * One stream: its label set in Prometheus text form ({@code {job="a",instance="b"}}) and its
     * entries.
     */
    public static final class StreamAdapter extends Message {
        private final String labels;
        private final List<EntryAdapter> entries;

        private StreamAdapter(String labels, List<EntryAdapter> entries) {
            this.labels = labels;
            this.entries = entries;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public String getLabels() {
            return labels;
        }

        public List<EntryAdapter> getEntriesList() {
            return entries;
        }

        @Override
        int computeSize() {
            int size = labels.isEmpty() ? 0 : CodedOutputStream.computeStringSize(1, labels);
            for (EntryAdapter entry : entries) {
                size += nestedSize(2, entry);
            }
            return size;
        }

        @Override
        void writeTo(CodedOutputStream out) throws IOException {
            if (!labels.isEmpty()) {
                out.writeString(1, labels);
            }
            for (EntryAdapter entry : entries) {
                writeNested(out, 2, entry);
            }
        }

        public static final class Builder {
            private String labels = "";
            private final List<EntryAdapter> entries = new ArrayList<>();

            private Builder() {
            }

            public Builder setLabels(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                labels = value;
                return this;
            }

            public Builder addEntries(EntryAdapter entry) {
                if (entry == null) {
                    throw new NullPointerException();
                }
                entries.add(entry);
                return this;
            }

            public StreamAdapter build() {
                return new StreamAdapter(labels, Collections.unmodifiableList(new ArrayList<>(entries)));
            }
        }
    }

    /**
     * One log line and its time.
     */
    public static final class EntryAdapter extends Message {
        private final Timestamp timestamp;
        private final String line;

        private EntryAdapter(Timestamp timestamp, String line) {
            this.timestamp = timestamp;
            this.line = line;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public Timestamp getTimestamp() {
            return timestamp == null ? Timestamp.getDefaultInstance() : timestamp;
        }

        public String getLine() {
            return line;
        }

        @Override
        int computeSize() {
            int size = 0;
            if (timestamp != null) {
                size += CodedOutputStream.computeMessageSize(1, timestamp);
            }
            if (!line.isEmpty()) {
                size += CodedOutputStream.computeStringSize(2, line);
            }
            return size;
        }

        @Override
        void writeTo(CodedOutputStream out) throws IOException {
            if (timestamp != null) {
                out.writeMessage(1, timestamp);
            }
            if (!line.isEmpty()) {
                out.writeString(2, line);
            }
        }

        public static final class Builder {
            private Timestamp timestamp;
            private String line = "";

            private Builder() {
            }

            public Builder setTimestamp(Timestamp value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                timestamp = value;
                return this;
            }

            public Builder setLine(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                line = value;
                return this;
            }

            public EntryAdapter build() {
                return new EntryAdapter(timestamp, line);
            }
        }
    }
}

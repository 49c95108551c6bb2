package io.prometheus.proto;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The messages of the Prometheus remote-write format ({@code package prometheus}, remote.proto and
 * types.proto) that the remote-write shipper sends, with the fields it sets, written with
 * protobuf-java's wire encoding:
 *
 * <pre>
 * message WriteRequest { repeated TimeSeries timeseries = 1; }
 * message TimeSeries   { repeated Label labels = 1; repeated Sample samples = 2; repeated Exemplar exemplars = 3; }
 * message Label        { string name = 1; string value = 2; }
 * message Sample       { double value = 1; int64 timestamp = 2; }
 * message Exemplar     { repeated Label labels = 1; double value = 2; int64 timestamp = 3; }
 * </pre>
 *
 * As in proto3, a field holding its default value (0, empty string) is not written.
 */
public final class Prometheus {

    private Prometheus() {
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

        static int nestedSize(int field, List<? extends Message> messages) {
            int size = 0;
            for (Message message : messages) {
                int messageSize = message.getSerializedSize();
                size += CodedOutputStream.computeTagSize(field) + CodedOutputStream.computeUInt32SizeNoTag(messageSize)
                        + messageSize;
            }
            return size;
        }

        static void writeNested(CodedOutputStream out, int field, List<? extends Message> messages) throws IOException {
            for (Message message : messages) {
                out.writeTag(field, WireFormat.WIRETYPE_LENGTH_DELIMITED);
                out.writeUInt32NoTag(message.getSerializedSize());
                message.writeTo(out);
            }
        }

        static int doubleSize(int field, double value) {
            return Double.doubleToRawLongBits(value) != 0 ? CodedOutputStream.computeDoubleSize(field, value) : 0;
        }

        static void writeDouble(CodedOutputStream out, int field, double value) throws IOException {
            if (Double.doubleToRawLongBits(value) != 0) {
                out.writeDouble(field, value);
            }
        }

        static int int64Size(int field, long value) {
            return value != 0 ? CodedOutputStream.computeInt64Size(field, value) : 0;
        }

        static void writeInt64(CodedOutputStream out, int field, long value) throws IOException {
            if (value != 0) {
                out.writeInt64(field, value);
            }
        }

        static <T> List<T> freeze(List<T> list) {
            return Collections.unmodifiableList(new ArrayList<>(list));
        }
    }

    /**
     * The body of a remote-write request: the time series.
     */
    public static final class WriteRequest extends Message {
        private final List<TimeSeries> timeseries;

        private WriteRequest(List<TimeSeries> timeseries) {
            this.timeseries = timeseries;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public List<TimeSeries> getTimeseriesList() {
            return timeseries;
        }

        @Override
        int computeSize() {
            return nestedSize(1, timeseries);
        }

        @Override
        void writeTo(CodedOutputStream out) throws IOException {
            writeNested(out, 1, timeseries);
        }

        public static final class Builder {
            private final List<TimeSeries> timeseries = new ArrayList<>();

            private Builder() {
            }

            public Builder addTimeseries(TimeSeries value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                timeseries.add(value);
                return this;
            }

            public WriteRequest build() {
                return new WriteRequest(freeze(timeseries));
            }
        }
    }

    /**
     * One series: its labels (the metric name under {@code __name__} among them), samples and
     * exemplars.
     */
    public static final class TimeSeries extends Message {
        private final List<Label> labels;
        private final List<Sample> samples;
        private final List<Exemplar> exemplars;

        private TimeSeries(List<Label> labels, List<Sample> samples, List<Exemplar> exemplars) {
            this.labels = labels;
            this.samples = samples;
            this.exemplars = exemplars;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public List<Label> getLabelsList() {
            return labels;
        }

        public List<Sample> getSamplesList() {
            return samples;
        }

        public List<Exemplar> getExemplarsList() {
            return exemplars;
        }

        @Override
        int computeSize() {
            return nestedSize(1, labels) + nestedSize(2, samples) + nestedSize(3, exemplars);
        }

        @Override
        void writeTo(CodedOutputStream out) throws IOException {
            writeNested(out, 1, labels);
            writeNested(out, 2, samples);
            writeNested(out, 3, exemplars);
        }

        public static final class Builder {
            private final List<Label> labels = new ArrayList<>();
            private final List<Sample.Builder> samples = new ArrayList<>();
            private final List<Exemplar.Builder> exemplars = new ArrayList<>();

            private Builder() {
            }

            public Builder addAllLabels(Iterable<? extends Label> values) {
                for (Label label : values) {
                    if (label == null) {
                        throw new NullPointerException();
                    }
                    labels.add(label);
                }
                return this;
            }

            /**
             * @return a builder for a new sample of this series; it is built with the series
             */
            public Sample.Builder addSamplesBuilder() {
                Sample.Builder builder = Sample.newBuilder();
                samples.add(builder);
                return builder;
            }

            /**
             * @return a builder for a new exemplar of this series; it is built with the series
             */
            public Exemplar.Builder addExemplarsBuilder() {
                Exemplar.Builder builder = Exemplar.newBuilder();
                exemplars.add(builder);
                return builder;
            }

            public TimeSeries build() {
                List<Sample> builtSamples = new ArrayList<>(samples.size());
                for (Sample.Builder sample : samples) {
                    builtSamples.add(sample.build());
                }
                List<Exemplar> builtExemplars = new ArrayList<>(exemplars.size());
                for (Exemplar.Builder exemplar : exemplars) {
                    builtExemplars.add(exemplar.build());
                }
                return new TimeSeries(freeze(labels), Collections.unmodifiableList(builtSamples),
                        Collections.unmodifiableList(builtExemplars));
            }
        }
    }

    /**
     * A label name and value.
     */
    public static final class Label extends Message {
        private final String name;
        private final String value;

        private Label(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        @Override
        int computeSize() {
            return (name.isEmpty() ? 0 : CodedOutputStream.computeStringSize(1, name))
                    + (value.isEmpty() ? 0 : CodedOutputStream.computeStringSize(2, value));
        }

        @Override
        void writeTo(CodedOutputStream out) throws IOException {
            if (!name.isEmpty()) {
                out.writeString(1, name);
            }
            if (!value.isEmpty()) {
                out.writeString(2, value);
            }
        }

        public static final class Builder {
            private String name = "";
            private String value = "";

            private Builder() {
            }

            public Builder setName(String name) {
                if (name == null) {
                    throw new NullPointerException();
                }
                this.name = name;
                return this;
            }

            public Builder setValue(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.value = value;
                return this;
            }

            public Label build() {
                return new Label(name, value);
            }
        }
    }

    /**
     * A value at a time (milliseconds since the epoch).
     */
    public static final class Sample extends Message {
        private final double value;
        private final long timestamp;

        private Sample(double value, long timestamp) {
            this.value = value;
            this.timestamp = timestamp;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public double getValue() {
            return value;
        }

        public long getTimestamp() {
            return timestamp;
        }

        @Override
        int computeSize() {
            return doubleSize(1, value) + int64Size(2, timestamp);
        }

        @Override
        void writeTo(CodedOutputStream out) throws IOException {
            writeDouble(out, 1, value);
            writeInt64(out, 2, timestamp);
        }

        public static final class Builder {
            private double value;
            private long timestamp;

            private Builder() {
            }

            public Builder setValue(double value) {
                this.value = value;
                return this;
            }

            public Builder setTimestamp(long timestamp) {
                this.timestamp = timestamp;
                return this;
            }

            public Sample build() {
                return new Sample(value, timestamp);
            }
        }
    }

    /**
     * An exemplar: its labels (such as a trace id), value and time (milliseconds since the epoch).
     */
    public static final class Exemplar extends Message {
        private final List<Label> labels;
        private final double value;
        private final long timestamp;

        private Exemplar(List<Label> labels, double value, long timestamp) {
            this.labels = labels;
            this.value = value;
            this.timestamp = timestamp;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public List<Label> getLabelsList() {
            return labels;
        }

        public double getValue() {
            return value;
        }

        public long getTimestamp() {
            return timestamp;
        }

        @Override
        int computeSize() {
            return nestedSize(1, labels) + doubleSize(2, value) + int64Size(3, timestamp);
        }

        @Override
        void writeTo(CodedOutputStream out) throws IOException {
            writeNested(out, 1, labels);
            writeDouble(out, 2, value);
            writeInt64(out, 3, timestamp);
        }

        public static final class Builder {
            private final List<Label> labels = new ArrayList<>();
            private double value;
            private long timestamp;

            private Builder() {
            }

            public Builder addLabels(Label value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                labels.add(value);
                return this;
            }

            public Builder setValue(double value) {
                this.value = value;
                return this;
            }

            public Builder setTimestamp(long timestamp) {
                this.timestamp = timestamp;
                return this;
            }

            public Exemplar build() {
                return new Exemplar(freeze(labels), value, timestamp);
            }
        }
    }
}

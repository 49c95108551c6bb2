package com.valbevan.fusionreactor.toolkit.executors;

/**
 * Collects the text a {@link StreamHandler} reads from a process stream.
 * <p>
 * A single consumer serves one stream. A joint consumer is shared by the handlers of a process's
 * standard output and error, so both end up interleaved in one text; its appends are synchronized
 * because the two handlers run on their own threads.
 */
public abstract class StreamOutputConsumer {

	/**
	 * @return a consumer for the output of one stream
	 */
	public static StreamOutputConsumer newSingleOutputConsumer() {
		return new SingleOutputConsumer();
	}

	/**
	 * @return a consumer that may be shared by the handlers of several streams
	 */
	public static StreamOutputConsumer newJointOutputConsumer() {
		return new JointOutputConsumer();
	}

	public abstract void append(String text);

	public abstract void append(char c);

	/**
	 * @return the text collected so far
	 */
	public abstract String toString();

	private static final class SingleOutputConsumer extends StreamOutputConsumer {
		private final StringBuilder str = new StringBuilder();

		public void append(String text) {
			str.append(text);
		}

		public void append(char c) {
			str.append(c);
		}

		public String toString() {
			return str.toString();
		}
	}

	private static final class JointOutputConsumer extends StreamOutputConsumer {
		private final StringBuffer str = new StringBuffer();

		public void append(String text) {
			str.append(text);
		}

		public void append(char c) {
			str.append(c);
		}

		public String toString() {
			return str.toString();
		}
	}
}

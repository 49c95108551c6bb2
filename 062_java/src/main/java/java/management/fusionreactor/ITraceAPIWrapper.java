/*
 * Exposes the current trace's ID, span ID and trace flags as strings.
 */
package java.management.fusionreactor;

public interface ITraceAPIWrapper {
    String getTraceID();
    String getSpanID();
    String getTraceFlags();
}

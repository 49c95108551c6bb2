package com.valbevan.fusionreactor.plugin.jsondatatracker;

/**
 * Receives JSON payloads captured for a transaction; each call carries raw bytes or a Map plus its
 * MIME type, and the transaction it belongs to.
 */
public interface IJsonDataTrackerListener {
    /**
     * Notifies the listener that the input data has been recorded.
     *
     * @param inputData     The input data we have recorded
     * @param inputType     The type of data we have recorded
     * @param baseTransaction The transaction
     */
    void trackInput(Object inputData, String inputType, Object baseTransaction);


    /**
     * Notifies the listener that the output data has been recorded.
     *
     * @param outputData     The output data we have recorded
     * @param outputType     The type of data we have recorded
     * @param baseTransaction The transaction
     */
    void trackOutput(Object outputData, String outputType, Object baseTransaction);

}

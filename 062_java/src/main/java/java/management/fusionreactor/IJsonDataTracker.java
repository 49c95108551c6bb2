package java.management.fusionreactor;

/**
 * Receives JSON request and response bodies captured for a transaction. The JSON data tracker
 * plugin registers its implementation through {@link Management#setJsonDataTracker(Object)}.
 */
public interface IJsonDataTracker
{
    /**
     * @param inputData   the request body, as a byte array or a Map
     * @param inputType   the content type of the body
     * @param transaction the agent transaction or an {@link ITransaction} it belongs to
     */
    public void trackJsonInput(Object inputData, String inputType, Object transaction);

    /**
     * @param outputData  the response body, as a byte array or a Map
     * @param outputType  the content type of the body
     * @param transaction the agent transaction or an {@link ITransaction} it belongs to
     */
    public void trackJsonOutput(Object outputData, String outputType, Object transaction);
}

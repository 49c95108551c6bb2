package java.mixins.fusionreactor.api;

import java.management.fusionreactor.IJsonDataTracker;
import java.management.fusionreactor.Management;

/**
 * Hands captured JSON bodies to the JSON data tracker registered in {@link Management}; while no
 * tracker is registered the data is dropped.
 */
public class JsonDataTrackerUtils
{
    private JsonDataTrackerUtils()
    {
    }

    /**
     * Whether a content type is one the JSON data tracker records: it must start with
     * application/json or application/smile after trimming. Null is not.
     *
     * @param contentType the content type, for example "application/json; charset=UTF-8"
     * @return true if bodies of this type are tracked
     */
    public static boolean isCorrectType(String contentType)
    {
        if (contentType == null)
        {
            return false;
        }
        String type = contentType.trim();
        return type.startsWith("application/json") || type.startsWith("application/smile");
    }

    /**
     * @param inputData   the request body, as a byte array or a Map
     * @param inputType   the content type of the body
     * @param transaction the agent transaction or an ITransaction it belongs to
     */
    public static void trackJsonInput(Object inputData, String inputType, Object transaction)
    {
        IJsonDataTracker tracker = Management.getJsonDataTracker();
        if (tracker != null)
        {
            tracker.trackJsonInput(inputData, inputType, transaction);
        }
    }

    /**
     * @param outputData  the response body, as a byte array or a Map
     * @param outputType  the content type of the body
     * @param transaction the agent transaction or an ITransaction it belongs to
     */
    public static void trackJsonOutput(Object outputData, String outputType, Object transaction)
    {
        IJsonDataTracker tracker = Management.getJsonDataTracker();
        if (tracker != null)
        {
            tracker.trackJsonOutput(outputData, outputType, transaction);
        }
    }
}

package com.valbevan.fusionreactor.plugin.template.page;

import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The outcome of a command: a message of some {@link ResponseType}, with an optional title.
 * <p>
 * Answered alone, it is the JSON {"response": {"title", "message", "type", "sticky", "location"}}; set on a page
 * (see {@code PageBuilder.setResponse}) the inner object is shown with the page. A sticky message stays until
 * the user closes it; the location says where it is shown.
 */
public class ResponsePage implements IPage {

    /**
     * The kinds of message.
     */
    public enum ResponseType {
        Success, Error, Info, Warning
    }

    /**
     * Where a message is shown: as a passing notification, or in the page's message area.
     */
    public enum Location {
        notification, message
    }

    private final String title;
    private final String message;
    private final ResponseType type;
    private boolean sticky;
    private Location location = Location.notification;

    /**
     * A message titled by its type.
     */
    public ResponsePage(String message, ResponseType type) {
        this(null, message, type);
    }

    public ResponsePage(String title, String message, ResponseType type) {
        this.title = title;
        this.message = message;
        this.type = type == null ? ResponseType.Info : type;
    }

    public static ResponsePage successResponse(String message) {
        return new ResponsePage(message, ResponseType.Success);
    }

    public static ResponsePage errorResponse(String message) {
        return new ResponsePage(message, ResponseType.Error);
    }

    public static ResponsePage errorResponse(String title, String message) {
        return new ResponsePage(title, message, ResponseType.Error);
    }

    /**
     * An error message giving the exception and its stack trace.
     */
    public static ResponsePage exceptionResponse(Exception e) {
        String message = Formatter.htmlEscape(String.valueOf(e)) + "<br/><pre>"
                + Formatter.stackTraceToFormattedHtml(e, true, false) + "</pre>";
        ResponsePage response = new ResponsePage("An error occurred", message, ResponseType.Error);
        response.setSticky(true);
        return response;
    }

    public String getTitle() {
        return title == null ? type.name() : title;
    }

    public String getMessage() {
        return message;
    }

    public ResponseType getType() {
        return type;
    }

    public boolean isSuccess() {
        return type == ResponseType.Success;
    }

    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    public void setLocation(Location location) {
        this.location = location == null ? Location.notification : location;
    }

    /**
     * @return the message as a map of JSON values, as set on a page
     */
    public Map<String, Object> getJsonObject() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("title", getTitle());
        json.put("message", message);
        json.put("type", type.name().toLowerCase());
        json.put("sticky", sticky);
        json.put("location", location.name());
        return json;
    }

    public String toJSONString() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("response", getJsonObject());
        return SerializeJson.serialize(json).toString();
    }

    @Override
    public String toString() {
        return toJSONString();
    }
}

/*
 * Each builder starts from an object holding the message type and call id, then adds what that
 * type needs. SDP text goes under data, the member concerned under clientId, and an offer's
 * recipients under clientIds. The resulting text becomes the data of a door request.
 */
package app.signal.door.message;

import com.media.rtc.media.door.constant.DoorCallConstant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON text carried in door signalling messages; every builder returns a compact JSON
 * string and throws JSONException only from org.json itself.
 */
public class DoorMessageBuilder {

    /**
     * Every door message carries type and callId. org.json's put with a null value removes the
     * key, so a null callId leaves callId out.
     */
    private static JSONObject createMessage(String type, String callId) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("type", type);
        object.put("callId", callId);
        return object;
    }

    public static String offer(String callId, String description, String[] clientIds) throws JSONException {
        JSONObject object = createMessage(DoorCallConstant.DOOR_MESSAGE_TYPE_OFFER, callId);
        object.put("data", description);
        // The array's elements are copied in order; for example {"a","b"} becomes ["a","b"].
        object.put("clientIds", new JSONArray(clientIds));
        return object.toString();
    }

    public static String answer(String callId) throws JSONException {
        return createMessage(DoorCallConstant.DOOR_MESSAGE_TYPE_ANSWER, callId).toString();
    }

    public static String producer(String callId, String sdp) throws JSONException {
        JSONObject object = createMessage(DoorCallConstant.DOOR_MESSAGE_TYPE_PRODUCER, callId);
        object.put("data", sdp);
        return object.toString();
    }

    public static String consume(String callId, String clientId) throws JSONException {
        JSONObject object = createMessage(DoorCallConstant.DOOR_MESSAGE_TYPE_CONSUME, callId);
        object.put("clientId", clientId);
        return object.toString();
    }

    public static String process(String callId, String clientId, String sdp) throws JSONException {
        JSONObject object = createMessage(DoorCallConstant.DOOR_MESSAGE_TYPE_PROCESS, callId);
        object.put("clientId", clientId);
        object.put("data", sdp);
        return object.toString();
    }

    public static String hangUp(String callId) throws JSONException {
        return createMessage(DoorCallConstant.DOOR_MESSAGE_TYPE_HANG_UP, callId).toString();
    }
}

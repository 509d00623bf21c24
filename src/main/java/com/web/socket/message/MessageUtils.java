package com.web.socket.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the message envelope; a null id leaves the "id" key out, which tells the receiver that
 * no reply is expected.
 */
public class MessageUtils {

    public static String createRequest(String id, String method, String clientId, String data) {
        try {
            JSONObject object = new JSONObject();
            object.put("id", id);
            object.put("type", MessageConstant.MESSAGE_TYPE_REQUEST);
            object.put("method", method);
            object.put("clientId", clientId);
            // data is put as a string, so nested JSON goes in escaped and has to be parsed a
            // second time on receipt.
            object.put("data", data);
            return object.toString();
        } catch (JSONException e) {
            // The keys are constants, so a JSONException is not expected here; it is rethrown
            // unchecked rather than returning null.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The payload of a reply: only "code" and "data", with no id or type.
     */
    public static String createReturn(int code, String data) {
        try {
            JSONObject object = new JSONObject();
            object.put("code", code);
            object.put("data", data);
            return object.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

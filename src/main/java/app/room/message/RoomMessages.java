/*
 * Builds the JSON text of the room signalling messages and parses incoming ones back into a
 * RoomModel. Each typed builder puts a type constant from RoomCallConstant, the room id and,
 * depending on the message, a producer id or a data string into a fresh JSONObject and returns its
 * string form. Every method declares the JSONException that the org.json calls can throw.
 * toRoomModel reads the reverse direction from Message.data.
 */
package app.room.message;

import com.media.rtc.media.room.constant.RoomCallConstant;
import com.media.rtc.media.room.model.RoomModel;
import com.web.socket.message.models.Message;
import com.web.socket.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomMessages {

    /**
     * Unlike the typed builders, the caller supplies the type and code; data is left out entirely
     * when StringUtils.isEmpty reports it empty, rather than written as an empty value.
     */
    public static String createMessage(String roomId, String type, int code, String data) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("roomId", roomId);
        object.put("type", type);
        object.put("code", code);
        if (!StringUtils.isEmpty(data)) {
            object.put("data", data);
        }
        return object.toString();
    }

    public static String leaveMessage(String roomId) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("type", RoomCallConstant.ROOM_MESSAGE_TYPE_LEAVE);
        object.put("roomId", roomId);
        return object.toString();
    }

    public static String processMessage(String roomId, String producerId, String data) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("type", RoomCallConstant.ROOM_MESSAGE_TYPE_PROCESS);
        object.put("roomId", roomId);
        object.put("producerId", producerId);
        // Written as given; with a null data org.json stores no key for it.
        object.put("data", data);
        return object.toString();
    }

    public static String consumeMessage(String roomId, String producerId) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("type", RoomCallConstant.ROOM_MESSAGE_TYPE_CONSUME);
        object.put("roomId", roomId);
        object.put("producerId", producerId);
        return object.toString();
    }

    public static String producerMessage(String roomId, String data) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("type", RoomCallConstant.ROOM_MESSAGE_TYPE_PRODUCER);
        object.put("roomId", roomId);
        object.put("data", data);
        return object.toString();
    }

    public static String joinMessage(String roomId) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("type", RoomCallConstant.ROOM_MESSAGE_TYPE_JOIN);
        object.put("roomId", roomId);
        return object.toString();
    }

    public static RoomModel toRoomModel(Message message) throws JSONException {
        RoomModel model = new RoomModel();
        // Message.data must hold JSON object text, otherwise the constructor throws JSONException
        // and no model is returned.
        JSONObject object = new JSONObject(message.data);
        // Each field is copied only when its key is present, so an absent key leaves the RoomModel
        // field at the value its constructor gives it.
        if (object.has("code")) {
            model.code = object.getInt("code");
        }
        if (object.has("type")) {
            model.type = object.getString("type");
        }
        if (object.has("roomId")) {
            model.roomId = object.getString("roomId");
        }
        if (object.has("data")) {
            model.data = object.getString("data");
        }
        if (object.has("clientId")) {
            model.clientId = object.getString("clientId");
        }
        // clientIds must be a JSON array; each element is read with getString, so an array of
        // three ids becomes a String array of length three in the same order.
        if (object.has("clientIds")) {
            JSONArray array = object.getJSONArray("clientIds");
            String[] ids = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                ids[i] = array.getString(i);
            }
            model.clientIds = ids;
        }
        return model;
    }
}

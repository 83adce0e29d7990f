/*
 * Converts between org.json trees and plain Java collections in both directions, recursing through
 * nested objects and arrays. jsonObjectToMap and jsonArrayToList pass each value through
 * convertFromJson, and toJsonCompatible walks maps and iterables the other way.
 */
package app.consent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Try to convert a JSON value to a native object, if necessary.
     */
    private static Object convertFromJson(Object object)
            throws JSONException {
        // JSONObject.NULL becomes Java null, so a key holding JSON null stays in the map with a
        // null value.
        if (object == JSONObject.NULL) {
            return null;
        } else if (object instanceof JSONObject) {
            return jsonObjectToMap((JSONObject) object);
        } else if (object instanceof JSONArray) {
            return jsonArrayToList((JSONArray) object);
        } else {
            return object;
        }
    }

    /**
     * Map keys become strings through toString, so an Integer key 1 becomes "1". Iterables become
     * JSONArrays, and any other value, including null and Java arrays, is returned unchanged.
     */
    public static Object toJsonCompatible(Object object)
            throws JSONException {
        if (object instanceof Map) {
            JSONObject jsonObject = new JSONObject();
            Map<?, ?> map = (Map<?, ?>) object;
            for (Object key : map.keySet()) {
                jsonObject.put(key.toString(), toJsonCompatible(map.get(key)));
            }
            return jsonObject;
        } else if (object instanceof Iterable) {
            JSONArray jsonArray = new JSONArray();
            Iterable<?> iterable = (Iterable<?>) object;
            for (Object value : iterable) {
                jsonArray.put(toJsonCompatible(value));
            }
            return jsonArray;
        }

        return object;
    }


    /**
     * Keeps order by index: [1,{"a":null}] becomes a list holding 1 and a map {a=null}.
     */
    public static List jsonArrayToList(JSONArray jsonArr) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < jsonArr.length(); i++) {
            list.add(convertFromJson(jsonArr.get(i)));
        }
        return list;

    }

    /**
     * Builds a HashMap, so the key order of the JSON object is not kept.
     */
    public static Map<String, Object> jsonObjectToMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, convertFromJson(json.get(key)));
        }
        return map;
    }
}

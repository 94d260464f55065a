/*
 * Wraps one shared Gson for turning JSON text into an object of a given class, and objects back
 * into JSON.
 */
package bletest.ruicher.com.util;

import com.google.gson.Gson;

public class GsonKit {

    private static final Gson gson = new Gson();

    public static <T> T parse(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    public static String toJson(Object obj) {
        return gson.toJson(obj);
    }
}

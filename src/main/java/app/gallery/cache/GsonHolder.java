/*
 * Shares one Gson instance that is created when the class loads.
 */
package app.gallery.cache;

import com.google.gson.Gson;

public class GsonHolder {

    static Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }
}

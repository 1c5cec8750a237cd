/*
 * Gson envelope for API replies: the JSON field ret maps to code, and data holds the typed
 * payload.
 */
package app.net;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ApiResponse<T> implements Serializable {

    @SerializedName("ret")
    private int code;

    private T data;

    public T getData() {

        return data;
    }

    public int getCode() {
        return code;
    }
}

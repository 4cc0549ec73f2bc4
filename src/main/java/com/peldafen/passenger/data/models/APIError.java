package com.peldafen.passenger.data.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error answer of the backend: {"error": {"statusCode", "code", "message", "nextPossibility"}}.
 */
public class APIError extends Exception {

    private final Integer mStatusCode;
    private final String mCode;
    private final String mNextPossibility;

    public APIError(Integer statusCode, String code, String message, String nextPossibility) {
        super(message);
        mStatusCode = statusCode;
        mCode = code;
        mNextPossibility = nextPossibility;
    }

    /** The error in an HTTP answer; a body that is no error object becomes the message. */
    public static APIError fromResponse(int statusCode, String body) {
        try {
            JSONObject error = new JSONObject(body).getJSONObject("error");
            return new APIError(error.optInt("statusCode", statusCode), error.optString("code", null),
                    error.optString("message", null), error.optString("nextPossibility", null));
        } catch (JSONException e) {
            return new APIError(statusCode, null, body, null);
        }
    }

    public Integer getStatusCode() {
        return mStatusCode;
    }

    public String getCode() {
        return mCode;
    }

    public String getNextPossibility() {
        return mNextPossibility;
    }
}

package unnamed;

import org.json.JSONObject;

/**
 * Result of one ApiHelper call. Success means an HTTP 2xx answer whose JSON body has no top-level
 * "error" object. getData returns the whole parsed body (callers read its "data" member), or null
 * when there was no answer or the body was not JSON.
 */
public class BaseAPIResponse {
    private final boolean success;
    private final long timestamp;
    private final JSONObject data;
    private final ApiError error;

    public BaseAPIResponse(boolean success, long timestamp, JSONObject data, ApiError error) {
        this.success = success;
        this.timestamp = timestamp;
        this.data = data;
        this.error = error;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * The body's top-level "timestamp", or 0 when absent.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public JSONObject getData() {
        return data;
    }

    /**
     * The body's "error" object, or null when the body had none.
     */
    public ApiError getError() {
        return error;
    }
}

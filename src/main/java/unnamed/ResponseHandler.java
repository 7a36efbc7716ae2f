package unnamed;

/**
 * Receives the parsed gateway reply of a RequestTask, on the main thread.
 */
public interface ResponseHandler {
    void onResponse(BaseResponse response);
}

/*
 * Sends GET and POST requests through OkHttp and turns each reply into a BaseAPIResponse that
 * holds a success flag, a timestamp, a JSON body and an optional ApiError. Each POST method builds
 * its own body: a form, a multipart body with one file from disk, an optional in-memory file, or
 * several files. It then hands the body to execute, which, like get, calls the given client or
 * else the shared static one, then parses and logs the reply. The shared client is set only by
 * configure, so configure must run before any call that passes no client. Network failures are not
 * thrown; they end as an unsuccessful response with no data.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiHelper {
    /**
     * Tag used for result logging; request lines are logged under TeamworkTags.apiHelperTag
     * instead.
     */
    private static final String logTag = "TBApiHelper";

    /**
     * Shared client used whenever a call passes a null client; it stays null until configure runs.
     */
    private static OkHttpClient client;

    /**
     * Sets 30-second connect and read timeouts on the builder, overriding any it already had, then
     * replaces the shared client.
     */
    public static void configure(OkHttpClient.Builder builder) {
    	builder.connectTimeout(30L, TimeUnit.SECONDS);
    	builder.readTimeout(30L, TimeUnit.SECONDS);
    	client = builder.build();
    }
    
    /**
     * Cancels every queued and running call on the shared client; throws NullPointerException if
     * configure never ran.
     */
    public static void shutdown() {
    	client.dispatcher().cancelAll();
    }

    public static BaseAPIResponse get(String url) {
        // The cast selects the overload, and null makes it use the shared client.
        return get(url, (OkHttpClient) null);
    }

    public static BaseAPIResponse get(String url, OkHttpClient httpClient) {
        DebugLog.logInfo(TeamworkTags.apiHelperTag, "Teamwork API Call [GET]: " + url);
        Request request = new Request.Builder().url(url).build();

        // Stays null if the call throws IOException, and parseResponse then yields success false
        // with no data and no error.
        Response response = null;
        try {
            if(httpClient != null) {
                response = httpClient.newCall(request).execute();
            } else {
                response = client.newCall(request).execute();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        BaseAPIResponse apiResp = parseResponse(response);

        // Logging runs after parsing because parseResponse has already consumed the body; the log
        // prints the parsed data instead.
        logResult(url, response, apiResp);
    	
    	return apiResp;
    }

    public static BaseAPIResponse post(String url, Map<String, String> params) {
        return post(url, params, (OkHttpClient) null);
    }

    public static BaseAPIResponse post(String url, Map<String, String> params, OkHttpClient httpClient) {
    	// params must be non-null, because encodeParams iterates it here for the log before the
    	// body is built.
    	DebugLog.logInfo(TeamworkTags.apiHelperTag, "Teamwork API Call [POST]: " + url + "\nAPI Params: \n" + encodeParams(params));

        FormBody.Builder builder = new FormBody.Builder();
        // Each entry becomes a form-encoded field, in the map's iteration order.
        for(Map.Entry<String, String> entry : params.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        FormBody body = builder.build();
        return execute(url, body, httpClient);
    }

    public static BaseAPIResponse postWithFile(String url, Map<String, String> params,
                                           FileParam file) {
        return postWithFile(url, params, file, null);
    }

    /**
     * Post data to the target with a file param
     *
     * @return BaseAPIResponse
     */
    public static BaseAPIResponse postWithFile(String url, Map<String, String> params,
                                               FileParam file, OkHttpClient httpClient) {
        DebugLog.logInfo(TeamworkTags.apiHelperTag, "Teamwork API Call [POST]: " + url + "\nAPI Params: \n" + encodeParams(params));

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        for(Map.Entry<String, String> entry : params.entrySet()) {
            builder.addFormDataPart(entry.getKey(), entry.getValue());
        }
        // A malformed MIME type, for which MediaType.parse returns null, falls back to text/plain.
        MediaType mediaType = MediaType.parse(file.getMimeType());
        if(mediaType == null) {
            mediaType = MediaType.parse("text/plain");
        }
        // The part is named by getName and sends getFileName as its filename; the file at getPath
        // is read when the request body is written, not here.
        builder.addFormDataPart(file.getName(), file.getFileName(), RequestBody.create(mediaType, new File(file.getPath())));
        MultipartBody body = builder.build();
        return execute(url, body, httpClient);
    }

    public static BaseAPIResponse postWithOptionalFile(String url, Map<String, String> params,
                                               SingleFileParam file) {
        return postWithOptionalFile(url, params, file, null);
    }

    /**
     * Post data to the target with an optional file param
     *
     * @return BaseAPIResponse
     */
    public static BaseAPIResponse postWithOptionalFile(String url, Map<String, String> params,
                                               SingleFileParam file, OkHttpClient httpClient) {
        DebugLog.logInfo(TeamworkTags.apiHelperTag, "Teamwork API Call [POST]: " + url + "\nAPI Params: \n" + encodeParams(params));

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        for(Map.Entry<String, String> entry : params.entrySet()) {
            builder.addFormDataPart(entry.getKey(), entry.getValue());
        }
        // With a null file the request still goes out as multipart, carrying only the params.
        if(file != null) {
            MediaType mediaType = MediaType.parse(file.getMimeType());
            if (mediaType == null) {
                mediaType = MediaType.parse("text/plain");
            }
            // Unlike postWithFile, the part content comes from getContent rather than from a path
            // on disk.
            builder.addFormDataPart(file.getName(), file.getFileName(), RequestBody.create(mediaType, file.getContent()));
        }
        MultipartBody body = builder.build();
        return execute(url, body, httpClient);
    }

    public static BaseAPIResponse postWithFiles(String url, Map<String, String> params,
                                                   ArrayList<FileParam> files) {
        return postWithFiles(url, params, files, null);
    }

    /**
     * Post data to the target with a list of file params
     *
     * @return BaseAPIResponse
     */
    public static BaseAPIResponse postWithFiles(String url, Map<String, String> params,
                                                   ArrayList<FileParam> files, OkHttpClient httpClient) {
        DebugLog.logInfo(TeamworkTags.apiHelperTag, "Teamwork API Call [POST]: " + url + "\nAPI Params: \n" + encodeParams(params));

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        for(Map.Entry<String, String> entry : params.entrySet()) {
            builder.addFormDataPart(entry.getKey(), entry.getValue());
        }
        // Each file becomes its own part, with the same MIME fallback; an empty list sends only
        // the params.
        for(FileParam file : files) {
            MediaType mediaType = MediaType.parse(file.getMimeType());
            if(mediaType == null) {
                mediaType = MediaType.parse("text/plain");
            }
            builder.addFormDataPart(file.getName(), file.getFileName(), RequestBody.create(mediaType, new File(file.getPath())));
        }
        MultipartBody body = builder.build();
        return execute(url, body, httpClient);
    }

    /**
     * Common POST path: wraps the body in a POST request and runs it synchronously on the caller's
     * thread, on httpClient or else the shared client, then parses and logs it exactly as get
     * does.
     */
    private static BaseAPIResponse execute(String url, RequestBody body, OkHttpClient httpClient) {
    	Request req = new Request.Builder().url(url).post(body).build();
        Response response = null;
        try {
            if(httpClient != null) {
                response = httpClient.newCall(req).execute();
            } else {
                response = client.newCall(req).execute();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        BaseAPIResponse apiResp = parseResponse(response);

        logResult(url, response, apiResp);

        return apiResp;
    }

	/**
	 * Success needs both a 2xx status and no "error" object in the JSON body. Example: status 200
	 * with {"timestamp":5,"error":{"msgCode":3}} gives success false, timestamp 5 and an ApiError
	 * with code 3; status 500 with the same body gives the same fields, and success was never
	 * true. A null response gives false, 0, null, null.
	 */
	private static BaseAPIResponse parseResponse(Response response) {
        boolean isSuccess = false;
        JSONObject jObj = null;
        long timestamp = 0;
        ApiError err = null;

        if(response != null && response.isSuccessful()) {
        	isSuccess = true;
            try {
            	if(response.body() != null) {
                    // A body that is empty or not a JSON object throws here; the catch leaves the
                    // data null while success stays true.
                    jObj = new JSONObject(response.body().string());
            	} else {
            		jObj = null;
            	}
            } catch(Exception e){
                e.printStackTrace();
                jObj = null;
            }

            if(jObj != null) {
                // The opt getters default a missing timestamp or code to 0 and missing strings to
                // empty.
                timestamp = jObj.optLong("timestamp");
                JSONObject errObj = jObj.optJSONObject("error");
            	if(errObj != null) {
                    // An error object overrides the 2xx status, and the parsed data is still
                    // returned alongside the error.
                    isSuccess = false;
                    String message = errObj.optString("message");
                    int msgCode = errObj.optInt("msgCode");
                    String extMessage = errObj.optString("extMsg");
                    String value = errObj.optString("value");
                    JSONObject extraInfo = errObj.optJSONObject("extraInfo");
            		err = new ApiError(message, msgCode, extMessage, value, extraInfo);
            	}

            }
        } else if(response != null) {
        	// Non-2xx replies are parsed the same way, so an error object sent by the server is
        	// still returned; success stays false.
        	if(response.body() != null) {
                try {
                    jObj = new JSONObject(response.body().string());
                } catch(Exception e){
                    e.printStackTrace();
                    jObj = null;
                }
                if(jObj != null) {
                	timestamp = jObj.optLong("timestamp");
                    JSONObject errObj = jObj.optJSONObject("error");
                	if(errObj != null) {
                		String message = errObj.optString("message");
                		int msgCode = errObj.optInt("msgCode");
                        String extMessage = errObj.optString("extMsg");
                        String value = errObj.optString("value");
                        JSONObject extraInfo = errObj.optJSONObject("extraInfo");
                		err = new ApiError(message, msgCode, extMessage, value, extraInfo);
                	}
                }
        	}
        }

        return new BaseAPIResponse(isSuccess, timestamp, jObj, err);
	}

    /**
     * Builds one key=value line per entry, for logging only; values are written as they are,
     * without encoding.
     */
    private static String encodeParams(Map<String, String> params) {
    	String retval = "";
        for(Map.Entry<String, String> entry : params.entrySet()) {
        	retval += entry.getKey() + "=" + entry.getValue() + "\n";
        }
        return retval;
    }

    /**
     * toString(3) may throw JSONException, which is caught so logging never fails the call; the
     * status prints as NULL when no response arrived.
     */
    private static void logResult(String url, Response response, BaseAPIResponse apiResp) {
        try {
            DebugLog.logInfo(logTag, "Teamwork API Call Result (" + url + ")"
    		                      + "\nIsSuccess: " + apiResp.isSuccess() + "/" + (response != null ? response.code() : "NULL")
    		                      + "\nTimestamp: " + apiResp.getTimestamp()
    		                      + "\nData: \n" + ( apiResp.getData() != null ? apiResp.getData().toString(3) : "NULL" )
    		                      + "\nError: \n" + ( apiResp.getError() != null ? ApiError.toJsonString(apiResp.getError()) : "NULL" ));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}

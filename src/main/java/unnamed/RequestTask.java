package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts a gateway request as a form on a background thread and hands the parsed, signature-checked
 * XmlResponse to the handler on the main thread. No reply, an HTTP error or a request that cannot
 * be built gives an empty, unsuccessful response carrying the internal error code.
 */
public class RequestTask {
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private final ResponseHandler handler;
    private final Context context;

    public RequestTask(ResponseHandler handler, Context context) {
        this.handler = handler;
        this.context = context;
    }

    public void send(final BaseRequest request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final BaseResponse response = execute(request);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (handler != null)
                            handler.onResponse(response);
                    }
                });
            }
        }).start();
    }

    private BaseResponse execute(BaseRequest request) {
        String secretKey = request instanceof PaymentRequestSource ? ((PaymentRequestSource) request).getSecretKey() : null;
        try {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> param : request.buildParams().entrySet()) {
                if (param.getValue() != null)
                    form.add(param.getKey(), param.getValue());
            }
            Request httpRequest = new Request.Builder().url(request.getUrl()).post(form.build()).build();
            Response httpResponse = client.newCall(httpRequest).execute();
            try {
                if (!httpResponse.isSuccessful() || httpResponse.body() == null)
                    return XmlResponse.createEmpty(context);
                return XmlResponse.create(httpResponse.body().string(), secretKey, context);
            } finally {
                httpResponse.close();
            }
        } catch (Exception e) {
            DebugLog.logInfo("RequestTask", "payment request failed: " + e);
            return XmlResponse.createEmpty(context);
        }
    }
}

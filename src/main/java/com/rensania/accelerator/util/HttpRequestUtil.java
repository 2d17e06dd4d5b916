package com.rensania.accelerator.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 网络请求工具类
 * Each request runs on a background thread; the answer comes back on the main thread through
 * OnGetResponseDataListener with the caller's request id. The server replies with the BaseEntity
 * envelope {status, msg, info}: status "0" hands on info as JSON text, anything else hands on msg;
 * a reply that is no envelope counts as a network error.
 */
public class HttpRequestUtil {

    /**
     * System property naming a server ("http://127.0.0.1:8080") that takes every request in place
     * of the host written in the URL. Unset, the URLs stay as written.
     */
    public static final String SERVER_PROPERTY = "accelerator.server";

    private static final int TIMEOUT = 15 * 1000;
    private static final String NETWORK_ERROR = "网络连接失败，请检查网络后重试";
    private static final String REQUEST_ERROR = "请求失败";

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "HttpRequestUtil");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGetResponseDataListener onGetResponseDataListener;
    private OnResponseErrorListener onResponseErrorListener;

    public HttpRequestUtil(Context context) {
        // Callers pass their context; the requests themselves do not need it.
    }

    public void setOnGetResponseDataListener(OnGetResponseDataListener listener) {
        onGetResponseDataListener = listener;
    }

    public void setOnErrorResponseListener(OnResponseErrorListener listener) {
        onResponseErrorListener = listener;
    }

    /**
     * POST with form fields (callers put the encoded payload in "info"). cls is what callers
     * expect back; it is always String.class, and beanData is always a String.
     */
    public void postRequest(String url, Map<String, Object> params, Class<?> cls, int requestId) {
        request("POST", url, formBody(params), requestId);
    }

    public void postRequest(String url, Class<?> cls, int requestId) {
        request("POST", url, "", requestId);
    }

    public void getRequest(String url, Class<?> cls, int requestId) {
        request("GET", url, null, requestId);
    }

    /**
     * Replaces scheme+host[:port] of an http(s) URL with the server named by the system property
     * accelerator.server, keeping path and query. Unset (or not an http(s) URL): the URL as given.
     */
    public static String toServerUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty() || url == null) {
            return url;
        }
        String lower = url.toLowerCase();
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            return url;
        }
        int end = url.indexOf("://") + 3;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + url.substring(end);
    }

    private void request(final String method, final String url, final String body, final int requestId) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(toServerUrl(url)).openConnection();
                    conn.setConnectTimeout(TIMEOUT);
                    conn.setReadTimeout(TIMEOUT);
                    conn.setRequestMethod(method);
                    if (body != null) {
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        OutputStream out = conn.getOutputStream();
                        out.write(body.getBytes("UTF-8"));
                        out.close();
                    }
                    int code = conn.getResponseCode();
                    InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                    String reply = in == null ? "" : readAll(in);
                    LogUtis.e("HttpRequestUtil", requestId + " " + url + " -> " + code + " " + reply);
                    handleReply(reply, requestId);
                } catch (Exception e) {
                    LogUtis.e("HttpRequestUtil", requestId + " " + url + " failed: " + e);
                    answer(NETWORK_ERROR, requestId, false, true);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    private void handleReply(String reply, int requestId) {
        JSONObject entity = null;
        try {
            entity = new JSONObject(reply);
        } catch (JSONException ignored) {
        }
        if (entity == null || !entity.has("status")) {
            answer(NETWORK_ERROR, requestId, false, true);
        } else if ("0".equals(String.valueOf(entity.opt("status")))) {
            Object info = entity.opt("info");
            answer(info == null || info == JSONObject.NULL ? "" : info.toString(), requestId, true, false);
        } else {
            Object msg = entity.opt("msg");
            String text = msg == null || msg == JSONObject.NULL ? "" : msg.toString();
            answer(text.isEmpty() ? REQUEST_ERROR : text, requestId, false, false);
        }
    }

    private void answer(final String data, final int requestId, final boolean isRequestOk, final boolean networkError) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnGetResponseDataListener listener = onGetResponseDataListener;
                if (listener != null) {
                    listener.onResponseObject(data, requestId, isRequestOk);
                }
                OnResponseErrorListener errorListener = onResponseErrorListener;
                if (networkError && errorListener != null) {
                    errorListener.onErrorResponse(data);
                }
            }
        });
    }

    private static String formBody(Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        try {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                Object value = entry.getValue();
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8"));
            }
        } catch (IOException e) {
            // UTF-8 is always supported.
        }
        return sb.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try {
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }

    public interface OnGetResponseDataListener {
        void onResponseObject(Object beanData, int requestId, boolean isRequestOk);
    }

    public interface OnResponseErrorListener {
        void onErrorResponse(String msg);
    }
}

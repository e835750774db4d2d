/*
 * Performs an HTTP call over HttpURLConnection and hands the outcome to a listener on the main
 * looper. RequestQueue runs the request as a Runnable, and run() loops over perform(). perform()
 * builds the connection from getMethodName, getHeaders, getBody and the retry policy's current
 * timeout, then either returns the 2xx body or throws. run() turns each kind of failure into a
 * VolleyError and asks DefaultRetryPolicy whether a timeout may be tried again. It then posts the
 * final response or error through a main-looper Handler. Subclasses supply headers and a body by
 * overriding getHeaders, getBody and getBodyContentType.
 */
package com.sybenex.android.volley.toolbox;

import android.os.Handler;
import android.os.Looper;

import com.sybenex.android.volley.AuthFailureError;
import com.sybenex.android.volley.DefaultRetryPolicy;
import com.sybenex.android.volley.NetworkError;
import com.sybenex.android.volley.NetworkResponse;
import com.sybenex.android.volley.NoConnectionError;
import com.sybenex.android.volley.Response;
import com.sybenex.android.volley.ServerError;
import com.sybenex.android.volley.TimeoutError;
import com.sybenex.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Map;

/**
 * An HTTP request whose 2xx body is delivered as a UTF-8 string. It runs over HttpURLConnection
 * on a RequestQueue worker thread and delivers exactly one result on the main thread.
 */
public class StringRequest implements Runnable {
    /**
     * getMethodName maps these codes to verbs. Any other value, such as 0 or 2, is sent as GET.
     */
    private static final int METHOD_POST = 1;
    private static final int METHOD_DELETE = 3;

    private final int mMethod;
    private final String mUrl;
    private final Response.Listener<String> mListener;
    private final Response.ErrorListener mErrorListener;
    private boolean mShouldCache = true;
    /**
     * By default the connect and read timeouts are 10 s and there are no retries. The first
     * timeout calls retry, which counts 1 > 0 and rethrows, so the TimeoutError is delivered after
     * a single attempt.
     */
    private DefaultRetryPolicy mRetryPolicy = new DefaultRetryPolicy(10000, 0, 1f);

    public StringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        mMethod = method;
        mUrl = url;
        mListener = listener;
        mErrorListener = errorListener;
    }

    /**
     * No body by default, so nothing is written for any method.
     */
    public byte[] getBody() throws AuthFailureError {
        return null;
    }

    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    public Map<String, String> getHeaders() throws AuthFailureError {
        return Collections.emptyMap();
    }

    /**
     * Nothing is cached by this library; the flag is only kept.
     */
    public void setShouldCache(boolean shouldCache) {
        mShouldCache = shouldCache;
    }

    public void setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        mRetryPolicy = retryPolicy;
    }

    /**
     * Called on a worker thread by RequestQueue. Only timeouts are retried.
     */
    @Override
    public void run() {
        VolleyError error;
        // Each pass is one attempt. Only the timeout branch continues; every other path ends in
        // return.
        while (true) {
            try {
                deliverResponse(perform());
                return;
            } catch (SocketTimeoutException e) {
                error = new TimeoutError();
                try {
                    // retry grows the timeout that the next perform() reads. With a policy of
                    // (10000, 2, 1f), the attempts get 10000, 20000 and 40000 ms, and the third
                    // timeout throws.
                    mRetryPolicy.retry(error);
                    continue;
                } catch (VolleyError e2) {
                    // The error that retry throws is the TimeoutError just passed in; it is
                    // delivered below.
                    error = e2;
                }
            } catch (ConnectException | UnknownHostException | NoRouteToHostException e) {
                error = new NoConnectionError(e);
            } catch (IOException e) {
                error = new NetworkError(e);
            } catch (VolleyError e) {
                // VolleyErrors thrown from perform(), getHeaders or getBody, such as
                // AuthFailureError, pass through unchanged.
                error = e;
            } catch (RuntimeException e) {
                // e.g. a failing getHeaders(); still exactly one delivery
                error = new VolleyError(e);
            }
            deliverError(error);
            return;
        }
    }

    private String perform() throws IOException, VolleyError {
        // A new connection is opened on every attempt, so a retry gets the timeout the policy has
        // just grown.
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            int timeout = mRetryPolicy.getCurrentTimeout();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            // Responses are never served from the URL cache.
            connection.setUseCaches(false);
            connection.setRequestMethod(getMethodName());
            for (Map.Entry<String, String> header : getHeaders().entrySet()) {
                // a null value would be written as a malformed header line
                if (header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            byte[] body = getBody();
            // HttpURLConnection would turn a GET with a body into a POST, so GET never sends one
            if (body != null && !"GET".equals(getMethodName())) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", getBodyContentType());
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }

            // getResponseCode sends the request if it has not been sent yet and reads the status,
            // so a read timeout can surface here.
            int status = connection.getResponseCode();
            // Only statuses 200 through 299 succeed. For example, 204 returns an empty string,
            // while 404 takes the error path below.
            if (status >= 200 && status < 300) {
                return new String(readAll(connection.getInputStream()), "UTF-8");
            }
            // getErrorStream is null when the server sent no error body; data then becomes an
            // empty array rather than null.
            InputStream errorStream = connection.getErrorStream();
            byte[] data = errorStream != null ? readAll(errorStream) : new byte[0];
            throw new ServerError(new NetworkResponse(status, data));
        } finally {
            // Runs on success and on every throw, so the connection is released before run()
            // retries or delivers.
            connection.disconnect();
        }
    }

    private String getMethodName() {
        switch (mMethod) {
            case METHOD_POST:
                return "POST";
            case METHOD_DELETE:
                return "DELETE";
            default:
                return "GET";
        }
    }

    /**
     * Reads in 4096-byte chunks until read returns -1 and closes the stream even when a read
     * fails. An empty stream yields a zero-length array.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private void deliverResponse(final String response) {
        // A Handler is created on the main looper for each delivery, so listeners run on the main
        // thread, never on the worker.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mListener.onResponse(response);
            }
        });
    }

    private void deliverError(final VolleyError error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mErrorListener.onErrorResponse(error);
            }
        });
    }
}

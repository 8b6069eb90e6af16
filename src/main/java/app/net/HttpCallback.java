/*
 * Callback for an HTTP body; callers must treat null as a failure.
 */
package app.net;

/**
 * Receives the body of an HTTP request on the main thread; null when the request failed.
 */
public interface HttpCallback {
    void onResponse(String response);
}

/*
 * Holds one pending request: its payload, expected response type, id, timeout and retry settings,
 * and result callbacks.
 */
package nl.zalvatra.phonegap.obtaza.roadLinkClient;

import com.android.volley.Response;

import org.json.JSONObject;

public class RequestQueueItem{
    public String payload;
    public String responseType;
    public int requestId;
    public int initialTimeoutMs;
    public int maxRetries;
    public Response.Listener<JSONObject> onSuccess;
    public Response.ErrorListener onFailed;

}

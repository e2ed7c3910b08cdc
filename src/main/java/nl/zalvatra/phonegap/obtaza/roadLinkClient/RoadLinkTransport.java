/*
 * Sends JSON bodies by HTTP POST through a Volley request queue to one configurable URL, then
 * sorts each JSON-array reply into a ResponseResult. sendRequest builds the request,
 * parseNetworkResponse decodes the body, and _translateRawResponse picks a ReceivedMessageType.
 * _handleResponse then does one of three things: it completes through onSuccess; it posts a
 * follow-up request (empty body or an Acknowledge) with the same expectations and callbacks; or it
 * reports failure and asks the delegate to reconnect. Transport errors go through _handleError
 * instead. setUrl must be called before sendRequest, or every send fails at once.
 */
package nl.zalvatra.phonegap.obtaza.roadLinkClient;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import nl.zalvatra.phonegap.obtaza.roadLinkProtocol.Acknowledge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoadLinkTransport {
    /**
     * An empty string means no URL has been set, and sendRequest checks for exactly that value.
     */
    private String url = "";
    private IRoadLinkTransportDelegate mDelegate;
    /**
     * A single queue serves every request this transport sends, so cancelAnyCurrentRequest reaches
     * all of them.
     */
    private RequestQueue volleySendQueue;

    public RoadLinkTransport(Context context, IRoadLinkTransportDelegate delegate) {
        this.mDelegate = delegate;
        this.volleySendQueue = Volley.newRequestQueue(context);
        mDelegate.alwaysLog("Created RoadLinkTransport");
    }

    public void setUrl(String s) {
        this.url = s;
        mDelegate.extraDebugLogging( String.format("Transport - url set to %s",s) );
    }

    public void cancelAnyCurrentRequest() {
        // The always-true filter matches every queued or running request, and Volley delivers
        // nothing to the listeners of a cancelled request.
        this.volleySendQueue.cancelAll(request -> true);
        mDelegate.extraDebugLogging("Cancelled current message in send queue");
    }

    /**
     * Returns the queued request, or null after calling onFailed on the caller's thread when no
     * URL is set. responseType and responseId are what the reply must carry to count as a match,
     * and a responseId of 0 or less turns the Id check off.
     */
    public JsonRequest<ResponseResult> sendRequest(String content,
                                                      String responseType, int responseId,
                                                      int timeoutMS, int maxRetries,
                                                      final Response.Listener<JSONObject> onSuccess,
                                                      final Response.ErrorListener onFailed) {

        if (this.url.equals("")) {
            onFailed.onErrorResponse(new VolleyError("No url to send to."));
            return null;
        }

        JsonRequest<ResponseResult> request = new JsonRequest<ResponseResult>(Request.Method.POST,
                this.url, content,
                _handleResponse(responseType, responseId, timeoutMS, maxRetries,onSuccess, onFailed),
                _handleError(onFailed))
            {
            @Override
            protected Response<ResponseResult> parseNetworkResponse(NetworkResponse response) {
                String jsonString;
                try {
                    // The charset comes from the response headers, with Volley's default when they
                    // name none.
                    jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new VolleyError("UnsupportedEncodingException. Can't read response.data",e)) ;
                }
                // Classification happens here, on Volley's network thread, so the listener built
                // by _handleResponse only switches on a finished ResponseResult.
                return Response.success(_translateRawResponse(jsonString,responseType, responseId ),
                        HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8" );
                return params;
            }

        };
        // timeoutMS is the first attempt's timeout and maxRetries the number of extra attempts,
        // with the timeout growing by Volley's default backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMS,
                maxRetries,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT) {

            @Override
            public void retry(VolleyError error) throws VolleyError {
                // Only timeouts and lost connections are retried; any other error is rethrown so
                // it reaches _handleError without further attempts.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    int attemptsSoFar = getCurrentRetryCount();
                    // The count is 0 on the first retry, so only the second and later retries are
                    // logged.
                    if (attemptsSoFar > 0) {
                        mDelegate.alwaysLog("timeout after " + getCurrentTimeout() + ". Retrying " + attemptsSoFar + "e time. ");
                    }
                    super.retry(error);
                } else {
                    throw error;
                }
            }
        });
        this.volleySendQueue.add(request);
        return request;
    }


    private Response.Listener<ResponseResult> _handleResponse(
                                final String expectedResponseType,
                                final int expectedResponseId,
                                final int timeoutMS, final int maxRetries,
                                 final  Response.Listener<JSONObject> onSuccess
            , final Response.ErrorListener onFailed) {
        return responseResult -> {
            mDelegate.extraDebugLogging(String.format("Received response type: %s",responseResult.type.toString()));

            switch (responseResult.type) {
                case MATCH:
                    onSuccess.onResponse(responseResult.jsonObject);
                    break;

                case IGNORABLE:
                    // An empty body re-polls the same URL with the same expectations, so waiting
                    // goes on until a match, a failure or a cancel.
                    sendRequest("",
                            expectedResponseType, expectedResponseId,
                            timeoutMS, maxRetries,
                            onSuccess, onFailed);
                    break;

                case ACKNOWLEDGE_AND_IGNORE:
                    // Acknowledges the unexpected message's own Id, or Id 0 when it has none, and
                    // keeps waiting for the expected reply.
                    String answer = new Acknowledge(responseResult.jsonObject.optInt("Id", 0)).toJSON().toString();
                    sendRequest(answer,
                            expectedResponseType, expectedResponseId,
                            timeoutMS, maxRetries,
                            onSuccess, onFailed);
                    break;

                case AUTHENTICATE:
                    // Before onFailed: while authenticating, onConnectionFailure leaves the
                    // reconnect to the authentication's own failure handler, so only one runs.
                    mDelegate.onConnectionFailure( 0 );
                    onFailed.onErrorResponse(new VolleyError("backend send an authentication request: [[\"#\",0]"));
                    mDelegate.alwaysLog("backend send an authentication request: [[\"#\",0]");
                    break;

                case RECONNECT:
                    // Asks for a reconnect after 10000 ms, the same millisecond unit _handleError
                    // uses for its 5 and 60 second delays.
                    mDelegate.onConnectionFailure( 10000 );
                    onFailed.onErrorResponse(new VolleyError("backend send a connection lost message: [[],1]"));
                    mDelegate.alwaysLog("backend send a connection lost message: [[],1]" );
                    break;

                case PING:
                    // A ping response only counts when a ping was what we asked for:
                    // "!" when already connected, ["!"] on the initial connect.
                    if (expectedResponseType.equals("!") || expectedResponseType.equals("[\"!\"]") ) {
                        // treat the ping as a successful completion of this stage.
                        onSuccess.onResponse(responseResult.jsonObject);
                    }
                    break;
                default:
                    break;
            }

        };
    }

    private Response.ErrorListener _handleError(final Response.ErrorListener onFailed) {
        // passes errors through to the callback; some errors also schedule a reconnect after a delay.
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                mDelegate.extraDebugLogging( "Response error: "+volleyError.toString() );
                if (volleyError != null) {
                    // This test must stay before the NetworkError branch: NoConnectionError is a
                    // subclass of NetworkError and would otherwise schedule the 60 second
                    // reconnect.
                    if (volleyError instanceof TimeoutError || volleyError instanceof NoConnectionError) {
                        // These arrive only after the retry policy has used up its attempts, and
                        // they are passed on without a reconnect.
                        onFailed.onErrorResponse(volleyError);
                    } else if (volleyError instanceof AuthFailureError) {
                        onFailed.onErrorResponse(new VolleyError("authentication failed, reconnect in 5 seconds", volleyError));
                        mDelegate.onConnectionFailure(5000);
                    } else if (volleyError instanceof NetworkError) {
                        onFailed.onErrorResponse(new VolleyError("no internet, reconnect in 60 seconds", volleyError));
                        mDelegate.onConnectionFailure(60000);
                    } else if (volleyError instanceof ServerError) {
                        onFailed.onErrorResponse(volleyError);
                    } else if (volleyError instanceof ParseError) {
                        onFailed.onErrorResponse(volleyError);
                    } else {
                        onFailed.onErrorResponse(new VolleyError("Unknown error: " + volleyError.toString(), volleyError));
                    }
                } else {
                    onFailed.onErrorResponse(new VolleyError("Unknown error: error is null"));
                }
            }
        };
    }

    private ResponseResult _translateRawResponse(String responseBody,  final String expectedResponseType, final int expectedResponseId) {
        ResponseResult responseResult = new ResponseResult();
        JSONArray jsonArray;
        JSONObject jsonObject;
        mDelegate.extraDebugLogging("Raw response: \n"+responseBody );

        try {
            jsonArray = new JSONArray(responseBody);
        } catch (JSONException e) {
            mDelegate.alwaysLog(e.toString() + " \nResponse body: "+responseBody);
            // an unparsable body is treated as ignorable.
            return responseResult;
        }

        // A two-element array whose second item is 1, such as [[],1], is the connection-lost
        // signal and is checked before anything else.
        if (jsonArray.length() == 2 && jsonArray.optInt(1, 0) == 1) {
            mDelegate.alwaysLog("response [[],1]  -> connection is lost, reconnect");
            responseResult.setType(ReceivedMessageType.RECONNECT);
            return responseResult;
        }

        // A JSON object in the first slot is a normal message; otherwise the first slot must be an
        // array holding either an object or a marker string.
        jsonObject = jsonArray.optJSONObject(0);
        if (jsonObject == null) {
            JSONArray innerArray = jsonArray.optJSONArray(0);
            if (innerArray == null) {
                mDelegate.extraDebugLogging("ignoring invalid response body: " + jsonArray.toString());
                return responseResult;
            }
            jsonObject = innerArray.optJSONObject(0);
            if (jsonObject == null) {
                // For example, [["#",0]] yields "#" and so AUTHENTICATE; the "DUMMY" default
                // matches no case, so an empty or unknown marker falls through to the ignore path.
                switch (innerArray.optString(0, "DUMMY")) {
                    case "#":
                        // authenticate response
                        responseResult.setType(ReceivedMessageType.AUTHENTICATE);
                        return responseResult;

                    case "!":
                    case "\"!\"":
                    case "[\"!\"]":
                        // ping response
                        responseResult.setType(ReceivedMessageType.PING);
                        return responseResult;
                }
                mDelegate.extraDebugLogging("ignoring invalid response body: " + jsonArray.toString());
                return responseResult;
            }
        }
        // optString returns "" when "type" is missing, so such a message fails the type comparison
        // unless the expected type is also "".
        String responseType = jsonObject.optString("type");
        if (responseType != null && responseType.equals("RLLoad")) {
            mDelegate.extraDebugLogging("ignoring unwanted json response: " + jsonArray.toString());
            responseResult.setType(ReceivedMessageType.IGNORABLE);
        } else if (!(responseType.equals(expectedResponseType)) || (expectedResponseId > 0 && jsonObject.optInt("Id", expectedResponseId) != expectedResponseId)) {
            mDelegate.extraDebugLogging("Ignoring response where 'type' and/or 'Id' don't match or missing. \nRequest Id/expectedType: "+ expectedResponseId+"/"+expectedResponseType +
                    " \nResponse Id/type: "+jsonObject.optInt("Id", 0)+"/"+jsonObject.optString("type"));
            responseResult.setJsonObject(jsonObject)
                    .setType(ReceivedMessageType.ACKNOWLEDGE_AND_IGNORE);
        } else {
            // json response matched request -> OK
            responseResult.setType(ReceivedMessageType.MATCH)
                    .setJsonObject(jsonObject);
        }
        return responseResult;
    }

    /**
     * The defaults make every early return in _translateRawResponse an IGNORABLE result with no
     * object, which leads to an empty-body re-poll. Only MATCH and ACKNOWLEDGE_AND_IGNORE results
     * carry a jsonObject. The setters return this so they can be chained.
     */
    class ResponseResult {
        ReceivedMessageType type = ReceivedMessageType.IGNORABLE;
        JSONObject jsonObject = null;

        public ResponseResult setType(ReceivedMessageType val) {
            this.type = val;
            return this;
        }

        public ResponseResult setJsonObject(JSONObject val) {
            this.jsonObject = val;
            return this;
        }
    }

    /**
     * _handleResponse switches on these; IGNORABLE and ACKNOWLEDGE_AND_IGNORE resend, MATCH and
     * PING finish, RECONNECT and AUTHENTICATE fail.
     */
    enum ReceivedMessageType {
        MATCH,
        IGNORABLE,
        ACKNOWLEDGE_AND_IGNORE,
        RECONNECT,
        AUTHENTICATE,
        PING
    }

}

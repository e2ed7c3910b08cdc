/*
 * Wraps a single Response string in a JSON message of type "Response", numbered from the shared Id
 * counter like the other messages.
 */
package nl.zalvatra.phonegap.obtaza.roadLinkProtocol;

import org.json.JSONException;
import org.json.JSONObject;

public class RLResponse extends RequestBase {
    public static String type = "Response";
    public String Response;

    public RLResponse(String Response) {
        // The call takes the next shared Id.
        super.RequestBase();
        this.Response = Response;
    }

    public JSONObject toJSON() {
        JSONObject JSON = new JSONObject();
        try {
            JSON.put("Id", this.Id);
            JSON.put("type", RLResponse.type);
            JSON.put("Response", this.Response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return JSON;
    }
}

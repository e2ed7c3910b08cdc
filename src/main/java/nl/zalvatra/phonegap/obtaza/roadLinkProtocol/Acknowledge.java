/*
 * Builds the Result packet that confirms receipt of a message by echoing that message's Id;
 * RoadLinkTransport sends it when a reply arrives that is not the one it is waiting for.
 */
package nl.zalvatra.phonegap.obtaza.roadLinkProtocol;

import org.json.JSONException;
import org.json.JSONObject;

public class Acknowledge {
    /*
    |    Creates the JSON for the packet  {"Id":347,"type":"Result","Success":"irSuccess","ErrorMessage":""}
    */

    public int Id;

    public Acknowledge(int Id) {
        this.Id = Id;
    }

    public JSONObject toJSON() {
        JSONObject JSON = new JSONObject();
        try {
            JSON.put("Id", this.Id);
            JSON.put("type", "Result");
            JSON.put("Success", "irSuccess");
            JSON.put("ErrorMessage", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return JSON;
    }

}

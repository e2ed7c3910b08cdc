/*
 * Holds the login fields and turns them into a JSON message of type "Login", with an Id taken from
 * the counter shared by all message classes.
 */
package nl.zalvatra.phonegap.obtaza.roadLinkProtocol;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends RequestBase {
    public static String type = "Login";

    public String Username;
    public String HardwareCode;
    public String HardwareType;
    public String OS;
    public String MMXVersion;
    public String SessionType;

    public Login(String Username, String HardwareCode, String HardwareType, String OS, String MMXVersion) {
        // The Id is assigned by calling the RequestBase method, which takes the next counter
        // value; without this call Id stays 0.
        super.RequestBase();

        this.Username = Username;
        this.HardwareCode = HardwareCode;
        this.HardwareType = HardwareType;
        this.OS = OS;
        this.MMXVersion = MMXVersion;
        // SessionType is fixed to "B" for every login and is not a constructor parameter.
        this.SessionType = "B";
    }

    /**
     * On Android, putting a null value removes the key, so any field left null is simply missing
     * from the output.
     */
    public JSONObject toJSON() {
        JSONObject JSON = new JSONObject();
        try {
            JSON.put("Id", Id);
            JSON.put("type", type);
            JSON.put("Username", Username);
            JSON.put("HardwareCode", HardwareCode);
            JSON.put("HardwareType", HardwareType);
            JSON.put("OS", OS);
            JSON.put("MMXVersion", MMXVersion);
            JSON.put("SessionType", SessionType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return JSON;
    }
}

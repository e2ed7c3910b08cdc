/*
 * Holds the settings used to talk to the Road Link server and carries them between components as a
 * Parcel, as JSON, or by copying fields with setConfig. getRoadLinkUrl builds the request URL from
 * host, sessionId and companyId, and returns an empty string when host, username, password or
 * hardwareCode is empty; isValid is just that test. writeToParcel and the Parcel constructor must
 * handle fields in the same order, and toJSON and the JSON constructor share the same keys. equals
 * compares every field, while essentialsEqual leaves out sessionId and rideId.
 */
package nl.zalvatra.phonegap.obtaza.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import nl.zalvatra.phonegap.obtaza.roadLinkClient.MD5Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Objects;

/**
 * POJO for configuration of the Road Link Client, the settings to communicate
 * with the Road Link server.
 */

public class RoadLinkConfig implements Parcelable {
    /**
     * A bare host name, placed between the scheme and "/rl/json/" in getRoadLinkUrl.
     */
    public String host;
    /**
     * Selects "https" over "http" in the built URL.
     */
    public boolean secureConnection;

    public String companyId;
    public String username;
    public String password;
    /**
     * The path segment between "/rl/json/" and companyId in the URL; resetSessionId generates a
     * new one.
     */
    public String sessionId;
    public String hardwareCode;
    public String hardwareType;
    public String os;
    public String mmxVersion;
    public int userId;
    public int operatorId;
    public int rideId;

    /**
     * Only host is set here. The other String fields stay null and must be filled, for example
     * through setConfig, before getRoadLinkUrl or isValid reads them.
     */
    public RoadLinkConfig() {
        host = "";
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them, so a field added to one must
     * be added to the other at the same position. The boolean comes back from a byte, and any
     * non-zero value means true.
     */
    public RoadLinkConfig(Parcel in) {
        Log.d("Road Link", in.toString());
        this.host = in.readString();
        this.secureConnection = in.readByte() != 0;
        this.companyId = in.readString();
        this.username = in.readString();
        this.password = in.readString();
        this.sessionId = in.readString();
        this.hardwareCode = in.readString();
        this.hardwareType = in.readString();
        this.os = in.readString();
        this.mmxVersion = in.readString();
        this.userId = in.readInt();
        this.operatorId = in.readInt();
        this.rideId = in.readInt();
    }

    public RoadLinkConfig(
            String host, boolean secureConnection,
                          String companyId,
                          String username, String password,
                          String sessionId, String hardwareCode,
                          String hardwareType, String os,
                          String mmxVersion, int userId,
                          int operatorId, int rideId) {
        this.host = host;
        this.secureConnection = secureConnection;
        this.companyId = companyId;
        this.username = username;
        this.password = password;
        this.sessionId = "";
        this.hardwareCode = hardwareCode;
        this.hardwareType = hardwareType;
        this.os = os;
        this.mmxVersion = mmxVersion;
        this.userId = userId;
        this.operatorId = operatorId;
        this.rideId = rideId;
    }

    /**
     * Every key is required, because org.json's getString, getBoolean and getInt throw
     * JSONException when a key is missing or cannot be converted.
     */
    public RoadLinkConfig(JSONObject jsonObject) throws JSONException {
        this(
            jsonObject.getString("host"),
            jsonObject.getBoolean("secureConnection"),
            jsonObject.getString("companyId"),
            jsonObject.getString("username"),
            jsonObject.getString("password"),
            jsonObject.getString("sessionId"),
            jsonObject.getString("hardwareCode"),
            jsonObject.getString("hardwareType"),
            jsonObject.getString("os"),
            jsonObject.getString("mmxVersion"),
            jsonObject.getInt("userId"),
            jsonObject.getInt("operatorId"),
            jsonObject.getInt("rideId")
        );
    }

  /**
   * Returns if this config contains sufficient information to be valid.
   * @return True if config holds sufficient information, false if some parameters are missing.
   */
      public boolean isValid() {
        // Valid means the URL could be built, so companyId and sessionId are not checked here.
        String url = getRoadLinkUrl(false);

        return !url.equals("");
      }

    /**
     * Hashes a fresh random double joined with the username and "-background" through
     * MD5Utils.stringToMD5 and keeps the first 12 characters. Each call therefore gives a new id.
     */
    public void resetSessionId() {
        sessionId = MD5Utils.stringToMD5(
               String.valueOf(new SecureRandom().nextDouble() + this.username) + "-background"
        ).substring(0, 12);
    }

    /**
     * Returns URL for RoadLink request or empty string ("")
     * if config is invalid ({@link RoadLinkConfig#isValid()}
     * @param authenticated if false, "/?RFD=1" is appended to the URL
     */
    public String getRoadLinkUrl(boolean authenticated) {
        if (this.host.equals("") || this.username.equals("")
                || this.password.equals("")
                || this.hardwareCode.equals("")) {
            return "";
        } else {
            return 
                    "http" + (secureConnection?"s":"")
                    + "://" + this.host + "/rl/json/"
                    + this.sessionId + "/" + this.companyId
                    + (authenticated?"":"/?RFD=1") ;
        }

    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.host);
        // The flag travels as a byte, 1 or 0, which the Parcel constructor turns back into a
        // boolean.
        dest.writeByte((byte) (this.secureConnection ? 1 : 0));
        dest.writeString(this.companyId);
        dest.writeString(this.username);
        dest.writeString(this.password);
        dest.writeString(this.sessionId);
        dest.writeString(this.hardwareCode);
        dest.writeString(this.hardwareType);
        dest.writeString(this.os);
        dest.writeString(this.mmxVersion);
        dest.writeInt(this.userId);
        dest.writeInt(this.operatorId);
        dest.writeInt(this.rideId);
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild instances from a Parcel,
     * and it delegates to the Parcel constructor.
     */
    public static final Creator<RoadLinkConfig> CREATOR = new Creator<RoadLinkConfig>() {
		@Override
		public RoadLinkConfig createFromParcel(Parcel source) {
			return new RoadLinkConfig(source);
		}

		@Override
		public RoadLinkConfig[] newArray(int size) {
			return new RoadLinkConfig[size];
		}

	};

    /**
     * Copies every field from other, including sessionId, so the two configs then compare equal.
     */
    public void setConfig(RoadLinkConfig other) {
        this.host= other.host;
        this.secureConnection = other.secureConnection;
        this.companyId = other.companyId;
        this.username = other.username;
        this.password = other.password;
        this.sessionId = other.sessionId;
        this.hardwareCode = other.hardwareCode;
        this.hardwareType = other.hardwareType;
        this.os = other.os;
        this.mmxVersion = other.mmxVersion;
        this.userId = other.userId;
        this.operatorId = other.operatorId;
        this.rideId = other.rideId;
    }

    @Override
    public String toString() {
        // The password is masked so the string can be logged. hashCode is also derived from this
        // string.
        return "RoadLinkConfig{" +
                "host=" + host +
                ", secureConnection=" + secureConnection +
                ", companyId=" + companyId +
                ", username=" + username +
                ", password=" + "******" +
                ", sessionId=" + sessionId +
                ", hardwareCode=" + hardwareCode +
                ", hardwareType=" + hardwareType +
                ", os=" + os +
                ", mmxVersion=" + mmxVersion +
                ", userId=" + userId +
                ", operatorId=" + operatorId +
                ", rideId=" + rideId +
                '}';
    }

    /**
     * Uses the same keys the JSONObject constructor reads, and unlike toString it includes the
     * password as stored. A JSONException is only printed, and the object keeps the keys put
     * before it.
     */
    public JSONObject toJSON() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("host", host);
            obj.put("secureConnection", secureConnection);
            obj.put("companyId", companyId);
            obj.put("username", username);
            obj.put("password", password);
            obj.put("sessionId", sessionId);
            obj.put("hardwareCode", hardwareCode);
            obj.put("hardwareType", hardwareType);
            obj.put("os", os);
            obj.put("mmxVersion", mmxVersion);
            obj.put("userId", userId);
            obj.put("operatorId", operatorId);
            obj.put("rideId", rideId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public boolean equals(Object o) {
        // The class check below means a subclass instance never equals a RoadLinkConfig.
        // Objects.equals treats two null String fields as equal.
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RoadLinkConfig config = (RoadLinkConfig) o;

        if (!Objects.equals(host, config.host)) {
            return false;
        }
        if (secureConnection != config.secureConnection) {
            return false;
        }
        if (!Objects.equals(companyId, config.companyId)) {
            return false;
        }
        if (!Objects.equals(username, config.username)) {
            return false;
        }
        if (!Objects.equals(password, config.password)) {
            return false;
        }
        if (!Objects.equals(sessionId, config.sessionId)) {
            return false;
        }
        if (!Objects.equals(hardwareCode, config.hardwareCode)) {
            return false;
        }
        if (!Objects.equals(hardwareType, config.hardwareType)) {
            return false;
        }
        if (!Objects.equals(os, config.os)) {
            return false;
        }
        if (!Objects.equals(mmxVersion, config.mmxVersion)) {
            return false;
        }
        if (userId != config.userId) {
            return false;
        }
        if (operatorId != config.operatorId) {
            return false;
        }
        if (rideId != config.rideId) {
            return false;
        }

        return true;
    }
    /** Compares the configs, ignoring sessionId and rideId.
     */
    public boolean essentialsEqual(RoadLinkConfig that) {
        // Unlike equals there is no class check. sessionId and rideId are skipped, so a new
        // session or ride still counts as the same setup.
        if (this == that) {
            return true;
        }
        if (that == null) {
            return false;
        }

        if (!Objects.equals(host, that.host)) {
            return false;
        }
        if (secureConnection != that.secureConnection) {
            return false;
        }
        if (!Objects.equals(companyId, that.companyId)) {
            return false;
        }
        if (!Objects.equals(username, that.username)) {
            return false;
        }
        if (!Objects.equals(password, that.password)) {
            return false;
        }
        if (!Objects.equals(hardwareCode, that.hardwareCode)) {
            return false;
        }
        if (!Objects.equals(hardwareType, that.hardwareType)) {
            return false;
        }
        if (!Objects.equals(os, that.os)) {
            return false;
        }
        if (!Objects.equals(mmxVersion, that.mmxVersion)) {
            return false;
        }
        if (userId != that.userId) {
            return false;
        }
        if (operatorId != that.operatorId) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Equal configs produce equal strings and therefore equal hashes. Configs that differ only
        // in password share a hash, because toString masks the password.
        return this.toString().hashCode();
    }
}

/*
 * Holds a shared location: a name, an address, a link and an optional latitude/longitude pair,
 * stored under a "location" JSON object. parseFields lets the base class read first and then fills
 * these fields; toJson writes them back in the same layout, with each coordinate as a decimal
 * string, and toJsonObject returns toJson unchanged. withLocation builds a new message JSON from
 * copyReplyTree and carries the location object over.
 */
package unnamed;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationMessage extends PushMetaData {

    private String name;
    private String address;
    private String url;
    private Coordinate coordinate;

    public LocationMessage(byte[] bytes) {
        super(bytes);
    }

    public LocationMessage(String replyId) {
        super(replyId);
    }

    public LocationMessage(String replyId, boolean isGroup) {
        super(replyId, isGroup);
    }

    /**
     * Passes the fixed value 6 to the base constructor with the id and the JSON.
     */
    public LocationMessage(String msgId, JSONObject locationEncoded) {
        super(6, msgId, locationEncoded);
    }

    @Override
    protected void parseFields(JSONObject locationEncoded, boolean fromServer) {

        super.parseFields(locationEncoded, fromServer);

        JSONObject location =
            locationEncoded.optJSONObject("location");
        // Without a location object every field keeps its previous value, and coordinate stays
        // null if it was never set.
        if (location == null) {
            return;
        }

        name = location.optString("name");
        address = location.optString("address");
        url = location.optString("url");

        JSONObject locationEncodedCoordinate = location.optJSONObject("coordinate");
        // coordinate remains null when the JSON has no coordinate object; a missing or empty value
        // sets only that axis to -1.
        if(locationEncodedCoordinate != null) {
            float latitude;
            // optString returns an empty string for a missing key, so a missing or empty "lat"
            // takes the -1 branch instead of reaching Float.valueOf.
            String lat = locationEncodedCoordinate.optString("lat");
            if(TextUtils.isEmpty(lat)) {
                latitude = -1;
            }
            else {
                // A string that is not a number, such as "abc", makes Float.valueOf throw
                // NumberFormatException out of parseFields; a numeric JSON value is turned into
                // its string form by optString and parses normally.
                latitude = Float.valueOf(lat);
            }

            float longitude;
            String lng = locationEncodedCoordinate.optString("long");
            // This test checks lng, matching the latitude test above; the longitude string is
            // parsed in the else branch.
            if(TextUtils.isEmpty(lng)) {
                longitude = -1;
            }
            else {
                longitude = Float.valueOf(lng);
            }
            coordinate = new Coordinate(latitude, longitude);
        }
    }

    public Coordinate getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(Coordinate coordinate) {
        this.coordinate = coordinate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public JSONObject toJson(){

        JSONObject locationEncoded = super.toJson();

        JSONObject encodedLocation = new JSONObject();
        try {
            encodedLocation.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            encodedLocation.put("address", address);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            encodedLocation.put("url", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Coordinates are written as strings, the form parseFields expects: 48.5f becomes "48.5",
        // and a -1 from parsing becomes "-1.0", which parses back to -1.
        if(coordinate != null) {
            JSONObject encodedLocationCoordinate = new JSONObject();
            try {
                encodedLocationCoordinate.put("lat",
                    Float.toString(coordinate.latitude));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                encodedLocationCoordinate.put("long",
                    Float.toString(coordinate.longitude));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                encodedLocation.put("coordinate", encodedLocationCoordinate);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            locationEncoded.put("location", encodedLocation);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return locationEncoded;
    }

    @Override
    public JSONObject toJsonObject(){
        return toJson();
    }

    /**
     * Starts from copyReplyTree's result for the given type and copies pushEncoded's location
     * object by reference; a missing location makes the put remove the key.
     */
    public static JSONObject withLocation(JSONObject pushEncoded, int type){

        JSONObject encodedLocationMessage = copyReplyTree(pushEncoded, type);

        try {
            encodedLocationMessage.put("location",
                pushEncoded.optJSONObject("location"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return encodedLocationMessage;
    }

    public static class Coordinate {
        public float latitude;
        public float longitude;

        public Coordinate(float latitude, float longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }
}

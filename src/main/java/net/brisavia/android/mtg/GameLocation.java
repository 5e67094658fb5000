/*
 * String map built from one location's JSON record, holding its name, a one-line address
 * description, and its latitude and longitude as text. Any JSONException ends the build quietly,
 * keeping whatever entries were already put.
 */
package net.brisavia.android.mtg;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GameLocation extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public GameLocation(JSONObject json) {

        try {
            
            // If Name is missing, the exception leaves the map empty.
            put("name", json.getString("Name"));
            
            String address = "";
            
            if (!json.isNull("AddressLine1")) {
                address += json.getString("AddressLine1");
            }

            // A JSON null read with getString comes back as the text "null", so it is checked for
            // as a string. For example, AddressLine1 "1 Main", AddressLine2 "Suite 2" and City
            // "Rome" give "1 Main Suite 2, Rome".
            String line2 = json.getString("AddressLine2");            
            if (line2 != null && !line2.equals("null")) {
                address += " " + json.getString("AddressLine2");
            }
            
            if (!json.isNull("City")) address += ", " + json.getString("City");
            
            // When AddressLine1 is null but AddressLine2 is set, the description begins with a
            // space.
            put("description", address);
            put("latitude",  json.getString("Latitude"));
            put("longitude", json.getString("Longitude"));
        }
        catch (JSONException e) {}
    }
}

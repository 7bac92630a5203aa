/*
 * Flattens a Directions JSON reply into lists of one-entry maps, reading only each leg's distance
 * and duration.
 */
package mobile.saku.laundry.core

import org.json.JSONObject

class DirectionsJSONParser {

    /* One list per route of a Directions reply; per leg the distance text, then the duration text */
    fun parse(jObject: JSONObject): List<List<HashMap<String, String>>> {
        val routes = ArrayList<List<HashMap<String, String>>>()
        val jRoutes = jObject.getJSONArray("routes")
        for (i in 0 until jRoutes.length()) {
            val path = ArrayList<HashMap<String, String>>()
            val jLegs = jRoutes.getJSONObject(i).getJSONArray("legs")
            for (j in 0 until jLegs.length()) {
                val leg = jLegs.getJSONObject(j)
                path.add(hashMapOf("distance" to leg.getJSONObject("distance").getString("text")))
                // Each leg adds two maps, so a route with 2 legs gives 4 entries: distance,
                // duration, distance, duration. A missing key throws JSONException.
                path.add(hashMapOf("duration" to leg.getJSONObject("duration").getString("text")))
            }
            routes.add(path)
        }
        return routes
    }
}

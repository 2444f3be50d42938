/*
 * Fetches a route between two coordinates from a directions web service, parses the JSON reply
 * into a Road, and chooses between walking and driving. The four-coordinate getRoute and
 * getDistanceAndModeOnly ask for a walking route first. They switch to driving when walking fails
 * or is at least DRIVING_DISTANCE long, while the overload taking a Mode uses only that mode. Each
 * lookup builds a request URL, reads the whole reply synchronously, and decodes the route's
 * encoded polyline into longitude/latitude pairs. It also keeps the first leg's distance text. An
 * empty route list or an unparsable reply is raised as RoadNotFoundException.
 */
package cz.tellevia.audioguide.nav;

import android.util.Log;

import cz.tellevia.audioguide.brno.AudioguideApp;
import cz.tellevia.audioguide.brno.R;
import cz.tellevia.audioguide.exc.RoadNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides roads from Google Maps service.
 *
 */
public class RoadProvider
{
    /**
     * A walking route at or above this many kilometres is replaced by a driving route.
     */
    private static final double DRIVING_DISTANCE = 5.0d;    // [km]
    private static final String LOG_TAG = RoadProvider.class.getSimpleName();

    /**
     * The string value is the mode parameter sent in the request URL.
     */
    public static enum Mode
    {
        WALKING("walking"),
        DRIVING("driving");

        private final String mode;

        private Mode(String mode)
        {
            this.mode = mode;
        }
    }

    /**
     * Makes up to two blocking network requests: walking first, then driving.
     */
    public static Road getRoute(double fromLat, double fromLon, double toLat, double toLon)
            throws RoadNotFoundException
    {
        return getRoute(fromLat, fromLon, toLat, toLon, false);
    }

    /**
     * Example: a walking distance of "3.2 km" parses to 3.2, which is below 5, so the walk is
     * returned. "6.3 km" parses to 6.3, so a driving route is fetched and returned instead.
     */
    private static Road getRoute
    (
            double fromLat,
            double fromLon,
            double toLat,
            double toLon,
            boolean distanceAndModeOnly
    )
            throws RoadNotFoundException
    {
        Road result;
        try
        {
            result = getRoute(fromLat, fromLon, toLat, toLon, Mode.WALKING, distanceAndModeOnly);
            String distanceString = result.getDistance();
            // Strips thousands separators and the " km" suffix, so "1,234 km" parses to 1234. Below
            // a kilometre the service gives metres, such as "850 m", and that walk is kept.
            if(distanceString.contains(","))
            {
                distanceString = distanceString.replaceAll(",", "");
            }
            if(distanceString.endsWith("km"))
            {
                distanceString = distanceString.replaceAll(" km", "");
            }
            else
            {
                return result;
            }

            double distance = Double.parseDouble(distanceString);
            if(distance < DRIVING_DISTANCE)
            {
                return result;
            }
            //Otherwise automatically fall to the next step and use a car mode.
        }
        catch(RoadNotFoundException ex)
        {
            //Ignore the exception, try with route by car.
        }

        // Reached when the walk failed or was too long. A failure here is thrown to the caller, so
        // a long walking route that did succeed is not returned.
        result = getRoute(fromLat, fromLon, toLat, toLon, Mode.DRIVING, distanceAndModeOnly);
        return result;
    }

    /**
     * Passes false so that the full reply is parsed and the distance text the mode choice reads
     * gets filled in. Only that distance text and the mode finally used are kept.
     */
    public static DistanceAndMode getDistanceAndModeOnly
    (
            double fromLat,
            double fromLon,
            double toLat,
            double toLon
    )
            throws RoadNotFoundException
    {
        Road road = getRoute(fromLat, fromLon, toLat, toLon, false);
        return new DistanceAndMode(road.getDistance(), road.getMode());
    }

    public static Road getRoute(double fromLat, double fromLon, double toLat, double toLon, Mode mode)
            throws RoadNotFoundException
    {
        return getRoute(fromLat, fromLon, toLat, toLon, mode, false);
    }

    private static Road getRoute
    (
        double fromLat,
        double fromLon,
        double toLat,
        double toLon,
        Mode mode,
        boolean distanceModeOnly
    )
            throws RoadNotFoundException
    {
        String urlString = getUrl(fromLat, fromLon, toLat, toLon, mode);
        InputStream is = null;
        String json = "";

        try
        {
            is = (new URL(urlString)).openConnection().getInputStream();
            // The \\A delimiter matches only at the start of the input, so next() returns the
            // whole reply as one token. Any error here, including an empty reply, is only logged,
            // and json keeps its prior value.
            json = new Scanner(is).useDelimiter("\\A").next();
        }
        catch(Exception ex)
        {
            Log.e(LOG_TAG, "Error retrieving route.", ex);
        }
        finally
        {
            // Closing in finally releases the stream whether reading succeeded or not.
            if(is != null)
            {
                try
                {
                    is.close();
                }
                catch(IOException e)
                {
                    Log.e(LOG_TAG, "Error closing input stream.", e);
                }
            }
        }

        try
        {
            Road resultRoad = new Road();
            // The mode is set before parsing, so the returned Road records which mode produced it.
            resultRoad.setMode(mode);

            JSONObject googleResponseJSON = new JSONObject(json);
            JSONArray routesJSONArray = googleResponseJSON.getJSONArray("routes");
            // Zero routes is reported as not found, using a string resource; several routes are
            // only logged.
            if(routesJSONArray.length() == 0)
            {
                Log.d
                (
                        LOG_TAG,
                        "No routes found from " +
                        fromLat + ":" + fromLon +
                        " to " + toLat + ":" + toLon +
                        "; mode " + mode
                );
                throw new RoadNotFoundException(R.string.roadNotFound);
            }
            else if(routesJSONArray.length() > 1)
            {
                Log.d
                (
                        LOG_TAG,
                        "Multiple routes (" + routesJSONArray.length() + ") found from " +
                        fromLat + ":" + fromLon + " to " + toLat + ":" + toLon +
                        "; mode " + mode
                );
            }

            /*We always use first one.*/
            JSONObject route = routesJSONArray.getJSONObject(0);
            // The overview polyline is read even when distanceModeOnly is set, so a reply without
            // it fails as a JSONException either way.
            JSONObject overview_polyline = route.getJSONObject("overview_polyline");
            String polyline = overview_polyline.getString("points");
            // With distanceModeOnly set, only the mode is filled in; the route, description and
            // distance stay as a new Road leaves them.
            if(!distanceModeOnly)
            {
                double[][] routeArray = decodePolyline(polyline);
                resultRoad.setRoute(routeArray);
                resultRoad.setDescription("");

                JSONArray legsJSONArray = route.getJSONArray("legs");
                // Only the first leg's distance is used.
                JSONObject leg = legsJSONArray.getJSONObject(0);
                JSONObject distance = leg.getJSONObject("distance");

                resultRoad.setDistance(distance.getString("text"));
            }

            return resultRoad;
        }
        catch(JSONException ex)
        {
            Log.e(LOG_TAG, "Error parsing Google response", ex);
            // A missing key or malformed JSON becomes a RoadNotFoundException carrying the
            // parser's message.
            throw new RoadNotFoundException(ex.getMessage());
        }
    }

    /**
     * Decodes the encoded polyline format. Each value is a delta from the previous point, written
     * as 5-bit chunks, lowest chunk first, in characters offset by 63. Pairs come latitude first.
     */
    private static double[][] decodePolyline(String encoded)
    {
        final List<double[]> resultList = new LinkedList<>();
        final int len = encoded.length();
        int index = 0;
        int lat = 0, lng = 0;

        while(index < len)
        {
            int b, shift = 0, result = 0;
            do
            {
                // Subtracting 63 leaves six bits: the low five are data, and bit 0x20 means
                // another chunk follows.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            }
            while(b >= 0x20);
            // The lowest bit holds the sign: 4 decodes to 2, while 3 decodes to ~1, which is -2.
            int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            lat += dlat;

            shift = 0;
            result = 0;
            do
            {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            }
            while(b >= 0x20);
            int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            // Running totals are in units of 1e-5 degrees, so 4919500 becomes 49.195. The pair is
            // stored longitude first, the order RoadOverlay reads.
            resultList.add(new double[]{lng / 100000.0, lat / 100000.0});
        }

        final double[][] resultArray = new double[resultList.size()][];
        for(int i = 0; i < resultArray.length; i++)
        {
            resultArray[i] = resultList.get(i);
        }
        return resultArray;
    }


    /**
     * Parameters are appended with & directly after DIRECTIONS_URL, so that constant must already
     * contain the start of a query string.
     */
    private static String getUrl(double fromLat, double fromLon, double toLat, double toLon, Mode mode)
    {
        final StringBuffer urlString = new StringBuffer();
        urlString.append(AudioguideApp.DIRECTIONS_URL);
        urlString.append("&origin=");// from
        urlString.append(getLatString(fromLat));
        urlString.append(",");
        urlString.append(getLonString(fromLon));
        urlString.append("&destination=");// to
        urlString.append(getLatString(toLat));
        urlString.append(",");
        urlString.append(getLonString(toLon));
        urlString.append("&sensor=true&mode=");
        urlString.append(mode.mode);
        return urlString.toString();
    }

    private static String getLatString(double latitude)
    {
        // Keeps the sign and appends a hemisphere letter: 49.2 gives "49.2N", -16.6 gives
        // "-16.6S", and 0 gets S.
        return Double.toString(latitude) + (latitude > 0 ? "N" : "S");
    }

    private static String getLonString(double longitude)
    {
        return Double.toString(longitude) + (longitude > 0 ? "E" : "W");
    }

    /**
     * Immutable result of getDistanceAndModeOnly: the service's distance text exactly as given,
     * such as "6.3 km", and the mode that produced it.
     */
    public static class DistanceAndMode
    {
        private final String distance;
        private final Mode mode;

        public DistanceAndMode(String distance, Mode mode)
        {
            this.distance = distance;
            this.mode = mode;
        }

        public String getDistance()
        {
            return distance;
        }

        public Mode getMode()
        {
            return mode;
        }
    }
}

package cz.tellevia.audioguide.nav;

/**
 * A route from the directions service: its points as [lon, lat] pairs in degrees, the distance
 * text the service gives (such as "1.2 km") and the travel mode.
 */
public class Road
{
    /**
     * Starts as an empty array, not null. Each element is {lon, lat}, longitude first, e.g.
     * {16.60, 49.19}.
     */
    private double[][] route = new double[0][];
    private String description;
    /**
     * Kept as the service's text, not as a number.
     */
    private String distance;
    private RoadProvider.Mode mode;

    public double[][] getRoute()
    {
        return route;
    }

    public void setRoute(double[][] route)
    {
        this.route = route;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getDistance()
    {
        return distance;
    }

    public void setDistance(String distance)
    {
        this.distance = distance;
    }

    public RoadProvider.Mode getMode()
    {
        return mode;
    }

    public void setMode(RoadProvider.Mode mode)
    {
        this.mode = mode;
    }
}

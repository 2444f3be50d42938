/*
 * Draws a route as a connected line on a map overlay and, on request, fits the map view to the
 * route. The constructor converts the route's degree coordinates once into GeoPoints in
 * microdegrees and tracks their bounding box. Each draw call projects those points to screen
 * pixels again, so the line follows panning and zooming.
 */
package cz.tellevia.audioguide.nav;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import cz.tellevia.audioguide.brno.R;

import java.util.ArrayList;

public class RoadOverlay extends Overlay
{
    Road mRoad;
    ArrayList<GeoPoint> mPoints;


    public RoadOverlay(Road road, MapView mv, boolean centerAndZoom)
    {
        mRoad = road;
        // An empty route leaves mPoints null, and drawPath then draws nothing.
        if(road.getRoute().length > 0)
        {
            mPoints = new ArrayList<>();
            // These start values make the first point set all four bounds.
            int minLatitude = Integer.MAX_VALUE;
            int maxLatitude = Integer.MIN_VALUE;
            int minLongitude = Integer.MAX_VALUE;
            int maxLongitude = Integer.MIN_VALUE;

            for(int i = 0; i < road.getRoute().length; i++)
            {
                // Route rows are {longitude, latitude} in degrees. Scaling by a million and
                // casting gives the integer microdegrees GeoPoint takes, so 49.195 becomes
                // 49195000.
                int curLatE6 =  (int)( road.getRoute()[i][1]*1E6);
                int curLonE6 =  (int)( road.getRoute()[i][0]*1E6);

                if(minLatitude > curLatE6)
                    minLatitude = curLatE6;
                if(maxLatitude < curLatE6)
                    maxLatitude = curLatE6;
                if(minLongitude > curLonE6)
                    minLongitude = curLonE6;
                if(maxLongitude < curLonE6)
                    maxLongitude = curLonE6;
                mPoints.add(new GeoPoint(curLatE6, curLonE6));
            }
            if(centerAndZoom)
            {
                // Centres on the midpoint of the bounding box. The span given to zoomToSpan is the
                // box's height and width in microdegrees, which is zero for a one-point route.
                GeoPoint moveTo = new GeoPoint((maxLatitude+minLatitude)/2,
                        (maxLongitude+minLongitude)/2);

                MapController mapController = mv.getController();
                mapController.zoomToSpan(maxLatitude-minLatitude, maxLongitude-minLongitude);
                mapController.animateTo(moveTo);
            }

        }

    }

    public boolean draw(Canvas canvas, MapView mv, boolean shadow,
            long when)
    {
        super.draw(canvas, mv, shadow);
        drawPath(mv, canvas);
        return true;
    }

    public void drawPath(MapView mv, Canvas canvas)
    {
        int x1 = -1, y1 = -1;

        Paint paint = new Paint();
        paint.setColor(mv.getContext().getResources().getColor(R.color.NavigationTargetBgColor));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);

        if(mPoints != null)
        {
            // Draws a segment from each point back to the one before it, so n points give n-1
            // segments. The -1 start values are never drawn, because the first point only records
            // its position.
            for(int i = 0; i < mPoints.size(); i++)
            {
                Point point = new Point();
                // The projection is read from the map's current state on every draw, so pixel
                // positions match the present pan and zoom.
                mv.getProjection().toPixels(mPoints.get(i), point);
                int x2 = point.x;
                int y2 = point.y;
                if(i > 0)
                {
                    canvas.drawLine(x1, y1, x2, y2, paint);
                }
                x1 = x2;
                y1 = y2;
            }
        }
    }
}

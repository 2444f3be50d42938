/*
 * Draws the guide points on a Google map overlay and turns taps into point or empty-place
 * callbacks. Each draw projects every point's lat/lon to screen pixels and paints a gradient
 * circle labelled with the point id, skipping points well off screen. onTouchEvent records whether
 * the current gesture moved with two fingers, and onTap ignores taps from such a gesture,
 * returning false without calling any listener. Otherwise the first point within 20 pixels of the
 * tap is reported, or the empty-place listener is called.
 */
package cz.tellevia.audioguide.data;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import cz.tellevia.audioguide.app.OnEmptyPlaceTapListener;
import cz.tellevia.audioguide.app.OnPointTapListener;
import cz.tellevia.audioguide.brno.R;

import java.util.ArrayList;

public class PointOverlay extends Overlay {
	ArrayList<PointData> points;
	int mapWidth;
	int mapHeight;
	
	boolean isPinch = false;
	
	protected OnPointTapListener onPointTapListener;
	protected OnEmptyPlaceTapListener onEmptyPlaceTapListener;
	
	public PointOverlay(ArrayList<PointData> points, MapView mv, int mapWidth, int mapHeight) {
		this.points = points;
		this.mapWidth = mapWidth;
		this.mapHeight = mapHeight;
	}
	
	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		super.draw(canvas, mapView, shadow);
		
		drawPoints(mapView, canvas);

	    return true;
	}
	
	private void drawPoints(MapView mv, Canvas canvas) {
		if (points != null) {
			for (AbstractPointData point : points) {
				drawRegularPoint(mv, canvas, point);
			}
		}
	}
	
	private void drawRegularPoint(MapView mv, Canvas canvas, AbstractPointData point) {
		Point pt = mv.getProjection().toPixels(new GeoPoint(point.getLat(), point.getLon()), null);
		// Points slightly off the map are still drawn so partly visible circles and labels appear;
		// e.g. with mapWidth 480, a point at x 560 is drawn and one at x 580 is not.
		if (pt.x > -90 && pt.x < mapWidth + 90 && pt.y > -50 && pt.y < mapHeight + 50) {
			float circleRadius = 20.0f;
			
			Resources res = mv.getContext().getResources();
			
			Paint bgPaint = new Paint();
			bgPaint.setColor(res.getColor(R.color.TextOnWhiteColor));
			bgPaint.setStyle(Paint.Style.FILL);
			bgPaint.setAntiAlias(true);
			
			Paint gradientPaint = new Paint();
			int startColor = res.getColor(R.color.ButtonGradientStartColor);
			int endColor = res.getColor(R.color.ButtonGradientEndColor);
			gradientPaint.setShader(new LinearGradient(pt.x, pt.y - circleRadius, pt.x, pt.y + circleRadius, startColor, endColor, Shader.TileMode.MIRROR));
			gradientPaint.setAntiAlias(true);
			
			Paint textPaint = new Paint();
			textPaint.setColor(Color.WHITE);
			textPaint.setTypeface(Typeface.DEFAULT_BOLD);
			textPaint.setTextSize(circleRadius);
			textPaint.setAntiAlias(true);
			
			// The solid fill goes down first and the gradient over it; the gradient runs from the
			// top to the bottom of the circle.
			canvas.drawCircle(pt.x, pt.y, circleRadius, bgPaint);
			
			canvas.drawCircle(pt.x, pt.y, circleRadius, gradientPaint);
			
			String drawedText = point.getId();
			Rect bounds = new Rect();
			textPaint.getTextBounds(drawedText, 0, drawedText.length(), bounds);
			
			// The label is centred on the circle by its measured bounds, shifted one pixel up and
			// left.
			canvas.drawText(point.getId(), (pt.x - 1) - (bounds.width()/2.0f), (pt.y - 1) + (bounds.height()/2.0f), textPaint);
		}
	}
	
	public boolean onTap(GeoPoint p, MapView mapView) {
		if (!this.isPinch) {
			
			Point pointTap = mapView.getProjection().toPixels(p, null);
			
			for (PointData point : points) {
				Point pointMap = mapView.getProjection().toPixels(new GeoPoint(point.getLat(), point.getLon()), null);
				
				int difftx = pointTap.x - pointMap.x;
				int diffty =  pointMap.y - pointTap.y;
				
				// A hit is a 41-by-41 pixel square around the point (offsets -20 to 20 on both
				// axes); the first point in list order wins, so overlapping points resolve to the
				// earlier one.
				if (difftx >= -20 && difftx <= 20 &&
					diffty >= -20 && diffty <= 20) {
					
					if (onPointTapListener != null) {
						onPointTapListener.onPointTapped(point);
					}
					
					return true;
				}
			}
			
			// No point was hit, so the empty-place listener is told and the tap goes on to the
			// base class.
			if (onEmptyPlaceTapListener != null) {
				onEmptyPlaceTapListener.onEmptyPlaceTapped();
			}
		} else {
			return false;
		}
		
		return super.onTap(p, mapView);		
	}
	
	public void setOnPointTapListener(OnPointTapListener l) {
		this.onPointTapListener = l;
	}
	
	public void setOnEmptyPlaceTapListener(OnEmptyPlaceTapListener l) {
		this.onEmptyPlaceTapListener = l;
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        int fingers = e.getPointerCount();
        // a two-finger move marks the gesture as a pinch, so it is not taken as a tap
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
        	this.isPinch = false;
        }
        if (e.getAction() == MotionEvent.ACTION_MOVE){
        	if (fingers == 2) {
        		this.isPinch = true;
        	}
       }
        return super.onTouchEvent(e, mapView);
    }
}

/*
 * Draws the city variant of the circle control: an inner city disc inside a concentric
 * surroundings ring, each with a clockwise download arc, and sends taps to the inner or outer
 * listener by their distance from the centre. All geometry, paints and progress come from fields
 * of MainActivityCirclesView.
 */
package cz.tellevia.audioguide.customgui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

public class CityCirclesView extends MainActivityCirclesView {

	public CityCirclesView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context,attrs);
	}

	public CityCirclesView(Context context, AttributeSet attrs) {
		super(context, attrs);
        init(context,attrs);
	}

	public CityCirclesView(Context context) {
		super(context);
		init(context,null);
	}
	
	@Override 
	protected int countSurroundingsYPos() {
		// Uses the same vertical centring as the city label, then moves down by outerRadius/1.4,
		// about 0.71 of the radius, so the text sits in the outer ring.
		return (int) (centerY - (cityLabelPaint.descent() + cityLabelPaint.ascent()) / 2 + outerRadius/1.4);
	}
	
	@Override
	protected int countCityLabelYPos() {
		// ascent is negative and descent positive, so subtracting their half-sum puts the text's
		// middle on centerY; ascent -30 and descent 8 give a baseline at centerY + 11.
		return (int) (centerY - (cityLabelPaint.descent() + cityLabelPaint.ascent()) / 2);
	}
	
	@Override
	protected void drawCityDownload(Canvas canvas) {
		final RectF oval = new RectF(centerX - innerRadius, centerY - innerRadius, centerX +innerRadius,centerY+innerRadius);
	    // Starts at twelve o'clock and sweeps the percentage of a full turn, so 25 gives 90
	    // degrees.
	    canvas.drawArc(oval, 270f, (percentInside/100f)*360f, true, innerCircleDownloadPaint);
	    // Drawn after the arc, so the small disc of 0.35 innerRadius covers the arc's centre.
	    canvas.drawCircle((centerX), (centerY), (innerRadius*0.35f), innerCirclePaint);
	}
	
	@Override 
	protected void drawCity(Canvas canvas) {
		canvas.drawCircle(centerX, centerY, innerRadius, innerCirclePaint);
	}
	
	@Override
	protected void drawSurroundings(Canvas canvas) {
		canvas.drawCircle(centerX, centerY, outerRadius, outerCirclePaint);
	}

	@Override
	protected void drawSurroundingsDownload(Canvas canvas) {
		final RectF oval = new RectF(centerX - outerRadius, centerY - outerRadius, centerX +outerRadius,centerY+outerRadius);
		canvas.drawArc(oval, 270f, (percentOutside/100f)*360f, true, outerCircleDownloadPaint);
	}
	
	@Override 
	protected void clickedPoint(float x,float y) {
        float difX = centerX - x;
        float difY = centerY - y;
        double dist = Math.sqrt(difX*difX + difY*difY);

        // The inner disc is tested first, so the outer listener only gets taps in the ring, and
        // only while surroundingsEnabled; taps beyond outerRadius call nothing.
        if(dist < innerRadius) {
        	click(innerClickListener);
        }
        else if(dist < outerRadius && surroundingsEnabled) {
        	click(outerClickListener);
        }
	}
}

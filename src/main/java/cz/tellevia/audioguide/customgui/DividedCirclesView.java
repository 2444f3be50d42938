/*
 * Draws one circle split horizontally, with the city in the upper half and surroundings in the
 * lower half. Download arcs fill each half, and taps are routed by which half they land in. Each
 * download method reads both percentInside and percentOutside, so one half's fill depends on
 * whether the other half has reached 100.
 */
package cz.tellevia.audioguide.customgui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

public class DividedCirclesView extends MainActivityCirclesView {

    public DividedCirclesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context,attrs);
    }

    public DividedCirclesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    public DividedCirclesView(Context context) {
        super(context);
        init(context,null);
    }

    @Override
    protected void drawSurroundingsDownload(Canvas canvas) {
        final RectF oval = new RectF(centerX - outerRadius, centerY - outerRadius,
                centerX +outerRadius,centerY+outerRadius);
        // Canvas angles run clockwise from three o'clock, so start 0 with a sweep of up to 180
        // covers the lower half.
        float angle = (percentOutside * 180f) / 100f;
        
        // While the city is below 100, this half stays empty until percentOutside passes 50 and
        // then fills over the rest: 75 gives 135, then 2*135-180 = 90 degrees. At percentInside
        // 100 the sweep is simply percentOutside*1.8, so 50 gives 90.
        if(percentInside < 100) {
	        if(percentOutside > 50) {
	        	angle = (2*(angle)) - 180f;
	        }
	        else {
	        	angle = 0f;
	        }
        }
        canvas.drawArc(oval, 0f, angle, true, outerCircleDownloadPaint);
    }
    
    @Override 
    protected void drawCityDownload(Canvas canvas) {
    	final RectF oval = new RectF(centerX - outerRadius, centerY - outerRadius, centerX +outerRadius,centerY+outerRadius);
        float angle = (percentInside * 180f) / 100f;

        // While surroundings are below 100, the upper half fills at double rate and is full from
        // 50 on: percentInside 25 gives 45*2 = 90 degrees, and 60 gives 180. Start 180 is nine
        // o'clock, sweeping over the top.
        if(percentOutside < 100) {
	        if(percentInside > 50) {
	        	angle = 180f;
	        }
	        else {
	        	angle *= 2;
	        }
        }
        canvas.drawArc(oval, 180f, angle, true, innerCircleDownloadPaint);
    }

    @Override
    protected void drawSurroundings(Canvas canvas) {
        RectF oval = new RectF(centerX - outerRadius, centerY - outerRadius, centerX +outerRadius,centerY+outerRadius);
        canvas.drawArc(oval, 0f, 180f, true, outerCirclePaint);
    }

    @Override 
    protected void drawCity(Canvas canvas) {
        final RectF oval = new RectF(centerX - outerRadius, centerY - outerRadius, centerX +outerRadius,centerY+outerRadius);
        canvas.drawArc(oval, 180f, 180f, true, innerCirclePaint);
    }
    
    @Override
	protected int countCityLabelYPos() {
		return (int) (centerY - outerRadius/3);
	}
    
    @Override
	protected int countSurroundingsYPos() {
    	return (int) (centerY + outerRadius/3);
    }
    
    @Override
    protected void drawCityLabelLine(Canvas canvas) {
    	// A vertical stub rising from the circle's top by a fifth of the radius.
    	canvas.drawLine(centerX, centerY - outerRadius, centerX, (centerY - (outerRadius * 1.2f)), innerCirclePaint);
    }

    @Override 
    protected void clickedPoint(float x,float y) {
        float difX = centerX - x;
        float difY = centerY - y;
        double dist=Math.sqrt(difX*difX + difY*difY);

        if(dist < outerRadius) {
            // difY is negative when the tap is below the centre, which is the surroundings half;
            // taps outside the circle call nothing.
            if (difY < 0){
                click(outerClickListener);
            }
            else {
                click(innerClickListener);
            }
        }
    }
}

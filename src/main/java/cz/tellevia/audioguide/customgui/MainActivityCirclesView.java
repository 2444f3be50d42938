/*
 * Draws a city circle inside a surroundings ring, each with a text label and a guide line, and
 * shows download progress by tinting the circles and swapping the labels for percentages.
 * Subclasses supply the shapes, the download overlays, the label heights and the hit test; this
 * base class owns the paints, the touch handling and the drawing order in onDraw. The constructors
 * do not call init, so a subclass has to call it before the first draw, because it creates every
 * paint onDraw and the line methods use. A touch-down goes to clickedPoint, and the subclass picks
 * the inner or outer listener and passes it to click.
 */
package cz.tellevia.audioguide.customgui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cz.tellevia.audioguide.brno.AudioguideApp;
import cz.tellevia.audioguide.brno.R;

import java.text.NumberFormat;

/*
 * It is needed to override these methods:
 * - clickedPoint()
 * - countCityLabelYPos()
 * - countSurroundingsYPos()
 * - drawCity()
 * - drawSurroundings()
 * - drawCityDownload()
 * - drawSurroundingsDownload()
 */
public abstract class MainActivityCirclesView extends View {
    /**
     * Multiplies each RGB channel to darken a circle's color into its download color.
     */
    private final static float DOWNLOAD_GREY_AMOUNT = .7f;

    private final static int INNER_RADIUS = 70;
    private final static int TEXT_SIZE = 15;

    /**
     * Null until set; click then ignores the tap.
     */
    protected OnClickListener innerClickListener, outerClickListener;

    // it must be pixels, not dps!
    protected int centerX, centerY;
    protected float innerRadius, outerRadius; // both pixels

    protected Paint outerCirclePaint;
    protected Paint innerCirclePaint;
    protected Paint outerCircleDownloadPaint;
    protected Paint innerCircleDownloadPaint;
    protected Paint cityLabelPaint;
    protected Paint surroundingsLabelPaint;

    protected String cityLabelText = "";
    protected String surroundingsLabelText = "";

    protected boolean surroundingsEnabled = true;

    /**
     * Download progress from 0 to 100; any value below 100 turns on the matching overlay and
     * percent label in onDraw, so the default of 100 means no download.
     */
    protected float percentOutside = 100;
    protected float percentInside = 100;

    /**
     * Formats a fraction in the default locale's percent style, so onDraw passes percent/100; for
     * example 42 becomes 0.42 and prints as 42%.
     */
    protected final NumberFormat nf = NumberFormat.getPercentInstance();

    public MainActivityCirclesView(Context context) {
        super(context);
    }

    public MainActivityCirclesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainActivityCirclesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void init(Context context, AttributeSet attrs) {
        innerRadius = AudioguideApp.getDimensionsInDp(INNER_RADIUS, getResources());
        // The outer radius is twice the inner one, both going through
        // AudioguideApp.getDimensionsInDp.
        outerRadius = AudioguideApp.getDimensionsInDp(INNER_RADIUS * 2, getResources());
        int textSize = AudioguideApp.getDimensionsInDp(TEXT_SIZE, getResources());

        int innerCircleColor = getResources().getColor(R.color.defaultYellowColor);
        int outerCircleColor = getResources().getColor(R.color.defaultLightGrayColor);
        int innerDownloadColor = getDownloadColor(innerCircleColor);
        int outerDownloadColor = getDownloadColor(outerCircleColor);

        outerCirclePaint = new Paint();
        outerCirclePaint.setColor(outerCircleColor);
        outerCirclePaint.setStrokeWidth(1.5f);
        outerCirclePaint.setAntiAlias(true);

        innerCirclePaint = new Paint();
        innerCirclePaint.setColor(innerCircleColor);
        innerCirclePaint.setStrokeWidth(1.5f);
        innerCirclePaint.setAntiAlias(true);

        outerCircleDownloadPaint = new Paint();
        outerCircleDownloadPaint.setColor(outerDownloadColor);
        outerCircleDownloadPaint.setStrokeWidth(1.5f);
        outerCircleDownloadPaint.setAntiAlias(true);

        innerCircleDownloadPaint = new Paint();
        innerCircleDownloadPaint.setColor(innerDownloadColor);
        innerCircleDownloadPaint.setStrokeWidth(1.5f);
        innerCircleDownloadPaint.setAntiAlias(true);

        cityLabelPaint = new Paint();
        cityLabelPaint.setColor(getResources().getColor(R.color.defaultGrayColor));
        cityLabelPaint.setTextAlign(Paint.Align.CENTER);
        cityLabelPaint.setTextSize(textSize);
        cityLabelPaint.setTypeface(Typeface.DEFAULT_BOLD);

        surroundingsLabelPaint = new Paint();
        surroundingsLabelPaint.setColor(getResources().getColor(R.color.defaultWhiteColor));
        surroundingsLabelPaint.setTextAlign(Paint.Align.CENTER);
        surroundingsLabelPaint.setTextSize(textSize);
        surroundingsLabelPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /**
     * Each channel is scaled by 0.7 and rounded, and Color.rgb sets alpha to opaque; for example a
     * channel of 255 gives 178.5, which rounds to 179.
     */
    protected int getDownloadColor(int innerCircleColor) {
        return Color.rgb(
                Math.round(Color.red(innerCircleColor) * DOWNLOAD_GREY_AMOUNT),
                Math.round(Color.green(innerCircleColor) * DOWNLOAD_GREY_AMOUNT),
                Math.round(Color.blue(innerCircleColor) * DOWNLOAD_GREY_AMOUNT));
    }

    /**
     * Only ACTION_DOWN reaches clickedPoint, but returning true for every action keeps the whole
     * gesture with this view rather than its parents.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();

            clickedPoint(x, y);
        }
        return true;
    }

    protected abstract void clickedPoint(float x, float y);

    protected void click(OnClickListener clickListener) {
        if (clickListener != null) {
            clickListener.onClick(this);
        }
    }

    /**
     * Calls no invalidate, so the change shows on the next redraw.
     */
    public void setSurroundingsEnabled(boolean surroundingsEnabled) {
        this.surroundingsEnabled = surroundingsEnabled;
    }

    public void setCityLabelText(String cityLabelText) {
        this.cityLabelText = cityLabelText;
        this.invalidate();
    }

    public void setInnerClickListener(OnClickListener innerClickListener) {
        this.innerClickListener = innerClickListener;
    }

    public void setOuterClickListener(OnClickListener outerClickListener) {
        this.outerClickListener = outerClickListener;
    }

    public void setPercentInside(float percentInside) {
        this.percentInside = percentInside;
        this.invalidate();
    }

    public void setPercentOutside(float percentOutside) {
        this.percentOutside = percentOutside;
        this.invalidate();
    }

    public void setSurroundingsLabelText(String label) {
        surroundingsLabelText = label;
        this.invalidate();
    }

    protected void drawCityLabelLine(Canvas canvas) {
        // Runs from the top of the inner circle to 1.2 outer radii above the center; with an inner
        // radius of 100 and an outer of 200 it spans from centerY-100 to centerY-240.
        canvas.drawLine(centerX, centerY - innerRadius, centerX, centerY - 1.2f * outerRadius, innerCirclePaint);
    }

    protected void drawSurroundingsLabelLine(Canvas canvas) {
        canvas.drawLine(centerX, centerY + outerRadius, centerX, centerY + 1.2f * outerRadius, outerCirclePaint);
    }

    protected abstract void drawSurroundings(Canvas canvas);

    protected abstract void drawSurroundingsDownload(Canvas canvas);

    protected abstract void drawCity(Canvas canvas);

    protected abstract void drawCityDownload(Canvas canvas);

    // returns Y position of city label text
    protected abstract int countCityLabelYPos();

    // returns Y position of surroundings label text
    protected abstract int countSurroundingsYPos();

    // following methods shouldn't be overriden if possible
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        String cityLabelToDraw = cityLabelText;
        String surroundingsLabelToDraw = surroundingsLabelText;

        // The center is recomputed on every draw, before any subclass hook runs, so the hooks and
        // the label positions can rely on centerX and centerY.
        centerX = canvas.getWidth() / 2;
        centerY = canvas.getHeight() / 2;

        // The surroundings are drawn first so that the city circle painted next covers the inner
        // part of the ring.
        if (surroundingsEnabled) {
            drawSurroundings(canvas);

            // While the surroundings download, the ring label shows its percent, or stays blank if
            // the city is also downloading; for example 40 outside and 100 inside prints 40%, and
            // 40 outside and 70 inside prints nothing there.
            if (percentOutside < 100) {
                drawSurroundingsDownload(canvas);

                if (percentInside < 100) {
                    surroundingsLabelToDraw = "";
                } else {
                    surroundingsLabelToDraw = nf.format(percentOutside / 100);
                }
            }
        }

        drawCity(canvas);
        if (percentInside < 100) {
            drawCityDownload(canvas);

            cityLabelToDraw = nf.format(percentInside / 100);
        }

        // Labels and lines come last so they sit on top of both circles.
        int cityLabelYPos = countCityLabelYPos();
        canvas.drawText(cityLabelToDraw, centerX, cityLabelYPos, cityLabelPaint);

        int surrLabelYPos = countSurroundingsYPos();
        if (surroundingsEnabled) {
            canvas.drawText(surroundingsLabelToDraw, centerX, surrLabelYPos, surroundingsLabelPaint);
            drawSurroundingsLabelLine(canvas);
        }

        drawCityLabelLine(canvas);
    }

}

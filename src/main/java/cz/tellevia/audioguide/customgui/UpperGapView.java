/*
 * Lays out its children like a RelativeLayout and draws a 2-pixel line along its bottom edge in
 * the color from its color attribute, which defaults to defaultLightGrayColor.
 */
package cz.tellevia.audioguide.customgui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import cz.tellevia.audioguide.brno.R;

public class UpperGapView extends RelativeLayout {

    private Paint paint;

    public UpperGapView(Context context) {
        super(context);
        init(null);
    }

    public UpperGapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public UpperGapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        int color = getContext().getResources().getColor(R.color.defaultLightGrayColor);

        // The one-argument constructor passes null, so it keeps the default color and reads no
        // attributes.
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.UpperGapView);

            try {
                color = a.getColor(R.styleable.UpperGapView_color, color);
            } finally {
                a.recycle();
            }
        }

        paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(2);
        // a layout draws itself only when told to, or the line shows only over a background
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The line is drawn at y = h, the bottom edge of the view.
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        canvas.drawLine(0, h, w, h, paint);                  // line under
    }
}

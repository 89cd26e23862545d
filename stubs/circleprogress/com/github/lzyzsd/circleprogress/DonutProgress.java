/*
 * Stand-in for CircleProgress's DonutProgress (com.github.lzyzsd:circleprogress). The registry serves only
 * 1.1.0, which has no setText(String) or setProgress(float), the members the app calls. A ring filled to
 * the progress (0..100) with a text in its middle.
 */
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DonutProgress extends View {

    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float progress;
    private String text = "";

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        // Here attrs reach only View; the library's DonutProgress also reads its own styled XML
        // attributes (colours, widths, max, text) from them, which this stub ignores, keeping
        // fixed paints and a maximum of 100.
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(4 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * density);
        textPaint.setColor(Color.rgb(33, 33, 33));
    }

    public float getProgress() {
        return progress;
    }

    /** Percent of the ring filled, 0..100. */
    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(100f, progress));
        invalidate();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = ring.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        ring.setColor(Color.rgb(224, 224, 224));
        canvas.drawArc(bounds, 0, 360, false, ring);
        ring.setColor(Color.rgb(30, 90, 168));
        canvas.drawArc(bounds, -90, 360 * progress / 100, false, ring);
        canvas.drawText(text, getWidth() / 2f, (getHeight() - textPaint.ascent() - textPaint.descent()) / 2, textPaint);
    }
}

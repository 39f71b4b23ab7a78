/*
 * Paints a grey track, a blue fill over the given fraction of the width, and the percent label
 * centred on it. setCurrentProgress stores both values and requests a redraw.
 */
package com.belnemex.yi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bar filled to the download's fraction, with its percent written on it.
 */
public class NumberProgress extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String percent = "0";
    private float fraction;

    public NumberProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentProgress(String percent, float fraction) {
        this.percent = percent;
        this.fraction = fraction;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        paint.setColor(0xFFE0E0E0);
        canvas.drawRect(0, 0, w, h, paint);
        paint.setColor(0xFF1E88E5);
        // Nothing clamps fraction: 0.5 on a 200 px view fills 100 px, and values above 1 are
        // clipped at the edge.
        canvas.drawRect(0, 0, w * fraction, h, paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(h * 0.6f);
        paint.setTextAlign(Paint.Align.CENTER);
        // Text is 60% of the height with its baseline at 75%, so a 40 px view gets 24 px text at y
        // 30.
        canvas.drawText(percent + "%", w / 2f, h * 0.75f, paint);
    }
}

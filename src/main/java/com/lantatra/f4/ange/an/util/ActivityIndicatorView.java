/*
 * Draws a spinner of twelve rounded bars around the view's center, shaded from white down to dark
 * gray, that turns in 30-degree jumps once per second. Each onDraw takes its angle from the time
 * since the first draw, paints the bars, then posts a runnable that invalidates the view 33 ms
 * later, so each frame schedules the next.
 */
package com.lantatra.f4.ange.an.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

public class ActivityIndicatorView extends View {
    
    final long duration = 1000;
    final int interval = 33;
    final int lineWidth = 8;
    final float ratio = .5f;
    final int most_dark_color = 60;
    final int corner = 4;

    /**
     * 0 means no frame has been drawn yet; the first onDraw stores its time here.
     */
    private long moviestart = 0;
    
    private RectF rect;
    private Paint basePaint = new Paint();
    private ThreadSafePaint paint = new ThreadSafePaint(basePaint);

    public ActivityIndicatorView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int i, base;
        int dx, dy;

        canvas.drawColor(Color.TRANSPARENT);
        super.onDraw(canvas);

        long now = SystemClock.uptimeMillis();
        if (moviestart == 0)
            moviestart = now;

        int relTime = (int) ((now - moviestart) % duration);

        int deg = (int) (360 * relTime / duration);
        // Snaps the angle down to a 30-degree step: relTime 260 gives deg 93 and next 90.
        int next = deg - (deg % (360 / 12));

        dx = getWidth() / 2;
        dy = getHeight() / 2;

        if (rect == null) {
            // Built once from the size at the first draw: a width of 200 puts the bar from x 150
            // to 200, 8 px tall across the center line.
            rect = new RectF(dx + (getWidth() / 2 * ratio), dy - corner, getWidth(), dy + corner);
        }

        canvas.rotate(next, dx, dy);

        for (i = 0; i < 360; i += (360 / 12)) {

            // Brightness falls bar by bar: i 0 gives 195 + 60 = 255, i 330 gives 16 + 60 = 76.
            base = (360 - i) * 195 / 360;
            canvas.rotate(-(360 / 12), dx, dy);
            paint.setColor(Color.rgb(base + most_dark_color, base + most_dark_color, base + most_dark_color));
            paint.setStrokeWidth(lineWidth);
            canvas.drawRoundRect(rect, corner, corner, paint.getPaint());
        }

        postDelayed(invalidator, interval);
    }

    private Runnable invalidator = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };
}

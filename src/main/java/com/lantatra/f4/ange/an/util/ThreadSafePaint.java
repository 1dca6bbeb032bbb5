/*
 * Wraps a Paint so that each change is made on a new copy, which then replaces the held reference.
 * A Paint taken earlier from getPaint is therefore never changed by later setters, and whoever
 * holds it keeps one fixed set of attributes.
 */
package com.lantatra.f4.ange.an.util;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.google.common.base.Preconditions;

/**
 * new Paint()をすると参照の変更が走るためスレッド対応クラスのラッパー。
 */
public class ThreadSafePaint {
    private Paint delegate;

    public ThreadSafePaint(Paint paint) {
        // Guava's checkNotNull throws NullPointerException on null, so delegate never starts out
        // null.
        this.delegate = Preconditions.checkNotNull(paint);
    }

    public Paint getPaint() {
        return delegate;
    }

    public void setAntiAlias(boolean aa) {
        // First copy, then change: every setter below follows this order.
        delegate = new Paint(delegate);
        delegate.setAntiAlias(aa);
    }

    public Typeface setTypeface(Typeface typeface) {
        delegate = new Paint(delegate);
        return delegate.setTypeface(typeface);
    }

    public void setShadowLayer(float radius, float dx, float dy, int color) {
        delegate = new Paint(delegate);
        delegate.setShadowLayer(radius, dx, dy, color);
    }

    public int getColor() {
        return delegate.getColor();
    }

    public void setColor(int color) {
        delegate = new Paint(delegate);
        delegate.setColor(color);
    }

    public void setTextSize(float textSize) {
        delegate = new Paint(delegate);
        delegate.setTextSize(textSize);
    }

    public void setStrokeWidth(float width) {
        delegate = new Paint(delegate);
        delegate.setStrokeWidth(width);
    }

    public void setTextAlign(Paint.Align align) {
        delegate = new Paint(delegate);
        delegate.setTextAlign(align);
    }

    public void clearShadowLayer() {
        delegate = new Paint(delegate);
        delegate.clearShadowLayer();
    }

    public float measureText(String text) {
        // measureText also swaps in a copy, and the width comes from that copy, which has the same
        // attributes.
        delegate = new Paint(delegate);
        return delegate.measureText(text);
    }
}

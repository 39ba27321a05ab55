package com.budiyev.android.codescanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Px;

/**
 * Darkens everything outside a centred scan frame and strokes only the frame's four corners. The
 * frame rectangle d is recomputed whenever the size or any ratio changes.
 */
final class k extends View {
    private final Paint a;
    private final Paint b;
    private final Path c;
    private float g = 1F;
    private float h = 1F;
    private float i = 0.75F;
    private float j = 0.5F;
    private int e = 0;
    private int f = 0;
    private i d;

    public k(@NonNull Context context) {
        super(context);
        a = new Paint(Paint.ANTI_ALIAS_FLAG);
        a.setStyle(Paint.Style.FILL);
        b = new Paint(Paint.ANTI_ALIAS_FLAG);
        b.setStyle(Paint.Style.STROKE);
        c = new Path();
        // EVEN_ODD lets onDraw put the frame outline and the whole-view rectangle in one path, so
        // the fill leaves a hole where the frame is.
        c.setFillType(Path.FillType.EVEN_ODD);
    }

    /**
     * Sets the frame's aspect ratio as width:height. Both values must be above zero, since g / h
     * divides by h.
     */
    void m(@FloatRange(from = 0.0, fromInclusive = false) float widthRatio,
                        @FloatRange(from = 0.0, fromInclusive = false) float heightRatio) {
        this.g = widthRatio;
        this.h = heightRatio;
        // Before layout the size is 0, so l returns early and d keeps its old value. The new
        // ratios are applied again on measure or layout.
        k();
        if (isLaidOut()) {
            invalidate();
        }
    }

    void n(@FloatRange(from = 0.0, fromInclusive = false) float ratio) {
        this.h = ratio;
        k();
        if (isLaidOut()) {
            invalidate();
        }
    }

    void o(@FloatRange(from = 0.0, fromInclusive = false) float ratio) {
        this.g = ratio;
        k();
        if (isLaidOut()) {
            invalidate();
        }
    }

    // Fits the frame into the view by aspect ratio, size ratio and vertical offset ratio
    private void l(int width, int height) {
        // A zero or negative size leaves d untouched. Until the first real size, d stays null and
        // onDraw draws nothing.
        if (width <= 0 || height <= 0) {
            return;
        }
        float viewRatio = (float) width / height;
        float frameRatio = g / h;
        int frameWidth;
        int frameHeight;
        // Example: view 1080x1920 (ratio 0.5625), frame 1:1, i = 0.75. The view is narrower than
        // the frame, so the width leads: 810x810. Left = (1080-810)/2 = 135, top =
        // round(0.5*(1920-810)) = 555.
        if (viewRatio <= frameRatio) {
            frameWidth = Math.round(width * i);
            frameHeight = Math.round(frameWidth / frameRatio);
        } else {
            frameHeight = Math.round(height * i);
            frameWidth = Math.round(frameHeight * frameRatio);
        }
        int left = (width - frameWidth) / 2;
        // j places the frame vertically: 0 is the top edge, 1 the bottom edge, 0.5 the centre.
        int top = Math.round(j * (height - frameHeight));
        int right = left + frameWidth;
        int bottom = top + frameHeight;
        d=new i(left, top, right, bottom);
    }

    void r(@Px int cornerDistance) {
        this.e = cornerDistance;
        if (isLaidOut()) {
            invalidate();
        }
    }

    void q(@Px int cornerRadius) {
        this.f = cornerRadius;
        if (isLaidOut()) {
            invalidate();
        }
    }

    void p(@ColorInt int color) {
        b.setColor(color);
        if (isLaidOut()) {
            invalidate();
        }
    }

    void s(@FloatRange(from = 0.1, to = 1) float ratio) {
        this.i = ratio;
        k();
        if (isLaidOut()) {
            invalidate();
        }
    }

    void t(@Px int width) {
        b.setStrokeWidth(width);
        if (isLaidOut()) {
            invalidate();
        }
    }

    public void u(@FloatRange(from = 0, to = 1) float ratio) {
        this.j = ratio;
        k();
        if (isLaidOut()) {
            invalidate();
        }
    }

    void v(@ColorInt int color) {
        a.setColor(color);
        if (isLaidOut()) {
            invalidate();
        }
    }

    private void k() {
        l(getWidth(), getHeight());
    }

    @FloatRange(from = 0.0, fromInclusive = false)
    float a() {
        return h;
    }

    @FloatRange(from = 0.0, fromInclusive = false)
    float b() {
        return g;
    }

    @ColorInt
    int c() {
        return b.getColor();
    }

    @Px
    int d() {
        return f;
    }

    @Px
    int e() {
        return e;
    }

    @Nullable
    i f() {
        return d;
    }

    @FloatRange(from = 0.1, to = 1.0)
    public float g() {
        return i;
    }

    @Px
    int h() {
        // The stroke width is truncated to a whole pixel.
        return (int) b.getStrokeWidth();
    }

    @FloatRange(from = 0.0, to = 1.0)
    public float i() {
        return j;
    }

    @ColorInt
    int j() {
        return a.getColor();
    }

    // Fills the mask outside the frame (even-odd), then strokes the frame corners
    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // Read into a local once, so a relayout during drawing cannot swap the frame partway
        // through.
        i frame = this.d;
        if (frame == null) {
            return;
        }
        int fullWidth = getWidth();
        int fullHeight = getHeight();
        float top = frame.g();
        float left = frame.e();
        float right = frame.f();
        float bottom = frame.c();
        float cornerDistance = this.e;
        float cornerRadius = this.f;
        if (cornerRadius > 0) {
            // The radius is capped at cornerDistance - 1 so each arc stays shorter than its corner
            // leg. Radius 20 with distance 10 becomes 9; a distance of 1 or less gives 0.
            cornerRadius = Math.min(cornerRadius, Math.max(cornerDistance - 1, 0));
            c.reset();
            // The frame outline and the full-view rectangle form one path. With EVEN_ODD the
            // inside of the frame stays unpainted.
            c.moveTo(left, top + cornerRadius);
            c.quadTo(left, top, left + cornerRadius, top);
            c.lineTo(right - cornerRadius, top);
            c.quadTo(right, top, right, top + cornerRadius);
            c.lineTo(right, bottom - cornerRadius);
            c.quadTo(right, bottom, right - cornerRadius, bottom);
            c.lineTo(left + cornerRadius, bottom);
            c.quadTo(left, bottom, left, bottom - cornerRadius);
            c.lineTo(left, top + cornerRadius);
            c.moveTo(0, 0);
            c.lineTo(fullWidth, 0);
            c.lineTo(fullWidth, fullHeight);
            c.lineTo(0, fullHeight);
            c.lineTo(0, 0);
            canvas.drawPath(c, a);
            // The path is reused for the corner strokes. Each moveTo starts a separate open
            // segment, so no line joins one corner to the next.
            c.reset();
            c.moveTo(left, top + cornerDistance);
            c.lineTo(left, top + cornerRadius);
            c.quadTo(left, top, left + cornerRadius, top);
            c.lineTo(left + cornerDistance, top);
            c.moveTo(right - cornerDistance, top);
            c.lineTo(right - cornerRadius, top);
            c.quadTo(right, top, right, top + cornerRadius);
            c.lineTo(right, top + cornerDistance);
            c.moveTo(right, bottom - cornerDistance);
            c.lineTo(right, bottom - cornerRadius);
            c.quadTo(right, bottom, right - cornerRadius, bottom);
            c.lineTo(right - cornerDistance, bottom);
            c.moveTo(left + cornerDistance, bottom);
            c.lineTo(left + cornerRadius, bottom);
            c.quadTo(left, bottom, left, bottom - cornerRadius);
            c.lineTo(left, bottom - cornerDistance);
            canvas.drawPath(c, b);
        } else {
            c.reset();
            c.moveTo(left, top);
            c.lineTo(right, top);
            c.lineTo(right, bottom);
            c.lineTo(left, bottom);
            c.lineTo(left, top);
            c.moveTo(0, 0);
            c.lineTo(fullWidth, 0);
            c.lineTo(fullWidth, fullHeight);
            c.lineTo(0, fullHeight);
            c.lineTo(0, 0);
            canvas.drawPath(c, a);
            c.reset();
            c.moveTo(left, top + cornerDistance);
            c.lineTo(left, top);
            c.lineTo(left + cornerDistance, top);
            c.moveTo(right - cornerDistance, top);
            c.lineTo(right, top);
            c.lineTo(right, top + cornerDistance);
            c.moveTo(right, bottom - cornerDistance);
            c.lineTo(right, bottom);
            c.lineTo(right - cornerDistance, bottom);
            c.moveTo(left + cornerDistance, bottom);
            c.lineTo(left, bottom);
            c.lineTo(left, bottom - cornerDistance);
            canvas.drawPath(c, b);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Recomputes the frame from the measured size, so d follows size changes before drawing.
        l(getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Recomputes again from the final bounds, which can differ from the measured size.
        l(r - l, b - t);
    }
}

/*
 * Draws a scanner viewfinder overlay. A mask paint fills everything outside a frame rectangle, and
 * a stroke paint outlines only the frame's corners. The ratio, size and vertical-bias setters call
 * updateFrameRect so that frameRect matches the current size, while the color, stroke and corner
 * setters only ask for a redraw; every setter calls invalidate only once the view is laid out.
 * onMeasure and onLayout recompute frameRect from the new size. onDraw reads frameRect,
 * frameCornersSize and frameCornersRadius on each pass, and one Path object is reset and reused
 * for both the mask and the corners.
 */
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
 * frame rectangle frameRect is recomputed whenever the size or any ratio changes.
 */
final class k extends View {
    /**
     * Fill paint for the area outside the frame; v sets its color and j reads it back.
     */
    private final Paint maskPaint;
    /**
     * Stroke paint for the corner marks; p sets its color and t sets its width.
     */
    private final Paint framePaint;
    /**
     * Reused on every draw instead of being allocated in onDraw; both draw passes call reset
     * before adding subpaths.
     */
    private final Path path;
    /**
     * The two ratio fields are the width and height parts of the frame's aspect ratio, and 1:1
     * gives a square frame.
     */
    private float frameRatioWidth = 1F;
    private float frameRatioHeight = 1F;
    /**
     * Fraction of the limiting view dimension that the frame takes up.
     */
    private float frameSize = 0.75F;
    private float frameVerticalBias = 0.5F;
    /**
     * Length in pixels that each corner mark runs along both edges from its corner.
     */
    private int frameCornersSize = 0;
    /**
     * Above 0, onDraw switches to quadratic curves at the corners and caps this radius below
     * frameCornersSize.
     */
    private int frameCornersRadius = 0;
    /**
     * Null until a positive size is seen, so f() can return null and onDraw returns early.
     */
    private i frameRect;

    public k(@NonNull Context context) {
        super(context);
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setStyle(Paint.Style.FILL);
        framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        framePaint.setStyle(Paint.Style.STROKE);
        path = new Path();
        // With EVEN_ODD, a point inside both the frame subpath and the full-view subpath is
        // crossed twice and stays unfilled, so maskPaint covers only what lies outside the frame.
        path.setFillType(Path.FillType.EVEN_ODD);
    }

    /**
     * Sets the frame's aspect ratio as width:height. Both values must be above zero, since
     * frameRatioWidth / frameRatioHeight divides by frameRatioHeight.
     */
    void m(@FloatRange(from = 0.0, fromInclusive = false) float widthRatio,
                        @FloatRange(from = 0.0, fromInclusive = false) float heightRatio) {
        this.frameRatioWidth = widthRatio;
        this.frameRatioHeight = heightRatio;
        // Before layout the size is 0, so updateFrameRect returns early and frameRect keeps its old
        // value. The new ratios are applied again on measure or layout.
        updateFrameRect();
        if (isLaidOut()) {
            invalidate();
        }
    }

    /**
     * Changes only the height part of the aspect ratio and keeps the width part, then refits the
     * frame the same way m does.
     */
    void n(@FloatRange(from = 0.0, fromInclusive = false) float ratio) {
        this.frameRatioHeight = ratio;
        updateFrameRect();
        if (isLaidOut()) {
            invalidate();
        }
    }

    /**
     * Width-part counterpart of n.
     */
    void o(@FloatRange(from = 0.0, fromInclusive = false) float ratio) {
        this.frameRatioWidth = ratio;
        updateFrameRect();
        if (isLaidOut()) {
            invalidate();
        }
    }

    // Fits the frame into the view by aspect ratio, size ratio and vertical offset ratio
    private void updateFrameRect(int width, int height) {
        // A zero or negative size leaves frameRect untouched. Until the first real size, frameRect
        // stays null and onDraw draws nothing.
        if (width <= 0 || height <= 0) {
            return;
        }
        float viewRatio = (float) width / height;
        float frameRatio = frameRatioWidth / frameRatioHeight;
        int frameWidth;
        int frameHeight;
        // Example: view 1080x1920 (ratio 0.5625), frame 1:1, frameSize = 0.75. The view is narrower
        // than the frame, so the width leads: 810x810. Left = (1080-810)/2 = 135, top =
        // round(0.5*(1920-810)) = 555.
        if (viewRatio <= frameRatio) {
            frameWidth = Math.round(width * frameSize);
            frameHeight = Math.round(frameWidth / frameRatio);
        } else {
            // Here the view is wider than the frame, so the height leads. For a 1920x1080 view, a
            // 1:1 frame and size 0.75, the frame is 810x810, left is 555 and top is round(0.5*270)
            // = 135.
            frameHeight = Math.round(height * frameSize);
            frameWidth = Math.round(frameHeight * frameRatio);
        }
        // Integer division drops a leftover odd pixel: (1081-810)/2 = 135.
        int left = (width - frameWidth) / 2;
        // frameVerticalBias places the frame vertically: 0 is the top edge, 1 the bottom edge, 0.5
        // the centre.
        int top = Math.round(frameVerticalBias * (height - frameHeight));
        int right = left + frameWidth;
        int bottom = top + frameHeight;
        // A fresh object is assigned each time, so this class never changes frameRect in place.
        frameRect=new i(left, top, right, bottom);
    }

    /**
     * The corner length affects only drawing, so the frame is not recomputed; onDraw also uses it
     * to cap the radius.
     */
    void r(@Px int cornerDistance) {
        this.frameCornersSize = cornerDistance;
        if (isLaidOut()) {
            invalidate();
        }
    }

    /**
     * The radius is clamped in onDraw, not here, so d() returns the value exactly as it was set.
     */
    void q(@Px int cornerRadius) {
        this.frameCornersRadius = cornerRadius;
        if (isLaidOut()) {
            invalidate();
        }
    }

    void p(@ColorInt int color) {
        framePaint.setColor(color);
        if (isLaidOut()) {
            invalidate();
        }
    }

    void s(@FloatRange(from = 0.1, to = 1) float ratio) {
        this.frameSize = ratio;
        updateFrameRect();
        if (isLaidOut()) {
            invalidate();
        }
    }

    /**
     * A stroke is centred on the path, so half of this width lies over the mask.
     */
    void t(@Px int width) {
        framePaint.setStrokeWidth(width);
        if (isLaidOut()) {
            invalidate();
        }
    }

    public void u(@FloatRange(from = 0, to = 1) float ratio) {
        this.frameVerticalBias = ratio;
        updateFrameRect();
        if (isLaidOut()) {
            invalidate();
        }
    }

    void v(@ColorInt int color) {
        maskPaint.setColor(color);
        if (isLaidOut()) {
            invalidate();
        }
    }

    private void updateFrameRect() {
        updateFrameRect(getWidth(), getHeight());
    }

    @FloatRange(from = 0.0, fromInclusive = false)
    float a() {
        return frameRatioHeight;
    }

    @FloatRange(from = 0.0, fromInclusive = false)
    float b() {
        return frameRatioWidth;
    }

    @ColorInt
    int c() {
        return framePaint.getColor();
    }

    @Px
    int d() {
        return frameCornersRadius;
    }

    @Px
    int e() {
        return frameCornersSize;
    }

    @Nullable
    i f() {
        return frameRect;
    }

    @FloatRange(from = 0.1, to = 1.0)
    public float g() {
        return frameSize;
    }

    /**
     * The stroke width is stored as a float and the cast truncates, but values set through t are
     * whole pixels, so they read back unchanged.
     */
    @Px
    int h() {
        return (int) framePaint.getStrokeWidth();
    }

    @FloatRange(from = 0.0, to = 1.0)
    public float i() {
        return frameVerticalBias;
    }

    @ColorInt
    int j() {
        return maskPaint.getColor();
    }

    // Fills the mask outside the frame (even-odd), then strokes the frame corners
    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // Copied to a local so that one draw pass uses a single frame object throughout.
        i frame = this.frameRect;
        if (frame == null) {
            return;
        }
        int fullWidth = getWidth();
        int fullHeight = getHeight();
        float top = frame.g();
        float left = frame.e();
        float right = frame.f();
        float bottom = frame.c();
        float cornerDistance = this.frameCornersSize;
        float cornerRadius = this.frameCornersRadius;
        if (cornerRadius > 0) {
            // Keeps the radius below the corner length so each mark has a straight part: radius 20
            // with cornerDistance 12 gives min(20, 11) = 11, and cornerDistance 0 gives 0.
            cornerRadius = Math.min(cornerRadius, Math.max(cornerDistance - 1, 0));
            path.reset();
            // First subpath is the frame outline, with each corner replaced by a quadratic curve
            // whose control point is the sharp corner.
            path.moveTo(left, top + cornerRadius);
            path.quadTo(left, top, left + cornerRadius, top);
            path.lineTo(right - cornerRadius, top);
            path.quadTo(right, top, right, top + cornerRadius);
            path.lineTo(right, bottom - cornerRadius);
            path.quadTo(right, bottom, right - cornerRadius, bottom);
            path.lineTo(left + cornerRadius, bottom);
            path.quadTo(left, bottom, left, bottom - cornerRadius);
            path.lineTo(left, top + cornerRadius);
            // Second subpath is the whole view bounds; together with the frame outline and the
            // EVEN_ODD rule, only the outside of the frame gets masked.
            path.moveTo(0, 0);
            path.lineTo(fullWidth, 0);
            path.lineTo(fullWidth, fullHeight);
            path.lineTo(0, fullHeight);
            path.lineTo(0, 0);
            canvas.drawPath(path, maskPaint);
            // Corner pass adds four separate subpaths. Each starts cornerDistance from a corner,
            // curves round it and ends cornerDistance along the other edge, so the sides between
            // the marks stay unstroked.
            path.reset();
            path.moveTo(left, top + cornerDistance);
            path.lineTo(left, top + cornerRadius);
            path.quadTo(left, top, left + cornerRadius, top);
            path.lineTo(left + cornerDistance, top);
            path.moveTo(right - cornerDistance, top);
            path.lineTo(right - cornerRadius, top);
            path.quadTo(right, top, right, top + cornerRadius);
            path.lineTo(right, top + cornerDistance);
            path.moveTo(right, bottom - cornerDistance);
            path.lineTo(right, bottom - cornerRadius);
            path.quadTo(right, bottom, right - cornerRadius, bottom);
            path.lineTo(right - cornerDistance, bottom);
            path.moveTo(left + cornerDistance, bottom);
            path.lineTo(left + cornerRadius, bottom);
            path.quadTo(left, bottom, left, bottom - cornerRadius);
            path.lineTo(left, bottom - cornerDistance);
            canvas.drawPath(path, framePaint);
        } else {
            // Same two passes with sharp corners, where each mark is an L made of two legs of
            // length cornerDistance.
            path.reset();
            path.moveTo(left, top);
            path.lineTo(right, top);
            path.lineTo(right, bottom);
            path.lineTo(left, bottom);
            path.lineTo(left, top);
            path.moveTo(0, 0);
            path.lineTo(fullWidth, 0);
            path.lineTo(fullWidth, fullHeight);
            path.lineTo(0, fullHeight);
            path.lineTo(0, 0);
            canvas.drawPath(path, maskPaint);
            path.reset();
            path.moveTo(left, top + cornerDistance);
            path.lineTo(left, top);
            path.lineTo(left + cornerDistance, top);
            path.moveTo(right - cornerDistance, top);
            path.lineTo(right, top);
            path.lineTo(right, top + cornerDistance);
            path.moveTo(right, bottom - cornerDistance);
            path.lineTo(right, bottom);
            path.lineTo(right - cornerDistance, bottom);
            path.moveTo(left + cornerDistance, bottom);
            path.lineTo(left, bottom);
            path.lineTo(left, bottom - cornerDistance);
            canvas.drawPath(path, framePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super sets the measured size first, and getMeasuredWidth and getMeasuredHeight then read
        // it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Recomputes the frame from the measured size, so frameRect follows size changes before
        // drawing.
        updateFrameRect(getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The frame follows the laid-out size taken from the bounds passed in.
        updateFrameRect(r - l, b - t);
    }
}

/*
 * A drawing surface that records finger strokes into a RecordingPath and redraws it with one thin
 * stroke paint. onSizeChanged stores the size, builds the paint and creates the path if none was
 * set, which normal layout does before the first onDraw. Touch events then extend the path and
 * invalidate the view. setPath swaps in another path, and the getters hand back the path and the
 * canvas size.
 */
package au.com.telvito.presentation.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.util.AppUtils;

import app.draw.RecordingPath;

public class DrawPad extends View {
    public RecordingPath path;
    public int canvasWidth = 0, canvasHeight = 0;
    public Paint paint;
    public float lastX, lastY;

    public DrawPad(final Context context, final AttributeSet set) {
        super(context, set, 0);
    }

    /**
     * Flag 4 is Paint.DITHER_FLAG and colour -16777216 is 0xFF000000, opaque black; the width is 2
     * dp converted to pixels.
     */
    public static Paint createPaint() {
        // initialising paint object
        final Paint paint = new Paint(4);
        // color of the brush
        paint.setColor(-16_777_216);
        paint.setStyle(Paint.Style.STROKE);
        // brush total diametre
        paint.setStrokeWidth(AppUtils.dpToPx(2));
        paint.setAntiAlias(true);
        // smoothing paint
        paint.setDither(true);
        return paint;
    }

    @Override
    public final void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public final void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        canvasWidth = width;
        canvasHeight = height;
        // The paint is rebuilt on every size change, but an existing path is kept, so strokes
        // drawn or set earlier survive.
        paint = createPaint();
        if (path == null) {
            path = new RecordingPath();
        }
    }

    @Override
    public final boolean onTouchEvent(final MotionEvent motionEvent) {
        final float x = motionEvent.getX();
        final float y = motionEvent.getY();

        // Action 0 (ACTION_DOWN) starts a new subpath, and action 2 (ACTION_MOVE) adds a quadratic
        // curve with the previous point as control and the new point as end. Other actions add
        // nothing, and returning true keeps move events coming after the down.
        switch(motionEvent.getAction()) {
            case 0 :
                path.moveTo(x, y);
                lastX = x;
                lastY = y;
                break;
            case 2 :
                path.quadTo(lastX, lastY, x, y);
                lastX = x;
                lastY = y;
                break;
        }
        invalidate();
        return true;
    }

    public void setPath(final RecordingPath path) {
        this.path = path;
        // Redraws only once onSizeChanged has built the paint; before that, the new path appears
        // at the first draw.
        if (paint != null)
            invalidate();
    }

    public int getCanvasHeight() {
        return canvasHeight;
    }

    public int getCanvasWidth() {
        return canvasWidth;
    }

    public RecordingPath getPath() {
        return path;
    }
}

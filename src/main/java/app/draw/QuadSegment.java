/*
 * Serializable record of one quadTo call, reported as type 1 so that RecordingPath.replaySegments
 * replays it with quadTo.
 */
package app.draw;

import java.io.Serializable;

/**
* Represents a quad segment in a path {@link android.graphics.Path}
* 
*/
public final class QuadSegment  implements PathSegment, Serializable {
    public float controlX1;
    public float controlY1;
    /**
     * RecordingPath.quadTo passes its end point as the second pair, so controlX2 and controlY2
     * hold the end point rather than a second control point.
     */
    public float controlX2;
    public float controlY2;

    public QuadSegment(float x1, float y1, float x2, float y2) {
        this.controlX1 = x1;
        this.controlY1 = y1;
        this.controlX2 = x2;
        this.controlY2 = y2;
    }

    @Override
    public final int getType()  {
        return 1; // quad segment
    }

    @Override
    public final float getX1()  {
        return controlX1;
    }

    @Override
    public final float getY1()  {
        return controlY1;
    }

    @Override
    public final float getX2()  {
        return controlX2;
    }

    @Override
    public final float getY2()  {
        return controlY2;
    }
}

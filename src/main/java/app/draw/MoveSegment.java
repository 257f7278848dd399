/*
 * Serializable record of one moveTo call. The point is kept in pointX and pointY and returned by
 * getX1 and getY1, while getX2 and getY2 return 0 because a move has a single point.
 */
package app.draw;

import java.io.Serializable;

/**
* Represents a move segment in a path {@link android.graphics.Path}
* 
*/
public final class MoveSegment implements PathSegment, Serializable  {
    public float pointX;
    public float pointY;

    public MoveSegment(float x, float y) {
        this.pointX = x;
        this.pointY = y;
    }

    @Override
    public final int getType()  {
        // RecordingPath.replaySegments turns type 2 into a moveTo.
        return 2; // move segment
    }

    @Override
    public final float getX1()  {
        return pointX;
    }

    @Override
    public final float getY1()  {
        return pointY;
    }

    @Override
    public final float getX2()  {
        return 0;
    }

    @Override
    public final float getY2()  {
        return 0;
    }
}

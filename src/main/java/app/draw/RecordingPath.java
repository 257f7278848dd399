/*
 * Path that logs its own moveTo and quadTo calls as MoveSegment and QuadSegment entries before
 * drawing them, so the geometry can be rebuilt from the list later. reset() clears both the list
 * and the path, and only these two drawing calls are recorded.
 */
package app.draw;

import android.graphics.Path;

import app.util.IntArrayUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
* A path which records the information about its additions
* 
*/
public final class RecordingPath extends Path implements Serializable  {
    public ArrayList<PathSegment> segments = new ArrayList<>();

    /**
     * Replays the recorded segments onto this path
     */
    public final void replaySegments() {
        // Replay does not reset first, so it adds onto whatever geometry the path already holds.
        int addIndex = 0;
        int size = segments.size();

        while (addIndex < size) {
            PathSegment segment = segments.get(addIndex++);
            if (IntArrayUtils.matches(segment.getType(), 2)) {
                // The super method is called directly so that replay draws without appending to
                // segments again, which would double the list.
                super.moveTo(segment.getX1(), segment.getY1());
            } else if (IntArrayUtils.matches(segment.getType(), 1)) {
                super.quadTo(segment.getX1(), segment.getY1(), segment.getX2(), segment.getY2());
            }
        }
    }

    @Override
    public final void moveTo(float x, float y)   {
        segments.add(new MoveSegment(x, y));
        super.moveTo(x, y);
    }

    @Override
    public final void quadTo(float controlX, float controlY, float endX, float endY)  {
        segments.add(new QuadSegment(controlX, controlY, endX, endY));
        super.quadTo(controlX, controlY, endX, endY);
    }

    @Override
    public final void reset()   {
        segments.clear();
        super.reset();
    }
}

package app.draw;

/**
* Represents an abstract path segment of an {@link android.graphics.Path}
* 
*/
public interface PathSegment    {
    /**
     * Implementations return 2 for a move and 1 for a quad. RecordingPath replays no other type.
     */
    int getType();

    float getX1();

    float getX2();

    float getY1();

    float getY2();
}

/*
 * Holds an x/y float offset pair; two Coordinates are equal when both offsets match by primitive
 * float ==.
 */
package app.core;

public final class Coordinate {
    public float offsetX = 0.0F;
    public float offsetY = 0.0F;

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof Coordinate)) {
            return false;
        }
        Coordinate coordinate = (Coordinate) obj;
        return offsetX == coordinate.offsetX && offsetY == coordinate.offsetY;
    }
}

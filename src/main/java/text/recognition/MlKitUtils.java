/*
 * Geometry and conversion helpers for text recognition. extractBox picks a rotated box out of an
 * element, computeCorners turns that box into four points, and computeBoundingRect reduces the
 * points to an axis-aligned Rect, optionally mapped through a Matrix. toImageFrame builds an image
 * frame from a byte buffer and its metadata, and the shared INSTANCE serves as a zbqa mapping
 * function.
 */
package text.recognition;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbagh;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbcj;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbhu;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbhv;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbqa;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbts;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuc;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbut;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public final class MlKitUtils implements zbqa {

  public static final MlKitUtils INSTANCE = new MlKitUtils();

  /** Computes the four corners of a rotated box. */
  public static List computeCorners(zbut box) {
    Point[] coordinates = {
        null, null, null, null
    };
    // zba() is read as an angle in degrees. The first side runs along that angle with length
    // zbf(), and the second side runs perpendicular to it with length zbc(). For example, angle 0,
    // origin (10,20), zbf 100 and zbc 30 give the corners (10,20), (110,20), (110,50) and (10,50).
    // The int casts truncate toward zero.
    double cosAngle = Math.cos(Math.toRadians((double)box.zba()));
    double sinAngle = Math.sin(Math.toRadians((double)box.zba()));
    coordinates[0] = new Point(box.zbd(), box.zbe());
    coordinates[1] = new Point(
        (int) (box.zbd() + box.zbf() * cosAngle), (int) (box.zbe() + box.zbf() * sinAngle));
    coordinates[2] = new Point(
        (int) (coordinates[1].x - box.zbc() * sinAngle),
        (int) (coordinates[1].y + box.zbc() * cosAngle));
    // The fourth corner adds the side from corner 1 to corner 2 onto corner 0, which closes the
    // parallelogram.
    coordinates[3] = new Point(
        coordinates[0].x + (coordinates[2].x - coordinates[1].x),
        coordinates[0].y + (coordinates[2].y - coordinates[1].y));
    return Arrays.asList(coordinates);
  }

  public static zbut extractBox(zbagh element) {
    if (element.zbi()) {
      return element.zbc().zbd();
    } else if (element.zbB()) {
      return element.zbf().zbc();
    } else {
      return element.zbe();
    }
  }

  public static Rect computeBoundingRect(List<Point> element, @Nullable Matrix mat) {
    int minX = Integer.MAX_VALUE,
        maxX = Integer.MIN_VALUE,
        minY = Integer.MAX_VALUE,
        maxY = Integer.MIN_VALUE;
    // With an empty list the start values remain, so left is Integer.MAX_VALUE and right is
    // Integer.MIN_VALUE.
    for (Point point : element) {
      minX = Math.min(minX, point.x);
      maxX = Math.max(maxX, point.x);
      minY = Math.min(minY, point.y);
      maxY = Math.max(maxY, point.y);
    }
    RectF rect = new RectF(minX, minY, maxX, maxY);
    if (mat != null) {
      mat.mapRect(rect);
    }
    Rect rectInteger = new Rect();
    // mapRect stores the bounds of the mapped rectangle, and round moves each edge to the nearest
    // integer; the corners above give Rect(10, 20, 110, 50).
    rect.round(rectInteger);
    return rectInteger;
  }

  public static zbhv toImageFrame(@NonNull ByteBuffer imageBuffer, @NonNull zbts metadata) {
    zbhu builder = new zbhu();
    // array() needs an accessible backing array, so direct or read-only buffers throw here.
    builder.zba(imageBuffer.array());
    int orientation = 1;
    switch (metadata.zbc()) {
      case 1:
        orientation = 4;
        break;
      case 2:
        orientation = 3;
        break;
      case 3:
        orientation = 2;
        break;
      default:
        // keep the default orientation
    }
    builder.zbf(orientation);
    zbcj size = new zbcj(metadata.zbd(), metadata.zba());
    builder.zbb(size);
    // The multiplication is done in long so that large values do not overflow int.
    builder.zbc(metadata.zbe() * 1000L);
    builder.zbe(2);
    return builder.zbd();
  }

  @Override
  public Object zba(Object element) {
    return ((zbuc) element).zba();
  }
}

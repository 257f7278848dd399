package com.zynksoftware.documentscanner.ui.components.polygon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the document scanner stand-in (com.zynksoftware.documentscanner is not served here, see
 * ScanActivity): the crop outline over the picture, four corners (0 top-left, 1 top-right, 2 bottom-left,
 * 3 bottom-right) in the view's pixels, each dragged by touch.
 */
public class PolygonView extends View {
	private final Map<Integer, PointF> points = new HashMap<>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private int dragged = -1;

	public PolygonView(Context context) {
		this(context, null);
	}

	public PolygonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		radius = 16 * context.getResources().getDisplayMetrics().density;
		paint.setColor(Color.rgb(0, 150, 255));
		paint.setStrokeWidth(radius / 4);
	}

	public Map<Integer, PointF> getPoints() {
		Map<Integer, PointF> copy = new HashMap<>();
		for (Map.Entry<Integer, PointF> e : points.entrySet()) {
			copy.put(e.getKey(), new PointF(e.getValue().x, e.getValue().y));
		}
		return copy;
	}

	public void setPoints(Map<Integer, PointF> corners) {
		points.clear();
		points.putAll(corners);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (points.size() < 4) {
			return;
		}
		int[] outline = {0, 1, 3, 2, 0};
		for (int i = 0; i < 4; i++) {
			PointF a = points.get(outline[i]), b = points.get(outline[i + 1]);
			canvas.drawLine(a.x, a.y, b.x, b.y, paint);
		}
		for (PointF p : points.values()) {
			canvas.drawCircle(p.x, p.y, radius / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				dragged = -1;
				for (Map.Entry<Integer, PointF> e : points.entrySet()) {
					if (Math.hypot(e.getValue().x - event.getX(), e.getValue().y - event.getY()) <= 2 * radius) {
						dragged = e.getKey();
					}
				}
				return dragged >= 0;
			case MotionEvent.ACTION_MOVE:
				if (dragged >= 0) {
					points.put(dragged, new PointF(Math.max(0, Math.min(getWidth(), event.getX())),
							Math.max(0, Math.min(getHeight(), event.getY()))));
					invalidate();
				}
				return true;
			default:
				dragged = -1;
				return true;
		}
	}
}

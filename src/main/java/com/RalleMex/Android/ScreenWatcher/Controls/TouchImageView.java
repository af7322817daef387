/*
 * Turns touch events into edits of one Matrix that the view draws its image through. Every event
 * first goes to a ScaleGestureDetector, whose callback scales the matrix about the fingers' focus
 * point. Moves with a single finger instead shift the matrix by the distance since the last event.
 * Both paths edit the same matrix field and push it back with setImageMatrix.
 */
package com.RalleMex.Android.ScreenWatcher.Controls;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows the snapshot; a one-finger drag moves it and a two-finger pinch scales it, through the
 * image matrix.
 */
public class TouchImageView extends ImageView
{
	/**
	 * Holds every pan and zoom so far; it starts as the identity, so the image first shows
	 * unscaled at the view's top left.
	 */
	private Matrix matrix = new Matrix();
	private ScaleGestureDetector scaleDetector;
	private float lastX;
	private float lastY;

	public TouchImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Other scale types make ImageView work out its own matrix, and the one set through
		// setImageMatrix would not be used.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Scaling about the focus point keeps the spot between the fingers in place;
				// factors multiply, so 1.1 and then 1.1 gives 1.21.
				matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The detector gets every event before the switch so that it also sees the second finger
		// going down and up.
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// While a pinch is running, or with two fingers down, moves do not also drag the
			// image.
			if (event.getPointerCount() == 1 && !scaleDetector.isInProgress())
			{
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				setImageMatrix(matrix);
			}
			// This is updated even when nothing moved, so the first drag after a pinch starts from
			// here instead of jumping; a drag from 10,10 to 40,30 translates by 30,20.
			lastX = event.getX();
			lastY = event.getY();
			break;
		}
		// Every event is claimed, so later moves and the second finger keep coming to this view.
		return true;
	}
}

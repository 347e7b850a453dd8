/*
 * Turns a stream of touch events on a view into either a long touch or a short touch. On
 * ACTION_DOWN it records where the press began and posts a delayed check. Moving beyond the
 * tolerance, or lifting early, clears the recorded start so the delayed check does nothing.
 * Otherwise the check fires onLongTouch with a copy of the down event.
 */
package com.galrodor.android.droyd;

import android.view.MotionEvent;
import android.view.View;

import com.galrodor.map.geomap.geo.DoublePoint;

public abstract class OnLongTouchListener implements View.OnTouchListener {

	int delay;
	float tolerance;
	/**
	 * Holds the start point of the press that is still pending. It is null once that press has
	 * been cancelled or resolved.
	 */
	DoublePoint cur_start_pos = null;
	
	public OnLongTouchListener(int delay,float tolerance) {
		this.delay = delay;
		this.tolerance = tolerance;
	}
	
	abstract public void onLongTouch(View view,MotionEvent event);
	abstract public void onShortTouch(View view,MotionEvent event);
	
	public boolean onTouch(final View view,final MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			final DoublePoint start_pos = new DoublePoint(event.getX(),event.getY());
			cur_start_pos = start_pos;
			// The down event is copied because the framework reuses the original event; the copy
			// is recycled once the delayed check has run.
			final MotionEvent down_event = MotionEvent.obtain(event);
			view.postDelayed(new Runnable() {
				public void run() {
					// This is an identity check, so a newer press that replaced the start point
					// also cancels this older timer.
					if (cur_start_pos == start_pos) {
						cur_start_pos = null;
						onLongTouch(view,down_event);
					}
					down_event.recycle();
				}
			},delay);
			break;
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_UP:
			if (cur_start_pos != null) {
				cur_start_pos = null;
				onShortTouch(view,event);
			}
			else
				cur_start_pos = null;
			break;
		case MotionEvent.ACTION_MOVE:
			if (cur_start_pos != null) {
				double dx = event.getX() - cur_start_pos.x;
				double dy = event.getY() - cur_start_pos.y;
				// Each axis is checked on its own. With tolerance 10, a move from (100,100) to
				// (105,112) gives dy = 12, which cancels the long touch, and the later UP then
				// reports neither kind of touch.
				if (dx > tolerance || dy > tolerance || dx < -tolerance || dy < -tolerance)
					cur_start_pos = null;
			}
		}
		
		
		// Returning false leaves the events unconsumed, so the view's other handlers still receive
		// them.
		return false;
	}

}

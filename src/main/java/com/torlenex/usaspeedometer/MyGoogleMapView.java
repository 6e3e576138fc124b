/*
 * Reports the start and end of touches while leaving gestures to the map. On ACTION_DOWN, both the
 * hosting context and the fragment listener get setTouchActive(true) and onTouchDown; on
 * ACTION_UP, only the host gets onTouchUp. The method always returns false, so the map still
 * handles every event.
 */
package com.torlenex.usaspeedometer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * a map view extended only for intercepting touch events
 *
 */
public class MyGoogleMapView extends com.google.android.gms.maps.MapView {
	
	private MapTouchListener host;
	private MapTouchListener fragmentsMapTouchListener;
	public interface MapTouchListener {
		public void onTouchDown();
		public void setTouchActive(boolean isActive);
		public void onTouchUp();
	}

	public MyGoogleMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The hosting context must implement MapTouchListener, or this cast throws.
		this.host = (MapTouchListener) context;
	}
	
	@Override
	 public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(ev.getActionMasked() == MotionEvent.ACTION_UP){
			host.onTouchUp();
		} 
		if(ev.getActionMasked() == MotionEvent.ACTION_DOWN)  {
			host.setTouchActive(true);
			host.onTouchDown();
			// setFragmentsMapTouchListener must have been called before the first touch-down, or
			// this call throws on null.
			fragmentsMapTouchListener.onTouchDown();
			fragmentsMapTouchListener.setTouchActive(true);
		}
	  return false;
	 }
	
	 public void setFragmentsMapTouchListener(MapTouchListener listener) {
		this.fragmentsMapTouchListener = listener;
	 }


}

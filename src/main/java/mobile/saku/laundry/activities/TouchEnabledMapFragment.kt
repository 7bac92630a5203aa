/*
 * Wraps the map's view in a FrameLayout that calls the listener on each touch event before passing
 * the event on, so the map still receives the gesture.
 */
package mobile.saku.laundry.activities

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.google.android.gms.maps.MapFragment

/* A MapFragment that reports touches, so a parent scroll view can stop taking them */
class TouchEnabledMapFragment : MapFragment() {

    private var touchListener: OnTouchListener? = null

    interface OnTouchListener {
        fun onTouch()
    }

    fun setListener(listener: OnTouchListener) {
        touchListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = TouchableWrapper(inflater.context)
        // If the map supplies no view, the wrapper is returned empty.
        super.onCreateView(inflater, container, savedInstanceState)?.let { layout.addView(it) }
        return layout
    }

    inner class TouchableWrapper(context: Context) : FrameLayout(context) {

        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            // This runs for every event of a gesture (down, each move, up), not once per gesture.
            // With no listener set, the event simply passes through.
            touchListener?.onTouch()
            return super.dispatchTouchEvent(event)
        }
    }
}

/*
 * Animates a map marker between two points, with a float animator's fraction driving the given
 * interpolator.
 */
package mobile.saku.laundry.core

import android.animation.ValueAnimator
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker

object MarkerAnimation {

    /* Moves the marker to finalPosition over 3 seconds */
    fun animateMarkerToICS(marker: Marker?, finalPosition: LatLng, latLngInterpolator: LatLngInterpolator) {
        if (marker == null) return
        // The start is read once. A second call starts another animator from wherever the marker
        // is, and both then set the position.
        val startPosition = marker.position
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = 3000
        animator.addUpdateListener { marker.position = latLngInterpolator.interpolate(it.animatedFraction, startPosition, finalPosition) }
        animator.start()
    }
}

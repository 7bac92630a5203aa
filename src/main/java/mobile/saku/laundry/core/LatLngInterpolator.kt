/*
 * Finds the point a given fraction of the way between two coordinates; the spherical version
 * serves moving map markers.
 */
package mobile.saku.laundry.core

import com.google.android.gms.maps.model.LatLng
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

interface LatLngInterpolator {

    fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng

    /* Along the great circle between a and b */
    class Spherical : LatLngInterpolator {

        override fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng {
            val fromLat = Math.toRadians(a.latitude)
            val fromLng = Math.toRadians(a.longitude)
            val toLat = Math.toRadians(b.latitude)
            val toLng = Math.toRadians(b.longitude)
            // The central angle between a and b by the haversine formula, in radians.
            val angle = 2 * asin(sqrt(sin((fromLat - toLat) / 2).pow(2) + cos(fromLat) * cos(toLat) * sin((fromLng - toLng) / 2).pow(2)))
            val sinAngle = sin(angle)
            // For equal or antipodal points, the sine is near 0 and the divisions below would blow
            // up, so a is returned unchanged.
            if (sinAngle < 1E-6) return a
            // Slerp weights: fraction 0 gives x = 1, y = 0 and so returns a; fraction 1 returns b.
            val x = sin((1 - fraction) * angle) / sinAngle
            val y = sin(fraction * angle) / sinAngle
            val px = x * cos(fromLat) * cos(fromLng) + y * cos(toLat) * cos(toLng)
            val py = x * cos(fromLat) * sin(fromLng) + y * cos(toLat) * sin(toLng)
            val pz = x * sin(fromLat) + y * sin(toLat)
            // The unit vector is turned back into degrees, with longitude coming out in -180..180.
            return LatLng(Math.toDegrees(atan2(pz, sqrt(px * px + py * py))), Math.toDegrees(atan2(py, px)))
        }
    }
}

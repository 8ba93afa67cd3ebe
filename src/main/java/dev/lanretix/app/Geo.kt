package dev.lanretix.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The phone's physical location, read from the last fix the device already has.
 *
 * Permissions are only checked here, never requested.
 */
class Geo(private val context: Context) {

    /** Already held — checked, never asked here. */
    fun hasPermission(): Boolean =
        granted(Manifest.permission.ACCESS_FINE_LOCATION) ||
            granted(Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * The last fix already known to the device — never a live one.
     * Null without permission, without any fix, or on any failure.
     * Never throws, never asks.
     */
    suspend fun requestPin(): Pin? {
        if (!hasPermission()) return null
        // The location service is read off the caller's thread.
        return withContext(Dispatchers.IO) {
            try {
                lastKnown()
            } catch (_: Throwable) {
                null
            }
        }
    }

    @SuppressLint("MissingPermission") // only reached after hasPermission()
    private fun lastKnown(): Pin? {
        // No location service means no fix.
        val m = manager() ?: return null
        // Either provider may have no fix; the more recent of the two wins by fix time.
        val loc = newer(
            m.getLastKnownLocation(LocationManager.GPS_PROVIDER),
            m.getLastKnownLocation(LocationManager.NETWORK_PROVIDER),
        )
        return loc.coords()
    }

    private fun manager() =
        context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    private fun granted(perm: String) =
        ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED

    private fun newer(a: Location?, b: Location?): Location? = when {
        a == null -> b
        b == null -> a
        // Strict comparison: on equal fix times the GPS fix is kept.
        a.time < b.time -> b
        else -> a
    }

    private fun Location?.coords(): Pin? = this?.let { Pin(it.latitude, it.longitude) }
}

// Completes Robolectric's ShadowLocationManager, whose test provider calls are no-ops: a pushed test
// location is handed on as a simulated one, so getLastKnownLocation shows it, and enabling a test
// provider enables that provider.
package stubs

import android.location.Location
import android.location.LocationManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager

@Implements(LocationManager::class)
class ShadowTestLocationManager : ShadowLocationManager() {
    @Implementation
    protected fun setTestProviderLocation(provider: String, location: Location) = simulateLocation(provider, location)

    @Implementation
    protected fun setTestProviderEnabled(provider: String, enabled: Boolean) = setProviderEnabled(provider, enabled)
}

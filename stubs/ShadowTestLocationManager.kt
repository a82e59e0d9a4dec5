// Completes Robolectric's ShadowLocationManager, whose setTestProviderLocation is a no-op: a pushed
// test location is handed on as a simulated one, so getLastKnownLocation shows it.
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
}

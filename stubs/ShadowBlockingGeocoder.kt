// Stands in for Robolectric's ShadowGeocoder, which answers only the listener form of
// getFromLocationName: the blocking form answers from the addresses set here, or throws the error.
package stubs

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import java.io.IOException

@Implements(Geocoder::class)
class ShadowBlockingGeocoder {
    companion object {
        @JvmStatic var addresses: List<Address> = emptyList()
        @JvmStatic var error: String? = null

        @JvmStatic @Implementation
        fun isPresent() = true

        @JvmStatic @Resetter
        fun reset() { addresses = emptyList(); error = null }
    }

    @Implementation
    fun getFromLocationName(name: String, max: Int): List<Address> {
        error?.let { throw IOException(it) }
        return addresses.take(max)
    }
}

/*
 * Location helpers that build a static map image URL from a coordinate and size, geocode an
 * address or a coordinate, and format coordinates as degrees, minutes and seconds. Both geocoding
 * calls run on Dispatchers.IO in GlobalScope and return a Deferred, so callers await the result.
 * An IOException in the address lookup, or any exception in the reverse lookup, is printed and
 * yields null instead of being thrown.
 */
package unnamed

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.text.TextUtils
import com.allara.teamwork.ui.location.CustomPlace
import java.io.IOException
import kotlin.math.abs
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

object LocationUtils {

    private const val MAX_ALLOWABLE_STATIC_MAP_DIMENSION = 640
    const val STATIC_MAP_ZOOM_LEVEL = 17

    fun getMapUrl(lat: Float?, lon: Float?, width: Int,
                  height: Int, zoomLevel: Int): String
    {
        // A null coordinate is interpolated as the text null.
        val locationStr = "$lat,$lon"

        var urlStr = "https://maps.googleapis.com/maps/api/staticmap?"

        // Append the key parameter only when one is configured
        val apiKey = AppSettings.customBaseUrl
        if (!TextUtils.isEmpty(apiKey))
            urlStr += "&key=$apiKey"

        var scale = 1

        var url_width = width
        var url_height = height

        // Above the maximum dimension, request half the size with scale=2
        if (width > MAX_ALLOWABLE_STATIC_MAP_DIMENSION ||
                height > MAX_ALLOWABLE_STATIC_MAP_DIMENSION)
        {
            // Worked example: 1000x500 becomes size=500x250 with scale=2, and integer division
            // turns an odd 1001 into 500.
            scale = 2
            url_width /= 2
            url_height /= 2
        }

        urlStr += ("&zoom=$zoomLevel" +
                "&size=${url_width}x${url_height}" +
                "&scale=${scale}" +
                "&center=${locationStr}" +
                "&markers=color:red%7C" +
                "size:large%7C${locationStr}" +
                "&maptype=roadmap")

        return urlStr
    }

    fun getLocationFromAddressAsync(context: Context, address: String): Deferred<CustomPlace?> {
        return GlobalScope.async(Dispatchers.IO) {
            val geocoder = Geocoder(context)
            var result: CustomPlace? = null
            try {
                // Up to five matches are requested, but only the first builds the result.
                val addresslist = geocoder.getFromLocationName(address, 5)
                if (!addresslist.isNullOrEmpty()) {
                    val lat = addresslist[0].latitude
                    val lng = addresslist[0].longitude
                    val name = addresslist[0].featureName
                    val addressLine = addresslist[0].getAddressLine(0)
                    val http = addresslist[0].url

                    // The place takes the first match's coordinates, feature name, first address
                    // line and url.
                    result = CustomPlace(lat, lng, name, addressLine, http)
                }
            } catch (e1: IOException) {
                e1.printStackTrace()
            }
            result
        }
    }

    fun getLocationFromGeocoderAsync(context: Context, latitude: Double, longitude: Double): Deferred<List<Address>?> {
        return GlobalScope.async(Dispatchers.IO) {
            var addresses: List<Address>? = null
            try {
                // Reverse lookup asks for at most one address from the ServiceLocator geocoder.
                addresses = ServiceLocator.getGeocoder(context).getFromLocation(latitude, longitude, 1)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            addresses
        }
    }

    fun convertToDMS(latitude: Double, longitude: Double): String {
        val sb = StringBuilder()

        // Hemisphere letter comes from the sign; zero counts as N here and as E for longitude.
        if (latitude < 0) sb.append("S ") else sb.append("N ")

        // The absolute value is converted, so no minus sign reaches the text, and FORMAT_SECONDS
        // yields degrees:minutes:seconds.
        var latitudeDMS = Location.convert(abs(latitude), Location.FORMAT_SECONDS)
        // Dropping trailing empty pieces leaves the three fields read by index 0 to 2; for
        // example, -40.5 prints S 40°30' followed by the seconds field.
        val latitudeSplit = latitudeDMS.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        sb.append(latitudeSplit[0]).append("°")
            .append(latitudeSplit[1]).append("'")
            .append(latitudeSplit[2]).append("\"")
            .append(" ")

        if (longitude < 0) sb.append("W ") else sb.append("E ")

        var longitudeDMS = Location.convert(abs(longitude), Location.FORMAT_SECONDS)
        val longitudeSplit = longitudeDMS.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        sb.append(longitudeSplit[0]).append("°")
            .append(longitudeSplit[1]).append("'")
            .append(longitudeSplit[2]).append("\"")

        return sb.toString()
    }
}

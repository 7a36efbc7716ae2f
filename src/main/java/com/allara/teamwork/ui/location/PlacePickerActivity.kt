/*
 * Lets the user pick a point on a map and returns a chosen place to the calling activity as a
 * result. onCreate requests the map asynchronously and wires up the search box and buttons. Once
 * onMapReady sets the ready flag, pickPlace becomes the shared entry for map taps, search results,
 * the locate button and permission outcomes. It either moves the marker to a given point, centers
 * on the device's last known location with two circles, or falls back to the default point and
 * asks for fine-location permission. The point kept in mCurrentLatLng seeds the PlaceSearch
 * dialog, and a selection there ends the activity with RESULT_OK.
 */
package com.allara.teamwork.ui.location

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import unnamed.DebugLog
import unnamed.LocationUtils
import unnamed.MessageUtils
import unnamed.R
import unnamed.ViewUtils
import kotlin.math.absoluteValue

/**
 * Serves as its own map-ready and map-click listener, so both callbacks arrive here once
 * getMapAsync has been called in onCreate.
 */
class PlacePickerActivity: AppCompatActivity(), GoogleMap.OnMapClickListener, OnMapReadyCallback {
    companion object {
        const val TAG = "PlacePickerActivity"
        const val RESULT_SELECTED_PLACE = "RESULT_SELECTED_PLACE"
        /**
         * Request code passed to requestPermissions; onRequestPermissionsResult only acts on this
         * value.
         */
        const val PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1
    }

    /**
     * Guards every use of the lateinit mMap: until onMapReady sets it, pickPlace returns early and
     * getLocation does nothing, so no code touches an uninitialized map.
     */
    private var mMapReady: Boolean = false
    private lateinit var mMap: GoogleMap
    private lateinit var mFusedLocationProviderClient: FusedLocationProviderClient
    private var mLastKnownLocation: Location? = null
    private var mCurrentMarker: Marker? = null
    /**
     * Last point chosen by tap, search or device location; it stays null until one of these
     * succeeds, and while null the select button opens no dialog.
     */
    private var mCurrentLatLng: LatLng? = null
    /**
     * Circles drawn around the device location: the outer one has a fixed 40 m radius, and the
     * inner one is resized on camera moves.
     */
    private var mCircleIn: Circle? = null
    private var mCircleOut: Circle? = null
    private val mDefaultLocation = LatLng(22.285520, 114.157690) // Default to Hong Kong
    /**
     * True while the search box has any text; getLocation then zooms to 17 instead of keeping the
     * current zoom, which also applies to map taps made while text is present.
     */
    private var mIsSearch: Boolean = false
    /**
     * Reset to false at the start of each permission check or result, and set to true only on a
     * confirmed grant.
     */
    private var mLocationPermissionGranted: Boolean = false


    /**
     * Runs once the map fragment delivers the map; it places the initial marker, disables the map
     * toolbar and registers tap handling before asking for permission.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMapReady = true

        this.mMap = googleMap

        // Add a marker in Hong Kong and move the camera
        mCurrentMarker = this.mMap.addMarker(MarkerOptions()
            .position(mDefaultLocation)
            .title("Marker in Hong Kong")
        )
        val cameraUpdate = CameraUpdateFactory.newLatLng(mDefaultLocation);
        this.moveCamera(cameraUpdate);
        val uiSettings = googleMap.uiSettings
        uiSettings.setMapToolbarEnabled(false)

        googleMap.setOnMapClickListener(this)

        // This call ends in pickPlace(null) right away if permission is already held; otherwise
        // the permission result continues the flow.
        getLocationPermission()
    }

    override fun onMapClick(lng: LatLng) {
        pickPlace(lng)
    }


    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.include_place_picker_layout)

        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // The map arrives later through onMapReady; nothing map-related may run before that.
        mapFragment.getMapAsync(this)

        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)

        // Runs before the map is ready, so the button handlers it installs go through pickPlace,
        // which ignores them until mMapReady is set.
        this.setupUI();
    }



    //
    // Location
    //
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Cleared before the request code is checked, so a cancelled request (empty arrays), a
        // denial or any other request code leaves the flag false and shows no location.
        mLocationPermissionGranted = false
        when (requestCode) {
            PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION -> {

                // If request is cancelled, the result arrays are empty.
                if ((grantResults.size > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    mLocationPermissionGranted = true
                    pickPlace(null)
                }
            }
        }
    }

    /**
     * When the permission is already granted, this calls pickPlace(null) synchronously; otherwise
     * the answer comes back asynchronously in onRequestPermissionsResult.
     */
    private fun getLocationPermission() {
        mLocationPermissionGranted = false
        if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true
            pickPlace(null)
        } else {
            ActivityCompat.requestPermissions(this, arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION),
                PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION
            )
        }
    }

    /**
     * Moves the camera and the single marker to the given point. The try block logs any map
     * exception instead of letting it propagate out of a click or coroutine callback.
     */
    private fun getLocation(lng: LatLng) {
        try{
            if (this.mMapReady) {
                mCurrentLatLng = lng
                // With search text present, the zoom is fixed at 17; otherwise the user's current
                // zoom is kept so a tap does not rezoom the map.
                val zoom = if (mIsSearch) 17f else this.mMap.cameraPosition.zoom
                val cameraUpdate = CameraUpdateFactory.newLatLngZoom(mCurrentLatLng, zoom)
                moveCamera(cameraUpdate)

                // Remove previous marker
                mCurrentMarker?.remove()

                // Set a new marker at the current location
                mCurrentMarker = mMap.addMarker(
                    MarkerOptions()
                        .position(mCurrentLatLng!!)
                )
            }
        } catch (e: Exception) {
            DebugLog.logError(TAG, "Exception: ${e.message}")
        }
    }


    /**
     * Suppressed because the lastLocation call below runs only when mLocationPermissionGranted is
     * true.
     */
    @SuppressLint("MissingPermission")
    private fun getDeviceLocation() {
        try {
            if (this.mLocationPermissionGranted) {
                // lastLocation returns a cached fix, which may be null on a device with no recent
                // location; the null branch below handles that case.
                val locationResult = mFusedLocationProviderClient.lastLocation
                locationResult.addOnSuccessListener(this, object : OnSuccessListener<Location> {
                    override fun onSuccess(location: Location?) {

                        // Set the map's camera position to the current location of the device.
                        if (location != null) {
                            mLastKnownLocation = location
                            mCurrentLatLng = LatLng(location.latitude, location.longitude)
                            val cameraUpdate = CameraUpdateFactory.newLatLngZoom(mCurrentLatLng, 17f);
                            moveCamera(cameraUpdate)

                            // Remove previous marker
                            mCurrentMarker?.remove()
                            // The circles are removed together with the marker so repeated locate
                            // presses leave only one set on the map.
                            mCircleIn?.remove()
                            mCircleOut?.remove()

                            // Set a new marker at the current location
                            mCurrentMarker = mMap.addMarker(
                                MarkerOptions()
                                    .position(mCurrentLatLng!!)
                            )

                            mCircleOut = mMap.addCircle(
                                CircleOptions()
                                    .center(mCurrentLatLng!!)
                                    .radius(40.0)
                                    .strokeWidth(3.0f)
                                    .strokeColor(Color.argb(128, 102, 178, 255))
                                    .fillColor(Color.argb(128, 204, 229, 255))
                            )

                            // Added after the outer circle, so it is drawn on top of it.
                            mCircleIn = mMap.addCircle(
                                CircleOptions()
                                    .center(mCurrentLatLng!!)
                                    .radius(8.0)
                                    .strokeWidth(3.0f)
                                    .strokeColor(Color.WHITE)
                                    .fillColor(Color.argb(255, 51, 153, 255))
                            )

                            // Each successful fix installs this listener again, replacing the
                            // previous one. It keeps the inner circle at about 8 dip on screen by
                            // recomputing its radius in meters for the new zoom.
                            mMap.setOnCameraMoveListener(object : GoogleMap.OnCameraMoveListener {
                                override fun onCameraMove() {
                                    val cameraPosition = mMap.cameraPosition
                                    val zoom = cameraPosition.zoom
                                    val targetRadiusDip = 8;
                                    val circleCenterLatitude = mCircleIn!!.center.latitude
                                    val radius = calculateCircleRadiusMeterForMapCircle(targetRadiusDip, circleCenterLatitude, zoom);
                                    mCircleIn!!.radius = radius
                                }
                            })
                        } else {
                            // The camera moves to the default point, but the marker and
                            // mCurrentLatLng are left as they were.
                            DebugLog.logDebug(TAG, "Current location is null. Using defaults.")

                            // Default to Hong Kong
                            val cameraUpdate = CameraUpdateFactory.newLatLngZoom(mDefaultLocation, 17f);
                            moveCamera(cameraUpdate)
                        }
                    }
                })
            }
        } catch (e: Exception) {
            DebugLog.logError(TAG, "Exception: ${e.message}")
        }
    }

    /**
     * Decides the case in this order: a given point wins, then the device location if permission
     * is held, and otherwise a default marker plus a fresh permission request.
     */
    private fun pickPlace(lng: LatLng? = null) {
        if (!mMapReady) return

        if (lng != null) getLocation(lng)
        else if (this.mLocationPermissionGranted){
            getDeviceLocation()
        }
        else {
            DebugLog.logInfo(TAG, "The user did not grant location permission.")

            // This marker is assigned to mCurrentMarker, so a later tap or location fix removes it
            // like any other.
            val getMakerOptions = MarkerOptions()
                .title("Default Location")
                .position(mDefaultLocation)
                .snippet("No places found, because location permission is disabled.")

            // Add a marker in Hong Kong
            mCurrentMarker = mMap.addMarker(
                getMakerOptions
            )

            // Prompt the user for permission. And get the current location of the device
            getLocationPermission()
        }
    }


    /**
     * Animates over 1000 ms with no completion callback, so code after a call runs while the
     * camera is still moving.
     */
    private fun moveCamera(cameraUpdate :CameraUpdate) {
        this.mMap.animateCamera(cameraUpdate, 1000, null);
    }


    /**
     * Sizes the top layout to the full screen height (factor 1.0) by converting screenHeightDp to
     * pixels.
     */
    private fun setupUI() {
        val configuration = this.getResources().getConfiguration()
        val screenHeightInDp = configuration.screenHeightDp
        val screenHeight = ViewUtils.dpToPixels(this, screenHeightInDp.toFloat()).toInt()
        val params = CoordinatorLayout.LayoutParams(MATCH_PARENT, (screenHeight * 1.0).toInt())
        val topLayout = findViewById<LinearLayout>(R.id.topLayout)!!
        topLayout.setLayoutParams(params)

        val selectLocationBtn = findViewById<LinearLayout>(R.id.selectLocationBtn)!!
        selectLocationBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showPickLocationDialog()
            }
        })

        val geoLocateBtn = findViewById<FloatingActionButton>(R.id.geoLocateBtn)!!
        geoLocateBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Passing null sends pickPlace down the device-location or permission path rather
                // than to a fixed point.
                pickPlace(null)
            }
        })

        val clearBtn = findViewById<ImageView>(R.id.clearBtn)!!
        clearBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val editText = findViewById<EditText>(R.id.editText)!!
                editText.setText("")
            }
        })

        val searchBtn = findViewById<LinearLayout>(R.id.searchBtn)!!
        searchBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@PlacePickerActivity.performSearch()
            }
        })

        val editText = findViewById<EditText>(R.id.editText)!!
        editText.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The clear and search buttons are shown only while the text is non-empty, and
                // mIsSearch follows the same condition.
                mIsSearch = !(s == null || s.length == 0)
                val clearBtn = findViewById<ImageView>(R.id.clearBtn)!!
                clearBtn.visibility = if (s == null || s.length == 0) GONE else VISIBLE

                val searchBtn = findViewById<LinearLayout>(R.id.searchBtn)!!
                searchBtn.visibility = if (s == null || s.length == 0) GONE else VISIBLE
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // The keyboard's search action runs the same search as the search button; returning true
        // marks the event as handled.
        editText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    this@PlacePickerActivity.performSearch()
                    return true
                }
                return false
            }
        })

        // Sets the starting visibility of the search button, since the text watcher only reacts to
        // later changes.
        val searchBtn1 = findViewById<LinearLayout>(R.id.searchBtn)!!
        val editText1 = findViewById<EditText>(R.id.editText)!!
        searchBtn1.visibility =
            if (editText1.getText() == null || editText1.getText().length == 0) GONE
            else VISIBLE
    }

    /**
     * Empty text does nothing. Otherwise the text is geocoded through LocationUtils, and a null
     * result shows "No place found".
     */
    private fun performSearch() {
        val satellite = this
        val editText = findViewById<EditText>(R.id.editText)!!
        if (editText.getText().length != 0) {
            // Launched on the main dispatcher, so the code after await can touch views and the map
            // directly.
            GlobalScope.launch(Dispatchers.Main) {
                val placeResult = LocationUtils.getLocationFromAddressAsync(satellite, editText.getText().toString()).await()

                if (placeResult == null) {
                    MessageUtils.showMessage(this@PlacePickerActivity, "No place found")
                } else {
                    // The result goes through pickPlace, so it is ignored until the map is ready.
                    pickPlace(LatLng(placeResult.latitude, placeResult.longitude))
                }
            }
        }
    }

    // Converts a radius in dip into meters for the given latitude and map zoom
    private fun calculateCircleRadiusMeterForMapCircle(targetRadiusDip: Int, circleCenterLatitude: Double, currentMapZoom: Float): Double {
        // Example: at latitude 0 and zoom 17, latitudeFactor is 156000 and zoomFactor is 2^17 =
        // 131072, so 8 dip gives 8 × 1.19 ≈ 9.5 m. At latitude 60 the cosine is 0.5, which halves
        // the result.
        val latitudeFactor = Math.cos(Math.toRadians(circleCenterLatitude)).absoluteValue * 156000.0
        val zoomFactor = Math.pow(2.0, currentMapZoom.toDouble())
        return targetRadiusDip * (latitudeFactor / zoomFactor)
    }


    /**
     * Opens only when a point has been chosen; before that, the select button has no effect.
     */
    private fun showPickLocationDialog() {
        if (mCurrentLatLng != null) {
            // The dialog is seeded with the current point's latitude and longitude.
            val dialogFragment = PlaceSearch(mCurrentLatLng!!.latitude, mCurrentLatLng!!.longitude)
            dialogFragment.setListener(object : PlaceSearch.Listener {
                override fun onSelectClick(placeResult: CustomPlace?) {
                    if (placeResult != null) {
                        val returnIntent = Intent()
                        // The caller reads the chosen place from this extra key. CustomPlace must
                        // be a type putExtra accepts.
                        returnIntent.putExtra(RESULT_SELECTED_PLACE, placeResult)
                        // Only a non-null selection finishes the activity; a null one leaves it
                        // open.
                        setResult(Activity.RESULT_OK, returnIntent)
                        finish()
                    }
                }
            })
            dialogFragment.show(supportFragmentManager, "PlaceDialogFragment")
        }
    }
}

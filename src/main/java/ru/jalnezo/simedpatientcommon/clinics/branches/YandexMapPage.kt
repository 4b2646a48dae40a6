/*
 * Shows a map of one clinic's branches, a bottom sheet for the tapped branch and a button that
 * moves the camera to the user's position. MapKit is started when the page enters composition and
 * stopped when it leaves. The MapView is built through AndroidView and stored in state, which
 * re-keys two effects: one adds a user-location layer once permission is granted, the other places
 * a pin for each branch of the first clinic. Tapping a pin sets selectedPoint and selectedBranch,
 * which expands the sheet, and hiding the sheet clears both. The camera listener and the button
 * share followUserLocation and userLocationIcon to switch the button's icon.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.material3.rememberStandardBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.yandex.mapkit.Animation
import com.yandex.mapkit.MapKitFactory
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraListener
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.CameraUpdateReason
import com.yandex.mapkit.map.IconStyle
import com.yandex.mapkit.map.Map
import com.yandex.mapkit.map.MapObjectTapListener
import com.yandex.mapkit.map.PlacemarkMapObject
import com.yandex.mapkit.mapview.MapView
import com.yandex.mapkit.user_location.UserLocationLayer
import com.yandex.runtime.image.ImageProvider
import kotlin.math.roundToInt
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.yandexMap.YandexIntentBuilder
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall

/**
 * branchId picks the branch whose pin the camera centres on once the pins are placed; it does not
 * limit which pins are drawn.
 */
@Composable
fun YandexMapPage(branchId: Int) {

    // The cast gives the buttons access to runOnUiThread and startActivity on the hosting
    // activity.
    val context = LocalContext.current as ComponentActivity

    // Stays null until the AndroidView update block first runs, so every effect that needs the map
    // is keyed on it and checks it.
    val mapView = remember { mutableStateOf<MapView?>(null) }

    // Makes the update block do its setup once, although update can run again on later
    // recompositions.
    val isInitialized = remember { mutableStateOf(false) }

    val clinics by ClinicRepository.getInstance(context).clinics.collectAsState()

    // Set to true only by the location button after it starts a move, and read back by the camera
    // listener.
    var followUserLocation = remember { mutableStateOf(false) }
    // Holds a drawable id; it starts as the disabled icon and changes only inside the camera
    // listener.
    val userLocationIcon =
        remember { mutableIntStateOf(R.drawable.ic_location_disabled_black_24dp) }
    // Set together with selectedBranch by a pin tap and cleared together when the sheet is hidden.
    val selectedPoint = remember { mutableStateOf<Point?>(null) }
    val selectedBranch = remember { mutableStateOf<BranchDataModel?>(null) }
    // Pins and their tap listeners are kept in these lists for as long as the page stays composed.
    val placemarks = remember { ArrayList<PlacemarkMapObject>() }
    val listeners = remember { ArrayList<MapObjectTapListener>() }

    val userLocationLayer = remember { mutableStateOf<UserLocationLayer?>(null) }

    // When a move finishes while following, the icon becomes "my location" and following stops;
    // while a move is in progress and not following, the anchor is reset and the icon becomes
    // "searching". During the button's own animated move the flag is still true, so nothing
    // changes until the move ends.
    val listener = remember {
        CameraListener { _: Map, _: CameraPosition, _: CameraUpdateReason, finished: Boolean ->
            if (finished) {
                if (followUserLocation.value) {
                    userLocationIcon.intValue = R.drawable.ic_my_location_black_24dp
                    followUserLocation.value = false
                }
            } else {
                if (!followUserLocation.value) {
                    userLocationLayer.value?.resetAnchor()
                    userLocationIcon.intValue = R.drawable.ic_location_searching_black_24dp
                }
            }
        }
    }

    val permissionsGranted = remember { mutableStateOf(false) }
    val permissionsRequest =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions())
        { permissionMap ->
            if (permissionMap.isEmpty() || permissionMap.all { it.value }) {
                permissionsGranted.value = true
            }
        }

    // A request is made only when neither fine nor coarse location is granted; either one alone
    // counts as granted.
    val checkPermissions = remember { {
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
            &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        )
            permissionsRequest.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        else
            permissionsGranted.value = true
    }}

    // Keyed on Unit, so MapKit is started and permissions are checked once when the page enters
    // composition.
    DisposableEffect(Unit) {
        MapKitFactory.getInstance().onStart()
        checkPermissions()
        onDispose {
            MapKitFactory.getInstance().onStop()
        }
    }

    // If permission arrives before mapView is set, the !! throws, the catch swallows it, and the
    // effect runs again when mapView changes.
    LaunchedEffect(permissionsGranted.value, mapView.value) {
        try {
            // The null check keeps a single layer even when the effect reruns.
            if (permissionsGranted.value && userLocationLayer.value == null) {
                val layer = MapKitFactory
                    .getInstance()
                    .createUserLocationLayer(mapView.value!!.mapWindow)
                layer.isVisible = true
                layer.isHeadingEnabled = true
                userLocationLayer.value = layer
                // The camera listener is registered only along with the layer, so the icon logic
                // runs only when location is shown.
                mapView.value?.let { mapView ->
                    mapView.map.addCameraListener(listener)
                }
            }
        } catch ( e: Exception) {
            // the user location layer is simply left out
        }
    }

    // Reruns whenever the clinic list or the map view changes.
    LaunchedEffect(clinics, mapView.value, ) {
        if (mapView.value!=null) {
            // Only branches of the first clinic are drawn, and a branch is skipped only when both
            // coordinates are exactly 0.0; for example (55.7, 0.0) still gets a pin.
            clinics.firstOrNull()?.Branches?.forEach { b ->
                if ((b.latitude != 0.0) || (b.longitude != 0.0)) {
                    val point = Point(b.latitude, b.longitude)
                    // The lambda's point parameter shadows the branch point, so selectedPoint
                    // receives the Point MapKit passes to the tap callback; returning true marks
                    // the tap as handled.
                    val listener = MapObjectTapListener { _, point ->
                        selectedPoint.value = point
                        selectedBranch.value = b
                        true
                    }

                    // The pin image is drawn at half its size.
                    val object_ = mapView.value?.map?.mapObjects!!.addPlacemark(point,
                        ImageProvider.fromResource(context, R.drawable.pin_for_map),
                        IconStyle().setScale(0.5f)
                    )
                    object_.addTapListener(listener)
                    placemarks.add(object_)
                    listeners.add(listener)

                    // Jumps without animation to zoom 15, with azimuth and tilt 0.
                    if (b.branchId == branchId) {
                        mapView.value?.map?.move(
                            CameraPosition(point, 15f, 0f, 0f),
                        )
                    }

                }
            }
        }
    }

    // confirmValueChange always returns true, so every move is allowed, and a move to Hidden
    // clears the selection; skipHiddenState = false is what allows the sheet to be hidden at all.
    val sheetState = rememberStandardBottomSheetState(
        initialValue = SheetValue.Hidden,
        confirmValueChange = {
            if (it == SheetValue.Hidden) {
                selectedBranch.value = null
                selectedPoint.value = null
            }
            true
        },
        skipHiddenState = false
    )
    val scaffoldState = rememberBottomSheetScaffoldState(bottomSheetState = sheetState)

    // Keyed on the branch, so tapping a different pin expands the sheet again; a hidden sheet has
    // already cleared the selection, so tapping the same pin again also counts as a change.
    LaunchedEffect(selectedBranch.value) {
        if (selectedBranch.value != null) {
            sheetState.expand()
        }
    }

    BottomSheetScaffold(
        sheetContent = {
            if (selectedBranch.value != null) {
                val b = selectedBranch.value!!
                Column(
                    verticalArrangement = Arrangement.spacedBy(space = 5.dp),
                    modifier = Modifier
                        .navigationBarsPadding()
                        .padding(bottom = 20.dp, start = 20.dp, end = 20.dp, top = 0.dp)
                ) {
                    Text(
                        b.name,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )

                    Text(formatField(b.address))
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text("Часы работы:", fontWeight = FontWeight.Bold)
                        Text(formatField(b.working_period))
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Builds a route intent for the selected point; if no activity can handle
                        // it, a long toast is shown instead of a crash.
                        PrimaryButtonSmall("Маршрут") {
                            selectedPoint.value?.let { p ->
                                context.runOnUiThread {
                                    try {
                                        context.startActivity(YandexIntentBuilder(p).getIntentRoute())
                                    } catch (e: ActivityNotFoundException) {
                                        Toast.makeText(
                                            context,
                                            "Приложение \"Яндекс.Карты\" не установлено",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                            }
                        }
                        // Same flow as the route button, but it opens the point itself rather than
                        // a route.
                        PrimaryButtonSmall("Открыть в Яндекс Картах") {
                            selectedPoint.value?.let { p ->
                                context.runOnUiThread {
                                    try {
                                        context.startActivity(YandexIntentBuilder(p).getIntentPoint())
                                    } catch (e: ActivityNotFoundException) {
                                        Toast.makeText(
                                            context,
                                            "Приложение \"Яндекс.Карты\" не установлено",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        },
        scaffoldState = scaffoldState,
        sheetPeekHeight = 0.dp,
        sheetContainerColor = Color.White,

        ) { innerPaddings ->
        val fabHeight = remember { mutableIntStateOf(0) }

        Box(modifier = Modifier
            .fillMaxSize()
            .padding(innerPaddings)) {
            // The factory creates the MapView; the first update starts it, asks parent views not
            // to intercept its touches and publishes it to mapView, which starts both map effects;
            // onRelease stops it.
            AndroidView(
                factory = { context -> MapView(context) },
                modifier = Modifier.fillMaxSize(),
                update = {
                    if (!isInitialized.value) {
                        it.onStart()
                        it.requestDisallowInterceptTouchEvent(true)
                        mapView.value = it
                        isInitialized.value = true
                    }
                },
                onRelease = {
                    it.onStop()
                },
            )
            // The box follows the sheet's top edge: y is the sheet offset minus the box height, so
            // with an offset of 1500 px and a height of 112 px the box sits at y = 1388, just
            // above the sheet.
            Box (
                modifier = Modifier
                    .fillMaxWidth()
                    .onSizeChanged {
                        // onSizeChanged comes before padding in the chain, so the measured height
                        // includes the 24 dp padding.
                        fabHeight.intValue = it.height
                    }
                    .offset {
                        IntOffset(
                            x = 0,
                            y = sheetState
                                .requireOffset()
                                .roundToInt() - fabHeight.intValue,
                        )
                    }
                    .padding(24.dp)
            ) {
                // With permission, the button moves the camera to the layer's current target at
                // zoom 16 in a 1-second smooth animation and turns following on; if the layer has
                // no position yet, nothing happens. Without permission, it asks again.
                FloatingActionButton(
                    onClick = {
                        if (permissionsGranted.value) {
                            userLocationLayer.value?.cameraPosition()?.target?.let {
                                mapView.value?.map?.move(
                                    CameraPosition(it, 16f, 0f, 0f),
                                    Animation(Animation.Type.SMOOTH, 1f),
                                    null
                                )
                                followUserLocation.value = true
                            }
                        } else {
                            checkPermissions()
                        }
                    },
                    modifier = Modifier.align(Alignment.CenterEnd),
                    containerColor = Color.White,
                    contentColor = Color.Black,

                ) {
                    // The icon is redrawn whenever the camera listener changes userLocationIcon.
                    Icon(painterResource(userLocationIcon.intValue), null);
                }
            }
        }
    }
}

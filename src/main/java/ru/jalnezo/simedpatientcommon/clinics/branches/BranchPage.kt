/*
 * Renders the detail page of one clinic branch in Compose. It finds the branch by id among the
 * first clinic's branches in ClinicRepository, then shows promotions, an optional DMS banner, a
 * record button, contact details and a small static map. The view models are taken from the
 * hosting activity, so state set here, such as the selected promotion, the current user and the
 * record presets, is shared with the screens this page navigates to. MapKit is started when the
 * page enters composition and stopped when it leaves. Tapping the map opens the full map page, and
 * a back button is added only when the page is not embedded.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yandex.mapkit.MapKitFactory
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.IconStyle
import com.yandex.mapkit.map.InputListener
import com.yandex.mapkit.map.Map
import com.yandex.mapkit.mapview.MapView
import com.yandex.runtime.image.ImageProvider
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.clinics.promotion.PromotionViewModel
import ru.jalnezo.simedpatientcommon.clinics.promotion.PromotionsList
import ru.jalnezo.simedpatientcommon.clinics.service.GoBackButton
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel
import ru.jalnezo.simedpatientcommon.core.entities.Promotion
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.LinkifyText
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall

@Composable
fun BranchPage(
    branchId: Int = 0,
    showPromotions: Boolean,
    isEmbedded: Boolean,
    infoExtra: (@Composable () -> Unit)?,
    mapFooter: (@Composable () -> Unit)?,
    onShowPromotion: () -> Unit,
    navigateToRecord: (Int) -> Unit,
    navigateToServicePage: (Int) -> Unit,
    navigateToWorkersPage: (Int) -> Unit,
    navigateToMapPage: (Int) -> Unit,
    navigateToEditDMS: () -> Unit,
    navigateBack: () -> Unit,
) {
    // The cast requires the host to be a ComponentActivity, otherwise it throws
    // ClassCastException. Passing the activity as owner scopes every view model below to the
    // activity rather than to this destination, so other screens see the same instances.
    val context = LocalContext.current as ComponentActivity
    val userModel = viewModel<UserDataViewModel>(context)
    val recordModel = viewModel<ReceptionRecordViewModel>(context)
    val selectUserModel = viewModel<SelectUserViewModel>(context)
    val promotionModel = viewModel<PromotionViewModel>(context)
    val bannerModel = viewModel<DMSBannerViewModel>(context)
    val clinics by ClinicRepository.getInstance(context).clinics.collectAsState()
    val state = ClinicRepository.getInstance(context).isLoading.collectAsState()
    val mainUser by userModel.mainUser.collectAsState()
    val showBanner by bannerModel.showBanner.collectAsState()

    // Only the first clinic is searched. An empty clinic list, null Branches or no branch with a
    // matching id all yield null, which selects the "Нет данных" placeholder below. The lookup is
    // recomputed only when the clinics value changes.
    val curBranchModel = remember(clinics) { clinics.getOrElse(0) { null }?.Branches?.firstOrNull { it.branchId == branchId } }

    // Kept across recompositions so that updateMapView, which runs on every AndroidView update,
    // moves the camera and adds the pin just once.
    val isMapInitialized = remember { mutableStateOf(false) }

    // Remembered without keys, so the listener keeps the branchId and navigateToMapPage captured
    // on the first composition. Only taps are handled, and long taps are ignored.
    val mapInputListener = remember {
        object : InputListener {
            override fun onMapTap(map: Map, point: Point) {
                navigateToMapPage(branchId)
            }

            override fun onMapLongTap(map: Map, point: Point) {}
        }
    }

    // Keyed on Unit, so MapKit's onStart runs once when the page appears and onStop runs once when
    // it leaves composition.
    DisposableEffect(Unit) {
        MapKitFactory.getInstance().onStart()
        onDispose { MapKitFactory.getInstance().onStop() }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.colorBackgroundGray))
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(
            modifier = Modifier.background(Color.White),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (showPromotions) {
                // The tapped promotion is discarded and only onShowPromotion is called.
                // Remembering on the callback keeps the lambda instance stable between
                // recompositions.
                PromotionsList(remember(onShowPromotion) { { _: Promotion -> onShowPromotion() } })
            }

            // The banner appears only when both the flag from DMSBannerViewModel is true and the
            // page is embedded.
            AnimatedVisibility(visible = showBanner && isEmbedded) {
                Column(modifier = Modifier.padding(start = 10.dp, top = 20.dp, end = 10.dp)) {
                    DMSBanner() {
                        // With no main user loaded the tap does nothing. Otherwise the main
                        // patient becomes the current user before the DMS edit screen opens.
                        mainUser?.let {
                            userModel.setCurrentUser(it.PatientId)
                            navigateToEditDMS()
                        }
                    }
                }
            }

            // The selected promotion is cleared so the record flow starts without one. Everything
            // else waits for showSelectUser's callback: the record model is initialized, then
            // given this branch as a predefined value, and only then does navigation happen.
            DoRecordButton {
                promotionModel.setSelectedPromotion(null)
                selectUserModel.showSelectUser {
                    recordModel.init()
                    recordModel.setPredefinedValues(ReceptionRecordViewModel.PredefinedValues().also {
                        it.branchId = branchId
                    })
                    navigateToRecord(branchId)
                }
            }

            HorizontalDivider(thickness = Dp.Hairline, color = colorResource(id = R.color.colorLine))

            if (curBranchModel != null) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(15.dp),
                    horizontalAlignment = Alignment.Start
                ) {

                    Text(
                        text = curBranchModel.name, modifier = Modifier.padding(top = 5.dp), fontSize = 21.sp, fontWeight = FontWeight.Bold
                    )

                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                        PrimaryButtonSmall(
                            "Врачи", Modifier.weight(0.3f),
                            onClick = remember(branchId, navigateToWorkersPage) { {
                                navigateToWorkersPage(branchId)
                            }
                            })
                        Spacer(modifier = Modifier.width(30.dp))
                        PrimaryButtonSmall(
                            "Услуги", Modifier.weight(0.3f),
                            onClick = remember(branchId, navigateToServicePage) { {
                                navigateToServicePage(branchId)
                            }
                            })
                    }

                    Row(verticalAlignment = Alignment.Top) {
                        Text(text = "Адрес:", fontWeight = FontWeight.Bold)
                        Spacer(modifier = Modifier.width(5.dp))
                        Text(text = formatField(curBranchModel.address))
                    }

                    InfoItem("Телефоны:") {
                        LinkifyText(formatField(curBranchModel.phone), color = colorResource(id = R.color.colorPrimary), maxLines = 5)
                    }

                    InfoItem("Email:") {
                        LinkifyText(formatField(curBranchModel.email), color = colorResource(id = R.color.colorPrimary), maxLines = 5)
                    }

                    InfoItem("Часы работы:") {
                        Text(text = formatField(curBranchModel.working_period))
                    }

                    InfoItem("О клинике:") {
                        Text(text = formatField(curBranchModel.description))
                    }

                    infoExtra?.invoke()

                    // The factory runs once per view. All gestures are disabled so the map behaves
                    // as a fixed preview inside the scrolling column, while taps still reach
                    // mapInputListener. onRelease stops the view when it leaves composition, and
                    // update hands each recomposition to updateMapView.
                    AndroidView(
                        factory = { ctx ->
                            val mapView = MapView(ctx)
                            mapView.onStart()
                            mapView.map.apply {
                                isScrollGesturesEnabled = false
                                isZoomGesturesEnabled = false
                                isRotateGesturesEnabled = false
                                isTiltGesturesEnabled = false
                                addInputListener(mapInputListener)
                            }
                            mapView
                        }, modifier = Modifier.height(200.dp), onRelease = { it.onStop() }, update = { mapView ->
                            updateMapView(curBranchModel, context, isMapInitialized, mapView)
                        }
                    )

                    // Optional slot rendered under the map, inside the branch details column.
                    mapFooter?.invoke()
                }
            }
            else {
                // Shown when curBranchModel is null, in place of all branch details and the map.
                Column(
                    modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Нет данных")
                }
            }
            // Embedded pages only get bottom spacing. The divider and back button are added only
            // in standalone mode below.
            if (isEmbedded) {
                Spacer(modifier = Modifier.height(10.dp))
            }
        }
        if (!isEmbedded) {
            HorizontalDivider()
            GoBackButton(navigateBack)
        }
    }
}

@Composable
private fun InfoItem(title: String, content: @Composable () -> Unit) {
    // Bold title stacked above arbitrary content, used for each labeled field above.
    Column {
        Text(text = title, fontWeight = FontWeight.Bold)
        content()
    }
}

// Centers the camera on the branch and places its pin, only on the first update
private fun updateMapView(
    model: BranchDataModel,
    context: ComponentActivity,
    isMapInitialized: MutableState<Boolean>,
    view: MapView
) {
    // The flag is set before the coordinate check, so a branch without coordinates is not retried
    // on later updates. If either coordinate is exactly 0.0, both the camera move and the pin are
    // skipped. For example, latitude 55.75 with longitude 0.0 leaves the map at its default
    // position.
    if (!isMapInitialized.value) {
        isMapInitialized.value = true
        if (model.latitude != 0.0 && model.longitude != 0.0) {
            // Centers on the branch at zoom 15 with azimuth 0 and tilt 0, which gives a north-up
            // view looking straight down.
            view.map.move(CameraPosition(Point(model.latitude, model.longitude), 15.0f, 0.0f, 0.0f))
            // The pin is drawn from a drawable resource at 45% of its size and is added to the
            // same map's object collection once.
            view.map.mapObjects.addPlacemark(
                Point(model.latitude, model.longitude),
                ImageProvider.fromResource(context, R.drawable.pin_for_map),
                IconStyle().setScale(0.45f)
            )
        }
    }
}

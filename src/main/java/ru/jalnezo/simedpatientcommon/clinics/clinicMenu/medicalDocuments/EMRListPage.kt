/*
 * Shows a patient's electronic medical record as a list of reception records, split into tabs by
 * kind of medical record. EMRListPage reads state flows from EMRViewModel and UserDataViewModel.
 * It copies the records that match the current tab into a local list, and rebuilds that list
 * whenever loading ends or the tab, records or types change. EMRItem draws one record and
 * EMRDocItem draws each of its documents. Taps leave the screen through the navigateToRecord and
 * onRequestMedicalData callbacks. EMRTabs and EMRTabIndicator draw the tab row, and both read the
 * same current-tab index.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.entities.MedicalCardServiceType
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PageHeaderDefaultPaddings
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.Page
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.SecondaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryBoldText
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.utils.DateUtils
import ru.jalnezo.simedpatientcommon.R

/**
 * One document row: an icon chosen by file extension, the title, and, only when isSelected, a
 * button that passes the document to onButtonClick. The row is clickable only when onClick is
 * given.
 */
@Composable
fun EMRDocItem(doc: ReceptionDocumentEntity,
               isSelected: Boolean = false,
               isMuted: Boolean = false,
               onClick: ((doc: ReceptionDocumentEntity) -> Unit)? = null,
               onButtonClick: (doc: ReceptionDocumentEntity) -> Unit = {}) {

    Row(modifier = if (onClick != null) Modifier.clickable { onClick(doc) } else Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {

        // The match is case-sensitive, so "scan.PDF" gets the generic record icon tinted with the
        // primary color.
        if (doc.fileName.endsWith(".pdf")) {
            Image(
                painterResource(R.drawable.ic_pdf),
                null,
                Modifier.size(24.dp))
        }
        else {
            Icon(
                painterResource(R.drawable.ic_emr),
                null,
                Modifier.size(24.dp),
                colorResource(R.color.colorPrimary))
        }

        Spacer(Modifier.size(10.dp))

        // A selected row uses black text at the default text size. Any other row uses the
        // secondary color and TextUnit.Unspecified, which keeps the size of the surrounding text
        // style.
        val textColor = if (isSelected) Color.Black else colorResource(R.color.colorTextSecondary)
        // The title is the only weighted child, so it takes the width left after the icon, the
        // spacer and, if present, the button.
        Text(
            doc.title,
            modifier = Modifier.weight(0.9f),
            color = textColor,
            fontSize = if (isSelected) dimensionResource(R.dimen.default_text_size).value.sp else TextUnit.Unspecified
        )

        if (isSelected) {
            Spacer(Modifier.width(dimensionResource(R.dimen.default_padding)))

            // The button is given an empty label; only its click matters to this row.
            SecondaryButton(
                "",
                enabled = true,
                onClick = { onButtonClick(doc) })
        }
    }
}

/**
 * One record card: date and branch, doctor, then either the document request controls or the
 * document list, and finally the worker name. The whole column reacts to taps without a ripple,
 * because indication is null.
 */
@Composable
fun EMRItem(record: ReceptionRecord,
            isLoading: Boolean,
            onRequestMedicalData: (entryGuid: String) -> Unit,
            onClick: (record: ReceptionRecord) -> Unit) {

    Column(
        modifier = Modifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
        ) {
            onClick(record)
        },
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top) {

            PrimaryBoldText(DateUtils.reformatDate(record.date))
            PrimaryBoldText(record.branchName)
        }

        PrimaryText(record.doctorName)

        val data = record.medicalData
        // The request controls appear when there is no data or a request is pending. For example,
        // null data with isMedicalDataLoading false gives an enabled button and a hint. With
        // isMedicalDataLoading true, the button is disabled and a waiting message with a spinner
        // appears, even if data is already present.
        if (data.isNullOrEmpty() || record.isMedicalDataLoading) {

            // Turning off minimum touch-target enforcement keeps the small button at its own size
            // instead of padding it up to the minimum interactive size.
            CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
                // The enabled state comes from the record's own flag. The spinner comes from the
                // caller's isLoading, which EMRListPage sets while a request for this entry is in
                // flight.
                PrimaryButtonSmall(
                    text = "Запросить выписку",
                    enabled = !record.isMedicalDataLoading,
                    isLoading = isLoading,
                    onClick = {
                        onRequestMedicalData(record.internetEntryGUID)
                    })
            }

            if (!record.isMedicalDataLoading) {
                Text(
                    "Документы для скачивания станут доступы через некоторое время после нажатия кнопки.",
                    color = colorResource(R.color.placeholderText)
                )
            }
            else {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        "Запрос на получение документов отправлен в медицинскую организацию. Ожидается ответ...",
                        modifier = Modifier.weight(0.9f),
                        color = colorResource(R.color.placeholderText)
                    )

                    Spacer(Modifier.width(dimensionResource(R.dimen.default_control_padding)))

                    LoadingIndicator()
                }
            }
        }
        else {
            // Each document is drawn with default arguments, so these rows are neither clickable
            // nor selected.
            data.onEach { EMRDocItem(doc = it) }
        }

        Text(
            record.workerName,
            color = colorResource(R.color.colorPrimary))
    }
}

/**
 * One tab per kind of medical record; a tap makes it the current tab of the view model.
 */
@Composable
fun EMRTabs(types: List<MedicalCardServiceType>, currentTab: Int, emrModel: EMRViewModel) {
    // A tab's index is its position in types, the same index EMRListPage uses to pick the tab's
    // type from emrTypes.
    types.forEachIndexed { index, type ->
        Tab(
            selected = index == currentTab,
            onClick = { emrModel.setCurrentTab(index) },
            text = { Text(type.name) },
            selectedContentColor = colorResource(R.color.colorPrimary),
            unselectedContentColor = colorResource(R.color.colorTextSecondary)
        )
    }
}

/**
 * The line under the current tab.
 */
@Composable
fun EMRTabIndicator(tabPositions: List<TabPosition>, currentTab: Int) {
    // currentTab must be a valid index into tabPositions, or the lookup throws.
    TabRowDefaults.SecondaryIndicator(
        modifier = with(TabRowDefaults) { Modifier.tabIndicatorOffset(tabPositions[currentTab]) },
        color = colorResource(R.color.colorPrimary)
    )
}

/**
 * The screen itself. It shows a full-screen indicator until an active user exists, then a header,
 * the tab row, and the list, a placeholder or an error.
 */
@Composable
fun EMRListPage(navigateToRecord: (internetEntryGUID: String) -> Unit,
                onRequestMedicalData: (internetEntryGUID: String) -> Unit) {

    val context = LocalContext.current
    // This throws if the composition's context is not a ComponentActivity. Using the activity as
    // the store owner shares both view models with everything else scoped to the same activity.
    val activity = context as ComponentActivity

    val userDataViewModel = viewModel<UserDataViewModel>(viewModelStoreOwner = activity)
    val emrModel = viewModel<EMRViewModel>(viewModelStoreOwner = activity)
    
    val activeUser = userDataViewModel.activeUser.collectAsState()

    val emrTypes = emrModel.emrTypes.collectAsState()
    val emrTypesError = emrModel.emrTypesError.collectAsState()
    val isLoading = emrModel.isLoading.collectAsState()
    val emrRecords = emrModel.emrRecords.collectAsState()
    val emrRecordsError = emrModel.emrRecordsError.collectAsState()
    // Holds the records of the current tab only. It is rebuilt by the effect below, not derived on
    // each recomposition.
    val currentRecords = remember { mutableStateListOf<ReceptionRecord>() }

    val currentTab = emrModel.currentTab.collectAsState()
    
    val initialItemId = emrModel.initialItemId.collectAsState()
    
    val medicalDocsRequestedIds = emrModel.medicalDocsRequestedIds.collectAsState()

    // Stays false until the list has been built at least once for the current user. While it is
    // false, the loading indicator shows.
    var isReady by remember { mutableStateOf(false) }
    
    val listState = rememberLazyListState()

    // When the active user changes, readiness is reset, so the old user's list is not shown as
    // ready before it is rebuilt.
    LaunchedEffect(activeUser.value) {
        isReady = false
    }

    // Rebuilds the visible list only once both types and records are present and loading has
    // finished; otherwise the previous list stays on screen. Types are a key too, so the list is
    // built whichever of the two arrives last.
    LaunchedEffect(isLoading.value, currentTab.value, emrRecords.value, emrTypes.value) {
        // If types or records are missing, or loading is still running, nothing is changed and the
        // previous list stays. Both non-null checks make the !! below hold.
        if (emrRecords.value != null && emrTypes.value != null && !isLoading.value) {

            // The tab index is used directly as a list index, so it must be smaller than the
            // number of types or this throws.
            val tabItem = emrTypes.value!![currentTab.value]

            val tabType = tabItem.id

            currentRecords.clear()

            // A negative type id marks a tab that shows every record. For example, id -1 keeps all
            // records. Id 3 keeps only records that have at least one service whose
            // medicalCardServTypeId is 3.
            if (tabType < 0) {
                currentRecords.addAll(emrRecords.value!!)
            }
            else {
                currentRecords.addAll(emrRecords.value!!.filter { it.services.any { service -> service.medicalCardServTypeId == tabType } })
            }

            isReady = true
        }
    }
    
    // Scrolls once to the requested record after the list is ready. The search runs over the
    // filtered list, so a record outside the current tab gives index -1 and no scroll.
    LaunchedEffect(isReady, initialItemId.value) {
        if (isReady && initialItemId.value != null) {
            val index = currentRecords.indexOfFirst { it.internetEntryGUID == initialItemId.value }
            if (index >= 0) {
                listState.animateScrollToItem(index)
            }
            
            // The id is cleared whether or not the record was found, so the scroll does not repeat
            // on later rebuilds. If the effect is cancelled during the scroll, this line is not
            // reached and the id stays set.
            emrModel.setInitialItemId(null)
        }
    }

    // The effects above are registered before this early return, so they run even while the
    // indicator is shown.
    if (activeUser.value == null) {
        FullScreenLoadingIndicator()
        return
    }

    Page {
        PageHeader(
            text = "Электронная медицинская карта",
            padding = PageHeaderDefaultPaddings(
                bottom = 10.dp,
                start = 0.dp,
                end = 0.dp
            )
        )

        // The tab row appears only once the types are known.
        if (emrTypes.value != null) {
            ScrollableTabRow(
                selectedTabIndex = currentTab.value,
                containerColor = colorResource(R.color.colorWhite),
                edgePadding = 0.dp,
                indicator = { EMRTabIndicator(it, currentTab.value)},
                tabs = { EMRTabs(emrTypes.value!!, currentTab.value, emrModel) }
            )
        }

        // An error from either flow replaces the whole list area.
        if (emrTypesError.value == null && emrRecordsError.value == null) {

            // The indicator shows before the first build, without types, or while loading with
            // nothing to display yet. A reload over an existing list falls through to the overlay
            // below instead.
            if (!isReady ||
                emrTypes.value == null ||
                (currentRecords.isEmpty() && isLoading.value)) {

                FullScreenLoadingIndicator()
            }
            else if (currentRecords.isNotEmpty()) {
                Box(
                    contentAlignment = Alignment.TopStart,
                ) {
                    LazyColumn(
                        modifier = Modifier
                            .padding(top = 5.dp),
                        state = listState,
                        contentPadding = PaddingValues(vertical = 10.dp)
                    ) {
                        // Items are keyed by internetEntryGUID, so each GUID must be unique in the
                        // list, as LazyColumn requires distinct keys.
                        itemsIndexed(
                            currentRecords,
                            key = { _, item -> item.internetEntryGUID }
                        ) { _, item ->

                            EMRItem(
                                record = item,
                                onClick = { navigateToRecord(it.internetEntryGUID) },
                                onRequestMedicalData = onRequestMedicalData,
                                isLoading = medicalDocsRequestedIds.value.contains(item.internetEntryGUID))
                        }
                    }

                    // During a reload, the indicator is drawn over the list that is still shown.
                    if (isLoading.value) {
                        FullScreenLoadingIndicator()
                    }
                }
            }
            else {
                // This is reached when the list is built and empty, for example when the current
                // tab's filter matches no record.
                PlaceholderText(
                    text = "Нет записей",
                    modifier = Modifier
                        .fillMaxSize()
                        .wrapContentSize())
            }
        }
        else {
            // The types error takes precedence. If it is null, this branch is reached only because
            // the records error is non-null.
            PrimaryTextError(
                text = emrTypesError.value ?: emrRecordsError.value!!,
                modifier = Modifier
                    .fillMaxSize()
                    .wrapContentSize()
            )
        }
    }
}

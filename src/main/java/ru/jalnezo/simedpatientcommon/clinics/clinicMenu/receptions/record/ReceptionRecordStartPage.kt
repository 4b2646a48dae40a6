/*
 * Shows the first step of booking a reception: a list of service kinds the user picks from. The
 * page gets an activity-scoped view model and collects three of its flows: the kinds, a loading
 * flag and an error. On first composition it asks the view model to load kinds if none are held
 * yet. Tapping a row stores the chosen kind in the view model and then calls onNext, so later
 * pages can read the choice. ServiceKindItem draws each row and takes its icon from
 * ServiceKindIcons by the kind's id.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.ServiceKind
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError

// Icon per service kind id; kinds without an entry fall back to the logo
val ServiceKindIcons = mapOf(
    1 to R.drawable.doctor_line,
    2 to R.drawable.diagnostics_line,
    3 to R.drawable.analysis_line
)

@Composable
fun ServiceKindItem(
    item: ServiceKind,
    onClick: (ServiceKind) -> Unit
) {
    // The lookup is null when the id has no entry in the map, for example id 4, which sends the
    // row to the logo branch below.
    val icon = remember (item) { ServiceKindIcons[item.id] }
    // Remembering the lambda, keyed on both onClick and item, gives clickable the same instance
    // across recompositions; a new one is built only when either key changes.
    remember (onClick, item) {
        { onClick(item) }
    }.let { onClickItem ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClickItem)
                .padding(horizontal = 15.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {

            // Mapped kinds get a 24dp icon tinted with the primary color. Unmapped kinds get the
            // untinted logo at the same size, clipped to a circle with a 1dp border.
            if (icon != null)
                Icon(
                    painter = painterResource(id = icon),
                    contentDescription = null,
                    modifier = Modifier
                        .size(24.dp),
                    tint = colorResource(id = R.color.colorPrimary)
                )
            else
                Image(
                    painter = painterResource(id = R.drawable.logo),
                    contentDescription = null,
                    modifier = Modifier
                        .size(24.dp)
                        .clip(CircleShape)
                        .border(1.dp, colorResource(id = R.color.colorLine), CircleShape)
                )

            Column {
                Text(item.name, fontSize = 16.sp, fontWeight = FontWeight.Bold)

                Spacer(Modifier.height(5.dp))

                Text(
                    text = item.description,
                    color = colorResource(R.color.colorTextSecondary)
                )
            }
        }
    }
}

@Composable
fun ReceptionRecordStartPage(
    onNext: () -> Unit
) {
    // Scoping the view model to the hosting activity lets the other record pages share this
    // instance, including the chosen kind and the page index. The cast throws if the context is
    // not a ComponentActivity.
    val vm: ReceptionRecordViewModel = viewModel(LocalContext.current as ComponentActivity)

    val serviceKinds by vm.serviceKinds.collectAsState()
    val isLoading by vm.isServiceKindsLoading.collectAsState()
    val loadError by vm.serviceKindsError.collectAsState()
    // The index is read once and remembered, so later changes to currentPageIndex are not shown
    // while this page stays composed.
    val pageIndex = remember { vm.currentPageIndex }

    // This runs once each time the page enters composition. It skips the request when kinds are
    // already held, for example when the user returns from the next page.
    LaunchedEffect(Unit) {
        if (serviceKinds.isEmpty())
            vm.getServiceKinds()
    }

    Column {
        RecordPageHeader(pageIndex, "Выбор категории приема", false)

        Text(
            "Выберите категорию приема, на которую хотите записаться",
            modifier = Modifier.padding(start = 15.dp, end = 15.dp, bottom = 10.dp),
            color = colorResource(R.color.colorBlackText)
        )

        // A non-empty list is shown even while a reload is running or an error is set.
        if (serviceKinds.isNotEmpty()) {
            HorizontalDivider()

            LazyColumn {
                // Keying rows by id ties each row to its kind. LazyColumn throws if two kinds
                // share an id.
                items(serviceKinds, key = {item -> item.id}) {
                    // The kind is stored before onNext is called, so the next page already sees
                    // the selection.
                    ServiceKindItem(it){ sk ->
                        vm.setServiceKind(sk)
                        onNext()
                    }

                    HorizontalDivider()
                }
            }
        }
        else{
            // With an empty list, the loading indicator takes priority. After that an error
            // message with the error text is shown, and if there is no error, a "no categories"
            // message.
            if (!isLoading)
                if (loadError != null)
                    PrimaryTextError(
                        "Не удалось загрузить категории приема. Проверьте подключение к интернету. " +
                                "Ошибка: $loadError",
                        Modifier.fillMaxSize().wrapContentSize()
                    )
                else
                    Text(
                        "Нет доступных категорий приема",
                        modifier = Modifier.fillMaxSize().wrapContentSize()
                    )
            else
                FullScreenLoadingIndicator()
        }
    }
}

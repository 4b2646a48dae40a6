/*
 * Draws the notifications page from the view model's list, loading and error flows, and keeps
 * select mode, the selected items and the ids marked for deletion as local state. A launched
 * effect rebuilds the shown list whenever the notifications or the number of marked ids change, so
 * a marked notification vanishes at once and comes back when its id leaves the list. The list body
 * shows an error, a placeholder or the rows; a loading indicator can lie over it, and an action
 * bar slides up at the bottom while select mode is on. Back leaves select mode first, and the
 * helpers at the end read and write the shared select mode and list states.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.SimpleDateFormat
import java.util.Locale
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PageHeaderDefaultPaddings
import ru.jalnezo.simedpatientcommon.ui.ListBorder
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.R

/**
 * navigateToInfo is only handed to the row builder, together with the state the rows share with
 * the header and action bar.
 */
@Composable
fun NotificationsListPage(navigateToInfo: (NotificationApp) -> Unit) {
	// Получаем viewModel
	val context = LocalContext.current
	// The cast requires the composition's context to be a ComponentActivity, or it throws
	// ClassCastException; with the activity as owner, any caller asking for this type with the
	// same owner gets this same instance.
	val notificationsViewModel: NotificationsViewModel = viewModel(viewModelStoreOwner = context as ComponentActivity)
	// Другие переменные
	val notificationsState = notificationsViewModel.notifications.collectAsState()
	// The State object itself is kept for the header actions, while this delegate gives the value
	// read during this composition.
	val notifications by notificationsState
	val isLoading by notificationsViewModel.isLoading.collectAsState()
	// A non-null error wins over everything else in the body, even a non-empty list, and its value
	// is put straight into the message text.
	val error by notificationsViewModel.error.collectAsState()
	val haptic = LocalHapticFeedback.current
	// Kept as a MutableState so the header, rows and action bar change the same flag that drives
	// the back handler and the bottom bar.
	val selectModeState = remember { mutableStateOf(false) }
	var selectMode by selectModeState
	// Remembered across recompositions but not across process death or leaving the page; back
	// empties it.
	val selectedList = remember { mutableStateListOf<Int>() }
	// Список уведомлений, помеченных на удаление
	val deleteList = remember { mutableStateListOf<Int>() }
	// Список уведомлений для отображения на странице
	var filteredNotifications by remember { mutableStateOf(notifications) }
	// Экран
	val coroutineScope = rememberCoroutineScope()
	// Shared with the row builder, which shows its messages here through the remembered coroutine
	// scope.
	val snackbarHostState = remember { SnackbarHostState() }
	// Computed property для фильтрации
	LaunchedEffect(deleteList.size, notifications) {
		// Runs after composition, so when notifications change, one frame can still show the old
		// list. Example: ids 1, 2, 3 with deleteList [2] show 1 and 3; when deleteList empties,
		// its size changes, the effect reruns and all three come back.
		filteredNotifications = if (deleteList.isEmpty()) notifications else
			notifications.filter { !deleteList.contains(it.notificationId) }
	}
	// Обработчик кнопки "Назад" для отмены режима выбора
	androidx.activity.compose.BackHandler(enabled = selectMode) {
		// The selection is cleared before select mode turns off, so the next time select mode
		// starts it has no leftover ids.
		selectedList.clear()
		selectMode = false
	}

	// The Scaffold only adds the snackbar host; its innerPadding is applied to the column so
	// content stays clear of the snackbar area.
	Scaffold(
		snackbarHost = {
			SnackbarHost(snackbarHostState) { data ->
				Snackbar(snackbarData = data)
			}
		},
	) { innerPadding ->
		Column(
			modifier = Modifier
				.background(Color.White)
				.padding(innerPadding),
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.Start
		) {
			// Шапка страницы
			PageHeader(
				text = "Уведомления",
				showAvatar = false,
				padding = PageHeaderDefaultPaddings(bottom = 10.dp),
				actions = {
					// Пункты справа: вход в режим выбора / выбрать все, снять выбор со всех
					NotificationsListEnforcedContent(selectModeState, selectedList, notificationsState)()
				}
			)

			// Линия
			ListBorder()

			// Список уведомлений
			Box(
				modifier = Modifier.weight(0.9f),
				contentAlignment = Alignment.TopStart
			) {
				// Состояние тела
				if (error != null) {
					// Если произошла ошибка, показываем её по центру
					PrimaryTextError(
						"Не удалось загрузить уведомления: ${error}",
						Modifier.fillMaxSize().wrapContentSize(),
						textAlign = TextAlign.Center,
					)
				} else if (filteredNotifications.isEmpty()) {
					// Если список нотификаций пустой
					Text(
						"Нет уведомлений",
						Modifier.fillMaxSize().wrapContentSize(),
						colorResource(R.color.placeholderText),
						textAlign = TextAlign.Center,
					)
				} else {
					// Вывод списка записей
					LazyColumn(
						modifier = Modifier.background(colorResource(R.color.colorBackgroundGray)),
					) {
						// Items are keyed by notificationId, so each id must be unique in the
						// list; a repeated key makes LazyColumn throw.
						// Each row swipes to delete (undo in the snackbar), a long press starts select
						// mode and a tap opens the notification or toggles it while selecting.
						val row = NotificationsListItem(
							filteredNotifications, selectModeState, deleteList, coroutineScope,
							snackbarHostState, notificationsViewModel, selectedList, navigateToInfo, haptic
						)
						// Each item reads filteredNotifications by index, and the row builder gets
						// that same list, so both stay in step within one composition.
						items(filteredNotifications.size, key = { filteredNotifications[it].notificationId }) { index ->
							with(row) { Content(index) }
						}
					}
				}
				
				// Индикатор загрузки
				if (isLoading && notifications.isEmpty()) {
					// Shown only while nothing has loaded yet; a reload with data already present
					// keeps the list with no indicator. Being drawn after the body in the Box, it
					// lies on top.
					FullScreenLoadingIndicator()
				}

				// Кнопки действий в режиме выбора уведомлений
				this@Column.AnimatedVisibility(
					visible = selectMode,
					modifier = Modifier.align(Alignment.BottomStart),
					enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
					exit = slideOutVertically(targetOffsetY = { it }) + fadeOut(),
				) {
					// Удалить, отменить (как «Назад» в режиме выбора), прочитать
					NotificationsActionBar(selectedList, notificationsViewModel, selectModeState)(this)
				}
			}
		}
	}
}

/**
 * The opt-in is needed for LocalMinimumInteractiveComponentEnforcement; selectMode and isSelected
 * default to false, which gives a plain row with no checkbox.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NotificationItem(
	notification: NotificationApp,
	selectMode: Boolean = false,
	isSelected: Boolean = false,
	onEnableSelectMode: (NotificationApp) -> Unit,
	onClick: (NotificationApp) -> Unit,
) {
	// Recomputed only when the row shows a different id. SimpleDateFormat uses the device time
	// zone, so millis 0 in a UTC zone gives 01.01.1970 00:00.
	val formattedDate = remember(notification.notificationId) {
		SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(notification.datetimeStartMillis)
	}

	// pointerInput keyed on Unit starts the gesture detector once per row and keeps the
	// notification and callbacks it captured then.
	Row(
		verticalAlignment = Alignment.CenterVertically,
		modifier = Modifier
			.background(Color.White)
			.padding(top = 10.dp, end = 15.dp, bottom = 10.dp)
			.pointerInput(Unit) {
				// Долгое нажатие включает режим выбора, обычное открывает уведомление
				detectTapGestures(
					onLongPress = { onEnableSelectMode(notification) },
					onTap = { onClick(notification) }
				)
			}
	) {
		// The text column takes the width left over by the checkbox.
		Column(modifier = Modifier.weight(0.9f)) {
			Row {
				// The spacer matches the dot's width, 4.5 + 6 + 4.5 = 15 dp, so read and unread
				// titles start at the same x.
				if (notification.isShown) {
					Spacer(Modifier.width(15.dp))
				} else {
					// Точка непрочитанного уведомления
					Box(
						Modifier
							.padding(horizontal = 4.5.dp)
							.size(6.dp)
							.clip(CircleShape)
							.background(colorResource(R.color.colorPrimary))
							.align(Alignment.CenterVertically)
					)
				}
				// Unread titles are bold as well as dotted, and both cues come from isShown alone.
				Text(
					notification.title,
					fontSize = 15.sp,
					fontWeight = if (notification.isShown) FontWeight.Normal else FontWeight.Bold
				)
			}
			// The 15 dp start padding lines the date and content up under the title, past the dot
			// or spacer.
			Column(modifier = Modifier.padding(start = 15.dp, top = 4.dp)) {
				Text(
					formattedDate,
					color = colorResource(R.color.colorTextThird),
					fontSize = 12.sp
				)
				Spacer(Modifier.height(8.dp))
				// Long content is cut to two lines with an ellipsis, so row height stays bounded.
				Text(
					notification.content,
					color = Color(0xFF818181),
					overflow = TextOverflow.Ellipsis,
					maxLines = 2
				)
			}
		}
		// The checkbox slides in from a third of its own width while fading, and it leaves the
		// same way when select mode ends.
		AnimatedVisibility(
			visible = selectMode,
			enter = slideInHorizontally { it / 3 } + fadeIn(),
			exit = slideOutHorizontally { it / 3 } + fadeOut()
		) {
			// Turning off minimum touch target enforcement lets the checkbox keep its drawn size
			// instead of the 48 dp Material target.
			CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
				// The builder returns a composable that is called at once, inside the provider, so
				// the relaxed touch target applies to it.
				NotificationItemCheckbox(isSelected, onClick, notification)()
			}
		}
	}
}

/** The list page's select mode, read and set by its row and header actions. */
internal fun isSelectMode(selectMode: MutableState<Boolean>): Boolean = selectMode.value

/**
 * Writing the state recomposes every reader, such as the back handler's enabled flag and the
 * action bar's visibility.
 */
internal fun setSelectMode(selectMode: MutableState<Boolean>, value: Boolean) {
	selectMode.value = value
}

/** The list the page shows now, read by the select-all checkbox when it is drawn or tapped. */
internal fun currentNotifications(notifications: State<List<NotificationApp>>): List<NotificationApp> = notifications.value

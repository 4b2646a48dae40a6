package ru.jalnezo.simedpatientcommon.notifications.ui

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.concurrent.ConcurrentHashMap
import ru.jalnezo.simedpatientcommon.StaticMethods
import ru.jalnezo.simedpatientcommon.core.api.requests.DeleteMessagesRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetMessageRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.MarkMessagesAsReadedRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.OnGoToRecordFromMessageRequest
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel
import ru.jalnezo.simedpatientcommon.core.repository.NotificationsRepository

/**
 * ViewModel для управления списком уведомлений.
 *
 * Загружает данные из локальной БД и с сервера.
 * Управляет статусом прочтения, удалением и изображениями уведомлений.
 *
 * @param application Контекст приложения.
 */
class NotificationsViewModel(application: Application) : BaseViewModel(application) {

    private val TAG = "NotificationsViewModel"

    /** Флаг загрузки. */
    private val _isLoading = MutableStateFlow(true)
    /** Ошибка загрузки. */
    private val _error = MutableStateFlow<String?>(null)
    /** Список уведомлений. */
    private val _notifications = MutableStateFlow<List<NotificationApp>>(emptyList())
    /** Репозиторий уведомлений. */
    private val _repository = NotificationsRepository(application)

    /** Счётчик непрочитанных уведомлений. */
    private val _unreadCount = MutableStateFlow(
        try { getDb().getUnreadNotificationsCount() } catch (e: Exception) { 0 }
    )
    /** `StateFlow` с количеством непрочитанных уведомлений. */
    val unreadCount: StateFlow<Int> = _unreadCount.asStateFlow()

    /** Список загруженных уведомлений. */
    val notifications: StateFlow<List<NotificationApp>> = _notifications.asStateFlow()
    /** `true` пока идёт загрузка. */
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    /** Сообщение об ошибке или `null`. */
    val error: StateFlow<String?> = _error.asStateFlow()

    /** Приёмник сообщений о новых уведомлениях для обновления списка. */
    private val updatesReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only re-reads the local DB. The server is not contacted on a broadcast.
            reloadNotifications()
        }
    }

    /** Кэш изображений уведомлений в памяти. */
    private val _imageCache = ConcurrentHashMap<Int, ImageBitmap>()

    init {
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts with this action sent from inside
        // the app.
        ContextCompat.registerReceiver(
            application,
            updatesReceiver,
            IntentFilter("NOTIFICATION_RECEIVED"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onCleared() {
        getApplication<Application>().unregisterReceiver(updatesReceiver)
        super.onCleared()
    }

    /**
     * Запускает загрузку уведомлений из локальной БД и с сервера.
     *
     * @param updateOnly `true` — не показывать кэш перед запросом; передаётся в репозиторий
     */
    private fun fetchNotifications(updateOnly: Boolean) {
        // Set before launching so that updateAllNotifications and updateNotifications see the busy
        // state immediately and return early.
        _isLoading.value = true

        getScope().launch {
            try {
                // Сначала отображаем кэш
                if (!updateOnly) {
                    val cached = getDb().ReadAllNotifications()
                    // The cached rows are shown newest first, by start time, before the network
                    // request so the screen is not empty while it runs.
                    _notifications.value = cached.sortedByDescending { it.datetimeStartMillis }
                }

                // Запрашиваем сервер
                val updated = _repository.fetchAll(updateOnly)

                // The DB is re-read and the unread count refreshed only when the repository
                // reports a change. Otherwise the cached list shown above stays.
                if (updated) {
                    val list = getDb().ReadAllNotifications()
                    _notifications.value = list.sortedByDescending { it.datetimeStartMillis }
                    _unreadCount.value = getDb().getUnreadNotificationsCount()
                }

                _error.value = null
            } catch (e: Exception) {
                _error.value = e.message
            } finally {
                // Clears the loading flag on both success and failure, so later update calls are
                // not blocked.
                _isLoading.value = false
            }
        }
    }

    /** Полная загрузка всех уведомлений. */
    fun loadAllNotifications() = fetchNotifications(updateOnly = false)

    /** Обновляет уведомления, если загрузка ещё не идёт. */
    fun updateAllNotifications() {
        // Skips the request while any load is running. loadAllNotifications has no such check and
        // always starts a fetch.
        if (_isLoading.value) return
        fetchNotifications(updateOnly = true)
    }

    /** Перечитывает уведомления из локальной БД. */
    fun reloadNotifications() {
        _isLoading.value = true

        getScope().launch {
            reloadFromDB()
            // No finally is needed because reloadFromDB catches and logs its own exceptions.
            _isLoading.value = false
        }
    }

    /**
     * Обновляет уведомления с сервера для конкретного пользователя.
     *
     * @param user Пользователь, для которого обновляются уведомления
     */
    fun updateNotifications(user: UserDataModel) {
        if (_isLoading.value) return
        _isLoading.value = true

        getScope().launch {
            try {
                val dbUpdated = _repository.fetchForUser(user, true)
                // An empty result means nothing changed, so the DB is not re-read.
                if (dbUpdated.isNotEmpty()) reloadFromDB()
                _error.value = null
            } catch (e: Exception) {
                _error.value = e.message
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Помечает удалённое push-уведомление как прочитанное.
     *
     * @param remoteId Удалённый ID сообщения
     * @param barcode Баркод карты
     */
    fun readRemoteNotification(remoteId: Int, barcode: String) {
        getScope().launch {
            try {
                // Сначала запрашиваем данные уведомлений с сервера
                _repository.fetchForUser(barcode, true)
                // Затем обновляем isShown в локальной БД
                getDb().setNotificationIsShownByRemoteId(remoteId, true)
                // Перечитываем список
                reloadNotifications()
                // Отправляем на сервер
                val phone = getDb().getMainUser()!!.Phone
                // Local state is marked read before the server call. If the call fails, the error
                // is only logged and the local flag stays set.
                getService().markNotificationAsRead(MarkMessagesAsReadedRequest(getMedorgId(), barcode, phone!!, listOf(remoteId)))
            } catch (e: Exception) {
                Log.e(TAG, "Failed to mark messages as read: $e")
            }
        }
    }

    /**
     * Помечает одно локальное уведомление прочитанным.
     *
     * @param id Локальный ID уведомления
     * @param barcode Баркод пользователя
     */
    fun readLocalNotification(id: Int, barcode: String?) {
        getScope().launch {
            try {
                val notification = getDb().ReadNotification(id)
                getDb().EditNotificationIsShown(id, true)
                reloadNotifications()
                // Only notifications with a server id, when a barcode is given, are reported to
                // the server. Local-only ones just change the DB flag.
                if (notification.remoteMessageId > 0 && barcode != null) {
                    val phone = getDb().getMainUser()!!.Phone
                    getService().markNotificationAsRead(MarkMessagesAsReadedRequest(getMedorgId(), barcode, phone, listOf(notification.remoteMessageId)))
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to mark messages as read: $e")
            }
        }
    }

    /**
     * Помечает одно уведомление как прочитанное на сервере и в локальной БД.
     *
     * Мгновенно обновляет `_notifications`, затем асинхронно вызывает сервер.
     *
     * @param id ID уведомления
     */
    fun readNotification(id: Int) = readNotifications(listOf(id))

    /**
     * Помечает несколько уведомлений как прочитанные на сервере и в локальной БД.
     *
     * Группирует по `userBarcode`, чтобы отправить один запрос на каждый баркод.
     * Мгновенно обновляет `_notifications`, затем асинхронно вызывает сервер.
     *
     * @param ids Список ID уведомлений
     */
    fun readNotifications(ids: List<Int>) {
        // Группируем remoteId по userBarcode
        val byBarcode = mutableMapOf<String, MutableList<Int>>()
        // Snapshot of the ids taken before launching, so the coroutine iterates a fixed list even
        // if the caller later changes its own.
        val idsList = ids.toList()

        // Мгновенное обновление UI
        val updated = _notifications.value.map { notif ->
            val id = ids.find { it == notif.notificationId }
            if (id != null) {
                val barcode = notif.userBarcode
                // A remoteMessageId of 0 means there is no server copy, so only the local flag
                // changes. For example, ids [3, 5] where both rows have barcode "A" and remote ids
                // 10 and 11 produce a single request for "A" with [10, 11].
                if (barcode != null && notif.remoteMessageId != 0) {
                    byBarcode.getOrPut(barcode) { mutableListOf() }.add(notif.remoteMessageId)
                }
                // A read one is a copy, so the list differs from the previous value and is emitted.
                notif.clone().apply { isShown = true }
            } else notif
        }
        _notifications.value = updated

        // Сохранение в БД и вызов сервера
        getScope().launch {
            try {
                for (id in idsList) {
                    getDb().EditNotificationIsShown(id, true)
                }
                // Read after all the DB edits so the counter matches the stored flags.
                _unreadCount.value = getDb().getUnreadNotificationsCount()
                val phone = getDb().getMainUser()!!.Phone
                for ((barcode, remoteIds) in byBarcode) {
                    // One request per barcode, each carrying every remote id collected for that
                    // barcode.
                    getService().markNotificationAsRead(MarkMessagesAsReadedRequest(getMedorgId(), barcode, phone!!, remoteIds))
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to mark messages as read: $e")
            }
        }
    }

    /**
     * Удаляет несколько уведомлений: на сервере и в локальной БД.
     *
     * Мгновенно убирает из `_notifications`, затем вызывает сервер по каждому баркоду.
     *
     * @param ids Список ID уведомлений
     */
    fun deleteNotifications(ids: List<Int>) {
        val byBarcode = mutableMapOf<String, MutableList<Int>>()
        // Snapshot of the ids taken before launching, so the DB deletes use the same set that was
        // removed from the UI.
        val idsList = ids.toList()

        // Мгновенное обновление UI
        val updated = _notifications.value.filter { notif ->
            val id = ids.find { it == notif.notificationId }
            if (id != null) {
                val barcode = notif.userBarcode
                // Rows without a barcode or a server id are deleted locally only.
                if (barcode != null && notif.remoteMessageId != 0) {
                    byBarcode.getOrPut(barcode) { mutableListOf() }.add(notif.remoteMessageId)
                }
            }
            // Keeps only notifications whose id is not in the requested list. The remote ids of
            // removed rows are collected above as a side effect.
            id == null
        }
        _notifications.value = updated

        // Сохранение в БД и вызов сервера
        getScope().launch {
            try {
                for (id in idsList) {
                    getDb().DeleteNotification(id)
                }
                // Read after all the deletes so the counter no longer includes the removed rows.
                _unreadCount.value = getDb().getUnreadNotificationsCount()
                val phone = getDb().getMainUser()!!.Phone
                for ((barcode, remoteIds) in byBarcode) {
                    getService().deleteNotifications(DeleteMessagesRequest(
                        getMedorgId(), barcode, phone!!, remoteIds.toList()
                    ))
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to delete messages: $e")
            }
        }
    }

    /**
     * Отправляет статистику перехода к записи из уведомления.
     *
     * @param user Пользователь, от имени которого выполняется переход
     * @param id ID уведомления
     */
    fun onStartRecord(user: UserDataModel, id: Int) {
        getScope().launch {
            try {
                // The id is sent as given. Failures are only logged and do not affect the UI
                // state.
                getService().onGoToRecordFromMessage(OnGoToRecordFromMessageRequest(getMedorgId(), getUserBarcode(user.PatientId), user.Phone, id))
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send promotion statistics request: $e")
            }
        }
    }

    /**
     * Предзагружает данные уведомления с сервера.
     *
     * Результат передаётся через callback.
     *
     * @param notificationId Remote ID сообщения
     * @param barcode Баркод пользователя
     * @param callback Колбэк с результатом или null при ошибке
     */
    fun preloadNotification(notificationId: Int, barcode: String, callback: (NotificationApp?) -> Unit) {
        getScope().launch {
            try {
                val message = getService().getNotification(GetMessageRequest(getMedorgId(), barcode, getDb().getMainUser()!!.Phone, notificationId))
                val notification = NotificationApp.fromMessage(message, getMedorgId(), barcode)
                callback(notification)
            } catch (e: Exception) {
                // Any failure, network or mapping, is reported to the caller as null rather than
                // thrown.
                callback(null)
            }
        }
    }

    /** Изображение из кэша заданного уведомления или null. */
    private fun getNotificationImage(notificationId: Int): ImageBitmap? {
        return try {
            // The cache key is the local notificationId, not the remote message id.
            _imageCache[notificationId]
        } catch (e: Exception) { null }
    }

    /**
     * Загружает изображение уведомления из кэша в памяти или с сервера.
     *
     * При успешной загрузке с сервера результат сохраняется в кэш.
     *
     * @param notificationId ID уведомления
     * @return [ImageBitmap] или null если изображение недоступно
     */
    suspend fun loadNotificationImage(notificationId: Int): ImageBitmap? {
        // Проверяем кэш в памяти
        getNotificationImage(notificationId)?.let { return it }

        return try {
            val notification = _notifications.value.find { it.notificationId == notificationId }
            val barcode = notification?.userBarcode
            // Without a matching notification, a barcode or an image flag, no network request is
            // made.
            if (notification == null || barcode == null || !notification.isImageExist) return null
            // Делаем запрос для получения данных о сообщении
            val message = getService().getNotification(GetMessageRequest(getMedorgId(), barcode, getDb().getMainUser()!!.Phone, notification.remoteMessageId))
            try {
                // A missing or empty image string yields null without decoding.
                val bitmap = if (message.imageExists && !message.image.isNullOrEmpty()) StaticMethods.getLogo(null, message.image) else null
                // Only successful decodes are cached, so a failed load is retried on the next
                // call.
                bitmap?.asImageBitmap()?.also { _imageCache[notificationId] = it } // сохраняем в кэше
            } catch (e: Exception) { null }
        } catch (e: Exception) { null }
    }

    /** Перечитывает уведомления из БД и обновляет локальные StateFlow. */
    private fun reloadFromDB() {
        try {
            val list = getDb().ReadAllNotifications()
            _notifications.value = list.sortedByDescending { it.datetimeStartMillis }
            _unreadCount.value = getDb().getUnreadNotificationsCount()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to reload notifications: $e")
        }
    }
}

/*
 * Shows the chat for one problem: a header with the problem's message, category name and state, a
 * scrolling list of its messages, and a composer that sends either typed text or one picked image.
 * All three view models are scoped to the activity. The header starts from the problem cached in
 * the list model and switches to the freshly loaded copy once its id matches. Loading waits for an
 * active user. The dialog model's sending flag drives clearing the composer and showing a delayed
 * progress spinner.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.messages

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.list.ProblemsListViewModel
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.MessageContentType
import ru.jalnezo.simedpatientcommon.core.entities.ShortProblemInfo
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.helpers.ImageHelper
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.dms.getBitmapFromUri
import ru.jalnezo.simedpatientcommon.ui.ChatMessageImageLoader
import ru.jalnezo.simedpatientcommon.ui.ChatMessageItem
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.TextH1

@Composable
fun ProblemDialogPage(problemId: Long) {
    val context = LocalContext.current as ComponentActivity
    // Using the activity as the store owner ties these view models to the activity's lifetime.
    // Other composables that ask with the same owner get the same instances.
    val problemsListModel = viewModel<ProblemsListViewModel>(viewModelStoreOwner = context)
    val model = viewModel<ProblemDialogViewModel>(viewModelStoreOwner = context)
    val userDataViewModel = viewModel<UserDataViewModel>(viewModelStoreOwner = context)

    // This is recomputed only when problemId changes, and starts from the list model's cached
    // problems. It stays null if the list has no such id, until the loaded problem arrives. While
    // it is null the page shows only the full-screen loader.
    var problem by remember(problemId) {
        mutableStateOf(problemsListModel.problems.value.find { it.problemId == problemId })
    }
    val activeUser: UserDataModel? by userDataViewModel.activeUser.collectAsState()
    val categories by problemsListModel.categories.collectAsState()
    val categoriesLoading by problemsListModel.isCategoriesLoading.collectAsState()
    val problemInfo by model.problem.collectAsState()
    val messagesLoading by model.isLoading.collectAsState()
    val messages by model.problemMessages.collectAsState()
    val messageSending by model.isMessageSending.collectAsState()
    val messageSendError by model.sendError.collectAsState()

    val listState = rememberLazyListState()

    var newMessage by remember { mutableStateOf("") }
    var showSending by remember { mutableStateOf(false) }
    var selectedImage by remember { mutableStateOf<ImageBitmap?>(null) }

    // The loader is null while there is no active user. It is rebuilt when the user changes, so
    // every image request carries the current user's PatientId.
    val imageLoader = remember(activeUser) {
        activeUser?.let { user ->
            object : ChatMessageImageLoader {
                override suspend fun loadImage(id: Long): ImageBitmap? {
                    return model.loadImage(user.PatientId, id)
                }

                override fun getImage(id: Long): ImageBitmap? {
                    return model.getImage(user.PatientId, id)
                }
            }
        }
    }

    // The result uri is null when the picker is cancelled, which leaves any earlier selection in
    // place. A new pick replaces the previous bitmap.
    val photoPickerLauncher =
        rememberLauncherForActivityResult(contract = ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri != null) {
                selectedImage = context.getBitmapFromUri(uri)
            }
        }

    // Categories and the problem are requested only once a user is present, and again for each new
    // active user or problem id.
    LaunchedEffect(activeUser, problemId) {
        activeUser?.let { user ->
            problemsListModel.loadCategories()
            model.loadProblem(user.PatientId, problemId)
        }
    }

    // The model is shared across the activity, so it may still hold another problem's data. The id
    // check stops a stale problem from replacing this page's header.
    LaunchedEffect(problemInfo) {
        problemInfo?.let { prf ->
            if (prf.problemId == problemId) {
                problem = ShortProblemInfo.createFromProblemInfo(prf)
            }
        }
    }

    // This runs again whenever a new messages list is emitted and scrolls to the last index. For
    // example, with 5 messages it scrolls to index 4.
    LaunchedEffect(messages) {
        if (messages.isNotEmpty()) {
            listState.animateScrollToItem(messages.size - 1)
        }
    }

    // This also runs on first composition with the flag false, which starts the composer empty.
    // Each change to false clears the text, the image and the spinner, whatever the outcome. If
    // sending ends within 250 ms, the effect is cancelled before showSending is set, so no spinner
    // flashes.
    LaunchedEffect(messageSending) {
        if (!messageSending) {
            newMessage = ""
            selectedImage = null
            showSending = false
        } else {
            // The sending indicator appears only if sending takes longer than 250 ms
            delay(250)
            showSending = true
        }
    }

    // The toast shows once for each new non-null error value. Emitting an equal value again does
    // not restart the effect.
    LaunchedEffect(messageSendError) {
        if(messageSendError != null){
            Toast.makeText(context, "Не удалось отправить сообщение", Toast.LENGTH_LONG).show()
        }
    }

    // The page also waits for categories, so the header never shows the fallback category text
    // just because categories are still loading.
    if (problem == null || categoriesLoading) {
        FullScreenLoadingIndicator()
    } else {
        Column(
            modifier = Modifier
                .background(colorResource(id = R.color.colorMainBackground))
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Column(
                modifier = Modifier
                    .background(colorResource(id = R.color.colorWhite))
                    .padding(start = 15.dp, top = 5.dp, end = 15.dp, bottom = 10.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // In this branch problem is non-null, and it can only be reassigned to a non-null
                // value.
                TextH1(text = problem!!.message)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // If no category has a matching id, the placeholder text is shown instead of a
                    // name.
                    val category = categories.find { it.id == problem!!.categoryId }
                    Text(
                        text = category?.name ?: "Нет данных",
                        color = colorResource(id = R.color.colorTextSecondary)
                    )
                    Text(
                        text = problem!!.state.stateName,
                        color = colorResource(id = R.color.colorTextSecondary)
                    )
                }
            }

            if (messagesLoading) {
                // With weight 0.9 as the only weighted child, this area fills all the height left
                // between the header and the composer.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .weight(0.9f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    LoadingIndicator(
                        modifier = Modifier.size(40.dp)
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.weight(0.9f),
                    state = listState,
                    contentPadding = PaddingValues(horizontal = 15.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Keys by messageId keep each item's identity, so animateItem can animate
                    // inserts and moves. LazyColumn requires the keys to be unique.
                    items(items = messages, key = { it.messageId }) { message ->
                        ChatMessageItem(
                            modifier = Modifier
                                .animateContentSize()
                                .animateItem(),
                            msg = message,
                            loader = imageLoader,
                            onMessageRead = { id ->
                                activeUser?.let { user ->
                                    model.markAsRead(user.PatientId, id)
                                }
                            }
                        )
                    }
                }
            }

            // Text and image are exclusive. The field is locked while an image is attached, while
            // messages load and while a message is being sent.
            val textFieldEnabled =
                !messagesLoading && !messageSending && selectedImage == null

            Row(
                modifier = Modifier
                    .background(colorResource(id = R.color.colorWhite))
                    .padding(
                        horizontal = 5.dp,
                        vertical = 15.dp
                    )
                    .fillMaxWidth()
                    .heightIn(max = 250.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The picker stays usable while a message is sending; only loading disables it.
                // Its icon becomes a 24 dp thumbnail once an image is selected.
                IconButton(
                    onClick = {
                        photoPickerLauncher.launch(
                            PickVisualMediaRequest(
                                ActivityResultContracts.PickVisualMedia.ImageOnly
                            )
                        )
                    },
                    enabled = !messagesLoading
                ) {
                    if (selectedImage == null) {
                        Icon(
                            painter = painterResource(id = R.drawable.ic_baseline_add_24),
                            contentDescription = null,
                            tint = colorResource(id = if (messagesLoading) R.color.colorDisabled else R.color.colorPrimary)
                        )
                    } else {
                        Image(
                            bitmap = selectedImage!!,
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            contentScale = ContentScale.Fit
                        )
                    }
                }
                // While an image is attached the field shows empty, but newMessage keeps the typed
                // text. Clearing the image brings that text back. Tapping the field then reopens
                // the picker to replace the image.
                TextEdit(
                    value = if (selectedImage == null) newMessage else "",
                    onValueChange = { newMessage = it },
                    modifier = Modifier
                        .weight(0.9f)
                        .then(if (selectedImage != null) Modifier.clickable {
                            photoPickerLauncher.launch(
                                PickVisualMediaRequest(
                                    ActivityResultContracts.PickVisualMedia.ImageOnly
                                )
                            )
                        } else Modifier),
                    enabled = textFieldEnabled,
                    placeholder = {
                        PlaceholderText(text = if (selectedImage == null) "Введите текст сообщения" else "Прикреплено изображение")
                    },
                    disabledBackgroundColor = Color.Transparent,
                    trailingIcon = when {
                        // A send error takes priority over the spinner. The error icon stays until
                        // sendError becomes null.
                        messageSendError != null -> {
                            {
                                Icon(
                                    painter = painterResource(id = R.drawable.ic_baseline_error_24),
                                    contentDescription = null,
                                    tint = Color.Red
                                )
                            }
                        }
                        showSending -> {
                            {
                                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                            }
                        }
                        else -> null
                    }
                )
                // This button discards the attached image and returns the composer to text mode.
                if (selectedImage != null) {
                    IconButton(
                        onClick = { selectedImage = null }
                    ) {
                        Icon(
                            painter = painterResource(id = R.drawable.ic_baseline_clear_24),
                            contentDescription = null,
                            tint = Color.Red
                        )
                    }
                }
                // Nothing is sent without an active user. An attached image wins over text: the
                // bitmap is turned into a byte array, Base64-encoded and sent as
                // MessageContentType.Image. Otherwise the text is sent with sendMessage's default
                // content type.
                IconButton(
                    onClick = {
                        activeUser?.let {
                            if (selectedImage != null) {
                                val content = ImageHelper.BytesToBase64(
                                    ImageHelper.BitmapToByteArray(selectedImage!!.asAndroidBitmap())
                                )
                                model.sendMessage(it.PatientId, content, MessageContentType.Image)
                            } else {
                                model.sendMessage(it.PatientId, newMessage)
                            }
                        }
                    },
                    enabled = (newMessage.isNotEmpty() || selectedImage != null) && !messageSending
                ) {
                    // The tint greys out only when there is nothing to send. During sending the
                    // button is disabled but keeps the primary colour.
                    Icon(
                        painter = painterResource(id = R.drawable.ic_menu_send),
                        contentDescription = null,
                        tint = colorResource(id = if (newMessage.isEmpty() && selectedImage == null) R.color.colorDisabled else R.color.colorPrimary)
                    )
                }
            }
        }
    }
}

/*
 * Shows a notification as a chat-style dialog backed by a view model that exposes the
 * notification, a loading flag, the messages, the current step and the ids of newly added messages
 * as state flows. A full-screen loading indicator is shown until the first load has finished.
 * After that, the messages are listed and, while the current step isn't marked as the last one, a
 * panel with an optional text field and up to three buttons appears. Each button calls nextStep
 * with a user answer, the clinic reply text and the next step taken from that button's fields on
 * the step.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.ChatMessageItem
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.TextEdit

@Composable
fun NotificationDialogPage() {
    // The activity is passed as the ViewModelStoreOwner, so this page gets the same view model
    // instance as any other code in the activity that asks with that owner; the cast requires the
    // page to be hosted in a ComponentActivity.
    val context = LocalContext.current as ComponentActivity
    val viewModel = viewModel<NotificationDialogViewModel>(context)

    val notification by viewModel.data.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val messages by viewModel.messages.collectAsState()
    val currentStep by viewModel.currentStep.collectAsState()
    val newMessageIds by viewModel.newMessageIds.collectAsState()

    var textFieldValue by remember { mutableStateOf("") }
    val maxUserComentChars = 1_000

    // Three states: null means no load was requested, false means loadData was called, and true
    // means loading ended after that call. If notification is null when the first effect runs, the
    // value stays null and the loading indicator keeps showing.
    var isLoaded by remember { mutableStateOf<Boolean?>(null) }

    val listState = rememberLazyListState()

    // Reruns whenever the messages list changes. It scrolls only when the list isn't already at
    // its end; with an empty list canScrollForward is false, so index -1 is never requested.
    LaunchedEffect(messages) {
        if (listState.canScrollForward) {
            listState.animateScrollToItem(messages.size - 1)
        }
    }

    // Keyed on Unit, so it runs once when the page enters composition and uses whatever
    // notification holds at that moment.
    LaunchedEffect(key1 = Unit) {
        notification?.let {
            viewModel.loadData(it)
            isLoaded = false
        }
    }
    // Checking isLoaded == false means only a loading flag that turns off after a load was
    // requested marks the page as loaded.
    LaunchedEffect(isLoading) {
        if (!isLoading && isLoaded == false) {
            isLoaded = true
        }
    }
    LaunchedEffect(key1 = messages) {
        if (messages.isNotEmpty()) {
            listState.animateScrollToItem(messages.size - 1)
        }
    }
    Column {
        if (isLoaded != true) {
            FullScreenLoadingIndicator()
        } else {
            // A weight of 0.9f gives the message list most of the column height, leaving the rest
            // for the action panel below it.
            LazyColumn(
                modifier = Modifier
                    .background(colorResource(id = R.color.colorMainBackground))
                    .weight(0.9f),
                state = listState,
                contentPadding = PaddingValues(horizontal = 15.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {

                // Keying on messageId keeps each row's identity across updates, and animateItem is
                // applied only to ids in newMessageIds, so only new messages animate their
                // placement.
                items(items = messages, key = { it.messageId }) { message ->
                    ChatMessageItem(
                        message,
                        Modifier.then(if (newMessageIds.contains(message.messageId)) Modifier.animateItem() else Modifier)
                    )
                }
            }

            // A null step gives null == false, which is false, so the panel is hidden until a step
            // is loaded.
            val isVisible = currentStep?.lastStep == false
            AnimatedVisibility(visible = isVisible) {
                Column(
                    modifier = Modifier.padding(horizontal = 15.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    if (currentStep?.allowUserInput == true) {
                        TextEdit(
                            value = textFieldValue,
                            onValueChange = {
                                textFieldValue = it.take(maxUserComentChars)
                            },
                            modifier = Modifier.padding(top = 8.dp),
                            placeholder = {
                                PlaceholderText(
                                    currentStep?.userInputFieldPlaceholder ?: "Введите текст сообщения"
                                )
                            })
                    }
                    // Each button present takes weight 1f, so two buttons split the row in half
                    // and three take a third each.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {

                        currentStep?.let { step ->
                            val leftButtonText = step.leftButtonText
                            if (leftButtonText != null) {
                                // Step 3 is handled specially: the left button stays disabled
                                // while the text is blank, for example "   ", and on click it
                                // sends the typed text instead of the button label as the user
                                // answer.
                                PrimaryButtonSmall(
                                    leftButtonText, Modifier.weight(1f),
                                    enabled = !(step.stepNumber == 3 && textFieldValue.isBlank()),
                                    onClick = {
                                        viewModel.nextStep(
                                            userAnswer = if (step.stepNumber == 3) textFieldValue else leftButtonText,
                                            clinicAnswer = step.leftButtonActionText,
                                            step = step.leftButtonNextStep
                                        )
                                    }
                                )
                            }
                            // The middle and right buttons are always enabled and send their own
                            // label as the user answer, ignoring the text field.
                            val middleButtonText = step.middleButtonText
                            if (middleButtonText != null) {
                                PrimaryButtonSmall(
                                    middleButtonText, Modifier.weight(1f),
                                    onClick = {
                                        viewModel.nextStep(
                                            userAnswer = middleButtonText,
                                            clinicAnswer = step.middleButtonActionText,
                                            step = step.middleButtonNextStep
                                        )
                                    }
                                )
                            }
                            val rightButtonText = step.rightButtonText
                            if (rightButtonText != null) {
                                PrimaryButtonSmall(
                                    rightButtonText, Modifier.weight(1f),
                                    onClick = {
                                        viewModel.nextStep(
                                            userAnswer = rightButtonText,
                                            clinicAnswer = step.rightButtonActionText,
                                            step = step.rightButtonNextStep
                                        )
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }


    }
}

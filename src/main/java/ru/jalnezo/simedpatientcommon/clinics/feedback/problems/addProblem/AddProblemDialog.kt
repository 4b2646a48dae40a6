/*
 * Shows a full-width modal dialog for creating a support request: the user picks a category,
 * enters a title and an optional description, then submits. Category loading, creation and the
 * result status come from AddProblemViewModel, which is scoped to the activity and whose flows are
 * collected as Compose state. Category loading starts when the dialog enters composition, and the
 * shared view model is reset when it leaves. Status changes drive the outcome: success hands the
 * new problem id to onSuccess, and an error shows a toast while the dialog stays open for another
 * try.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.addProblem

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemCategory
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryBoldText
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.TextH1
import ru.jalnezo.simedpatientcommon.ui.cropDropdown

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddProblemDialog(
    onDismiss: () -> Unit,
    onSuccess: (problemId: Long) -> Unit,
) {
    val localContext = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current

    // Both view models are taken from the hosting activity's store, so the hosting context must be
    // a ComponentActivity or this cast throws. Because of that scope, view-model state outlives
    // the dialog, which is why onDispose calls reset().
    val viewModel: AddProblemViewModel = viewModel(viewModelStoreOwner = localContext as ComponentActivity)
    val userViewModel: UserDataViewModel = viewModel(viewModelStoreOwner = localContext as ComponentActivity)

    val categories by viewModel.categories.collectAsState()
    val status by viewModel.status.collectAsState()
    val problemId by viewModel.problemId.collectAsState()
    val activeUser by userViewModel.activeUser.collectAsState()

    var dropDownCategories by remember { mutableStateOf(false) }
    var selectedCategory by remember { mutableStateOf<ProblemCategory?>(null) }
    var title by remember { mutableStateOf("") }
    var isTitleValid by remember { mutableStateOf(true) }
    var description by remember { mutableStateOf("") }

    // The button is disabled while a request is in flight and until categories have arrived. An
    // empty loaded list still enables it, but submit() then returns early because no category can
    // be selected.
    val isSubmitting = (status == AddProblemStatus.Loading)
    val canSubmit = !isSubmitting && (categories != null)

    // Validates and submits. A title such as "   " counts as blank, so it only flags the title as
    // invalid and sends nothing. A null active user or missing category also returns silently. The
    // description is passed through unchecked and may be empty.
    fun submit() {
        if (title.isBlank()) {
            isTitleValid = false
            return
        }

        val user = activeUser ?: return
        val category = selectedCategory ?: return

        viewModel.createProblem(
            user.PatientId,
            category,
            title,
            description
        )
    }

    //DisposableEffect для загрузки категорий при открытии диалога
    DisposableEffect(Unit) {
        // Keyed on Unit, so loading runs once each time the dialog enters composition, not on
        // every recomposition.
        viewModel.loadFeedbackCategories()

        // Hides the soft keyboard and resets the activity-scoped view model, so the next opening
        // does not see the last run's status, id or categories.
        onDispose {
            keyboardController?.hide()
            viewModel.reset()
        }
    }

    //LaunchedEffect для автоматического выбора первой категории
    LaunchedEffect(categories) {
        // Runs whenever a new categories value arrives and preselects its first entry. For
        // example, [A, B] selects A. Null or empty lists leave the selection unchanged.
        categories?.let {
            if (it.isNotEmpty()) {
                selectedCategory = it[0]
            }
        }
    }

    //LaunchedEffect для обработки результата
    LaunchedEffect(status) {
        // Keyed on status, so each distinct status triggers its branch once. Success and
        // PartialSuccess need problemId to be set before the status changes, or the !! throws.
        when (status) {
            AddProblemStatus.Success -> {
                onSuccess(problemId!!)
            }

            // PartialSuccess still reports the created problem id, after a toast saying the
            // description could not be sent and can be added in the conversation.
            AddProblemStatus.PartialSuccess -> {
                Toast.makeText(
                    localContext,
                    "Не удалось отправить описание проблемы. Вы можете добавить его в диалоге.",
                    Toast.LENGTH_SHORT
                ).show()
                onSuccess(problemId!!)
            }

            // Only a toast is shown. The dialog stays open with the user's input, and the button
            // becomes enabled again once the status is no longer Loading.
            AddProblemStatus.Error -> {
                Toast.makeText(
                    localContext,
                    "Не удалось отправить обращение. Повторите поытку позднее",
                    Toast.LENGTH_SHORT
                ).show()
            }

            else -> {}
        }
    }

    // With the platform default width turned off, the card spans the window width minus its own 15
    // dp padding.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(15.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = colorResource(R.color.colorWhite)
            )
        ) {
            TextH1(
                text = "Создание нового обращения",
                modifier = Modifier.padding(15.dp)
            )

            // The Box lets the semi-transparent loading layer below be drawn over the form at the
            // same size.
            Box(
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    modifier = Modifier
                        .padding(15.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    PrimaryText(
                        text = "Если у вас возникли вопросы или проблемы при работе с приложением " +
                                "вы можете связаться с нами."
                    )

                    // Выпадающий список для выбора категории
                    ExposedDropdownMenuBox(
                        expanded = dropDownCategories,
                        onExpandedChange = {
                            if (categories != null && categories!!.isNotEmpty()) {
                                // Taps only toggle the menu once a non-empty category list has
                                // loaded. While categories are null or empty, the menu never
                                // opens.
                                dropDownCategories = !dropDownCategories
                            }
                        },
                        modifier = Modifier
                            .padding(top = 7.dp)
                            .height(32.dp)
                    ) {
                        // The field is read-only with a no-op change handler, so its text changes
                        // only through a menu selection. menuAnchor() ties the dropdown's position
                        // to this field.
                        TextEdit(
                            value = selectedCategory?.name ?: "",
                            onValueChange = {},
                            modifier = Modifier
                                .menuAnchor()
                                .fillMaxWidth(),
                            readOnly = true,
                            placeholder = {
                                PlaceholderText("Выберите категорию обращения")
                            },
                            trailingIcon = {
                                // Пока категории не загружены, вместо стрелки показывается индикатор
                                if (categories == null) {
                                    // A null categories value means loading has not finished, so a
                                    // spinner replaces the dropdown arrow.
                                    LoadingIndicator()
                                } else {
                                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = dropDownCategories)
                                }
                            },
                        )

                        ExposedDropdownMenu(
                            expanded = dropDownCategories,
                            onDismissRequest = { dropDownCategories = false },
                            modifier = Modifier
                                .cropDropdown(categories ?: emptyList())
                        ) {
                            // Choosing an item closes the menu and replaces the current selection,
                            // including the one made automatically on load.
                            categories?.forEach { category ->
                                DropdownMenuItem(
                                    text = { PrimaryText(category.name, fontWeight = FontWeight.Normal) },
                                    modifier = Modifier.background(Color.White),
                                    onClick = {
                                        dropDownCategories = false
                                        selectedCategory = category
                                    }
                                )
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(10.dp))

                    PrimaryBoldText(text = "Опишите кратко ваш вопрос")

                    // Поле ввода темы
                    TextEdit(
                        value = title,
                        onValueChange = {
                            title = it
                            isTitleValid = true
                        },
                        modifier = Modifier.height(60.dp),
                        singleLine = false,
                        isError = !isTitleValid,
                        placeholder = {
                            PlaceholderText("Тема обращения")
                        }
                    )

                    PrimaryBoldText(text = "Развернутое описание проблемы")

                    // Поле ввода описания
                    TextEdit(
                        value = description,
                        onValueChange = { description = it },
                        modifier = Modifier.height(200.dp),
                        singleLine = false,
                        placeholder = {
                            PlaceholderText("Информация, которая поможет нам решить вашу проблему", isFirst = false)
                        }
                    )

                    Spacer(modifier = Modifier.height(30.dp))

                    // The enabled flag follows canSubmit, so repeated taps are ignored while the
                    // request is loading.
                    PrimaryButton(
                        text = "Создать",
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        enabled = canSubmit,
                        onClick = { submit() }
                    )
                }

                // Индикатор загрузки при заморозке
                if (isSubmitting) {
                    // Shown only while the status is Loading. It covers the whole form with a
                    // half-transparent white layer and centers a spinner horizontally, with bottom
                    // padding that shifts it upward.
                    Column(
                        modifier = Modifier
                            .matchParentSize()
                            .background(Color.White.copy(alpha = 0.5f)),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.Start
                    ) {
                        LoadingIndicator(
                            Modifier
                                .width(40.dp)
                                .padding(bottom = 64.dp)
                                .align(Alignment.CenterHorizontally)
                        )
                    }
                }
            }
        }
    }
}

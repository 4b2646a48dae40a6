/*
 * Renders the patient's list of problems, called "обращения" in the UI, with a button that opens
 * AddProblemDialog and a row per problem that reports clicks by problem id. ProblemsList reads the
 * active user from UserDataViewModel and the problems and categories from ProblemsListViewModel,
 * both scoped to the hosting activity. It loads categories once when it enters composition and
 * loads problems whenever the active user changes. It reloads problems on each resume after that
 * first load. A local isUserSwitched flag limits the full-screen loading indicator to loads caused
 * by a user change, so later refreshes keep the current list on screen.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.list

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.addProblem.AddProblemDialog
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemCategory
import ru.jalnezo.simedpatientcommon.core.entities.ShortProblemInfo
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.ListBorder
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PageHeaderDefaultPaddings
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError

@Composable
fun ProblemItem(problem: ShortProblemInfo, categories: List<ProblemCategory>, onClick: (problemId: Long) -> Unit) {
    // The lookup is redone only when the problem or the category list changes, and yields null
    // when no category has a matching id.
    val category = remember (problem, categories) {
        categories.firstOrNull { it.id == problem.categoryId }
    }
    Column (
        modifier = Modifier
            .clickable {
                onClick(problem.problemId)
            }
            .padding(horizontal = 15.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        // The message takes most of the row width through its 0.9 weight, and the unread dot and
        // state name share what is left.
        Row {
            Text(
                text = problem.message.ifEmpty { "Без названия" },
                modifier = Modifier.weight(0.9f),
                color = colorResource(R.color.colorBlackText),
                fontSize = 19.sp
            )
            Row (
                modifier = Modifier.padding(top = 5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The dot is drawn only for problems with unread content, and the state text keeps
                // the same start padding either way.
                if (problem.hasUnread) {
                    Image(
                        painterResource(R.drawable.ic_dot),
                        contentDescription = null,
                        modifier = Modifier.padding(start = 5.dp)
                    )
                }

                Text(
                    text = problem.state.stateName,
                    modifier = Modifier.padding(start = 5.dp),
                    color = colorResource(R.color.colorTextThird),
                    fontSize = 12.sp,
                )
            }
        }
        // A null category, because no id matched, falls back to the "no category" label instead of
        // leaving the line empty.
        Text(
            text = category?.name ?: "Без категории",
            color = colorResource(R.color.colorBlackText),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
        // A count of zero gets its own wording; any other count, for example 3, is shown as
        // "Комментариев: 3".
        Text(
            text = if (problem.messagesCount == 0) "Нет комментариев" else "Комментариев: ${problem.messagesCount}",
            color = colorResource(R.color.colorTextThird),
            fontSize = 12.sp
        )

    }
}

@Composable
fun ProblemsList (
    navigateToProblem: (problemId: Long) -> Unit
) {
    // The cast requires the composition context to be a ComponentActivity, otherwise it throws
    // ClassCastException, and both view models below are scoped to that activity.
    val activity = LocalContext.current as ComponentActivity

    val coroutineScope = rememberCoroutineScope()

    val userDataModel = viewModel<UserDataViewModel>(activity)
    val problemsModel = viewModel<ProblemsListViewModel>(activity)

    // This is kept as a State rather than a delegate so that its value can serve as the
    // LaunchedEffect key and be read inside the lifecycle callback.
    val currentUser = userDataModel.activeUser.collectAsState()

    val categories by problemsModel.categories.collectAsState()
    val isCategoriesLoading by problemsModel.isCategoriesLoading.collectAsState()
    val categoriesError by problemsModel.categoriesError.collectAsState()

    val problems by problemsModel.problems.collectAsState()
    val isLoading by problemsModel.isLoading.collectAsState()
    val error by problemsModel.error.collectAsState()

    var isInitialized by remember { mutableStateOf(false) }
    // Starts true so the indicator can show during the first load, before any user change has
    // happened.
    var isUserSwitched by remember { mutableStateOf(true) }

    LaunchedEffect(Unit) {
        problemsModel.loadCategories()
    }

    // On every resume the list is refreshed, but only once the user-driven effect below has done
    // its first load, so an early resume does not start a second load.
    LifecycleEventEffect (Lifecycle.Event.ON_RESUME) {
        currentUser.value?.let { currentUser ->
            if (isInitialized) {
                problemsModel.loadProblems(currentUser.PatientId)
            }
        }
    }

    LaunchedEffect(currentUser.value) {
        currentUser.value?.let { currentUser ->
            problemsModel.loadProblems(currentUser.PatientId)
            isInitialized = true
            // Marking a switch makes the full-screen indicator show until this user's load
            // finishes, instead of leaving the previous user's list unmarked as stale.
            isUserSwitched = true
        }

    }

    // Runs again whenever isLoading or isInitialized changes, and clears the switch flag once a
    // load has finished after initialization.
    LaunchedEffect(isLoading, isInitialized) {
        if (!isLoading && isUserSwitched && isInitialized) {
            isUserSwitched = false
        }
    }

    var showAddProblemDialog by remember { mutableStateOf(false) }

    if (showAddProblemDialog) {
        // On success the dialog closes, the soft keyboard is hidden using the focused view's
        // window token, and only then does the screen navigate to the new problem.
        AddProblemDialog(
            onDismiss = { showAddProblemDialog = false},
            onSuccess = { problemId ->
                showAddProblemDialog = false
                activity.currentFocus?.let { view ->
                    val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
                }
                coroutineScope.launch { navigateToProblem(problemId) }
            }
        )
    }

    Column (
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        PageHeader(
            text = "Мои обращения",
            padding = PageHeaderDefaultPaddings(bottom = 10.dp)
        )

        PrimaryButtonSmall (
            text = "Создать обращение",
            modifier = Modifier.padding(bottom = 5.dp),
            onClick = {
                showAddProblemDialog = true
            }
        )

        ListBorder()

        Box (
            modifier = Modifier
                .fillMaxSize()
        ) {

            // An error from either problems or categories replaces the whole list with one generic
            // connection message.
            if (error.isNullOrEmpty() && categoriesError.isNullOrEmpty()) {
                // Nothing is shown for the list until categories exist, because each row needs
                // them to name its category.
                if (categories.isNotEmpty()) {
                    // The placeholder appears only when a load has finished with no problems;
                    // during a load the existing rows stay visible.
                    if (problems.isEmpty() && !isLoading) {
                        PlaceholderText(
                            text = "Нет обращений",
                            modifier = Modifier.fillMaxSize().wrapContentSize()
                        )
                    } else {
                        LazyColumn {
                            items(problems) { problem ->
                                HorizontalDivider()
                                ProblemItem(problem, categories, onClick = navigateToProblem)
                            }
                        }
                    }
                }
            } else {

                PrimaryTextError(
                    text = "Не удалось загрузить обращения. Проверьте подключение к интернету.",
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxSize()
                        .wrapContentSize()
                        .padding(horizontal = 15.dp)
                )
            }

            // Drawn last inside the Box so it covers the content, and only while a load caused by
            // a user change is in progress; resume refreshes load without it.
            if ((isLoading || isCategoriesLoading) && isUserSwitched) {
                FullScreenLoadingIndicator()
            }
        }



    }

}

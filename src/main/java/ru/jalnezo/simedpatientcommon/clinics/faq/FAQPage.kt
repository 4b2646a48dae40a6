/*
 * Renders a frequently-asked-questions screen from an activity-scoped FAQViewModel, collecting its
 * faq, isLoading and error flows as Compose state. A fetch is started once when the page enters
 * composition. The page then shows, checked in this order, a loading indicator, an error message,
 * an empty placeholder or a collapsible list of categories. Before display, categories without
 * questions are dropped and the rest are sorted by order. Each question is drawn as a bold title
 * above its answer text, with links in the answer highlighted.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.faq.model.FAQCategory
import ru.jalnezo.simedpatientcommon.clinics.faq.model.FAQQuestion
import ru.jalnezo.simedpatientcommon.ui.CollapsibleLazyColumn
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.LinkifyText
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PageHeaderDefaultPaddings
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError

/**
 * True only when the receiver is the final valid index: for a three-element collection only 2
 * matches, and for an empty one the target is -1.
 */
internal fun <T> Int.isLastIndexOf(c: Collection<T>): Boolean = this == c.size - 1

@Composable
internal fun FAQQuestionItem(question: FAQQuestion) {
    Column(
        modifier =
            Modifier
                .padding(horizontal = 15.dp, vertical = 10.dp),
    ) {
        Text(
            text = question.question,
            fontWeight = FontWeight.Bold,
            fontSize = 16.sp,
        )
        Spacer(modifier = Modifier.height(8.dp))
        val faqText = question.answer
        val linkColor = colorResource(id = R.color.colorPrimary)
        val textColor = colorResource(id = R.color.colorTextSecondary)
        // LinkifyText shows links in the answer in the primary colour and the rest in the
        // secondary text colour.
        LinkifyText(
            faqText,
            linkColor = linkColor,
            color = textColor,
        )
    }
}

@Composable
fun FAQPage() {
    // The view model is scoped to the hosting activity
    val activity = LocalContext.current as ComponentActivity
    // With the activity as owner, every FAQPage in that activity shares one view model, so loaded
    // data outlives the page itself.
    val faqViewModel: FAQViewModel = viewModel(activity)
    val faqState = faqViewModel.faq.collectAsState()
    val loadingState = faqViewModel.isLoading.collectAsState()
    val errorState = faqViewModel.error.collectAsState()

    // Only categories that have questions, ordered by their position
    val faq =
        remember(faqState.value) {
            // This runs again only when the faq value changes. Because sortedBy is stable,
            // categories with equal order keep their source order: orders [2, 1, 1] become [1, 1,
            // 2].
            faqState.value.filter { it.questions.isNotEmpty() }.sortedBy { it.order }
        }

    // Keyed on Unit, so fetch runs once per entry into composition and not on every recomposition.
    LaunchedEffect(Unit) {
        faqViewModel.fetch()
    }

    Column {
        PageHeader(
            text = "Часто задаваемые вопросы",
            padding = PageHeaderDefaultPaddings(bottom = 15.dp),
        )

        // Loading wins: while it holds, any error or existing data stays hidden.
        if (loadingState.value == true) {
            FullScreenLoadingIndicator()
        } else if (errorState.value != null) {
            PrimaryTextError(
                text = "Не удалось загрузить данные. Проверьте подключение к интернету." +
                    " Ошибка: ${errorState.value}",
                modifier =
                    Modifier
                        .fillMaxSize()
                        .wrapContentSize(),
                textAlign = TextAlign.Center,
            )
        } else {
            // Also reached when every category lacked questions and was filtered out above.
            if (faq.isEmpty()) {
                PlaceholderText(
                    text = "Нет часто задаваемых вопрсов",
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .wrapContentSize(),
                )
            } else {
                // Sections are keyed by id and titled by name, and the trailing lambda draws each
                // category's body.
                CollapsibleLazyColumn(
                    sections = faq,
                    key = FAQCategory::id,
                    header = FAQCategory::name,
                ) {
                    FAQCategoryItem(it)
                }
            }
        }
    }
}

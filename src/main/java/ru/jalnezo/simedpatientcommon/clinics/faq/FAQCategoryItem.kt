/*
 * Renders one FAQ category as a top-aligned vertical column of its questions, each drawn by
 * FAQQuestionItem, with a HorizontalDivider placed only between neighbouring questions.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

import ru.jalnezo.simedpatientcommon.clinics.faq.model.FAQCategory

@Composable
internal fun LazyItemScope.FAQCategoryItem(
    category: FAQCategory,
) {
    Column(
        verticalArrangement = Arrangement.Top
    ) {
        // An empty questions list yields an empty Column with no questions and no dividers.
        category.questions.forEachIndexed { index, question ->
            FAQQuestionItem(
                question = question,
            )
            // No divider after the last question of the category
            if (!index.isLastIndexOf(category.questions)) {
                HorizontalDivider()
            }
        }
    }
}

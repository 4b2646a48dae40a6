/*
 * Renders one clinic branch as a clickable list row. The row holds a text column with the name,
 * address, phone numbers and working hours, and an arrow image at its end. Every field passes
 * through formatField, so escaped line breaks become real ones and missing values show as a dash.
 * Tapping anywhere on the row passes the same branch object back through onClick.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel
import ru.jalnezo.simedpatientcommon.ui.LinkifyText
import ru.jalnezo.simedpatientcommon.ui.PrimaryText

// Turns escaped "\n" sequences into real line breaks; null or blank values show as "-".
fun formatField(text: String?) =
    if (!text.isNullOrBlank()) text.replace("\\n", System.getProperty("line.separator") ?: "\n") else "-"

@Composable
fun BranchListItem(branch: BranchDataModel, onClick: (BranchDataModel) -> Unit) {
    // The clickable comes before the padding, so the padded edges and the arrow also accept taps.
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier
        .fillMaxWidth()
        .clickable { onClick(branch) }
        .padding(20.dp, 10.dp, 10.dp, 10.dp)) {
        // The weight lets the column take all the width left over after the unweighted arrow image
        // is measured, which keeps the arrow at the far end.
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier
            .weight(0.9f)
            .padding(end = 10.dp)) {
            Text(
                text = formatField(branch.name), fontSize = 18.sp
            )
            Row(verticalAlignment = Alignment.Top) {
                PrimaryText(
                    text = "Адрес:",
                    modifier = Modifier.padding(end = 8.dp),
                    fontWeight = FontWeight.Bold
                )
                // The address is capped at three lines with an ellipsis, so a long address cannot
                // grow the row without limit.
                Text(
                    text = formatField(branch.address),
                    color = colorResource(id = R.color.colorBlackText),
                    fontSize = 15.sp,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Column {
                PrimaryText(
                    text = "Телефоны:",
                    modifier = Modifier.padding(bottom = 8.dp),
                    fontWeight = FontWeight.Bold
                )
                // The phone text uses its own link color, and a blank phone value shows as "-".
                LinkifyText(
                    text = formatField(branch.phone),
                    color = colorResource(id = R.color.colorBlackText),
                    linkColor = colorResource(id = R.color.colorPrimary),
                    fontSize = 15.sp
                )
            }
            Column {
                PrimaryText(
                    text = "Часы работы:",
                    fontWeight = FontWeight.Bold
                )
                PrimaryText(text = formatField(branch.working_period))
            }
        }
        // A null contentDescription makes accessibility services skip the arrow as decorative.
        Image(
            painter = painterResource(id = R.drawable.arr), contentDescription = null
        )
    }
}

/*
 * Renders the primary-coloured "Записаться к врачу" (book a doctor) button with a fixed size and
 * rounded corners, and passes the click to the caller.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R

@Composable
fun DoRecordButton(onClick: () -> Unit) {
    // The 20 dp vertical padding comes after size, so it sits inside the 82 dp height. That leaves
    // the drawn button about 42 dp tall and 270 dp wide.
    Button(
        onClick = onClick,
        modifier = Modifier
            .size(width = 270.dp, height = 82.dp)
            .padding(vertical = 20.dp),
        shape = RoundedCornerShape(dimensionResource(R.dimen.default_border_radius)),
        colors = ButtonDefaults.elevatedButtonColors(
            containerColor = colorResource(R.color.colorPrimary),
            contentColor = colorResource(R.color.colorWhite)
        ),
        content = { Text(text = "Записаться к врачу", fontSize = 18.sp) }
    )
}

/*
 * Compose spinners for loading states: a primary-coloured ring whose size the caller sets, a
 * full-screen centred variant over an optional translucent white layer, and a smaller grey ring
 * for buttons. The full-screen variant reuses LoadingIndicator at 40 dp, so the two share colour
 * and stroke width.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

@Composable
fun LoadingIndicator(
    modifier: Modifier = Modifier.size(16.dp)
) {
    CircularProgressIndicator(
        modifier = modifier,
        color = colorResource(id = R.color.colorPrimary),
        strokeWidth = 3.dp,
        trackColor = Color.Transparent,
    )
}

@Composable
fun FullScreenLoadingIndicator(
    background: Boolean = true
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .then(if (background) Modifier.background(Color.White.copy(alpha = 0.5f)) else Modifier),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        LoadingIndicator(modifier = Modifier.size(40.dp))
    }
}

@Composable
fun ButtonLoadingIndicator() {
    // Built separately rather than through LoadingIndicator, so it uses grey and a thinner stroke
    // instead of the primary colour.
    CircularProgressIndicator(
        modifier = Modifier.size(16.dp),
        color = Color.Gray,
        strokeWidth = 2.dp,
        trackColor = Color.Transparent,
    )
}

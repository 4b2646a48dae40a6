/*
 * Fills the base activity's initUI hook with a Compose MainScreen whose bonus card slot renders
 * ClientCardView with the client card drawable.
 */
package ru.jalnezo.ldc

import androidx.activity.compose.setContent
import ru.jalnezo.simedpatientcommon.start.MainIntentAndListener
import ru.jalnezo.simedpatientcommon.start.MainScreen

class MainActivity : MainIntentAndListener() {
    override fun initUI() {
        setContent {
            MainScreen(bonusCard = { model ->
                ClientCardView(model, R.drawable.client_card)
            })
        }
    }
}

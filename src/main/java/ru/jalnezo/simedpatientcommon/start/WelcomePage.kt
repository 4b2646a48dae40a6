/*
 * Shows a splash screen with a logo and a greeting, then calls onDone after two seconds. On every
 * resume it writes the current time to shared preferences. A remembered flag makes sure the delay
 * coroutine starts only once per composition, even if the screen resumes several times.
 */
package ru.jalnezo.simedpatientcommon.start

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.entities.TokenModel

@Composable
fun WelcomePage(onDone: () -> Unit) {

    val context = LocalContext.current

    // This flag lives only while the composition does. Without it, each further ON_RESUME would
    // launch another coroutine and call onDone again.
    var isTimerLaunched by remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()

    val name = remember {
        // Any exception, including the one from !! when mainUser is null, gives an empty suffix,
        // so the greeting shows no name. Because the value is remembered, it is read once per
        // composition and later changes to the user do not appear.
        try {
            ", " + ApplicationDataManager.getInstance(context).database.mainUser!!.Name
        } catch(_: Exception) {
            ""
        }
    }

    LifecycleEventEffect(event = Lifecycle.Event.ON_RESUME) {

        val pref = context
            .getSharedPreferences(TokenModel.SharedPreferencesName, Context.MODE_PRIVATE)

        with(pref.edit()) {
            // This writes epoch milliseconds and overwrites the value on every resume, not just
            // the first one.
            putLong("app_start_time", Date().time)
            apply()
        }

        if(!isTimerLaunched) {
            isTimerLaunched = true
            // The coroutine is tied to the composition, so leaving this screen within the two
            // seconds cancels it and onDone does not run.
            scope.launch {
                delay(2000)
                onDone()
            }
        }
    }

    Column(
        modifier = Modifier
            .background(Color.White)
            .padding(18.dp)
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(id = R.drawable.logo_text),
            contentDescription = null,
            modifier = Modifier
                .padding(top = 28.dp, bottom = 40.dp)
                .size(233.dp)
        )

        // For example, with the name "Anna" the text becomes "Добро пожаловать, Anna". With an
        // empty suffix it is the bare phrase.
        Text(
            text = "Добро пожаловать" + name,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}

/*
 * Renders a gray panel with a centered phone title and a small primary call button. Pressing the
 * button picks a phone number and opens the system dialer with that number. With branchPosition 0
 * the number comes from the clinic_phones string resource. Otherwise it is the phone of the branch
 * record that DBHelper reads for clinicId and branchPosition. Any exception during the lookup or
 * while starting the dialer is caught and shown as a long toast.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall

@Composable
fun ClinicCall(clinicId: Int, branchPosition: Int) {
    // The `as` cast throws at composition if the hosting context is not a ComponentActivity.
    val activity = LocalContext.current as ComponentActivity
    Column(
        Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.colorBackgroundGray))
            .padding(horizontal = 15.dp, vertical = 15.dp),
        Arrangement.spacedBy(10.dp),
        Alignment.CenterHorizontally
    ) {
        Text(text = stringResource(R.string.phone_title), color = colorResource(R.color.colorTextSecondary), textAlign = TextAlign.Center)
        PrimaryButtonSmall(stringResource(R.string.phone_call), icon = {
            Icon(painterResource(R.drawable.ic_baseline_call_24), null, tint = Color.White)
        }) {
            try {
                // Without a branch, dial the first of the clinic's phone numbers
                val phone = if (branchPosition == 0) {
                    // Only the text before the first newline is used, so "A\nB" gives "A", and a
                    // string without a newline is used whole.
                    activity.getString(R.string.clinic_phones).split("\n")[0]
                } else {
                    DBHelper(activity).ReadClinicBranch(clinicId, branchPosition).phone
                }
                // ACTION_DIAL only opens the dialer with the number filled in, and the user still
                // places the call.
                val intent = Intent(Intent.ACTION_DIAL, null)
                intent.data = Uri.fromParts("tel", phone, null)
                // startActivity throws when no installed app handles tel: URIs, and the catch
                // below handles that case.
                activity.startActivity(intent)
            } catch (ex: Exception) {
                // Click callbacks already run on the main thread, so runOnUiThread shows the toast
                // at once.
                activity.runOnUiThread {
                    Toast.makeText(activity, "Не удалось совершить вызов", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}

/*
 * Lets the user pick a patient in a bottom sheet, either as the main user or as the active user,
 * from the activity-shared UserDataViewModel. A tap on a row records the id and sets a result
 * flag. A LaunchedEffect keyed on that flag waits, hides the sheet, applies the choice and starts
 * nextFragment only for a true result, and then calls onDismiss. A patient without a barcode gets
 * a false result instead, after onShowClinicConfirmationDialog has been called with their id. The
 * add button hides the sheet before it navigates and dismisses.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import android.annotation.SuppressLint
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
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
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.UserAvatar
import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment
import ru.jalnezo.simedpatientcommon.ui.IconComposable
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.TextH3
import androidx.compose.animation.AnimatedVisibilityScope

/**
 * When preselect is true and users is non-empty, mainUser (in mainUserMode) or activeUser must be
 * non-null, because the matcher dereferences it with !!.
 */
@SuppressLint("UnrememberedMutableState")
@ExperimentalMaterial3Api
@Composable
fun SelectUserDialog(mainUserMode:Boolean = false, preselect:Boolean = false,
                     navigateToAddProfile: ()->Unit,
                     onDismiss:()->Unit,
                     onShowClinicConfirmationDialog: (Int) -> Unit,
                     nextFragment:NextFragment?=null){
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val coroutineScope = rememberCoroutineScope()

    // The cast throws unless the host is a ComponentActivity. Using the activity as the
    // ViewModelStoreOwner shares one UserDataViewModel with other screens of the same activity.
    val context = LocalContext.current as ComponentActivity
    val userData:UserDataViewModel = viewModel(context)
    val users by userData.users.collectAsState()
    val mainUser by userData.mainUser.collectAsState()
    val activeUser by userData.activeUser.collectAsState()
    // true: selection is applied, false: clinic confirmation was requested, null: nothing chosen yet
    var result:Boolean? by remember{ mutableStateOf(null) }
    // remember computes this only once. With preselect it takes the first user whose PatientId
    // matches the main or active user, or null when none matches. Later changes to users do not
    // recompute it.
    var selectedUserId:Int? by remember{ mutableStateOf(if(preselect) users.firstOrNull {
        if (mainUserMode) it.PatientId == mainUser!!.PatientId
        else it.PatientId == activeUser!!.PatientId }?.PatientId else null) }

    // The effect restarts only when result changes value, so a second tap that produces the same
    // result does not run it again.
    LaunchedEffect(result) {
        if(result == null) return@LaunchedEffect
        // The 250 ms pause leaves time for the check mark fade-in before the sheet hides.
        delay(250)
        sheetState.hide()
        // selectedUserId is read when the effect reaches this point. A false result skips all of
        // this and only dismisses.
        if(result == true) {
            if (mainUserMode)
                userData.setMainUser(selectedUserId)
            else
                userData.setActiveUser(selectedUserId)
            // This runs only after a successful selection and after the sheet has hidden.
            nextFragment?.let { it.startNextFragment() }
        }
        // Both outcomes end here, so the caller is dismissed exactly once per effect run.
        onDismiss()
    }

    // A swipe or scrim tap calls onDismiss directly, without applying any selection.
    ModalBottomSheet(
        onDismissRequest = onDismiss, sheetState = sheetState,
        containerColor = colorResource(R.color.colorWhite)
    ) {
        Column(
            Modifier
                .padding(horizontal = 15.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(dimensionResource(id = R.dimen.default_padding))
        ) {
            TextH3(if (mainUserMode) "Выберите основного пользователя" else "Выберите пациента")
            // The list is held between 250 and 300 dp high, and longer lists scroll inside it.
            LazyColumn(
                modifier = Modifier.heightIn(min = 250.dp, max = 300.dp),
                verticalArrangement = Arrangement.spacedBy(
                    dimensionResource(id = R.dimen.default_padding)
                )
            ) {
                items(users) { user ->
                    Row(
                        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth().clickable {
                            // For example, a barcode of "123" sets result to true. A null or empty
                            // barcode calls onShowClinicConfirmationDialog(patientId) first and
                            // then sets result to false.
                            selectedUserId = user.PatientId
                            // let only unwraps the nullable state, which was assigned a non-null
                            // id on the line above.
                            selectedUserId?.let { patientId ->
                                val barcode = userData.getUserBarcode(patientId)
                                if (barcode?.isNotEmpty() == true)
                                    result = true
                                else {
                                    onShowClinicConfirmationDialog(patientId)
                                    result = false
                                }
                            }
                        }) {
                        UserAvatar(user)
                        Spacer( Modifier.width(7.dp) )
                        PrimaryText( user.FIO(), Modifier.weight(0.9f) )
                        // Users whose IsAuthorized is false get an error icon after their name.
                        if(!user.IsAuthorized) {
                            Spacer( Modifier.width(7.dp))
                            Image(
                                painter = painterResource(id = R.drawable.ic_baseline_error_outline_24),
                                contentDescription = null,
                                modifier = Modifier
                                    .padding(top = 1.dp)
                                    .width(16.dp))
                        }

                        // The check mark shows only on the row whose PatientId equals
                        // selectedUserId, and it fades between rows as the selection moves.
                        AnimatedVisibility(
                            visible = selectedUserId == user.PatientId,
                            enter = fadeIn(),
                            exit = fadeOut()
                        ) {
                            Spacer( Modifier.width(7.dp))
                            IconComposable( rememberVectorPainter(image = Icons.Filled.CheckCircle), null, 20.dp )
                        }
                    }
                }
            }
            // hide suspends until the animation finishes, so navigateToAddProfile and onDismiss
            // run after the sheet is gone.
            PrimaryButton(text = "Добавить пользователя", modifier = Modifier.align(alignment = Alignment.CenterHorizontally),
                onClick = {
                    coroutineScope.launch {
                        sheetState.hide()
                        navigateToAddProfile()
                        onDismiss()
                    }
                })
            // The bottom gap is 15 dp on API levels above 29 and 40 dp on 29 and below. It comes
            // before the navigation bar inset.
            Spacer(Modifier.height(if(Build.VERSION.SDK_INT>29) 15.dp else 40.dp))
            Spacer(Modifier.navigationBarsPadding())
        }
    }
}

/**
 * The AnimatedVisibilityScope receiver lets this lambda be passed as AnimatedVisibility content.
 * It draws the check drawable with no content description.
 */
internal val selectUserDialogIcon: @Composable
                    (AnimatedVisibilityScope.() -> Unit) =
                    { Image(painterResource(R.drawable.ic_baseline_check_24), null) }

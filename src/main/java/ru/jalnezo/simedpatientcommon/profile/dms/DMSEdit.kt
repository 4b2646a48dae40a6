/*
 * Compose screen where the user enters an insurance company, policy number, start and end dates
 * and an optional photo, then sends them through DMSViewModel or deletes an existing policy.
 * DMSEdit seeds its form state from DMSViewModel.currentPolicy once and passes MutableState
 * holders down to the field and photo composables. The Save button validates those holders before
 * it calls sendDMS. The photo comes from the gallery picker or the camera (after a permission
 * check) through SelectImageSourceDialog and is kept as an ImageBitmap. While isSendingData is
 * true the form is read-only, back is intercepted and the navigation menu is locked; a later
 * Success status on the policy closes the screen, and a send error resets the sent flag and shows
 * a toast.
 */
package ru.jalnezo.simedpatientcommon.profile.dms

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.File
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.branches.DMSBannerViewModel
import ru.jalnezo.simedpatientcommon.core.AppStateViewModel
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.repository.InsuranceOrganizationsRepository
import ru.jalnezo.simedpatientcommon.profile.FormRow
import ru.jalnezo.simedpatientcommon.ui.ConfirmationDialog
import ru.jalnezo.simedpatientcommon.ui.DropdownMenu
import ru.jalnezo.simedpatientcommon.ui.Header
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.MaskVisualTransformation
import ru.jalnezo.simedpatientcommon.ui.Page
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.utils.DateUtils

// Keeps only the digits of a ddMMyyyy date, at most 8 of them
private fun dateInputFilter(text: String): String {
    // Digits are filtered before the cut, so pasted separators don't count toward the limit:
    // "12.03.2024" (10 chars) becomes "12032024", and "1203202499" also becomes "12032024".
    return if (text.length <= 8) text.filter { it.isDigit() } else text.filter { it.isDigit() }.take(8)
}

/**
 * Reduces whatever DateUtils.reformatDate returns to its digits, so a stored policy date lands in
 * the same digit-only form that DateInput's mask displays.
 */
private fun String.formatDate(): String {
    return DateUtils.reformatDate(this).filter { it.isDigit() }
}

/**
 * Each call gets a new default name because the currentTimeMillis default is evaluated per call;
 * File.createTempFile also adds its own random part to the prefix.
 */
private fun Context.createTempPictureUri(
    fileName: String = "picture_${System.currentTimeMillis()}",
    fileExtension: String = ".png"
): Uri {
    // The file lives in the app cache directory, which the system may clear, so the photo is read
    // back in the TakePicture callback.
    val tempFile = File.createTempFile(fileName, fileExtension, cacheDir)
    tempFile.createNewFile()
    // The camera app receives a content Uri rather than a file path; the authority must match a
    // FileProvider declared in the manifest, or getUriForFile throws IllegalArgumentException.
    return FileProvider.getUriForFile(applicationContext, "$packageName.fileprovider", tempFile)
}

/**
 * Date field whose caller state holds up to eight bare digits; the ##.##.#### mask is a visual
 * transformation that only draws the dots, so "12032024" shows as 12.03.2024.
 */
@Composable
internal fun DateInput(
    value: String,
    onValueChange: (String) -> Unit,
    readOnly: Boolean,
    isError: Boolean,
    modifier: Modifier = Modifier,
    imeAction: ImeAction = ImeAction.Default
) {
    TextEdit(
        value = value,
        onValueChange = { onValueChange(dateInputFilter(it)) },
        modifier = modifier,
        isError = isError,
        visualTransformation = MaskVisualTransformation("##.##.####"),
        readOnly = readOnly,
        trailingIcon = if (isError) {
            { Icon(Icons.Filled.Warning, contentDescription = null) }
        } else null,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = imeAction)
    )
}

/**
 * Each row calls onDismiss first and then its action, so the caller can clear its flag and hide
 * the sheet before the picker or the camera activity starts.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SelectImageSourceDialog(
    onDismiss: () -> Unit,
    onSelectImage: () -> Unit,
    onTakePhoto: () -> Unit
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colorResource(R.color.colorWhite)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 15.dp)
        ) {
            TextH3(
                text = "Прикрепить фотографию",
                modifier = Modifier.padding(bottom = 15.dp)
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        onDismiss()
                        onSelectImage()
                    }
                    .padding(vertical = 15.dp),
                horizontalArrangement = Arrangement.spacedBy(15.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(painterResource(R.drawable.ic_menu_gallery), contentDescription = null)
                PrimaryText("Выбрать фото")
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        onDismiss()
                        onTakePhoto()
                    }
                    .padding(vertical = 15.dp),
                horizontalArrangement = Arrangement.spacedBy(15.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(painterResource(R.drawable.ic_menu_camera), contentDescription = null)
                PrimaryText("Сделать фото")
            }
        }
        // The bottom gap depends on API level: 15.dp above SDK 29 and 40.dp on 29 and below. The
        // next spacer then adds the navigation bar inset.
        Spacer(modifier = Modifier.height(if (Build.VERSION.SDK_INT > 29) 15.dp else 40.dp))
        Spacer(modifier = Modifier.navigationBarsPadding())
    }
}

/**
 * Shown while the clinic has not yet answered a sent policy.
 */
@Composable
private fun DMSEditSentNotice() {
    Text(
        text = "Информация о полисе ДМС передана в медицинский центр.\nОжидайте ответ в течение нескольких минут...",
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * The policy photo, or a hint that one can be added. A tap opens the choice of photo source (the
 * keyboard is put away first); a chosen photo can be removed again. Both only while editable.
 */
@Composable
private fun DMSEditPhotoRow(
    isReadOnly: MutableState<Boolean>,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    selectedPolicyPhotoBitmap: MutableState<ImageBitmap?>,
    showImagePickModal: MutableState<Boolean>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !isReadOnly.value) {
                keyboardController?.hide()
                focusManager.clearFocus()
                showImagePickModal.value = true
            },
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Read once, so the image, the hint and the delete button all follow the same value in
        // this composition.
        val bitmap = selectedPolicyPhotoBitmap.value
        bitmap?.let {
            Image(
                it,
                contentDescription = null,
                modifier = Modifier.fillMaxWidth(0.5f),
                contentScale = ContentScale.Fit
            )
        } ?: Text(
            text = "Вы можете добавить фото полиса ДМС (необязательно)",
            color = colorResource(R.color.placeholderText)
        )
        // Delete appears only for an existing photo on an editable form; the row's own click is
        // disabled under the same read-only flag.
        if (bitmap != null && !isReadOnly.value) {
            // Clearing the photo brings the hint back. On Save it also makes the policy number
            // required again.
            IconButton(onClick = { selectedPolicyPhotoBitmap.value = null }) {
                Icon(
                    Icons.Default.Delete,
                    contentDescription = null,
                    tint = colorResource(R.color.colorPrimary)
                )
            }
        }
    }
}

/**
 * Hosts the whole form. navigateBack is called after a successful delete, or once a policy sent
 * from here reaches ActionStatus.Success.
 */
@Composable
fun DMSEdit(
    navigateBack: () -> Unit
) {
    // The cast throws if the host is not a ComponentActivity. The activity serves as the ViewModel
    // store owner and provides runOnUiThread.
    val context = LocalContext.current as ComponentActivity
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val insuranceOrganizationsProvider = remember { InsuranceOrganizationsRepository.getInstance(context) }

    // All four view models are scoped to the activity, so other screens of the same activity get
    // these instances, and their state outlives this screen.
    val dmsViewModel = viewModel<DMSViewModel>(viewModelStoreOwner = context)
    val userDataViewModel = viewModel<UserDataViewModel>(viewModelStoreOwner = context)
    val dmsBannerViewModel = viewModel<DMSBannerViewModel>(viewModelStoreOwner = context)
    val appStateViewModel = viewModel<AppStateViewModel>(viewModelStoreOwner = context)

    val currentPolicy = dmsViewModel.currentPolicy.collectAsState()
    val currentUser = userDataViewModel.currentUser.collectAsState()

    // Fields are seeded from the policy only on first composition. remember has no key here, so a
    // later currentPolicy emission does not overwrite what the user typed.
    val selectedCompany = remember { mutableStateOf(currentPolicy.value?.company) }
    val policyNumber = remember { mutableStateOf(currentPolicy.value?.number ?: "") }
    val startDate = remember { mutableStateOf(currentPolicy.value?.dateStart?.formatDate() ?: "") }
    val expDate = remember { mutableStateOf(currentPolicy.value?.dateEnd?.formatDate() ?: "") }
    // The Save handler sets these error flags. The company flag is also cleared when a company is
    // chosen in the dropdown.
    val selectedCompanyError = remember { mutableStateOf(false) }
    val policyNumberError = remember { mutableStateOf(false) }
    val startDateError = remember { mutableStateOf(false) }
    val expDateError = remember { mutableStateOf(false) }

    val showImagePickModal = remember { mutableStateOf(false) }
    // The photo is held only in memory; plain remember means it is lost if the activity is
    // recreated.
    val selectedPolicyPhotoBitmap = remember { mutableStateOf<ImageBitmap?>(null) }
    // The Uri is saveable so it survives activity recreation while the camera app is in front; the
    // TakePicture callback reads it to load the photo.
    val tempPhotoUri = rememberSaveable { mutableStateOf(Uri.EMPTY) }

    val isSending = dmsViewModel.isSendingData.collectAsState()
    val dmsActionResult = dmsViewModel.sendDataError.collectAsState()
    // Only the Save handler sets this to true, after it calls sendDMS. It gates the banner refresh
    // and the automatic navigateBack, and a send error resets it.
    val dataSent = remember { mutableStateOf(false) }
    // Chosen once, from whether a policy existed at first composition; the title does not change
    // if a policy appears later.
    val pageTitle = remember {
        if (currentPolicy.value == null)
            "Добавление полиса ДМС"
        else
            "Полис ДМС"
    }
    // Rebuilt whenever the policy or the sending flag changes: a policy with any status, or a send
    // in progress, locks the form. Example: a new policy (status null) that is not sending is
    // editable; after Save, isSending turns true and the form becomes read-only.
    val isReadOnly = remember(currentPolicy.value, isSending.value) { mutableStateOf(currentPolicy.value?.status != null || isSending.value) }
    val showDeleteDMSDialog = remember { mutableStateOf(false) }

    // A cancelled picker gives a null Uri and leaves any earlier photo in place.
    val pickImageFromGallery = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        uri?.let { selectedPolicyPhotoBitmap.value = context.getBitmapFromUri(it) }
    }
    val takePhoto = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture(),
    ) { success: Boolean ->
        if (success) {
            selectedPolicyPhotoBitmap.value = context.getBitmapFromUri(tempPhotoUri.value)
        }
    }
    // Each attempt gets a new temp file. The Uri is stored before launch because the result
    // callback receives only a success flag.
    val takePicture = remember {
        {
            tempPhotoUri.value = context.createTempPictureUri()
            takePhoto.launch(tempPhotoUri.value)
        }
    }
    // If the user denies the permission, nothing happens, and the sheet has already been
    // dismissed.
    val requestCameraPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                takePicture()
            }
        }

    // Enabled only while sending: back is swallowed and a toast asks the user to wait. When not
    // sending, back goes to the normal handler.
    BackHandler(
        enabled = isSending.value
    ) {
        context.runOnUiThread {
            Toast.makeText(context, "Дождитесь отправки полиса", Toast.LENGTH_LONG).show()
        }
    }

    // Keyed on Unit, so the company list is fetched once each time the screen enters composition.
    LaunchedEffect(Unit) {
        insuranceOrganizationsProvider.fetch()
    }

    // Runs on every change of isSending, including the first composition. It acts only when a send
    // started here has finished and the main user is active, and then refreshes the banner for the
    // current user.
    LaunchedEffect(isSending.value) {
        if (dataSent.value && !isSending.value && userDataViewModel.isMainUserActive()) {
            currentUser.value?.let { user -> dmsBannerViewModel.updateBannerVisibility(user) }
        }
    }

    // Locks the navigation menu for the length of a send. When isSending flips back to false, the
    // previous effect's onDispose unlocks the menu and the new effect does nothing; leaving the
    // screen also unlocks it.
    DisposableEffect(isSending.value) {
        if (isSending.value) {
            appStateViewModel.lockNavMenu(true, "Дождитесь отправки полиса")
        }
        onDispose {
            appStateViewModel.lockNavMenu(false, null)
        }
    }

    // A non-null send error shows a toast and clears dataSent, so a later policy update can't
    // trigger navigateBack or the banner refresh for the failed attempt. The effect is keyed on
    // the value, so an equal error arriving twice in a row does not show the toast again.
    LaunchedEffect(dmsActionResult.value) {
        if (dmsActionResult.value != null) {
            dataSent.value = false
            context.runOnUiThread {
                Toast.makeText(
                    context,
                    "Не удалось отправить данные. Повторите попытку позднее.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    // Closes the screen only for a policy this screen sent that came back as Success. Opening an
    // already successful policy does not navigate away, because dataSent starts false.
    LaunchedEffect(currentPolicy.value) {
        if (dataSent.value && currentPolicy.value?.status == ActionStatus.Success) {
            navigateBack()
        }
    }

    // The sheet calls onDismiss before either action, so this flag is false again by the time the
    // picker or the camera opens.
    if (showImagePickModal.value) {
        SelectImageSourceDialog(
            onDismiss = { showImagePickModal.value = false },
            onSelectImage = {
                pickImageFromGallery.launch(
                    PickVisualMediaRequest(
                        ActivityResultContracts.PickVisualMedia.ImageOnly
                    )
                )
            },
            onTakePhoto = {
                if (ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED
                )
                    takePicture()
                else
                    requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        )
    }

    // Hides the dialog first, then acts on the Boolean that deleteDMS returns: false shows a toast
    // and keeps the screen, true goes back. With no current user, the patient id falls back to 0.
    if (showDeleteDMSDialog.value) {
        ConfirmationDialog(
            title = "Удаление полиса ДМС",
            message = "Вы действительно хотите удалить полис ДМС?",
            onAccept = {
                showDeleteDMSDialog.value = false
                val patientId = currentUser.value?.PatientId ?: 0
                if (!dmsViewModel.deleteDMS(patientId, currentPolicy.value?.actionGuid))
                    context.runOnUiThread {
                        Toast.makeText(
                            context,
                            "Не удалось удалить полис",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                else
                    navigateBack()
            },
            onDismiss = {
                showDeleteDMSDialog.value = false
            }
        )
    }

    Page {
        // DMSEditHeader gets the showDeleteDMSDialog holder; setting it to true is what opens the
        // confirmation dialog above.
        Header {
            DMSEditHeader(
                this,
                headerText = pageTitle,
                currentPolicy = currentPolicy,
                showDeleteDMSDialog = showDeleteDMSDialog
            )
        }

        Column(
            verticalArrangement = Arrangement.spacedBy(7.dp),
            modifier = Modifier.padding(top = 10.dp)
        ) {
            // The notice and the error text are independent, so both show if a Sent policy also
            // carries an error.
            AnimatedVisibility(
                currentPolicy.value?.status == ActionStatus.Sent
            ) {
                DMSEditSentNotice()
            }
            AnimatedVisibility(
                currentPolicy.value?.error != null || currentPolicy.value?.status == ActionStatus.InternalError
            ) {
                DMSEditErrorText(this, currentPolicy)
            }

            // Combines the conditions of the two blocks above, so the divider appears whenever at
            // least one of them is visible.
            if (currentPolicy.value?.status == ActionStatus.Sent || currentPolicy.value?.error != null || currentPolicy.value?.status == ActionStatus.InternalError) {
                HorizontalDivider()
                Spacer(modifier = Modifier.height(7.dp))
            }
        }

        // A Box, so the loading indicator at its end is drawn over the form rather than below it.
        Box {
            Column(
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                Column {
                    TextH3(
                        text = "Страховая компания"
                    )

                    // Items, error and loading state come from the repository flows; the fetch()
                    // call at screen start is the only place here that asks for them to load.
                    DropdownMenu(
                        itemsFlow = insuranceOrganizationsProvider.companies,
                        errorFlow = insuranceOrganizationsProvider.error,
                        isLoadingFlow = insuranceOrganizationsProvider.isLoading,
                        value = selectedCompany.value?.name,
                        getName = { it.name },
                        onSelect = { value ->
                            selectedCompany.value = value
                            selectedCompanyError.value = false
                        },
                        modifier = Modifier
                            .padding(top = 7.dp)
                            .height(32.dp),
                        placeholder = "Выберите страховую компанию",
                        isError = selectedCompanyError.value,
                        enabled = !isReadOnly.value,
                        emptyText = "Нет доступных страховых компаний",
                        errorText = "Не удалось загрузить список компаний",
                        disabledBackgroundColor = Color.LightGray,
                        borderless = true
                    )
                }

                FormRow {
                    DMSEditNumberField(
                        this,
                        number = policyNumber,
                        readOnly = isReadOnly,
                        numberInvalid = policyNumberError
                    )
                }

                FormRow {
                    DMSEditStartDateField(this, startDate, startDateError, isReadOnly)
                }

                FormRow {
                    DMSEditEndDateField(this, expDate, expDateError, isReadOnly)
                }
                // The photo row shows only for a policy with no status, that is, one not yet sent;
                // once any status is set it is hidden.
                AnimatedVisibility(
                    currentPolicy.value?.status == null
                ) {
                    DMSEditPhotoRow(
                        isReadOnly = isReadOnly,
                        keyboardController = keyboardController,
                        focusManager = focusManager,
                        selectedPolicyPhotoBitmap = selectedPolicyPhotoBitmap,
                        showImagePickModal = showImagePickModal
                    )
                }

                // Takes the remaining height, so the Save button sits at the bottom of the column.
                Spacer(modifier = Modifier.weight(1f))

                // Save validates every field before sending. The company is required, and the
                // number is required only when no photo is attached. Each date is optional, and a
                // non-blank date counts as wrong when DateUtils.validateDate returns null.
                PrimaryButton(
                    text = "Сохранить",
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    isLoading = isSending.value,
                    enabled = !isReadOnly.value,
                    onClick = {
                        keyboardController?.hide()
                        focusManager.clearFocus(true)
                        selectedCompanyError.value = selectedCompany.value == null
                        policyNumberError.value =
                            selectedPolicyPhotoBitmap.value == null && policyNumber.value.isBlank()
                        val startDateParsed =
                            if (startDate.value.isNotBlank()) {
                                // sendDMS receives the value validateDate returns, not the typed
                                // digits. A blank field skips the check and sends null.
                                DateUtils.validateDate(startDate.value, "yyyy-MM-dd", false).also {
                                    startDateError.value = it == null
                                }
                            } else null
                        val endDate =
                            if (expDate.value.isNotBlank()) {
                                DateUtils.validateDate(expDate.value, "yyyy-MM-dd", true).also {
                                    expDateError.value = it == null
                                }
                            } else null

                        if (selectedCompanyError.value || policyNumberError.value || startDateError.value || expDateError.value)
                            context.runOnUiThread {
                                // One toast covers all failed checks; the individual flags mark
                                // which fields are highlighted.
                                Toast.makeText(
                                    context,
                                    "Проверьте корректность введенных данных",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        else {
                            // With no current user, Save does nothing and dataSent stays false.
                            // The !! on the company holds because a null company sets
                            // selectedCompanyError, which sends control to the toast branch
                            // instead.
                            currentUser.value?.let { user ->
                                dmsViewModel.sendDMS(
                                    user = user,
                                    company = selectedCompany.value!!,
                                    number = policyNumber.value,
                                    startDate = startDateParsed,
                                    endDate = endDate,
                                    image = selectedPolicyPhotoBitmap.value
                                )

                                // Set after sendDMS returns; the isSending, error and policy
                                // effects above read it to decide what happens next.
                                dataSent.value = true
                            }
                        }
                    }
                )
            }
            // A Sent policy is waiting for the clinic's answer, so a full-screen loader covers the
            // form until its status changes.
            if (currentPolicy.value?.status == ActionStatus.Sent) {
                FullScreenLoadingIndicator()
            }
        }
    }
}

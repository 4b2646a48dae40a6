/*
 * Runs the app's startup screen, which shows a splash inside a NavHost while several launched
 * effects work in parallel. One effect fetches clinics, starts the authorization checker service
 * and loads settings. Another is a three-second splash timer, and others watch the clinic data and
 * repository errors. Once clinics are non-empty and setup has finished, the account check runs
 * once, guarded by isStarted. That check leads to the first necessary screen, the password page,
 * or a wipe of local data. An error before any clinics arrive opens an error page whose retry
 * reruns the check.
 */
package ru.jalnezo.simedpatientcommon.start

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationCheckerService
import ru.jalnezo.simedpatientcommon.authorization.accountManager.PasswordPage
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.helpers.ServiceHelper
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository

// Navigates to the route, clearing the back stack down to the graph's start destination
private fun <T : Any> NavController.navigateTopLevel(route: T) {
    // popUpTo is not inclusive, so the start destination stays under the new route, and
    // launchSingleTop stops a second copy when the route is already on top.
    navigate(route) {
        popUpTo(this@navigateTopLevel.graph.findStartDestination().id)
        launchSingleTop = true
    }
}

@Composable
fun AppStartPage(
    showWelcome: Boolean,
    onShowMainActivity: () -> Unit,
    onHideSplashScreen: () -> Unit,
    showFirstNecessaryFragment: () -> Unit,
) {
    // The cast throws unless the page is hosted in a ComponentActivity, which runOnUiThread,
    // finishAffinity and the activity-scoped view model rely on.
    val context = LocalContext.current as ComponentActivity
    val coroutineScope = rememberCoroutineScope()
    // Passing the activity as owner scopes the model to the activity, so the phone set below is
    // shared with anything else that gets the model from the same activity.
    val phoneConfirmationModel: PhoneConfirmationModel =
        viewModel(context)
    val clinicRepository: ClinicRepository = remember { ClinicRepository.getInstance(context) }
    val applicationDatabase: DBHelper =
        remember { ApplicationDataManager.getInstance(context).database }
    val clinics by clinicRepository.clinics.collectAsState()
    val clinicsIsLoading by clinicRepository.isLoading.collectAsState()
    val error by clinicRepository.error.collectAsState()
    // Startup needs both initCompleted and clinicsLoaded to be true, and isStarted stops the
    // account check from starting a second time through the effect.
    var initCompleted by remember { mutableStateOf(false) }
    var clinicsLoaded by remember { mutableStateOf(false) }
    var splashTimedOut by remember { mutableStateOf(false) }
    var isStarted by remember { mutableStateOf(false) }
    val navController = rememberNavController()
    // Validates a stored account, or resets local data when there is none
    val startBusinessLogic = remember {
        {
            val authorizationManager =
                ApplicationDataManager.getInstance(context).authManager
            if (authorizationManager.hasUser) {
                coroutineScope.launch {
                    // When the token fails, a stored phone sends the user to the password page,
                    // and a missing phone wipes local data. Both cases then show the long toast.
                    if (!authorizationManager.checkToken()) {
                        if (authorizationManager.phone != null) {
                            authorizationManager.phone?.let { phoneConfirmationModel.setPhone(it) }
                            navController.navigate(PasswordRoute)
                        } else {
                            ApplicationDataManager.getInstance(context).remove(context)
                            showFirstNecessaryFragment()
                        }
                        context.runOnUiThread {
                            Toast.makeText(context, "Не удалось войти в аккаунт", Toast.LENGTH_LONG)
                                .show()
                        }
                    } else showFirstNecessaryFragment()
                    // In the stored-user branch, the splash is hidden only after the token check
                    // finishes.
                    onHideSplashScreen()
                }
            } else {
                // With no user but a leftover main user row in the database, local data is removed
                // so startup goes on from a clean state.
                if (applicationDatabase.mainUser != null) ApplicationDataManager.getInstance(context)
                    .remove(context)
                showFirstNecessaryFragment()
                onHideSplashScreen()
            }
        }
    }

    // The steps run in order, and initCompleted is set only after all three return, so a throw in
    // any of them keeps the account check from starting.
    LaunchedEffect(Unit) {
        clinicRepository.fetch()
        ServiceHelper.StartService(context, AuthorizationCheckerService::class.java, null)
        SettingsManager.loadSettingsAndSaveInDb(context)
        initCompleted = true
    }

    // This timer runs apart from loading: after 3000 ms it hides the splash and shows the logo,
    // even if nothing else has finished.
    LaunchedEffect(Unit) {
        delay(3000L)
        splashTimedOut = true
        onHideSplashScreen()
    }

    // An empty list never sets the flag, and once set the flag is never cleared.
    LaunchedEffect(clinics) {
        if (clinics.isNotEmpty()) clinicsLoaded = true
    }

    // An error counts only before clinics load. Once clinicsLoaded is true, later errors are
    // ignored here.
    LaunchedEffect(error, clinicsLoaded) {
        if (!clinicsLoaded && error != null) {
            onHideSplashScreen()
            navController.navigateTopLevel(AppStartErrorRoute)
        }
    }

    // The effect reruns when either key changes, but isStarted lets startBusinessLogic start only
    // once through this path.
    LaunchedEffect(clinicsLoaded, initCompleted) {
        if (clinicsLoaded && initCompleted && !isStarted) {
            isStarted = true
            startBusinessLogic()
        }
    }

    // When showWelcome is true, this replaces whatever route is current with the welcome page.
    LaunchedEffect(showWelcome) {
        if (showWelcome) navController.navigateTopLevel(WelcomeRoute)
    }

    // New screens slide in from the right edge because the offset equals the full width. Popped
    // screens slide back out to the right.
    NavHost(
        navController = navController,
        startDestination = AppStartRoute,
        enterTransition = { slideInHorizontally(initialOffsetX = { it }) },
        exitTransition = { slideOutHorizontally() },
        popEnterTransition = { slideInHorizontally() },
        popExitTransition = { slideOutHorizontally(targetOffsetX = { it }) },
    ) {
        composable<AppStartRoute> {
            Box(
                modifier = Modifier
                    .background(Color.White)
                    .padding(15.dp)
                    .fillMaxSize()
            ) {
                // Until the timer fires, the start route is a plain white box.
                if (splashTimedOut) {
                    Image(
                        modifier = Modifier
                            .size(172.dp)
                            .align(Alignment.Center),
                        painter = painterResource(R.drawable.logo_alpha),
                        contentDescription = null,
                    )
                    Row(
                        modifier = Modifier.align(Alignment.BottomCenter),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(10.dp),
                            color = colorResource(id = R.color.colorTextThird),
                            strokeWidth = 1.dp,
                            trackColor = Color.Transparent
                        )
                        // The label shows the data-loading message while the repository reports
                        // loading, and the sign-in message otherwise.
                        Text(
                            text = if (clinicsIsLoading) "Идет загрузка данных ..." else "Производится вход в систему ...",
                            color = colorResource(id = R.color.colorTextThird)
                        )
                    }
                }
            }
        }
        composable<AppStartErrorRoute> {
            // Retry calls the account check directly, without waiting for clinics or setup and
            // without the isStarted guard.
            AppInitFailedPage(
                remember { { startBusinessLogic() } }
            )
        }
        composable<WelcomeRoute> {
            WelcomePage(onDone = onShowMainActivity)
        }
        composable<PasswordRoute> {
            PasswordPage(
                onSuccess = { credentials ->
                    val token = credentials["token"] as String
                    val password = credentials["password"] as String
                    val phone = credentials["phone"] as String
                    val authorizationManager = ApplicationDataManager.getInstance(context).authManager
                    authorizationManager.updateAccount(phone, password, token)
                    showFirstNecessaryFragment()
                },
                onNavigateBack = { context.finishAffinity() },
                onLogout = {
                    ApplicationDataManager.getInstance(context).remove(context)
                    showFirstNecessaryFragment()
                },
            )
        }
    }
}

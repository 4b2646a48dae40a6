/*
 * Hosts the registration flow in a Compose view. RegistrationSequence receives a callback that
 * opens PIN creation and a completion block. The completion block starts the application's main
 * activity as a fresh task and closes this screen.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ComposeView
import ru.jalnezo.simedpatientcommon.CustomPinActivity
import ru.jalnezo.simedpatientcommon.SimedApplication

class PhoneLoginActivity : AppCompatActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        ComposeView(this).apply {
            setContent {
                RegistrationSequence(::openPinCreation) {
                    val context = this.context

                    val intent = Intent(context, (this@PhoneLoginActivity.application as SimedApplication).mainActivityClass)
                    // Extras this activity was started with, such as those set by
                    // AccountAuthenticator.addAccount, are copied onto the main-activity intent.
                    val args = this@PhoneLoginActivity.intent.extras
                    if (args != null) intent.putExtras(args)
                    // CLEAR_TASK combined with NEW_TASK removes the current task's activities, so
                    // back navigation does not return to the login flow.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                    this@PhoneLoginActivity.startActivity(intent)
                    this@PhoneLoginActivity.finish()
                }
            }
            setContentView(this)
        }

    }

    private fun openPinCreation() {
        val intent = Intent(this, CustomPinActivity::class.java)
        intent.putExtra("type", 0)
        startActivityForResult(intent, 11)
    }

    companion object
    {
        // Of these keys, AccountAuthenticator.addAccount puts ARG_AUTH_TOKEN_TYPE and
        // ARG_IS_ADDING_NEW_ACCOUNT as extras.
        const val PARAM_USER_PASSWORD = "password"

        const val ARG_ACCOUNT_TYPE = "accountType"
        const val ARG_AUTH_TOKEN_TYPE = "authTokenType"
        const val ARG_IS_ADDING_NEW_ACCOUNT = "isAddingNewAccount"

        const val USERNAME_KEY = "username"
        const val TOKEN_KEY = "token"
        const val PHONE_KEY = "phone"
        const val PASSWORD_KEY = "password"
    }
}

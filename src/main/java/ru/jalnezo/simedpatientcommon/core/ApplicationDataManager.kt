/*
 * Keeps one shared instance that owns the local database helper, the documents folder path, the
 * account utilities and a token authenticator built on them. getInstance creates it on first use
 * under a lock and runs init, which fills these fields and then starts a background refresh of the
 * repositories. remove wipes the user's local state: it rebuilds the tables empty, resets the
 * actions service, and deletes the cache, the account and the docs folder. getAuthToken reads the
 * token without creating the instance.
 */
package ru.jalnezo.simedpatientcommon.core

import android.content.Context

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountUtils
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.api.TokenAuthenticator
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.core.repository.DoctorRepository
import ru.jalnezo.simedpatientcommon.core.repository.InsuranceOrganizationsRepository
import ru.jalnezo.simedpatientcommon.core.repository.ServiceRepository
import ru.jalnezo.simedpatientcommon.core.repository.WorkerRepository

class ApplicationDataManager private constructor() {
    lateinit var database: DBHelper
        private set
    // Also called in getter form from Kotlin
    @JvmName("databaseValue") fun getDatabase() = database
    lateinit var filesDir: String
        private set
    lateinit var authManager: AccountUtils
        private set
    lateinit var tokenAuthenticator: TokenAuthenticator
        private set

    /**
     * Calls on the same instance run one at a time, so two wipes cannot interleave their table
     * drops and re-creates.
     */
    @Synchronized
    fun remove(context: Context) {
        database.onDrop()
        // The tables are created again right after being dropped, so the database stays usable but
        // empty.
        database.onCreate(database.getReadableDatabase())
        ActionsService.getInstance().reset()

        val cacheDir = context.cacheDir
        cacheDir.deleteRecursively()

        authManager.removeAccount()

        val documentsDir = File(context.filesDir, "docs")
        if (documentsDir.exists()) {
            documentsDir.deleteRecursively()
        }
    }

    fun updateRepositories(context: Context) {
        // Returns at once; the work runs on a new IO scope that is not tied to any lifecycle and
        // is not cancelled here.
        CoroutineScope(Dispatchers.IO).launch {
            ActionsService.init(context)

            // The branch id read here is used only for the worker fetch below.
            val clinicId = DataPathDefault.branchIdLoadFromXml(context)

            ClinicRepository.getInstance(context).fetch()
            InsuranceOrganizationsRepository.getInstance(context).fetch()

            WorkerRepository(context).fetch(clinicId)
            ServiceRepository(context).fetch()
            DoctorRepository(context).fetch()
        }
    }

    /**
     * Order matters: tokenAuthenticator needs authManager to be set, and the refresh starts only
     * after every field is assigned.
     */
    private fun init(context: Context) {
        database = DBHelper(context)
        filesDir = context.filesDir.toString() + "/docs/"
        authManager = AccountUtils(context)
        tokenAuthenticator = TokenAuthenticator(authManager)
        updateRepositories(context)
    }

    companion object {
        const val TAG = "ApplicationDataManager"
        @Volatile private var instance: ApplicationDataManager? = null
        fun getInstance(context: Context): ApplicationDataManager {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        val manager = ApplicationDataManager()
                        manager.init(context)
                        // The volatile instance is published only after init returns, so a thread
                        // that sees it non-null also sees the lateinit fields set.
                        instance = manager
                    }
                }
            }
            return instance!!
        }

        fun getAuthToken(): String {
            // Returns an empty string when no instance exists yet or there is no token; it never
            // creates the manager.
            return instance?.authManager?.token ?: ""
        }
    }
}

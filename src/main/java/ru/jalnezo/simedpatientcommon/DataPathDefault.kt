/*
 * Resolves the work mode, clinic id, branch id and server URL from string resources, and caches
 * each one. getIsDebug reads the mode once (1 work, 2 test, 3 auto), and the mode decides
 * everything else: work mode parses the ids from resources and uses server_url, while test and
 * auto use clinic 1, branch 0 and server_url_for_test. Values stay cached for the life of the
 * process.
 */
package ru.jalnezo.simedpatientcommon

import android.content.Context

object DataPathDefault {
    /**
     * A value of -1 (or an empty string for the URL) means the field is not loaded yet; the first
     * call to its getter fills it.
     */
    private var clinicId = -1
    private var branchId = -1
    private var serverUrl: String = ""
    private var isDebug = -1
    const val WORK = 1
    const val TEST = 2
    const val AUTO = 3

    @JvmStatic
    fun getIsDebug(context: Context): Int {
        // toInt throws NumberFormatException if work_mode is not an integer, and the field then
        // stays -1.
        if (isDebug == -1) {
            isDebug = context.resources.getString(R.string.work_mode)
                .toInt()
        }

        return isDebug
    }

    // Work mode reads the clinic id from resources, test modes use a fixed id
    private fun readIsDebug(context: Context, resourcesString: Int): Int {

        return when (getIsDebug(context)) {
            WORK -> {
                context.resources.getString(resourcesString)
                    .toInt()
            }
            TEST, AUTO -> {
                1
            }
            else -> {
                // Any mode other than 1, 2 or 3, for example 0, throws here before an id is
                // cached.
                throw RuntimeException("Work mode not found ${getIsDebug(context)}")
            }
        }
    }

    // Work mode reads the branch id from resources, test modes use a fixed id
    private fun readBranchIsDebug(context: Context, resourcesString: Int): Int {
        return when (getIsDebug(context)) {
            WORK -> {
                context.resources.getString(resourcesString).toInt()
            }
            TEST, AUTO -> {
                0
            }
            else -> {
                throw RuntimeException("Work mode not found ${getIsDebug(context)}")
            }
        }
    }

    @JvmStatic
    fun clinicIdLoadFromXml(context: Context): Int {
        if (clinicId == -1) {
            clinicId = readIsDebug(context, R.string.clinic_identificator)
        }

        return clinicId
    }

    @JvmStatic
    fun branchIdLoadFromXml(context: Context): Int {
        if (branchId == -1) {
            branchId = readBranchIsDebug(context, R.string.branch_identificator)
        }
        return branchId
    }

    @JvmStatic
    fun getServerUrl(context: Context): String {
        // A mode outside the three constants assigns nothing, so the method returns an empty
        // string and repeats the lookup on the next call.
        if (serverUrl == "") {
            when (getIsDebug(context)) {
                WORK -> {
                    serverUrl = context.getString(R.string.server_url)
                }
                TEST -> {
                    serverUrl = context.getString(R.string.server_url_for_test)
                }
                AUTO -> {
                    serverUrl = context.getString(R.string.server_url_for_test)
                }
            }
        }
        return serverUrl
    }
}

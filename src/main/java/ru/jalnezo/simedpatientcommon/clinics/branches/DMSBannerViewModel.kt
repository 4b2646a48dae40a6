/*
 * Decides whether the DMS banner should be visible for a user and exposes the answer as a
 * StateFlow. Visibility stays false when the UseDMSPolicies setting is off or the banner was
 * hidden. Otherwise local policies in db are checked first, and the server is asked only when
 * there are none. hideBanner clears visibility and can also make the hiding permanent.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import android.app.Application
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.api.requests.GetDMSPoliciesRequest
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

class DMSBannerViewModel(application: Application) : BaseViewModel(application) {
    /**
     * Read once at construction, so a later global hide reaches this instance only through
     * hideBanner.
     */
    private var isBannerHidden = isDMSBannerGloballyHidden(application)
    private val useDMSPolicies = SettingsManager.getBooleanOption(application, SettingType.UseDMSPolicies)

    private val _showBanner = MutableStateFlow(false)
    val showBanner: StateFlow<Boolean> = _showBanner.asStateFlow()

    fun updateBannerVisibility(user: UserDataModel) {
        if (!useDMSPolicies || isBannerHidden) {
            _showBanner.value = false
        } else {
            val policies = db.getDMSPolicies(user.PatientId)
            if (policies.isNotEmpty()) {
                _showBanner.value = false
            } else {
                // No local policies: show the banner only if the server has none either
                scope.launch {
                    // Any exception from the request yields false, so a failed lookup never shows
                    // the banner.
                    _showBanner.value = try {
                        val request = GetDMSPoliciesRequest(medorgId, getUserBarcode(user.PatientId), getMainUserPhone())
                        val response = service.getUserDMSPolicies(request)
                        response.dmsPolicies.isEmpty()
                    } catch (ex: Exception) {
                        false
                    }
                }
            }
        }
    }

    /**
     * Without global, the hide lasts only as long as this view model instance.
     */
    fun hideBanner(global: Boolean) {
        if (global) {
            setDMSBannerGloballyHidden(getApplication<Application>())
        }
        isBannerHidden = true
        _showBanner.value = false
    }
}

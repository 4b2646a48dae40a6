/*
 * Lists the top-level navigation destinations in a fixed declaration order. Each entry pairs an
 * icon drawable, a title string and the route class that names its navigation target. The enum
 * only holds these values and has no behaviour of its own.
 */
package ru.jalnezo.simedpatientcommon.navigation

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import kotlin.reflect.KClass

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.branches.BranchesRoute
import ru.jalnezo.simedpatientcommon.clinics.clientCard.BarcodeRoute
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.WorkersRoute
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRRoute
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordsRoute
import ru.jalnezo.simedpatientcommon.clinics.faq.ProblemsRoute
import ru.jalnezo.simedpatientcommon.clinics.service.ServicesRoute
import ru.jalnezo.simedpatientcommon.notifications.ui.NotificationsRoute
import ru.jalnezo.simedpatientcommon.profile.ProfileRoute

enum class TopLevelDestination(
    @param:DrawableRes
    val iconId: Int,
    @param:StringRes
    val titleId: Int,
    val route: KClass<*>
) {
    BRANCHES(
        R.drawable.ic_clinic,
        R.string.nav_branches,
        BranchesRoute::class
    ),
    WORKERS(
        R.drawable.ic_workers,
        R.string.nav_workers,
        WorkersRoute::class
    ),
    SERVICES(
        R.drawable.ic_service,
        R.string.nav_services,
        ServicesRoute::class
    ),
    BARCODE(
        R.drawable.ic_card,
        R.string.nav_card,
        BarcodeRoute::class
    ),
    RECEPTIONS(
        R.drawable.ic_calendar,
        R.string.nav_receptions,
        ReceptionRecordsRoute::class
    ),
    EMR(
        R.drawable.ic_emr,
        R.string.nav_emr,
        EMRRoute::class
    ),
    PROFILE(
        R.drawable.ic_user,
        R.string.nav_profile,
        ProfileRoute::class
    ),
    NOTIFICATIONS(
        // framework drawable resource id
        17301623,
        R.string.nav_notifications,
        NotificationsRoute::class
    ),
    FAQ(
        R.drawable.ic_question,
        R.string.nav_faq,
        ProblemsRoute::class
    )
}

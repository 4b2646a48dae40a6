/*
 * Enumerates identity document kinds, each pairing a numeric code with a string resource id for
 * its label. Two lookups find a constant by its code, and a fixed list gives the display order.
 * Constants are declared in ascending code order, which the lookups do not rely on.
 */
package ru.jalnezo.simedpatientcommon.core.constants

import ru.jalnezo.simedpatientcommon.R

enum class IdentityDocumentType(val num : Int, val textId: Int) {
    BirthCertificate(3, R.string.id_birth_crt),
    OfficerID(4, R.string.id_officer_id),
    MinMorFlotPassport(6, R.string.id_minmorflot),
    ForeignPassport(10, R.string.id_foreign_passport),
    ResidentCardRF(12, R.string.id_resident_card),
    RefugeID(13, R.string.id_refuge_id),
    TemporaryIdentityCardRF(14, R.string.id_temporary_id),
    TemporaryResidencePermitRF(15, R.string.id_temporary_residence),
    CertificateGrantingTemporaryAsylum(18, R.string.id_temporary_asylum),
    PassportRF(21, R.string.id_passport),
    InternationalPassportRF(22, R.string.id_international_passport),
    ForeignBirthCertificate(23, R.string.id_foreign_birth_crt),
    MilitaryID(24, R.string.id_military_id),
    SailorPassport(26, R.string.id_sailor_passport),
    ReserveOfficerID(27, R.string.id_reserve_officer_id),
    ForeignResidentCard(62, R.string.id_foreign_resident_card);

    companion object {
        /**
         * Lists all sixteen constants in display order, which differs from the ascending code
         * order of the declarations.
         */
        val sortedOptions = listOf(
            PassportRF, InternationalPassportRF,
            BirthCertificate,
            ForeignPassport, ForeignBirthCertificate, ForeignResidentCard,
            CertificateGrantingTemporaryAsylum,
            TemporaryResidencePermitRF, TemporaryIdentityCardRF, RefugeID, ResidentCardRF,
            OfficerID, ReserveOfficerID, MilitaryID, SailorPassport,
            MinMorFlotPassport
        )
        /**
         * Scans all constants linearly and returns the label resource or null; e.g. 21 yields the
         * passport resource, while 5 yields null.
         */
        @JvmStatic
        fun getTextId(value: Int) = values().firstOrNull { it.num == value }?.textId
        /**
         * Same match as getTextId, but returns the constant itself, or null for an unknown code.
         */
        @JvmStatic
        fun getTypeById(id: Int) = values().firstOrNull { it.num == id }
    }
}

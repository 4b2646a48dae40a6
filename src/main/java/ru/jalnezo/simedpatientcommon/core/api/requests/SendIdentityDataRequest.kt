/*
 * Combines medorgId, barcode and phone with an IdentityDocument that cannot be null.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument

/**
 * snils and sendToEGISZ are nullable, so they may be left unset.
 */
data class SendIdentityDataRequest (val medorgId: Int, val barcode: String,
                                    val phone: String, val snils: String?,
                                    val sendToEGISZ: Boolean?, val identityDocument: IdentityDocument)

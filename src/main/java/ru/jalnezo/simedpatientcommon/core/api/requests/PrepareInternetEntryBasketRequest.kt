/*
 * Gathers medorgId, barcode, phone, branch, worker and doctor ids, remote flag and date into one
 * value.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * services is nullable, so null and an empty list are distinct; date stays an unchecked String.
 */
data class PrepareInternetEntryBasketRequest(val medorgId: Int,
                                        val barcode: String,
                                        val phone: String,
                                        val branchId: Int,
                                        val workerId: Int,
                                        val doctorId: Int,
                                        val remote: Boolean,
                                        val date: String,
                                        val services: List<InternetEntryBasketService>?)

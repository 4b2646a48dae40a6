/*
 * Gson writes and reads each message sender as its annotated string name.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models

import com.google.gson.annotations.SerializedName

enum class MessageSource(val type: Int) {
    @SerializedName("1")
    Clinic(1),
    @SerializedName("2")
    Patient(2);
}

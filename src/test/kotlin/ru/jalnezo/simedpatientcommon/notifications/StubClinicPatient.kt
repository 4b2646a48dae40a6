/*
 * Creates, once per test JVM, a patient on the stub clinic server and logs the app in as that
 * patient. Account creation runs the server's phone-confirmation, SMS-code, token and
 * clinic-authorization calls in order, reading each code from the server's log file; the result is
 * cached in the object and reused by every later login. login then writes the account and the
 * patient with its card into the app's local database.
 */
package ru.jalnezo.simedpatientcommon.notifications

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

/**
 * A patient of the stub clinic server (stubs/server/with-server.sh on $PORT): an account made through
 * the SMS codes in target/stub-server.log, a card from the clinic authorization, and the app logged in
 * as it (account token, the patient with its card as the main user).
 */
object StubClinicPatient {
    /**
     * The stub server's port comes from the PORT environment variable, 8765 when it is unset.
     */
    private val url = "http://localhost:${System.getenv("PORT") ?: "8765"}"
    private val http = OkHttpClient()
    /**
     * Kept for the life of the JVM as an object field, so every test class reuses one account.
     */
    private var made: Triple<String, String, String>? = null // phone, token, card

    /**
     * Every call is a POST; a non-2xx answer throws naming the path and status, and the body must
     * parse as a JSON object.
     */
    private fun call(path: String, body: RequestBody, token: String? = null): JsonObject {
        val request = Request.Builder().url(url + path).post(body)
        token?.let { request.header("Authorization", "Bearer $it") }
        http.newCall(request.build()).execute().use {
            check(it.isSuccessful) { "$path: ${it.code}" }
            return JsonParser.parseString(it.body!!.string()).asJsonObject
        }
    }

    private fun post(path: String, json: String) = call(path, json.toRequestBody("application/json".toMediaType()))

    /**
     * Polls the log up to 50 times 100 ms apart and returns the last space-separated word of the
     * newest matching line, so a line ending "SMS <phone> register 4321" yields "4321".
     */
    private fun sms(phone: String, kind: String): String {
        repeat(50) {
            File("target/stub-server.log").readLines().lastOrNull { " SMS $phone $kind " in it }
                ?.let { return it.substringAfterLast(' ') }
            Thread.sleep(100)
        }
        error("no $kind SMS for $phone")
    }

    private fun make(): Triple<String, String, String> {
        // A random ten-digit number starting with 9 keeps each run's account new.
        val phone = "9" + (100000000..999999999).random()
        // The GUID is the MD5 of the phone and a fixed suffix as hex; padStart restores the
        // leading zeros BigInteger.toString drops, so a digest starting 0x0f still gives 32
        // digits.
        val guid = BigInteger(1, MessageDigest.getInstance("MD5").digest("${phone}ldc-phone-confirmation".toByteArray()))
            .toString(16).padStart(32, '0')
        post("/api/Mobile/PhoneConfirmationSec", """{"medorgId":1,"phone":"$phone","guid":"$guid"}""")
        post("/api/Mobile/CodeConfirmation", """{"medorgId":1,"phone":"$phone","code":"${sms(phone, "register")}"}""")
        // The token comes from a password grant whose password is the second SMS the server logs
        // for the phone.
        val token = call("/token", FormBody.Builder().add("grant_type", "password").add("username", "$phone@ldc")
            .add("password", sms(phone, "password")).build())["access_token"].asString
        val auth = post("/api/registration/authorization",
            """{"ClinicId":1,"Patient":{"Surname":"Тестов$phone","Name":"Иван","Birthdate":"1990-01-01","Gender":"м","Phone":"$phone"}}""")
        // Authorization is processed asynchronously: it is polled up to 100 times 200 ms apart,
        // about 20 s, before giving up.
        repeat(100) {
            val check = post("/api/registration/CheckAuthorization", """{"GUID":"${auth["ActionGUID"].asString}"}""")
            if (check["Processed"].asBoolean) return Triple(phone, token, check["Clinic"].asJsonObject["Barcode"].asString)
            Thread.sleep(200)
        }
        error("the clinic did not authorize $phone")
    }

    /** Logs the app in as the patient (made once per test run) and returns it as the main user. */
    fun login(context: Context): UserDataModel {
        // The first login makes the account; later ones reuse the cached triple.
        val (phone, token, card) = made ?: make().also { made = it }
        val manager = ApplicationDataManager.getInstance(context)
        manager.authManager.createAccount(phone, "-", token)
        val db = manager.database
        // A patient already stored with this card is made main user and returned instead of being
        // added twice.
        db.getUserFromBarcode(1, card)?.let { db.setMainUser(it.PatientId); return it }
        val user = db.AddPatient(UserDataModel(0, phone, "Иван", "Тестов$phone", "", "1990-01-01", "м", true, true, 0))
        // The card is tied to clinic 1 before the patient is made main user.
        db.AddPatientInClinic(user.PatientId, 1, card, true)
        db.setMainUser(user.PatientId)
        return user
    }
}

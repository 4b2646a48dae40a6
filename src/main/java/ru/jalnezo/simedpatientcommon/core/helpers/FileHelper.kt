/*
 * Writes byte arrays either to a file in a given directory or, through MediaStore, into the shared
 * Downloads collection, and asks the user for external storage read and write permissions. Both
 * write methods report the outcome through an onDone callback, which gets null on failure.
 * writeFile catches every exception, while saveBytesInDownloadFolder also returns the Uri and
 * rethrows IOException. checkPermissions needs an Activity, and the user's answer reaches that
 * activity's permission result callback later.
 */
package ru.jalnezo.simedpatientcommon.core.helpers

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.io.IOException

object FileHelper {

    /**
     * Request code sent with the permission requests, so the activity's result callback can tell
     * them apart from the request sent with code 1.
     */
    private const val REQUEST_PERMISSIONS = 200

    /**
     * mkdir creates only the last directory level, not missing parents. On a name clash,
     * removeIfExists deletes the old file; otherwise a numbered name is chosen. Any exception,
     * including the one thrown when delete fails, is printed and becomes onDone(null).
     */
    fun writeFile(parentDir:File, fileBytes: ByteArray?, fileName: String, onDone: (File?)->Unit, removeIfExists:Boolean){
        var file: File?
        try{
            if (!parentDir.exists())
                parentDir.mkdir()
            file = File(parentDir, fileName)
            if (file.exists())
            {
                if (removeIfExists)
                {
                    var res = file.delete()
                    if (!res)
                        throw IllegalAccessException("Не удалось удалить файл ${fileName}")
                }else{
                    //получаем новое имя файла, чтобы он так и оставался, при этом, чтобы легко было открыть
                    var name = file.nameWithoutExtension
                    var ext = file.extension

                    // Numbering starts at 1 and goes up until a free name is found: for report.pdf
                    // with report(1).pdf already present, the loop tries report(1).pdf, then stops
                    // at report(2).pdf.
                    var n = 1
                    do{
                        file = File(parentDir,  "${name}(${n}).${ext}")
                        n++
                    } while (file!!.exists())
                }

            }
            // With null bytes nothing is written and onDone gets null; a deletion already done
            // above stays in effect.
            if (fileBytes == null)
                onDone(null)
            else
            {
                file.writeBytes(fileBytes)
                onDone(file)
            }
        }catch (ex: Exception){
            ex.printStackTrace()
            onDone(null)
        }
    }

    @Throws(IOException::class)
    fun saveBytesInDownloadFolder(context: Context, bytes: ByteArray, mimeType: String, displayName: String, onDone: (Uri?)->Unit): Uri? {
        // MediaStore.Downloads and RELATIVE_PATH are available from Android 10 (API 29).
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            // This path will automatically point to the Downloads directory
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }

        val contentResolver = context.contentResolver
        var uri: Uri? = null
        try {
            // 1. Create a new entry in the MediaStore
            uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
                ?: throw IOException("Failed to create new MediaStore record.")

            // 2. Open an output stream for the newly created file and write the bytes
            contentResolver.openOutputStream(uri)?.use { outputStream ->
                outputStream.write(bytes)
            } ?: throw IOException("Failed to open output stream.")

            // The Uri goes both to onDone and to the return value, so a caller may use either one.
            onDone(uri)
            return uri

        } catch (e: IOException) {
            // If something goes wrong, delete the partial entry
            uri?.let { contentResolver.delete(it, null, null) }
            // The callback learns of the failure before the exception is rethrown, so callers must
            // handle both paths.
            onDone(null)
            throw e
        }
    }

    /**
     * A null activity throws NullPointerException at the first request. Both storage permissions
     * are requested at once, then requested again with code 1 if read access is still denied; an
     * exception there is only printed. It returns false only when read and write are both denied,
     * and it then requests once more if shouldShowRequestPermissionRationale is false for either
     * one. Requests are asynchronous, so the result shows the state before the user answers.
     */
    fun checkPermissions(activity: Activity?):Boolean{
        ActivityCompat.requestPermissions(
            activity!!, arrayOf( Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
            REQUEST_PERMISSIONS
        )

        try {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    1)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                !ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE)){
                ActivityCompat.requestPermissions(activity,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                    REQUEST_PERMISSIONS)
            }
            return false
        }else{
            return true
        }
    }
}

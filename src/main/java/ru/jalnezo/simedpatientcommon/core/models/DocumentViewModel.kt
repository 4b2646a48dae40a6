/*
 * Loads a user's reception documents and caches each one as a file named by its document GUID in
 * the app's "docs" folder. It exposes the opened file, the loading and saving flags and an error
 * text as state flows. openDocument, saveFile and saveAllDocuments all get their file from
 * _loadFile, and _saveFile then copies it to the public Downloads folder and can open it as a PDF.
 * openDocument sets _currentDoc and the file, and saveCurrentFile acts only after both are set;
 * reset clears that state.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Base64
import android.util.Log
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import retrofit2.HttpException

import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.requests.GetTransferDataRequest
import ru.jalnezo.simedpatientcommon.core.api.responses.GetTransferDataResponse
import ru.jalnezo.simedpatientcommon.core.database.ReceptionRecordDocumentsDBHelper
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.helpers.FileHelper

class DocumentViewModel(application: Application) : BaseViewModel(application){
    companion object {
        /**
         * Broadcast action sent when the server answers 404 for the document being opened.
         */
        const val DOCUMENT_FILE_MISSING = "ru.jalnezo.simedpatientcommon.models.documents.DOCUMENT_FILE_MISSING"
    }

    /**
     * The document being shown. openDocument compares it by GUID, and after a load it is compared
     * by identity.
     */
    private var _currentDoc: ReceptionDocumentEntity? = null
    private val TAG = "DocumentViewModel"
    private val dataManager = ApplicationDataManager.getInstance(application)
    private val _file = MutableStateFlow<File?>(null)
    private val _isLoading = MutableStateFlow<Boolean>(false)
    private val _error = MutableStateFlow<String?>(null)
    private val _isSaving = MutableStateFlow<Boolean>(false)

    val file = _file.asStateFlow()
    val error = _error.asStateFlow()
    val isLoading = _isLoading.asStateFlow()
    val isSaving = _isSaving.asStateFlow()

    fun openDocument(doc: ReceptionDocumentEntity, userId: Int){
        // если выбранный документ - это тот, что уже открыт - выходим
        if(doc.documentGUID == _currentDoc?.documentGUID){
            return
        }
        // сбрасываем значение ошибки
        _error.value = null
        _currentDoc = doc
        scope.launch {
            try {
                // Only a load for the document that is still current sets the file.
                val loaded = _loadFile(doc, userId)
                // If another document was opened while this one loaded, the stale file is dropped
                // and the newer document's file is kept.
                if (_currentDoc === doc) {
                    _file.value = loaded
                }
            } catch (e: HttpException){
                // если файл не найден - выводим ошибку и отправляем бродкаст
                if (e.code() == 404){
                    sendBroadcast(DOCUMENT_FILE_MISSING)
                    _error.value = "Документ не найден на сервере. Попробуйте повторно запросить документы"
                }
                else {
                    _error.value = "Невозможно загрузить документ"
                }
            }
            catch(e : Exception){
                _error.value = e.message ?: "Неизвестная ошибка"
                Log.e(TAG, "Error: $e")
            }
            finally {
                // _loadFile already clears the flag around its network call; this also covers
                // failures raised before or after that call.
                _isLoading.value = false
            }
        }
    }

    /**
     * After this, the next openDocument call loads any GUID again, including the one that was
     * open.
     */
    fun reset(){
        _file.value = null
        _error.value = null
        _isSaving.value = false
        _isLoading.value = false
        _currentDoc = null
    }

    /**
     * сохраняет файл из docs в download
     * @param doc - модель файла для сохранения в хранилище
     */
    fun saveFile(doc : ReceptionDocumentEntity, userId: Int, activity : Activity){
        // Only one save can run at a time; a second call shows a toast and is dropped, not queued.
        if(_isSaving.value) {
            activity.runOnUiThread{
                Toast.makeText(activity, "Дождитесь окончания загрузки", Toast.LENGTH_LONG).show()
            }
            return
        }
        _isSaving.value = true
        scope.launch {
            try {
                val file = _loadFile(doc, userId)
                // The callback clears _isSaving when _saveFile reaches onSaved or fails.
                _saveFile(file, doc.fileName, activity, false, true){
                    _isSaving.value = false
                }
            }
            catch (e: Exception){
                activity.runOnUiThread {
                    Toast.makeText(activity, "Не удалось загрузить файл: ${e.message}", Toast.LENGTH_LONG).show()
                }
                // _saveFile never ran here, so its callback cannot clear the flag.
                _isSaving.value = false
            }
        }
    }

    fun saveCurrentFile(activity: Activity){
        if(_isSaving.value) {
            activity.runOnUiThread{
                Toast.makeText(activity, "Дождитесь окончания загрузки", Toast.LENGTH_LONG).show()
            }
            return
        }
        // With no open document or no loaded file, the call does nothing and shows no message.
        if(_currentDoc != null && _file.value != null){
            _isSaving.value = true
            scope.launch {
                // Reuses the file already loaded by openDocument instead of calling _loadFile, and
                // opens it once saved.
                _saveFile(_file.value!!, _currentDoc!!.fileName, activity, true, true){
                    _isSaving.value = false
                }
            }
        }
    }

    /**
     * On the success returns, the callback runs only through onSaved. On a permission denial or an
     * exception it runs at the end instead. Below Q the method returns true once permission is
     * granted, whatever writeFile then does.
     */
    private fun _saveFile(file: File, fileName : String, activity: Activity, openOnCompletion : Boolean, showErrors: Boolean, callback : (() -> Unit)? = null) : Boolean {
        // Toasts only when showErrors is true; saveAllDocuments passes false and reports the
        // result itself.
        val sendMessage = fun(message : String){
            if(showErrors){
                activity.runOnUiThread{
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                }
            }
        }
        val onSaved = fun(uri : Uri?){
            callback?.invoke()

            sendMessage(if (uri == null) "Не удалось загрузить файл"  else "Файл сохранён в папку \"Загрузки\"")

            /// если открываем сразу после скачивания и при этом Uri не пустой
            if(openOnCompletion && uri != null)
            {
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent.setDataAndType(
                            FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file),
                            "application/pdf"
                        )
                        intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    }
                    else{
                        intent.setDataAndType(uri, "application/pdf")
                        intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                    }
                    activity.startActivity(Intent.createChooser(intent, "Открыть файл"))
                }
                catch (e: ActivityNotFoundException) {
                    sendMessage("Не установлено приложение для просмотра PDF файлов")
                }
                catch (e: Exception){
                    sendMessage("Не удалось открыть файл")
                }
            }
        }

        try {
            // On Q and above the bytes go through FileHelper with the application context; the
            // whole file is read into memory first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                val uri = FileHelper.saveBytesInDownloadFolder(
                    getApplication<Application>(),
                    file.readBytes(),
                    "application/pdf",
                    fileName,
                    onSaved
                )
                return uri!=null
            }
            else {
                // Below Q, writing to Downloads needs storage permission. If it is missing, the
                // method falls through to the callback and returns false without a message.
                if(FileHelper.checkPermissions(activity)){
                    FileHelper.writeFile(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        file.readBytes(),
                        fileName,
                        { file -> onSaved(if (file != null) Uri.fromFile(file) else null) },
                        false
                    )
                    return true
                }
            }
        }catch (e : Exception){

        }
        // Reached on a permission denial or a caught exception, so callers waiting on the callback
        // still clear their flag.
        callback?.invoke()
        return false
    }


    /**
     * Функция возвращает файл по его документу. если файл не загружен - загружает его с сервера и сохраняет в файлы приложения
     * Используется тогда, когда файл нужно получить, при этом он может быть не скачан
     * @param doc - модель файла
     * @return - файл
     */
    suspend fun _loadFile(doc : ReceptionDocumentEntity, userId: Int): File {
        // создаём папку для файлов, если её ещё нет
        val dir = File(getApplication<Application>().filesDir, "docs")
        // Lookup order: the cached docs/<GUID> file, then a file at documentPath moved into the
        // cache, then a server download. Only the download touches _isLoading.
        if(!dir.exists()){
            dir.mkdirs()
        }
        // входной файл в папке docs с именем вида documentGUID
        var inputFile = File(dir, doc.documentGUID)
        if(inputFile.exists()){
            return inputFile
        }

        // If the stored path is empty or findLegacyDocFile returns null, the lookup falls through
        // to the network.
        if(!doc.documentPath.isNullOrEmpty()){
            val previousFile = findLegacyDocFile(doc, dir)
            if(previousFile != null){
                return previousFile
            }
        }

        // запрос на получение данных файла
        val content = GetTransferDataRequest().apply {
            // The request names the org, the user's barcode, the main user's phone and the GUID.
            // If there is no main user, mainUser!! throws, and the callers' Exception handlers
            // catch it.
            medorgId = getMedorgId()
            barcode = (getUserBarcode(userId))
            phone = getDb().mainUser!!.Phone
            dataGUID = (doc.documentGUID)
        }

        // загружаем данные файла
        _isLoading.value = true
        // The finally clears the loading flag even when the request throws, for example an
        // HttpException with a 404.
        val transferData = try {
            getService().getTransferData(content)
        } finally {
            _isLoading.value = false
        }
        // Malformed Base64 throws IllegalArgumentException to the caller.
        val bytes = Base64.decode(transferData.data, Base64.DEFAULT)

        // пытаемся достать GUID файла из базы данных
        // если его там нет, то ошибка, ибо такого быть не должно
        val documents = ReceptionRecordDocumentsDBHelper(getDb()).readDocumentsAtDocumentGUID(doc.documentGUID)
        // Exactly one database row with this GUID is required. Zero or duplicate rows abort the
        // load before any file is written.
        if(documents.size != 1){
            throw Exception("Невозможно загрузить документ")
        }

        // записываем полученные байты в выходной файл
        inputFile = File(dir, documents[0].documentGUID)
        // The name comes from the row found by this GUID, so the next call returns this file from
        // the cache check.
        val stream = FileOutputStream(inputFile)
        stream.write(bytes)
        stream.flush()
        stream.close()

        return inputFile
    }

    /**
     * Documents are loaded and saved one after another, and the first load exception ends the
     * loop. A failed _saveFile only adds a toast, and the closing message is sent after the loop
     * whatever the per-file results were.
     */
    fun saveAllDocuments(docs : List<ReceptionDocumentEntity>, userId: Int, activity: Activity){
        val sendMessage = fun(message : String){
            activity.runOnUiThread{
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            }
        }
        _isSaving.value = true
        scope.launch {
            try {
                for (doc in docs) {
                    val file = _loadFile(doc, userId)
                    if(!_saveFile(file, doc.fileName, activity, false, false)){
                        sendMessage("Невозможно сохранить файлы")
                    }
                }
                sendMessage("Сохранено в папку \"Загрузки\"")
            }
            catch (e: Exception){
                sendMessage("Невозможно сохранить файлы")
            }
        }.invokeOnCompletion {
            _isSaving.value = false
        }
    }

    /**
     * Copies the file at documentPath to docs/<GUID>, overwriting any existing file, then deletes
     * the source. The result of delete is ignored, so the copy is returned either way. Any copy
     * error returns null, and the caller then downloads the file.
     */
    private fun findLegacyDocFile(doc: ReceptionDocumentEntity, outputDir: File): File? {
        val legacyFile = File(doc.documentPath)
        if (!legacyFile.exists() || !legacyFile.isFile) {
            return null
        }

        return try {
            val result = legacyFile.copyTo(File(outputDir, doc.documentGUID), overwrite = true)
            legacyFile.delete()
            result
        } catch (_: Exception) {
            null
        }
    }
}

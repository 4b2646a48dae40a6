/*
 * Holds the clinic's promotion list for the UI and fills it in lazily. Construction starts a fetch
 * of the list, and getPromotion later swaps single entries for detailed versions with decoded
 * banners. Content images are fetched on demand into a cache keyed by content id. Screens read
 * promotions, isLoading and selectedPromotion as state flows. Two methods send view and record
 * statistics without changing any state. Every request carries medorgId plus the barcode and phone
 * read once at creation.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion

import android.app.Application
import android.util.Log

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import ru.jalnezo.simedpatientcommon.StaticMethods
import ru.jalnezo.simedpatientcommon.core.api.requests.GetPromotionContentItemRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetPromotionRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetPromotionsRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.OnGoToRecordFromPromotionRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.OnShowPromotionRequest
import ru.jalnezo.simedpatientcommon.core.entities.Promotion
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

class PromotionViewModel(application: Application) : BaseViewModel(application) {
    private val TAG = "PromotionsViewModel"
    
    /**
     * Ten empty placeholders let the list render before the first response; a successful load
     * replaces them and a failed one clears the list.
     */
    private val _promotions = MutableStateFlow<List<Promotion>>(List(10) { Promotion.createEmpty() })
    private val _imageCache = ConcurrentHashMap<Int, ImageBitmap>()
    private val _isLoading = MutableStateFlow(true)
    private val barcode = getMainUserBarcode()
    private val phone = getMainUserPhone()
    /**
     * Guards the read, map and write of _promotions in getPromotion so two detail responses
     * finishing together cannot overwrite each other's update.
     */
    private val lock = Object()
    
    val promotions: StateFlow<List<Promotion>> = _promotions.asStateFlow()
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    private val _selectedPromotion = MutableStateFlow<Promotion?>(null)
    val selectedPromotion: StateFlow<Promotion?> = _selectedPromotion.asStateFlow()

    fun setSelectedPromotion(item: Promotion?) { _selectedPromotion.value = item}

    init {
        scope.launch {
            try {
                val response = service.getPromotions(GetPromotionsRequest(medorgId, barcode, phone))
                _promotions.value = response.promotions
                _isLoading.value = false
            } catch (ex: Exception) {
                _promotions.value = emptyList()
                Log.e(TAG, "Unable to load promotions: $ex")
            }
        }
    }

    fun getPromotion(id: Int) {
        if (id < 0) return
        val promotion = _promotions.value.find { p ->  p.id == id}
        // A non-null bannerImage marks an entry already replaced by its detailed version, so it is
        // not fetched again; ids absent from the current list are ignored.
        if (promotion == null || promotion.bannerImage != null) return

        scope.launch {
            try {
                val item = service.getPromotion(GetPromotionRequest(medorgId, barcode, phone, id))
                item.bannerImage?.let {
                    val bitmap = StaticMethods.getLogo(null, it)
                    item.decodedBitmap = bitmap?.asImageBitmap()
                }

                synchronized(lock) {
                    // Matching by id rather than position keeps the update correct if the list
                    // changed meanwhile; if the id is gone, the list stays as it was.
                    _promotions.value = _promotions.value.map { p -> if (p.id == item.id) item else p}
                }
            } catch (ex: Exception) {
                Log.e(TAG, "Failed to load promotion: $ex")
            }
        }
    }

    /**
     * Returns the cached image when present, otherwise fetches and decodes it; null means no
     * image, a failed decode or a failed request, and none of these are cached, so the next call
     * retries.
     */
    suspend fun loadPromotionContentItem(contentId: Int): ImageBitmap? {
        getPromotionContentItem(contentId)?.let { return it }

        return try {
            val item = service.getPromotionContentItem(GetPromotionContentItemRequest(medorgId, barcode, phone, contentId))
            val bitmap = if (item.hazImage && !item.image.isNullOrEmpty()) {
                StaticMethods.getLogo(null, item.image)?.asImageBitmap()
            } else {
                null
            }
            if (bitmap != null) {
                _imageCache[contentId] = bitmap
            }
            bitmap
        } catch (ex: Exception) {
            null
        }
    }

    /**
     * Reads the cache only and never fetches, returning null until loadPromotionContentItem has
     * stored the image.
     */
    fun getPromotionContentItem(contentId: Int): ImageBitmap? {
        return try {
            _imageCache[contentId]
        } catch (ex: Exception) {
            null
        }
    }

    /**
     * Fire-and-forget statistics call; failures are only logged.
     */
    fun onShowPromotion(id: Int) {
        scope.launch {
            try {
                service.onShowPromotion(OnShowPromotionRequest(medorgId, barcode, phone, id))
            } catch (ex: Exception) {
                Log.e(TAG, "Failed to send promotion statistics request: $ex")
            }
        }
    }

    fun onRecordFromPromotion(id: Int) {
        scope.launch {
            try {
                service.onGoToRecordFromPromotion(OnGoToRecordFromPromotionRequest(medorgId, barcode, phone, id))
            } catch (ex: Exception) {
                Log.e(TAG, "Failed to send promotion statistics request: $ex")
            }
        }
    }
}

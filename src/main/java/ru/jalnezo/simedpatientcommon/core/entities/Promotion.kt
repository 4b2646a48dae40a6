/*
 * Holds one promotion as Gson-mapped data, with its kind, content kind, placement and booking
 * target taken from the enums in this package, and the JSON key "Items" filling items. Every
 * optional field has a default, so createEmpty sets only the required ones. decodedBitmap is the
 * only mutable field and is set after construction. Because it is in the constructor, it also
 * takes part in equals and copy.
 */
package ru.jalnezo.simedpatientcommon.core.entities

import androidx.compose.ui.graphics.ImageBitmap
import com.google.gson.annotations.SerializedName

/**
 * Промо-ушко
 */
data class Promotion (
    val id: Int,

    val type: PromotionType,

    val contentType: PromotionContentType,

    val location: PromotionLocation,

    val bannerText: String,

    val hazBannerImage: Boolean = false,

    val bannerImage: String? = null,

    val link: String? = null,

    val allowRecord: Boolean = false,

    val recordObjectType: PromotionRecordType = PromotionRecordType.Any,

    val recordObjectId: String? = null,

    val creationDate: String,

    val expiryDate: String,

    val startDate: String,

    @SerializedName("Items") val items: List<PromotionContentItem> = listOf(),

    /**
     * Закэшированная промо картинка в Bitmap
     */
    var decodedBitmap: ImageBitmap? = null
) {

    companion object {
        /**
         * Builds a placeholder with id -1, every enum at Any, and empty text and dates. All other
         * fields keep their defaults: no image, no link and no items.
         */
        fun createEmpty(): Promotion = Promotion (
            id = -1,
            type = PromotionType.Any,
            contentType = PromotionContentType.Any,
            location = PromotionLocation.Any,
            bannerText = "",
            creationDate = "",
            expiryDate = "",
            startDate = ""
        )
    }
}

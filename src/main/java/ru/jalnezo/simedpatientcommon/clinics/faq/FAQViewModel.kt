/*
 * Holds the FAQ categories, a loading flag and an error message in private mutable flows, exposed
 * read-only. fetch() sets the loading flag and clears the error before launching the request in
 * scope, then stores either the categories or the exception's message.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq

import android.app.Application
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.MutableStateFlow as MutableFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.clinics.faq.model.FAQCategory
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

class FAQViewModel(
    app: Application
): BaseViewModel(app) {
    private val _faq = MutableFlow<List<FAQCategory>>(emptyList())
    private val _isLoading = MutableFlow<Boolean>(false)
    private val _error = MutableFlow<String?>(null)

    val faq = _faq.asStateFlow()
    val isLoading = _isLoading.asStateFlow()
    val error = _error.asStateFlow()

    fun fetch() {
        // Skips the request while categories are already held or a load is running; an empty
        // result leaves the list empty, so a later call fetches again.
        if (_faq.value.isEmpty() && !_isLoading.value) {
            _isLoading.value = true
            _error.value = null
            scope.launch {
                try {
                    val faq = service.getFAQ(medorgId)
                    _faq.value = faq.categories
                } catch (e: Exception) {
                    // e.message may be null, so the error flow can stay null even though the load
                    // failed.
                    _error.value = e.message
                } finally {
                    // Runs after success and failure alike, so the guard above lets the next fetch
                    // through.
                    _isLoading.value = false
                }
            }
        }
    }
}

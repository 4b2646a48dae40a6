/*
 * Loads two lists for a feedback-problems screen, the problem categories and the user's short
 * problem list, and exposes each with its own loading flag and error message as read-only state
 * flows. Each load sets its flag, launches a coroutine on the inherited scope and calls the
 * inherited service. On failure it stores the exception message and empties the list. The two
 * loads share no state and may run in any order.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.list

import android.app.Application
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemCategory
import ru.jalnezo.simedpatientcommon.core.api.requests.GetProblemsListRequest
import ru.jalnezo.simedpatientcommon.core.entities.ShortProblemInfo
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

class ProblemsListViewModel(application: Application) : BaseViewModel(application) {
    private val _problems = MutableStateFlow<List<ShortProblemInfo>>(emptyList())
    private val _isProblemsLoading = MutableStateFlow(false)
    private val _problemsError = MutableStateFlow<String?>(null)
    private val _categories = MutableStateFlow<List<ProblemCategory>>(emptyList())
    private val _isCategoriesLoading = MutableStateFlow(false)
    private val _categoriesError = MutableStateFlow<String?>(null)

    val problems = _problems.asStateFlow()
    val isLoading = _isProblemsLoading.asStateFlow()
    val error = _problemsError.asStateFlow()
    val categories = _categories.asStateFlow()
    val isCategoriesLoading = _isCategoriesLoading.asStateFlow()
    val categoriesError = _categoriesError.asStateFlow()

    fun loadCategories(){
        // A call made while a request is in flight is ignored, so only one category request runs
        // at a time.
        if (_isCategoriesLoading.value)
            return
        // Categories are fetched once. A non-empty list skips the call, while an empty result or a
        // failure allows a retry.
        if (!_categories.value.isEmpty())
            return
        // The flag is set before launching, so a call made before the coroutine starts still sees
        // the guard.
        _isCategoriesLoading.value = true
        scope.launch {
            try {
                _categories.value = service.getFeedbackCategories(medorgId)
            }
            catch (ex: Exception){
                _categoriesError.value = ex.message
                _categories.value = emptyList()
            }
            finally {
                _isCategoriesLoading.value = false
            }
        }
    }

    fun loadProblems(userId: Int) {
        // Unlike categories, problems reload on every call unless a load is already running.
        if (_isProblemsLoading.value)
            return
        _isProblemsLoading.value = true

        scope.launch {
            try {
                val params = GetProblemsListRequest(medorgId, getUserBarcode(userId), mainUserPhone)
                val obtainedList = service.getProblemsShortList(params).problems
                // Sorts newest first: entries dated 200 ms and 100 ms come out with the 200 ms
                // entry first.
                _problems.value = obtainedList.sortedByDescending { it.date.timeInMillis }
            } catch (ex: Exception) {
                _problemsError.value = ex.message
                _problems.value = emptyList()
            } finally {
                // Cleared in finally, so the flag resets after both success and failure.
                _isProblemsLoading.value = false
            }
        }
    }
}

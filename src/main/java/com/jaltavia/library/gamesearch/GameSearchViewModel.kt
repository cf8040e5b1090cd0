/*
 * Runs a game search screen. Typing restarts a debounce timer, and when it expires a tag search is
 * sent with `tags` as its target. Observers registered at construction turn whatever lands in
 * `tags`, `defaultTabs` and `gameCodeResult` into the lists and flags the view binds to. Choosing
 * a tag, by clicking it or pressing Enter, builds a parameter map and requests the game list,
 * while `gameSearchTrace` gathers the query, tag and game chosen until `trace()` sends it.
 * `viewControllerInterface` must be set, with a non-empty token, before `initialTab` or any
 * search; otherwise those calls do nothing.
 */
package com.jaltavia.library.gamesearch

import android.app.Application
import android.os.CountDownTimer
import android.view.KeyEvent
import android.view.View
import android.view.View.OnFocusChangeListener
import android.widget.TextView
import android.widget.TextView.OnEditorActionListener
import androidx.databinding.ObservableBoolean
import androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged
import androidx.lifecycle.MutableLiveData
import com.jaltavia.library.base.BaseViewModel
import com.jaltavia.library.common.state.StateType
import com.jaltavia.library.data.GameModel
import com.jaltavia.library.model.GameListSearchResult
import com.jaltavia.library.model.GameSearchDefaultTag
import com.jaltavia.library.model.GameSearchHomeData
import com.jaltavia.library.model.GameSearchTrace
import com.jaltavia.library.model.GameTagSearchItem
import com.jaltavia.library.model.GameTagSearchResult
import com.jaltavia.library.model.TraceType
import com.jaltavia.library.network.repository.GameRepository
import com.jaltavia.library.common.utils.EmptyUtils
import com.torbedex.sabai99dev.ui.gamesearch.callback.ResultAdapterItemClickInterface
import com.torbedex.sabai99dev.ui.gamesearch.callback.ResultTabAdapterItemClickInterface
import com.torbedex.sabai99dev.ui.gamesearch.callback.SearchGameAdapterItemClickInterface
import io.reactivex.disposables.Disposable

class GameSearchViewModel(application: Application) :
    BaseViewModel<GameRepository>(application) {
    /**
     * Holds the tag search now in flight, so a newer search or an emptied input can dispose of it
     * before its result arrives.
     */
    var queryDisposable: Disposable? = null
    val searchInputFocus: MutableLiveData<Boolean> = MutableLiveData(false)

    val smallSize: MutableLiveData<Int> = MutableLiveData(150)
    /**
     * Live text of the input box. It differs from `currentSearchText`, which holds the query of
     * the last tag search or the text that Enter adopted.
     */
    val searchQueryText: MutableLiveData<String> = MutableLiveData("")

    // Debounces typing: the tag search runs once input has been idle for 500 ms
    val countDownTimer: CountDownTimer = object : CountDownTimer(500, 100) {
        override fun onTick(millisUntilFinished: Long) {}
        override fun onFinish() {
            // Non-empty text is searched as typed; empty text only cancels the pending search, so
            // no search is ever sent for an empty query.
            if (EmptyUtils.isNotEmpty(searchQueryText.value)) {
                searchQueryText.value?.let {
                    searchTags(it)
                }
            } else {
                queryDisposable?.dispose()
                // The disposed search never replies, so its loading flag ends here.
                tagsLoading.value = false
            }
        }
    }
    /**
     * Supplies the token and performs keyboard and navigation actions for the view; while it is
     * null, every search, trace and keyboard call here is skipped.
     */
    var viewControllerInterface: ViewControllerInterface? = null
    val tagsLoading: MutableLiveData<Boolean> = MutableLiveData(false)
    val tags: MutableLiveData<GameTagSearchResult> =
        MutableLiveData<GameTagSearchResult>()
    val defaultTabs: MutableLiveData<GameTagSearchResult> =
        MutableLiveData<GameTagSearchResult>()
    /**
     * Always replaced with a new list rather than changed in place, so each change reaches its
     * observers.
     */
    val tagList: MutableLiveData<List<GameTagSearchItem>> = MutableLiveData(mutableListOf())
    val recentlySearchList: MutableLiveData<List<GameTagSearchItem>> =
        MutableLiveData(mutableListOf())
    val currentSearchText: MutableLiveData<String> = MutableLiveData("")
    /**
     * Built from `defaultTabs` by its observer. The select flags of its entries are changed in
     * place by `clearDefaultSelect` and `setDefaultSelect`.
     */
    val defaultTabTagList: MutableLiveData<List<GameSearchDefaultTag>> = MutableLiveData()
    val gameCodeResult: MutableLiveData<GameListSearchResult> = MutableLiveData()
    val gameHomeResult: MutableLiveData<GameSearchHomeData> = MutableLiveData()
    val gameCodeList: MutableLiveData<List<String>> = MutableLiveData(mutableListOf())

    val showOptionRecently: MutableLiveData<Boolean> = MutableLiveData(false)
    val showSearchRecently: MutableLiveData<Boolean> = MutableLiveData(false)
    val isNoResult: MutableLiveData<Boolean> = MutableLiveData(false)
    val isClearShow: MutableLiveData<Boolean> = MutableLiveData(false)
    val isSearchShow: MutableLiveData<Boolean> = MutableLiveData(true)
    var isInfoShow: ObservableBoolean = ObservableBoolean(false)
    val isSearchEnable: MutableLiveData<Boolean> = MutableLiveData(false)
    var gameModel: GameModel? = null

    /**
     * Its fields are overwritten action by action, so a value stays until set again. It is
     * replaced with a fresh object only on the no-match path of `enterKey`.
     */
    var gameSearchTrace: GameSearchTrace = GameSearchTrace("")

    /**
     * Gaining focus opens the keyboard, empties the query and offers every default tag as a
     * suggestion. Losing focus only flips the visibility flags.
     */
    var onFocusChangeListener = OnFocusChangeListener { view, focus ->
        searchInputFocus.value = focus
        isSearchShow.value = !focus
        isClearShow.value = focus
        if (focus) {
            viewControllerInterface?.showKeyboard()
            isSearchEnable.value = true;
            searchQueryText.value = ""

            var tmpList: MutableList<GameTagSearchItem> = ArrayList()
            defaultTabs.value?.let {
                tmpList.addAll(it.result)
            }
            tagList.value = tmpList
        }
    }

    /**
     * Without a token nothing happens and `tagsLoading` keeps its old value.
     */
    fun searchTags(query: String) {
        viewControllerInterface?.let {
            val token = it.getToken()
            if (EmptyUtils.isNotEmpty(token)) {
                queryDisposable?.dispose()
                // Setting null runs the `tags` observer at once, which empties `tagList`, so stale
                // suggestions are gone while the new search loads.
                tags.value = null
                tagsLoading.value = true
                queryDisposable = mRepository.SearchGameTag(token, query, tags)
                // Recorded so the `tags` observer can copy the query into the trace when the
                // result arrives.
                currentSearchText.value = query
            }
        }
    }

    /**
     * These observers are registered without a lifecycle owner, so they fire on every value set
     * while this object exists.
     */
    init {
        // Example: a result with 0 items and 5 default tags gives a `tagList` of the first three
        // default tags and sets `isNoResult` to true; a result with 2 items gives those 2 and sets
        // it to false.
        tags.observeForever {
            val tmpList: MutableList<GameTagSearchItem> = ArrayList()
            if (it == null) {
                tagList.value = tmpList
                return@observeForever
            }
            tmpList.addAll(it.result)
            tagList.value = tmpList

            if (tmpList.size > 0) {
                isNoResult.value = false
            } else {
                // No match: suggest up to three of the default tags instead
                var countTmp: Int = 0;
                defaultTabs.value?.result?.let {
                    for (gameSearchTag in it) {
                        if (countTmp < 3) {
                            tmpList.add(gameSearchTag)
                            countTmp++
                        }
                    }
                }
                tagList.value = tmpList
                isNoResult.value = true;
            }

            currentSearchText.value?.let {
                gameSearchTrace.setQuery(it)
            }
        }

        // Numbers the default tags by position from 0, all unselected; results A, B, C become
        // (A,0), (B,1), (C,2). A non-empty list then loads the home data.
        defaultTabs.observeForever {
            var tmpList: MutableList<GameSearchDefaultTag> = java.util.ArrayList();
            if (it == null) {
                return@observeForever
            }
            var count = 0
            for (gameSearchTag in it.result) {
                tmpList.add(GameSearchDefaultTag(gameSearchTag.id, count, false, gameSearchTag.i18n))
                count++
            }
            defaultTabTagList.value = tmpList

            if (it.result.isNotEmpty()) {
                getGameHome()
            }
        }

        // Shows the returned game codes, keeps the trace id for later `trace()` calls, and drops
        // focus and suggestions so the results are visible.
        gameCodeResult.observeForever {
            if (it == null) {
                return@observeForever
            }

            var tmpList: MutableList<String> = ArrayList()
            tmpList.addAll(it.result)
            gameCodeList.value = tmpList
            gameSearchTrace.setTraceId(it.traceId)

            searchInputFocus.value = false
            tagList.value = ArrayList()
        }


        // Only SUCCESS and ERROR end loading; any other state code leaves `tagsLoading` unchanged.
        loadState.observeForever { state->
            when(state.code)
            {
                StateType.SUCCESS -> tagsLoading.value = false
                StateType.ERROR ->  tagsLoading.value = false
            }
        }

    }

    /**
     * Fetches the default tags into `defaultTabs`; its observer then builds the tabs and asks for
     * the home data.
     */
    fun initialTab() {
        viewControllerInterface?.let {
            val token = it.getToken()
            if (EmptyUtils.isNotEmpty(token)) {
                mRepository.SearchDefaultGameTag(token, defaultTabs)
            }
        }
    }

    fun clearResultClick(refresh: Boolean) {
        clearResult()
        // Reset before `getGameHome`, whose guard would skip the refresh while the flag is still
        // true.
        tagsLoading.value = false
        isSearchEnable.value = false
        clearDefaultSelect()

        if (refresh) {
            getGameHome()
        }
    }

    fun clearDefaultSelect() {
        defaultTabTagList.value?.let {
            it.forEach {
                it.setSelect(false)
            }
        }

        // The list object is the same one, so it is posted again to make observers redraw after
        // the select flags changed in place.
        defaultTabTagList.postValue(defaultTabTagList.value)
    }

    /**
     * Every entry whose id equals `id` is selected and all others are cleared; an unknown id
     * leaves none selected.
     */
    fun setDefaultSelect(id: String) {
        defaultTabTagList.value?.let {
            it.forEach {
                it.setSelect(it.id == id)
            }
        }

        defaultTabTagList.postValue(defaultTabTagList.value)
    }

    /**
     * Returns the input area to its idle state. The game results and the trace are left as they
     * are.
     */
    fun clearResult() {
        searchInputFocus.value = false
        tagList.value = ArrayList()
        searchQueryText.value = ""
        isSearchShow.value = true
        isClearShow.value = false
        viewControllerInterface?.closeKeyboard()
        isNoResult.value = false
    }

    /**
     * Has two outcomes. If there are real suggestions, the first one is searched at index "0" and
     * recorded in the trace. Otherwise the games and suggestions are cleared, a fresh trace is
     * started, and it is sent only when there is query text.
     */
    private fun enterKey() {
        clearDefaultSelect()

        viewControllerInterface?.optionClick(null)
        viewControllerInterface?.closeKeyboard()
        // Search with the first suggested tag if there is a real match
        tagList.value?.let {
            // A null `isNoResult` also fails this test and falls through to the no-match path.
            if (isNoResult.value == false) {
                if (it.size > 0) {
                    // `searchResultTag` keeps the same map that is sent on the next line.
                    searchResultTag = getListPram(it.get(0).id, "0", currentSearchText.value, false, false)
                    searchGameWithTagId(getListPram(it.get(0).id, "0", currentSearchText.value, false, false))
                    gameSearchTrace.setTagId(it.get(0).id)
                    gameSearchTrace.setTagIndex("0")
                    gameSearchTrace.setClick(0)
                    gameSearchTrace.setTraceType(TraceType.NONE)
                    return
                }
            }
        }

        gameCodeList.value = mutableListOf()
        searchInputFocus.value = false
        tagList.value = ArrayList()
        gameSearchTrace = GameSearchTrace("")
        if (EmptyUtils.isNotEmpty(currentSearchText.value)) {
            currentSearchText.value?.let {
                gameSearchTrace.setQuery(it)
                trace()
            }
        }
    }

    /**
     * The reply goes into a throwaway LiveData that nothing observes, so the result of the trace
     * call is never read.
     */
    fun trace() {
        viewControllerInterface?.let {
            val token = it.getToken()
            if (EmptyUtils.isNotEmpty(token)) {
                val tmp = MutableLiveData<Any>()

                mRepository.SearchGameTrace(token, gameSearchTrace.traceObject(), tmp)
            }
        }
    }

    /**
     * Example: `getListPram("7", "2", "rpg", true, false)` gives {id=7, index=2, q=rpg,
     * clickDefault=1}. A null query leaves out "q", and each false flag leaves out its key.
     */
    fun getListPram(
        tagId: String,
        tagIndex: String,
        query: String?,
        clickDefault: Boolean,
        click: Boolean
    ): HashMap<String, String> {
        var map: HashMap<String, String> = HashMap<String, String>()

        map.put("id", tagId)
        map.put("index", tagIndex)

        query?.let {
            map.put("q", it)
        }

        if (clickDefault) {
            map.put("clickDefault", "1")
        }

        if (click) {
            map.put("click", "1")
        }

        return map
    }

    /**
     * Skipped while a tag search is loading. A null `tagsLoading` also skips it, because the test
     * is for false.
     */
    fun getGameHome() {
        viewControllerInterface?.let {
            if (tagsLoading.value == false) {
                val token = it.getToken()
                if (EmptyUtils.isNotEmpty(token)) {
                    mRepository.SearchGameHome(token, gameHomeResult)
                }
            }
        }
    }

    /**
     * Holds the last parameter map chosen from a suggestion, a recent search or Enter; clicks on
     * default tabs do not set it.
     */
    var searchResultTag: HashMap<String, String>? = null
    /**
     * While a tag search is loading nothing is sent, but callers still update the trace and the
     * tab selection.
     */
    fun searchGameWithTagId(pram: HashMap<String, String>) {
        viewControllerInterface?.let {
            if (tagsLoading.value == false) {
                val token = it.getToken()
                if (EmptyUtils.isNotEmpty(token)) {
                    mRepository.SearchGameList(token, pram, gameCodeResult)
                }
            }
        }
    }

    fun onSearchClick() {
        searchInputFocus.value = true
    }

    /**
     * While the no-result fallback is shown, the items are default tags, so the click is marked
     * clickDefault; otherwise it is marked click. Both cases pass the current query.
     */
    val onSearchTagItemClick: ResultAdapterItemClickInterface =
        object : ResultAdapterItemClickInterface {
            override fun onItemClick(item: GameTagSearchItem, index: Int) {
                viewControllerInterface?.closeKeyboard()
                viewControllerInterface?.optionClick(null)
                gameSearchTrace.setTagId(item.id)
                gameSearchTrace.setTagIndex(index.toString())
                gameSearchTrace.setTraceType(TraceType.NONE)

                if (isNoResult.value == true) {
                    gameSearchTrace.setClickDefault(1)
                    gameSearchTrace.setClick(0)
                    searchResultTag = getListPram(item.id, index.toString(), currentSearchText.value, true, false)
                    searchGameWithTagId(getListPram(item.id, index.toString(), currentSearchText.value, true, false))
                } else {
                    gameSearchTrace.setClickDefault(0)
                    gameSearchTrace.setClick(1)
                    searchResultTag = getListPram(item.id, index.toString(), currentSearchText.value, false, true)
                    searchGameWithTagId(getListPram(item.id, index.toString(), currentSearchText.value, false, true))
                }

                isNoResult.value = false
                setDefaultSelect(item.id)
            }
        }
    /**
     * Works like a suggestion click, except that the trace type is RECENTLY_SEARCH.
     */
    val onRecentlyTagItemClick: ResultAdapterItemClickInterface =
        object : ResultAdapterItemClickInterface {
            override fun onItemClick(item: GameTagSearchItem, index: Int) {
                viewControllerInterface?.closeKeyboard()
                viewControllerInterface?.optionClick(null)
                gameSearchTrace.setTagId(item.id)
                gameSearchTrace.setTagIndex(index.toString())
                gameSearchTrace.setTraceType(TraceType.RECENTLY_SEARCH)

                if (isNoResult.value == true) {
                    gameSearchTrace.setClickDefault(1)
                    gameSearchTrace.setClick(0)
                    searchResultTag = getListPram(item.id, index.toString(), currentSearchText.value, true, false)
                    searchGameWithTagId(getListPram(item.id, index.toString(), currentSearchText.value, true, false))
                } else {
                    gameSearchTrace.setClickDefault(0)
                    gameSearchTrace.setClick(1)
                    searchResultTag = getListPram(item.id, index.toString(), currentSearchText.value, false, true)
                    searchGameWithTagId(getListPram(item.id, index.toString(), currentSearchText.value, false, true))
                }

                isNoResult.value = false
                setDefaultSelect(item.id)
            }
        }


    /**
     * Records the game code and its position, opens the game and then sends the trace with these
     * values.
     */
    val onGameItemClick: SearchGameAdapterItemClickInterface =
        object : SearchGameAdapterItemClickInterface {
            override fun onItemClick(code: String, index: Int) {
                gameSearchTrace.setGameCode(code)
                gameSearchTrace.setGameCodeIndex(index.toString())
                viewControllerInterface?.openGame(code)
                trace()
            }
        }

    val onOptionItemClick: View.OnClickListener =
        View.OnClickListener { v -> viewControllerInterface?.optionClick(v) }

    /**
     * Searches the tab's tag with no query and no click flags, blanks the trace query, and resets
     * the input through `clearResult`.
     */
    val onDefaultTagItemClick: ResultTabAdapterItemClickInterface =
        object : ResultTabAdapterItemClickInterface {
            override fun onItemClick(item: GameSearchDefaultTag, index: Int) {
                viewControllerInterface?.optionClick(null)
                searchGameWithTagId(
                    getListPram(
                        item.id,
                        index.toString(),
                        null,
                        false,
                        false
                    )
                )
                gameSearchTrace.setTagId(item.id)
                gameSearchTrace.setTagIndex(index.toString())
                gameSearchTrace.setQuery("")
                gameSearchTrace.setClickDefault(0)
                gameSearchTrace.setClick(0)
                gameSearchTrace.setTraceType(TraceType.NONE)
                clearResult()
                isSearchEnable.value = false
                isNoResult.value = false
            }
        }

    val onImeAction: OnEditorActionListener =
        object : OnEditorActionListener {
            override fun onEditorAction(v: TextView?, key: Int, event: KeyEvent?): Boolean {
                // While a tag search is loading, Enter is consumed and does nothing, so it cannot
                // act on suggestions that are still loading.
                if (tagsLoading.value == true) {
                    return true
                }
                // Cancelling stops the pending debounce from starting a new tag search after
                // enterKey has already acted on the current text. Text typed since the last tag
                // search has no tags yet, so Enter acts on it with none.
                countDownTimer.cancel()
                if (searchQueryText.value != currentSearchText.value) {
                    currentSearchText.value = searchQueryText.value
                    tagList.value = ArrayList()
                }

                // A hardware Enter with Shift is left unhandled by returning false; without Shift
                // it searches on key down only, and its key up is consumed. A null event comes
                // from the IME action button and always searches.
                if (event != null) {
                    if (!event.isShiftPressed) {
                        if (event.action == KeyEvent.ACTION_DOWN) enterKey()
                        return true
                    }
                    return false
                }
                enterKey()
                return true
            }
        }

    val onEdtBack: SearchEdt.EditTextImeBackListener = object : SearchEdt.EditTextImeBackListener {
        override fun onImeBack() {
            viewControllerInterface?.closeKeyboard()
        }
    }

    /**
     * Cancel followed by start resets the 500 ms window on every change. For example, keys at 0,
     * 300 and 600 ms give a single search at 1100 ms.
     */
    var onTextChanged =
        OnTextChanged { s, start, before, count ->
            countDownTimer.cancel()
            countDownTimer.start()
        }

    /**
     * Every repository call in this class first checks `getToken()`, and an empty token turns it
     * into a no-op.
     */
    interface ViewControllerInterface {
        fun getToken(): String
        fun openGame(code: String)
        fun optionClick(view: View?)
        fun closeKeyboard()
        fun showKeyboard()
    }

}

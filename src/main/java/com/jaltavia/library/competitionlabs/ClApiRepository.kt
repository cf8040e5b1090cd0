/*
 * Keeps an in-memory, observable copy of competition data from a remote REST service and refreshes
 * it on a timer. `initial` builds the service and registers a callback on `contestsMap`, so each
 * contest put there triggers a leaderboard fetch. `startUpdate` then polls every `periodTime`
 * seconds. Each poll fetches competitions, which prunes stale contests and leaderboards, replaces
 * `competitions` and then requests contests, and it also fetches messages. Responses are observed
 * on the Android main thread, so every cache is written there. `initial` must run before
 * `startUpdate`, because `startUpdate` reads the lateinit fields it assigns.
 */
package com.jaltavia.library.competitionlabs

import android.annotation.SuppressLint
import android.os.Handler
import androidx.databinding.ObservableArrayList
import androidx.databinding.ObservableArrayMap
import androidx.databinding.ObservableList
import androidx.databinding.ObservableMap
import com.jaltavia.library.common.utils.EmptyUtils
import com.jaltavia.library.common.utils.LocaleUtil
import com.jaltavia.library.model.ActivityDetailData
import com.jaltavia.library.model.AdUrl
import com.jaltavia.library.model.AdUrlBean
import com.jaltavia.library.model.ClMessage
import com.jaltavia.library.model.ClMessageData
import com.jaltavia.library.model.Competition
import com.jaltavia.library.model.CompetitionData
import com.jaltavia.library.model.Contests
import com.jaltavia.library.model.ContestsData
import com.jaltavia.library.model.LeaderBoard
import com.jaltavia.library.model.LeaderBoardData
import com.jaltavia.library.model.Product
import com.jaltavia.library.utils.PollingUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.DecimalFormat
import java.text.SimpleDateFormat

object ClApiRepository {
    lateinit var clApiKey: String
    lateinit var clWorkspaceUrl: String
    lateinit var clApiService: ClApiService
    /**
     * Written as `apiKey` into every ActivityDetailData built here, so those records carry this
     * marker.
     */
    const val CL_MOCK_ACTIVITY = "CL_MOCK_ACTIVITY"
    private val mHandler = Handler()
    private val pollingUtil = PollingUtil(mHandler)
    private var mRunnable: Runnable? = null
    private var isUpdateing: Boolean = false
    /**
     * Replaced wholesale on each successful competitions fetch and read by `getActiveContest` and
     * the detail lookups.
     */
    val competitions: ObservableList<CompetitionData> = ObservableArrayList<CompetitionData>()
    /**
     * Keyed by competition ID, not contest ID, and holds only contests whose `statusCode` is 2;
     * every put or remove notifies the callback registered in `initial`.
     */
    val contestsMap: ObservableMap<String, ContestsData> = ObservableArrayMap<String, ContestsData>()
    /**
     * Keyed by competition ID, so callers look leaderboards up with the same ID they use for
     * `competitions`.
     */
    val leaderBoardsMap: ObservableMap<String, List<LeaderBoardData>> = ObservableArrayMap<String, List<LeaderBoardData>>()
    /**
     * Entries are only added or overwritten by message ID; nothing here removes them.
     */
    val messageMap: ObservableMap<String, ClMessageData> = ObservableArrayMap<String, ClMessageData>()
    /**
     * Polling period in seconds; `startUpdate` multiplies it by 1000, giving 5000 ms.
     */
    val periodTime = 5L

    lateinit var uidSite: String

    /**
     * Maps a product's reference ID to the ID of the competition containing it; it is cleared and
     * rebuilt on each competitions fetch.
     */
    val gameIdCompetitionIdMap: MutableMap<String, String> = mutableMapOf()

    private fun getActivityDetail(clCompData: CompetitionData): ActivityDetailData {
        // Prefers the actual start and falls back to the scheduled start when the actual start is
        // empty; the result feeds both `start` and `displayStartDate`.
        val time = when {
            EmptyUtils.isNotEmpty(clCompData.actualStart) -> clTimeConvector(clCompData.actualStart)
            else -> clTimeConvector(clCompData.scheduledStart)
        }

        val endTime = when {
            EmptyUtils.isNotEmpty(clCompData.actualEnd) -> clTimeConvector(clCompData.actualEnd)
            else -> clTimeConvector(clCompData.scheduledEnd)
        }

        // Fields that a competition does not carry are filled with fixed empty values. `startDate`
        // and `endDate` always come from the schedule, and the label serves as both `sponsorLabel`
        // and `imageName`.
        return ActivityDetailData(
            banners = arrayListOf(),
            bucket = 0,
            dayParticipation = arrayListOf(),
            end = "",
            endedAt = arrayListOf(),
            new_activity_type = 0,
            linkerId = "",
            linkerMode = arrayListOf(),
            linkerValue = arrayListOf(),
            myMissions = null,
            myParticipations = 0,
            prizes = null,
            registTime = null,
            rejoin = null,
            sponsorLabel = clCompData.label,
            start = time,
            id = clCompData.id,
            json_id = -1,
            duration = 0,
            apiKey = CL_MOCK_ACTIVITY,
            externalUrl = clAdUrlConvector(clCompData.metadata.adURL),
            smallDesc = null,
            description = clCompData.description,
            startDate = clTimeConvector(clCompData.scheduledStart),
            endDate = clTimeConvector(clCompData.scheduledEnd),
            imageName = clCompData.label,
            imageType = null,
            displayStartDate = time,
            url_1 = clAdUrlConvector(clCompData.metadata.adSmallURL),
            url_2 = "",
            rank = 0,
            status = null,
            link = null,
            creditDesc = null
        )
    }

    /**
     * Always returns exactly one bean, even when the URL is null.
     */
    fun clAdUrlBeanConvector(clAdUrl: String?): List<AdUrlBean> {
        return listOf(
            AdUrlBean().apply {
                url = clAdUrl
                status = "success"
                name = ""
                uid = 0L
            }
        )
    }

    /**
     * Returns an empty list for a null URL, otherwise a single entry marked "success".
     */
    fun clAdUrlConvector(clAdUrl: String?): List<AdUrl> {
        if (clAdUrl == null) return emptyList()
        return listOf(
            AdUrl(
                in_app = "",
                status = "success",
                uid = 0,
                url = clAdUrl
            )
        )
    }

    @SuppressLint("SimpleDateFormat")
    fun clTimeConvector(clTime: String): String {
        // A new formatter is built per call, so no SimpleDateFormat instance is shared between
        // callers.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
        // Converts milliseconds to epoch seconds as a decimal string; for example,
        // "1970-01-01T00:00:10.000+0000" gives 10000 ms, so the result is "10". Any parse failure
        // yields an empty string.
        return try {
            (dateFormat.parse(clTime).time / 1000).toInt().toString()
        } catch (p: Exception) {
            ""
        }
    }

    fun getActiveContest(clApiKey: String) {
        // Sends one contests request per competition currently held. The `clApiKey` parameter
        // shadows the property of the same name.
        competitions.forEach {
            clApiService.GetContests(clApiKey, it.id, LocaleUtil.getAppLanguage())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ClRxSubscribe<Contests>() {
                    override fun onSuccess(model: Contests) {
                        model.data.forEach {
                            // Because the key is the competition ID, a later contest for the same
                            // competition in one response replaces or removes the earlier one.
                            if (it.statusCode == 2L) {
                                contestsMap.put(it.competitionID, it)
                            } else {
                                contestsMap.remove(it.competitionID)
                            }
                        }
                    }

                    override fun onComplete() {
                        super.onComplete()
                    }

                    override fun onError(t: Throwable) {
                        super.onError(t)
                    }
                })
        }

    }

    /**
     * Returns null when no competition has this ID.
     */
    fun getClDetailData(activityNo: String): ActivityDetailData? {
        return competitions.find { activityNo == it.id }?.run {
            getActivityDetail(this)
        }
    }

    fun getClDetailGameData(activityNo: String): List<Product> {
        return competitions.find { activityNo == it.id }?.run {
            this.products
        } ?: arrayListOf<Product>()
    }

    fun getContestLeaderboard(
        clApiKey: String,
        contestId: String,
        uidSite: String,
        competitionId: String
    ) {
        // Requests at most 100 entries around the given member.
        clApiService.GetLeaderBoard(clApiKey, contestId, uidSite, "100", LocaleUtil.getAppLanguage())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ClRxSubscribe<LeaderBoard>() {
                override fun onSuccess(model: LeaderBoard) {
                    // Stored under the competition ID rather than the contest ID, so
                    // `getLeaderBoard` can be called with a competition ID.
                    leaderBoardsMap.put(competitionId, model.data)
                }

                override fun onComplete() {
                    super.onComplete()
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                }
            })
    }

    fun getLeaderBoard(activityNo: String): List<LeaderBoardData> {
        return leaderBoardsMap[activityNo] ?: emptyList()
    }

    /**
     * Resolves game, then competition, then leaderboard; it returns empty if either lookup fails.
     */
    fun getLeaderBoardForGame(gameRefId: String): List<LeaderBoardData> {
        return gameIdCompetitionIdMap[gameRefId]?.let {
            getLeaderBoard(it)
        } ?: emptyList<LeaderBoardData>()
    }

    fun getMyLeaderBoardForGame(gameRefId: String): LeaderBoardData? {
        val leaderBoardData = gameIdCompetitionIdMap[gameRefId]?.let {
            // Picks the entry whose `memberRefID` matches the user set in `startUpdate`. It
            // returns null if the game is unmapped or the member is not ranked.
            getLeaderBoard(it)
        }?.find { it.memberRefID == uidSite }

        return leaderBoardData
    }


    /**
     * Builds a rank-to-prize-text map from the contest's rewards. Each reward may list several
     * ranks, and a later reward overwrites an earlier one for the same rank.
     */
    fun getPrize(activityNo: String, rankOrder: Long): String {
        val rankRwardMap: MutableMap<Long, String> = mutableMapOf()

        // Keeps at most one decimal place: 12.5 with symbol "$" gives "12.5$", while 10.0 gives
        // "10".
        val decimalFormat = DecimalFormat("###.#")

        val rewards = contestsMap.get(activityNo)?.rewards
        rewards?.forEach {
            // This lambda's `rankOrder` shadows the function parameter; here it is each rank
            // covered by the reward, and only the final lookup uses the argument.
            it.rewardRank.forEach { rankOrder ->
                rankRwardMap.put(rankOrder, decimalFormat.format(it.value) + it.unitOfMeasure.symbol)
            }
        }

        // Empty string when the contest is unknown or no reward covers the rank.
        return rankRwardMap.get(rankOrder) ?: ""
    }

    fun initial(clWorkspaceUrl: String, clApiKey: String) {
        this.clWorkspaceUrl = clWorkspaceUrl
        this.clApiKey = clApiKey
        clApiService =
            ClRetrofitFactory.instance.create(ClApiService::class.java)

        val callback = object : ObservableMap.OnMapChangedCallback<ObservableArrayMap<String, ContestsData>,
                String, ContestsData>() {
            override fun onMapChanged(
                sender: ObservableArrayMap<String, ContestsData>?,
                key: String?
            ) {


                // A removal also notifies this callback, but then `get` returns null and no fetch
                // is made; only puts lead to a leaderboard request.
                val item = sender?.get(key)
                if (key != null && sender != null && item != null) {
                    // Uses the API key passed to `initial`, captured by this callback.
                    getContestLeaderboard(
                        clApiKey, item.id, uidSite, item.competitionID
                    )
                }
            }
        }

        contestsMap.addOnMapChangedCallback(callback)

    }

    /**
     * 开始定时更新数据
     */
    fun startUpdate(uidSite: String) {
        // Stored before polling starts, because messages, leaderboard requests and
        // `getMyLeaderBoardForGame` all read it.
        this.uidSite = uidSite

        if (EmptyUtils.isNotEmpty(clWorkspaceUrl) && EmptyUtils.isNotEmpty(clApiKey)) {
            // Ending the previous runnable first keeps repeated `startUpdate` calls from running
            // two polling loops.
            pollingUtil.endPolling(mRunnable);
            mRunnable = Runnable {
                getCompetitions(clApiKey)
                getMessage(clApiKey)
            }
            pollingUtil.startPolling(mRunnable, periodTime * 1000, true);
            isUpdateing = true
        }
    }

    fun stopUpdate() {
        pollingUtil.endPolling(mRunnable)
        isUpdateing = false
    }

    private fun getMessage(clApiKey: String) {
        // Requests only messages with status "New" for the current user.
        clApiService.GetCLMessage(clApiKey, uidSite, "New").subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ClRxSubscribe<ClMessage>() {
                override fun onSuccess(model: ClMessage) {
                    model.data.forEach {
                        messageMap.put(it.id, it)
                    }
                }

                override fun onComplete() {
                    super.onComplete()
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                }
            })
    }

    @SuppressLint("CheckResult")
    private fun getCompetitions(clApiKey: String) {
        // The two status strings limit results to competitions whose status code is between 3 and
        // 5, and products plus metadata are included in each one.
        clApiService.GetCompetitions(
            clApiKey,
            "products,metadata",
            "statusCode>=3",
            "statusCode<=5",
            LocaleUtil.getAppLanguage()
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ClRxSubscribe<Competition>() {
                override fun onSuccess(model: Competition) {
                    var ids: MutableList<String> = mutableListOf()
                    // Cleared before rebuilding, so games from competitions no longer returned
                    // stop resolving.
                    gameIdCompetitionIdMap.clear()
                    model.data.forEach { data ->
                        ids.add(data.id)
                        data.products.forEach {
                            gameIdCompetitionIdMap.put(it.productRefID, data.id)
                        }
                    }
                    // Iterate over a copy, since entries are removed from the map inside the loop
                    contestsMap.keys.toList().forEach {
                        if (!ids.contains(it)) {
                            // Notifies the contest callback, which ignores removals.
                            contestsMap.remove(it)
                        }
                    }
                    leaderBoardsMap.keys.toList().forEach {
                        if (!ids.contains(it)) {
                            leaderBoardsMap.remove(it)
                        }
                    }

                    // Clear followed by addAll sends two change events, so observers briefly see
                    // an empty list.
                    competitions.clear()
                    competitions.addAll(model.data)
                    // Runs only after `competitions` is replaced, since `getActiveContest`
                    // iterates over that list.
                    getActiveContest(clApiKey)
                }

                override fun onComplete() {
                    super.onComplete()
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                }
            })
    }
}

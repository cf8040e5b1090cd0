/*
 * Kotlin data classes for Gson to fill from JSON replies: competitions with their ad images and
 * products, contests with rewards, leaderboard members, messages, and an activity's detail with
 * its banner and link entries. The list replies share one shape, a single data array.
 */
package com.jaltavia.library.model

// Competition Labs replies.
data class Competition(val data: List<CompetitionData> = emptyList())

/**
 * Start and end times stay as the reply's strings and are not parsed; products holds the
 * productRefIDs attached to the competition.
 */
data class CompetitionData(
    val id: String,
    val label: String,
    val description: String?,
    val actualStart: String,
    val actualEnd: String,
    val scheduledStart: String,
    val scheduledEnd: String,
    val metadata: CompetitionMetadata,
    val products: List<Product> = emptyList(),
)

data class CompetitionMetadata(val adURL: String?, val adSmallURL: String?)

data class Product(val productRefID: String)

/**
 * Every parameter has a default, so Kotlin adds a no-arg constructor. Gson then keeps data as an
 * empty list instead of null when the key is missing.
 */
data class Contests(val data: List<ContestsData> = emptyList())

/**
 * rewards may be null, unlike the data lists of the wrapper classes.
 */
data class ContestsData(
    val id: String,
    val competitionID: String,
    val statusCode: Long,
    val rewards: List<ContestReward>?,
)

data class ContestReward(val rewardRank: List<Long>, val value: Double, val unitOfMeasure: UnitOfMeasure)

data class UnitOfMeasure(val symbol: String)

data class LeaderBoard(val data: List<LeaderBoardData> = emptyList())

data class LeaderBoardData(val memberRefID: String?)

data class ClMessage(val data: List<ClMessageData> = emptyList())

data class ClMessageData(val id: String)

// An activity's detail, from the site or made from a competition (ClApiRepository).
data class ActivityDetailData(
    val banners: List<AdUrlBean>,
    val bucket: Int,
    val dayParticipation: List<String>,
    val end: String,
    val endedAt: List<String>,
    val new_activity_type: Int,
    val linkerId: String,
    val linkerMode: List<String>,
    val linkerValue: List<String>,
    val myMissions: Any?,
    val myParticipations: Int,
    val prizes: Any?,
    val registTime: String?,
    val rejoin: Any?,
    val sponsorLabel: String,
    val start: String,
    val id: String,
    val json_id: Int,
    val duration: Int,
    val apiKey: String,
    val externalUrl: List<AdUrl>,
    val smallDesc: String?,
    val description: String?,
    val startDate: String,
    val endDate: String,
    val imageName: String,
    val imageType: String?,
    val displayStartDate: String,
    val url_1: List<AdUrl>,
    val url_2: String,
    val rank: Int,
    val status: String?,
    val link: String?,
    val creditDesc: String?,
    val activityNo: String? = null,
    val receiveNo: String? = null,
)

data class AdUrl(val in_app: String, val status: String, val uid: Int, val url: String)

/**
 * A plain class with mutable, defaulted fields, so Gson builds it through its no-arg constructor.
 * Its uid is a Long, while AdUrl.uid is an Int.
 */
class AdUrlBean {
    var url: String? = null
    var status: String? = null
    var name: String? = null
    var uid: Long = 0L
}

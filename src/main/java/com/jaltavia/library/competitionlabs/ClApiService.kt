/*
 * Declares four Retrofit GET endpoints, each authenticated by an X-API-KEY header and returning an
 * RxJava Observable of the parsed response. Paths are relative to the base URL of the Retrofit
 * instance that creates this interface.
 */
package com.jaltavia.library.competitionlabs

import com.jaltavia.library.model.ClMessage
import com.jaltavia.library.model.Competition
import com.jaltavia.library.model.Contests
import com.jaltavia.library.model.LeaderBoard
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryName

interface ClApiService {

    @GET("competitions")
    fun GetCompetitions(
        @Header("X-API-KEY") token: String
        , @Query("_include", encoded = true) include: String?
        , @QueryName statusStart: String?
        , @QueryName statusEnd: String?
        , @Query("_lang") lang: String?
    ): Observable<Competition>

    @GET("contests")
    fun GetContests(
        @Header("X-API-KEY") token: String,
        @Query("competitionId", encoded = true) competitionId: String?,
        @Query("_lang") lang: String?
    ): Observable<Contests>

    @GET("contests/{contestId}/leaderboard")
    fun GetLeaderBoard(
        @Header("X-API-KEY") token: String,
        @Path("contestId") contestId: String?,
        @Query("memberId") memberId: String?,
        @Query("limit") limit: String?,
        @Query("_lang") lang: String?
    ): Observable<LeaderBoard>

    @GET("members/reference/{uidSite}/messages")
    fun GetCLMessage(
        @Header("X-API-KEY") token: String,
        @Path("uidSite") uidSite: String?,
        @Query("status") limit: String?
    ): Observable<ClMessage>
}

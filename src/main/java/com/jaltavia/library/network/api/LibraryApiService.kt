/*
 * Retrofit declarations for the backend, grouped into site and account, games, inbox and payment
 * calls. Each method maps to one HTTP request relative to the base URL that LibraryRetrofitFactory
 * sets. It returns an RxJava2 Observable that emits the Gson-parsed reply once, or an error for a
 * non-2xx status when the type is a parsed body. Most calls carry only the member token; Login
 * sends no header, and GetConfig sends only the app secret.
 */
package com.jaltavia.library.network.api

import com.google.gson.JsonObject
import com.jaltavia.library.model.ActivityData
import com.jaltavia.library.model.BankBean
import com.jaltavia.library.model.BaseData
import com.jaltavia.library.model.BaseResultBean
import com.jaltavia.library.model.DeviceTokenResult
import com.jaltavia.library.model.FeedData
import com.jaltavia.library.model.GameCategoryData
import com.jaltavia.library.model.GameListSearchResult
import com.jaltavia.library.model.GameOptionData
import com.jaltavia.library.model.GameSearchHomeData
import com.jaltavia.library.model.GameTagSearchResult
import com.jaltavia.library.model.ListBaseData
import com.jaltavia.library.model.LoginResponse
import com.jaltavia.library.model.MailData
import com.jaltavia.library.model.MailTypeData
import com.jaltavia.library.model.PaymentDetail
import com.jaltavia.library.model.PaymentInfo
import com.jaltavia.library.model.PromotionData
import com.jaltavia.library.model.RewardData
import com.jaltavia.library.model.RewardResultBean
import com.jaltavia.library.model.ShaData
import com.jaltavia.library.model.WithdrawRulesData
import com.jaltavia.library.model.history
import com.jaltavia.library.model.payResult
import com.jaltavia.library.model.withdrawResult
import io.reactivex.Observable
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.QueryMap

/**
 * The site's backend API. token is the member's token, sent as the Authorization header; secret
 * is the app secret (JaltaviaLibrary.APPSECRET).
 */
interface LibraryApiService {

    // Site and account
    @GET("api/site/config")
    fun GetConfig(@Header("App-Secret") secret: String): Observable<BaseResultBean>

    /**
     * Sends no token. The body is whatever JSON the caller builds, such as the tree
     * AccountRepository.accountLogin makes from an AccountBean, and the reply is read into
     * LoginResponse.
     */
    @POST("api/account/login")
    fun Login(@Body body: JsonObject): Observable<LoginResponse>

    /**
     * The only call here that sends both the token and the app secret; the feed stays a raw
     * JsonObject.
     */
    @GET("api/self/feeds")
    fun GetFeeds(@Header("Authorization") token: String, @Header("App-Secret") secret: String): Observable<FeedData>

    @GET("api/self/rewards")
    fun GetRewards(@Header("Authorization") token: String): Observable<ListBaseData<RewardData>>

    @GET("api/activities")
    fun GetActivitiesList(@Header("Authorization") token: String): Observable<ListBaseData<ActivityData>>

    /**
     * activityNo fills the path segment, so "A1" requests api/activities/A1. The reply's data
     * field holds one RewardData.
     */
    @GET("api/activities/{activityNo}")
    fun GetActivities(@Header("Authorization") token: String, @Path("activityNo") activityNo: String): Observable<BaseData<RewardData>>

    @POST("api/activities/rewards")
    fun rewards(@Header("Authorization") token: String, @Body body: JsonObject): Observable<BaseData<RewardResultBean>>

    /**
     * Writes with PUT to the path that checkDeviceToken reads with GET; both replies stay raw
     * JSON.
     */
    @PUT("api/self/device-token")
    fun updateDeviceToken(@Header("Authorization") token: String, @Body body: JsonObject): Observable<DeviceTokenResult>

    @GET("api/self/device-token")
    fun checkDeviceToken(@Header("Authorization") token: String): Observable<DeviceTokenResult>

    // Games
    @GET("api/game/search/home")
    fun GameSearchHome(@Header("Authorization") token: String): Observable<GameSearchHomeData>

    @GET("api/game/search/tags")
    fun GameSearch(@Header("Authorization") token: String, @QueryMap query: HashMap<String, String>): Observable<GameTagSearchResult>

    /**
     * The reply lists game codes as strings plus a traceId, the value GameSearchTrace takes in its
     * constructor.
     */
    @GET("api/game/search/list")
    fun GameListSearch(@Header("Authorization") token: String, @QueryMap query: HashMap<String, String>): Observable<GameListSearchResult>

    /**
     * The trace body is a JsonObject, such as the copy GameSearchTrace.traceObject returns. Typing
     * the reply as Any leaves Gson to build generic maps and lists, so callers learn little beyond
     * success or failure.
     */
    @POST("api/game/search/trace")
    fun GameListSearchTrace(@Header("Authorization") token: String, @Body trace: JsonObject): Observable<Any>

    /**
     * Gson fills the LinkedHashMap in reply order, so the entries keep the order the server sent
     * them in.
     */
    @GET("api/v2/game/options")
    fun GetALLGameOptionV2(@Header("Authorization") token: String): Observable<LinkedHashMap<String, GameOptionData>>

    @GET("api/v2/game/options/{code}")
    fun GetGameOptionV2(@Header("Authorization") token: String, @Path("code") code: String): Observable<GameOptionData>

    @GET("api/v2/game/sha")
    fun GetShaDataV2(@Header("Authorization") token: String): Observable<ShaData>

    @GET("api/v2/game/categories/{categoryId}")
    fun GetGameCategoryV2(@Header("Authorization") token: String, @Path("categoryId") categoryId: String): Observable<GameCategoryData>

    /**
     * Each key maps to a list of strings, again in reply order.
     */
    @GET("api/v2/game/status")
    fun GetGameStatusV2(@Header("Authorization") token: String): Observable<LinkedHashMap<String, List<String>>>

    /**
     * providerId goes into the path, so "p1" posts to api/game/p1/logout, and no body is sent.
     */
    @POST("api/game/{providerId}/logout")
    fun GameLogout(@Header("Authorization") token: String, @Path("providerId") providerId: String): Observable<Any>

    // Inbox
    @POST("api/inbox/messages")
    fun GetMessageList(@Header("Authorization") token: String, @Body body: JsonObject): Observable<ListBaseData<MailData>>

    /**
     * Uses POST on the path that UpdateMessage uses with PUT, and its reply has the same list
     * wrapper as GetMessageList.
     */
    @POST("api/inbox/message")
    fun GetMessage(@Header("Authorization") token: String, @Body body: JsonObject): Observable<ListBaseData<MailData>>

    @PUT("api/inbox/message")
    fun UpdateMessage(@Header("Authorization") token: String, @Body body: JsonObject): Observable<MailData>

    @GET("api/inbox/types")
    fun GetMessageTypes(@Header("Authorization") token: String): Observable<ListBaseData<MailTypeData>>

    // Payment
    @GET("api/payment/v2/info")
    fun GetPaymentInfo(@Header("Authorization") token: String): Observable<PaymentInfo>

    /**
     * Writes to the path GetPaymentInfo reads; the body is JSON the caller builds, for instance
     * from a BankAccount.
     */
    @PUT("api/payment/v2/info")
    fun UpdatePaymentInfo(@Header("Authorization") token: String, @Body body: JsonObject): Observable<BaseResultBean>

    @GET("api/payment/v2/withdraw/rule")
    fun GetCurrentWithdrawRule(@Header("Authorization") token: String): Observable<WithdrawRulesData>

    /**
     * The raw Response is returned, so a non-2xx status arrives as a normal emission rather than
     * an error. The caller reads the code and the body itself.
     */
    @POST("api/payment/v2/transfer/{method}")
    fun MakeTransaction(
        @Header("Authorization") token: String, @Path("method") method: String, @Body body: JsonObject
    ): Observable<Response<ResponseBody>>

    /**
     * method is nullable, but Retrofit throws for a null path value instead of sending the
     * request; the same holds for WithdrawTransaction.
     */
    @POST("api/payment/v2/deposit/{method}")
    fun DepositTransaction(
        @Header("Authorization") token: String, @Path("method") method: String?, @Body body: JsonObject
    ): Observable<payResult>

    @POST("api/payment/v2/withdraw/{method}")
    fun WithdrawTransaction(
        @Header("Authorization") token: String, @Path("method") method: String?, @Body body: JsonObject
    ): Observable<withdrawResult>

    /**
     * The reply is a bare JSON array, not the data wrapper, and each item stays raw JSON;
     * GetPaymentDetail has the same shape.
     */
    @POST("api/payment/v2/history")
    fun GetHistory(@Header("Authorization") token: String, @Body body: JsonObject): Observable<List<history>>

    @GET("api/payment/v2/promotion")
    fun GetPromotion(@Header("Authorization") token: String): Observable<PromotionData>

    @POST("api/payment/v2/detail")
    fun GetPaymentDetail(@Header("Authorization") token: String, @Body body: JsonObject): Observable<List<PaymentDetail>>

    /**
     * The reply reuses PaymentInfo, the same shape GetPaymentInfo returns.
     */
    @PUT("api/payment/v2/setting")
    fun Setting(@Header("Authorization") token: String, @Body body: JsonObject): Observable<PaymentInfo>

    /**
     * The banks for one payment method come as a bare array of BankBean.
     */
    @GET("api/payment/v2/banks/{method}")
    fun GetBankList(@Header("Authorization") token: String, @Path("method") method: String): Observable<List<BankBean>>

    @Multipart
    @POST("api/payment/v2/slip")
    fun UploadShip(@Header("Authorization") token: String, @Part slip: MultipartBody.Part): Observable<Response<ResponseBody>>
}

/*
 * Covers login, feeds, rewards, activities, device tokens and app config. Each method calls one
 * libraryApiService endpoint, runs it through applyAPIScheduler and subscribes a BaseObserver that
 * carries the caller's LiveData and the shared loadState. Request bodies are built as Gson
 * JsonObjects. Two methods reshape data in the stream: getFreeBonus chains an activity lookup into
 * a reward claim, and getConfig decodes a Base64 payload into a ConfigBean before delivery.
 */
package com.jaltavia.library.network.repository

import androidx.lifecycle.MutableLiveData

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.jaltavia.library.JaltaviaLibrary
import com.jaltavia.library.common.state.State
import com.jaltavia.library.common.utils.Base64Coder
import com.jaltavia.library.model.ActivityData
import com.jaltavia.library.model.BaseData
import com.jaltavia.library.model.ConfigBean
import com.jaltavia.library.model.DeviceTokenResult
import com.jaltavia.library.model.FeedData
import com.jaltavia.library.model.ListBaseData
import com.jaltavia.library.model.LoginBean
import com.jaltavia.library.model.LoginResponse
import com.jaltavia.library.model.RewardData
import com.jaltavia.library.model.RewardResultBean
import com.jaltavia.library.observer.BaseObserver

class IndexRepository(loadState: MutableLiveData<State>) : ApiRepository() {
    val loadState = loadState

    fun login(user: LoginBean, liveData: MutableLiveData<LoginResponse>) {
        // The body's "username" key takes user.account, and the five fields are sent as given; a
        // null String passed to addProperty is stored as JSON null.
        val jsonObject = JsonObject().apply {
            addProperty("provider", user.provider)
            addProperty("username", user.account)
            addProperty("password", user.password)
            addProperty("countryCode", user.countryCode)
            addProperty("phone", user.phone)
        }
        libraryApiService.Login(jsonObject).applyAPIScheduler().subscribe(BaseObserver(liveData = liveData,loadState = loadState,repository = this))
    }

    fun getFeeds(token: String, liveData: MutableLiveData<FeedData>) {
        // Sends JaltaviaLibrary.APPSECRET along with the token; getConfig sends the secret with no
        // token at all.
        libraryApiService.GetFeeds(token,JaltaviaLibrary.APPSECRET).applyAPIScheduler().subscribe(BaseObserver(liveData, loadState, this, false, true))
    }

    fun getRewards(
        token: String,
        liveData: MutableLiveData<ListBaseData<RewardData>>
    ) {
        libraryApiService.GetRewards(token).applyAPIScheduler().subscribe(BaseObserver(liveData, loadState, this, false, true))
    }

    fun getActivitiesList(token: String, liveData: MutableLiveData<ListBaseData<ActivityData>>) {
        libraryApiService.GetActivitiesList(token).applyAPIScheduler().subscribe(BaseObserver(liveData, loadState, this, false, true))
    }

    fun rewards(
        token: String, data: RewardData,
        liveData: MutableLiveData<BaseData<RewardResultBean>>
    ) {
        // Sends only activityNo and receiveNo; getFreeBonus sends these same two plus "attended" =
        // "Y" to the same rewards endpoint.
        val jsonObject = JsonObject().apply {
            addProperty("activityNo",data.activityNo)
            addProperty("receiveNo",data.receiveNo)
        }
        "\uD83D\uDC9AjsonObject $jsonObject".loggerDebug()
        libraryApiService.rewards(token,jsonObject).applyAPIScheduler().subscribe(BaseObserver(liveData = liveData,loadState = loadState,repository = this))
    }

    /**
     * liveData defaults to null, so callers can register a device token without observing the
     * result; the null is passed straight to BaseObserver.
     */
    fun updateDeviceToken(token: String, deviceToken: String,liveData: MutableLiveData<DeviceTokenResult>? = null) {
        val jsonObject = JsonObject().apply {
            addProperty("dt",deviceToken)
        }
        "\uD83D\uDC9AjsonObject $jsonObject".loggerDebug()
            libraryApiService.updateDeviceToken(token,jsonObject).applyAPIScheduler().subscribe(BaseObserver(liveData = liveData, loadState = loadState, repository = this))
    }

    fun getFreeBonus(
        token: String,
        activityNo: String
    ) {
        // Makes two calls in sequence: GetActivities fetches the activity for activityNo, then the
        // activityNo and receiveNo from that response feed a rewards call, and only the rewards
        // response reaches the observer, which is built with a null LiveData and is given
        // loadState alone.
        libraryApiService.GetActivities(token,activityNo).flatMap {
            System.out.print("it.data.token "+it?.data?.activityNo)
            it?.data?.let { activityDetailData ->
                val jsonObject = JsonObject().apply {
                    addProperty("activityNo", activityDetailData.activityNo)
                    addProperty("receiveNo", activityDetailData.receiveNo)
                    addProperty("attended", "Y")
                }
                "\uD83D\uDC9AjsonObject $jsonObject".loggerDebug()
                libraryApiService.rewards(token, jsonObject)
            }}.applyAPIScheduler().subscribe(BaseObserver(null, loadState, this, false))
    }

    fun checkDeviceToken(token: String, liveData: MutableLiveData<DeviceTokenResult>) {
        libraryApiService.checkDeviceToken(token).applyAPIScheduler().subscribe(BaseObserver(liveData = liveData,loadState = loadState,repository = this))
    }

    fun getConfig(liveData: MutableLiveData<ConfigBean>) {
        // resultValue arrives as Base64 text; map decodes it and parses the decoded text with Gson
        // into ConfigBean, so liveData receives the parsed object rather than the raw response.
        libraryApiService.GetConfig(JaltaviaLibrary.APPSECRET).applyAPIScheduler().map {
            val result = Base64Coder.fromBase64(it.resultValue)
            val gson = Gson()
            val type = ConfigBean::class.java
            gson.fromJson(result,type)
        }.subscribe(BaseObserver(liveData = liveData,loadState = loadState,repository = this))
    }

}

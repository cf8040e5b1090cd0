/*
 * Sends inbox requests. Three methods build a small Gson JsonObject body, log it through
 * loggerDebug and post it with the token, while getTypeList sends only the token. Every response
 * goes through applyAPIScheduler to a BaseObserver that holds the caller's LiveData and the shared
 * loadState.
 */
package com.jaltavia.library.network.repository

import androidx.lifecycle.MutableLiveData

import com.google.gson.JsonObject
import com.jaltavia.library.common.state.State
import com.jaltavia.library.model.ListBaseData
import com.jaltavia.library.model.MailData
import com.jaltavia.library.model.MailTypeData
import com.jaltavia.library.observer.BaseObserver

class InboxRepository(loadState: MutableLiveData<State>) : ApiRepository() {
    val loadState = loadState

    fun getMessageList(
        token: String, type: String, limit: Int, page: Int,
        liveData: MutableLiveData<ListBaseData<MailData>>
    ){
        // limit and page are added as JSON numbers and type as a string, e.g. type "system", limit
        // 20, page 2 gives {"type":"system","limit":20,"page":2}.
        val jsonObject = JsonObject().apply {
            addProperty("type", type)
            addProperty("limit", limit)
            addProperty("page", page)
        }
        "\uD83D\uDC9AjsonObject $jsonObject".loggerDebug()
        // Uses the three-argument BaseObserver, unlike the five-argument form used throughout
        // GameRepository.
        libraryApiService.GetMessageList(token, jsonObject).applyAPIScheduler().subscribe(BaseObserver(liveData,loadState, this))
    }

    fun getMessage(
        token: String, groupId: String,
        liveData: MutableLiveData<ListBaseData<MailData>>){
        val jsonObject = JsonObject().apply {
            addProperty("groupId", groupId)
        }
        "\uD83D\uDC9AjsonObject $jsonObject".loggerDebug()
        libraryApiService.GetMessage(token, jsonObject).applyAPIScheduler().subscribe(BaseObserver(liveData,loadState, this))
    }

    fun UpdateMessage(
        token: String, groupId: String,
        liveData: MutableLiveData<MailData>
    ){
        // isRead is always true, so this call can only mark a group as read, never unread.
        val jsonObject = JsonObject().apply {
            addProperty("groupId", groupId)
            addProperty("isRead",true)
        }
        "\uD83D\uDC9AjsonObject $jsonObject".loggerDebug()
        libraryApiService.UpdateMessage(token, jsonObject).applyAPIScheduler().subscribe(BaseObserver(liveData,loadState, this))
    }

    fun getTypeList(token: String,liveData: MutableLiveData<ListBaseData<MailTypeData>>) {
        libraryApiService.GetMessageTypes(token).applyAPIScheduler().subscribe(BaseObserver(liveData,loadState, this))
    }
}

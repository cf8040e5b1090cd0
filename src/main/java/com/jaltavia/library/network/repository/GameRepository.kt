/*
 * Wraps the game-related endpoints of libraryApiService. Each method builds its request
 * parameters, calls one endpoint, passes the stream through applyAPIScheduler and subscribes an
 * observer that holds the caller's MutableLiveData together with the shared loadState. Most
 * methods return nothing and hand the response to the LiveData. SearchGameHome and SearchGameTag
 * also return their observer, while GetALLGameOption and GetGameOption return an Observable
 * through observe instead of subscribing. getListPram only builds a query map and makes no call.
 */
package com.jaltavia.library.network.repository

import androidx.lifecycle.MutableLiveData

import com.google.gson.JsonObject
import com.jaltavia.library.common.state.State
import com.jaltavia.library.model.GameCategoryData
import com.jaltavia.library.model.GameListSearchResult
import com.jaltavia.library.model.GameOptionData
import com.jaltavia.library.model.GameSearchHomeData
import com.jaltavia.library.model.GameTagSearchResult
import com.jaltavia.library.model.ShaData
import com.jaltavia.library.observer.BaseDisposableObserver
import com.jaltavia.library.observer.BaseObserver

import io.reactivex.Observable

import java.util.HashMap
import java.util.LinkedHashMap

//遊戲
class GameRepository(loadState: MutableLiveData<State>) : ApiRepository(){

    /**
     * Every observer created here receives this same object, so all requests from one repository
     * report into the one State LiveData given to the constructor.
     */
    val loadState : MutableLiveData<State> = loadState

    /**
     * Returns the BaseDisposableObserver it just subscribed, which gives the caller a handle on
     * this request; the other LiveData methods keep no such handle.
     */
    fun SearchGameHome(token: String,liveData: MutableLiveData<GameSearchHomeData>) : BaseDisposableObserver<GameSearchHomeData> {
        val disposableObserver = BaseDisposableObserver(liveData,loadState,this,false,true)
        libraryApiService.GameSearchHome(token ).applyAPIScheduler().subscribe(disposableObserver)

        return disposableObserver
    }

    fun SearchGameTag(token: String,query: String,liveData: MutableLiveData<GameTagSearchResult>): BaseDisposableObserver<GameTagSearchResult>{
        val disposableObserver =  BaseDisposableObserver(liveData,loadState,this,false,true)
        // The query always goes under the "q" key, whereas SearchDefaultGameTag hits the same
        // GameSearch endpoint with no keys at all.
        val data:HashMap<String,String> = HashMap<String,String>()
        data.put("q",query)
        libraryApiService.GameSearch(token ,data).applyAPIScheduler().subscribe(disposableObserver)

        return disposableObserver
    }

    fun SearchDefaultGameTag(token: String,liveData: MutableLiveData<GameTagSearchResult>){
        // The map stays empty, so GameSearch is called with no parameters.
        val data:HashMap<String,String> = HashMap<String,String>()
        libraryApiService.GameSearch(token ,data).applyAPIScheduler()
            .subscribe(BaseObserver(liveData,loadState,this,false,true))
    }

    /**
     * queryMap is forwarded unchanged; getListPram below returns a map of this type.
     */
    fun SearchGameList(token: String, queryMap: HashMap<String,String>,liveData: MutableLiveData<GameListSearchResult>){
        libraryApiService.GameListSearch(token ,queryMap).applyAPIScheduler().subscribe(BaseObserver(liveData,loadState,this,false,true))
    }

    fun SearchGameTrace(token: String, traceObject: JsonObject,liveData: MutableLiveData<Any>){
        libraryApiService.GameListSearchTrace(token ,traceObject).applyAPIScheduler().subscribe(BaseObserver(liveData,loadState,this,false,true))
    }

    /**
     * Uses the same GetALLGameOptionV2 endpoint as GetALLGameOption, but the result goes into
     * liveData instead of being returned as an Observable.
     */
    fun getALLGameOption(token: String,liveData: MutableLiveData<LinkedHashMap<String, GameOptionData>>){
        libraryApiService.GetALLGameOptionV2(token).applyAPIScheduler().subscribe(BaseObserver(liveData, loadState, this, false, true))
    }

    fun getShaData(token: String,liveData: MutableLiveData<ShaData>){
        libraryApiService.GetShaDataV2(token).applyAPIScheduler().subscribe(BaseObserver(liveData, loadState, this, false, true))
    }

    fun getGameCategory(token: String,categoryID:String,liveData: MutableLiveData<GameCategoryData>){
        libraryApiService.GetGameCategoryV2(token, categoryID).applyAPIScheduler().subscribe(BaseObserver(liveData, loadState, this, false, true))
    }

    fun GetGameOptionV2(token: String, code :String,liveData: MutableLiveData<GameOptionData>){
        libraryApiService.GetGameOptionV2(token, code).applyAPIScheduler().subscribe(BaseObserver(liveData,loadState,this,false,true))
    }
    fun GetGameStatusV2(token: String,liveData: MutableLiveData<LinkedHashMap<String,List<String>>>){
        libraryApiService.GetGameStatusV2(token).applyAPIScheduler().subscribe(BaseObserver(liveData, loadState, this, false, true))
    }
    /**
     * Returns the request wrapped by observe instead of subscribing, which leaves subscription to
     * the caller; GetGameOption below does the same for a single code.
     */
    fun GetALLGameOption(token: String): Observable<LinkedHashMap<String, GameOptionData>> {
        return observe(libraryApiService.GetALLGameOptionV2(token))
    }

    fun GetGameOption(token: String, code :String): Observable<GameOptionData> {
        return observe(libraryApiService.GetGameOptionV2(token, code))
    }

    fun GameLogout(token: String, providerID:String,liveData: MutableLiveData<Any>){
        libraryApiService.GameLogout(token, providerID).applyAPIScheduler().subscribe(BaseObserver(liveData, loadState, this, false, true))
    }
    /**
     * id and index are always put, q is put inside the notNull block, and each flag adds "1" only
     * when true, e.g. tagId "7", tagIndex "2", query "rpg", clickDefault false, click true gives
     * {id=7, index=2, q=rpg, click=1}.
     */
    fun getListPram(tagId:String,tagIndex:String,query: String?,clickDefault: Boolean,click:Boolean):HashMap<String,String>{
        val data:HashMap<String,String> = HashMap<String,String>()
        data.put("id",tagId)
        data.put("index",tagIndex)
        query.notNull {
            data.put("q",it)
        }
        // A false flag leaves its key out entirely rather than sending "0".
        if(clickDefault)data.put("clickDefault","1")
        if(click)data.put("click","1")
        return data
    }
}

package com.jaltavia.library.hostswitch

import com.jaltavia.library.model.DomainHost
import com.jaltavia.library.model.HostHealth
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * 網域驗證
 */
interface HostApiService {
    /**
     * 獲取可使用網域
     */
    @GET
    fun getHostHealth(@Url url: String?, @Query("ts") time: Long?): Observable<Response<HostHealth>>

    /**
     * 取得最新網域檔案
     */
    @GET
    fun getDomainHostFile(@Url url: String?): Observable<DomainHost>

}

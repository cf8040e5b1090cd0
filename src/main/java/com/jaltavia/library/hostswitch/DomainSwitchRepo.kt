/*
 * Picks the API host that answers fastest. initial stores the host-file URL and callback,
 * downloads the host list, and probes each host's /health path in parallel. The shortest round
 * trip among HTTP 200 replies goes to HostCheckCallBack, with isInitialLize true for the check
 * after a download and false for polled checks. Once a host list is held, startUpdate schedules
 * the probe through PollingUtil with a period of periodTime seconds until stopUpdate. All state
 * lives in this object, and results arrive on the main thread.
 */
@file:Suppress("DEPRECATION_ERROR")

package com.jaltavia.library.hostswitch

import android.os.Handler
import com.jaltavia.library.competitionlabs.ClRxSubscribe
import com.jaltavia.library.model.DomainHost
import com.jaltavia.library.model.ErrorBean
import com.jaltavia.library.model.HostHealth
import com.jaltavia.library.utils.PollingUtil
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

/**
 * 網域連線驗證
 */
object DomainSwitchRepo {
    private const val HTTP_OK = 200
    lateinit var hostFileUrl: String
    lateinit var hostApiService: HostApiService
    private var domainHost: DomainHost? = null
    private var hostCheckCallBack: HostCheckCallBack? = null
    private var isUpdateing = false
    /**
     * Handler() binds to the looper of the thread that first touches this object, so that thread
     * must have a Looper; polled runnables run there.
     */
    private val mHandler = Handler()
    private val pollingUtil = PollingUtil(mHandler)
    private var mRunnable: Runnable? = null
    /**
     * Seconds between polls, turned into milliseconds when polling starts: 60 × 1000 = 60000.
     */
    private const val periodTime = 60L

    /**
     * 初始化
     */
    fun initial(
        hostFileUrl: String,
        hostChangeCallBack: HostCheckCallBack
    ) {
        DomainSwitchRepo.hostFileUrl = hostFileUrl
        hostCheckCallBack = hostChangeCallBack

        // hostApiService is lateinit and getHostFile uses it at once, so it must be assigned
        // before that call.
        hostApiService = DomainUrlManager.instance
            .create(HostApiService::class.java)
        getHostFile(hostFileUrl)
    }

    /**
     * 開始更新
     */
    fun startUpdate() {
        // A call made before the host file arrives, or while polling is already on, has no effect.
        if (domainHost != null && !isUpdateing) {
            // Ends any earlier runnable before a new one replaces it.
            pollingUtil.endPolling(mRunnable)
            // The runnable captures the current host list, so a later setDomainHost or download
            // does not change what it probes until polling is restarted.
            val domainHost = domainHost
            mRunnable = Runnable {
                domainHost?.let {
                    checkAllHost(it, false)
                }
            }
            mRunnable?.let {
                pollingUtil.startPolling(it, periodTime * 1000L, true)
            }
            isUpdateing = true
        }
    }

    /**
     * 關閉更新
     */
    fun stopUpdate() {
        pollingUtil.endPolling(mRunnable)
        isUpdateing = false
    }

    fun getHostFile(url: String) {
        hostApiService.getDomainHostFile(url)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ClRxSubscribe<DomainHost>() {
                override fun onSuccess(t: DomainHost?) {
                    // A null body keeps the previous domainHost; a new one is checked at once, so the
                    // callback hears the initial fastest host.
                    t?.let {
                        domainHost = it
                        checkAllHost(it, true)
                    }
                }

                override fun onFailed(errorBean: ErrorBean?) {
                    super.onFailed(errorBean)
                    // A failed download is always reported as an initial check.
                    hostCheckCallBack?.onHostCheckFail(errorBean, true)
                }
            })
    }

    /**
     * 自動選擇回應速度最快的Host
     */
    fun checkAllHost(domainHost: DomainHost, isInitialLize: Boolean) {
        val connectObservables = mutableListOf<Observable<Response<HostHealth>>>()

        domainHost.host.forEach { host: String ->
            val requestTimeMillis = System.currentTimeMillis()
            // The ts query carries the send time, but the timing used below comes from OkHttp's
            // sent and received timestamps.
            connectObservables.add(hostApiService.getHostHealth("$host/health", requestTimeMillis))
        }

        // zip waits for every probe. If any request errors, for example on an unreachable host,
        // the whole zip errors and onFailed runs for the round.
        Observable.zip(connectObservables) {
            val requestMap = mutableMapOf<String, Long>()
            it.forEach {
                if (it is Response<*>) {
                    if (it.code() == HTTP_OK) {
                        // Results are keyed by the host of the request actually sent, so repeated
                        // hosts collapse into one entry.
                        val host = it.raw().request().url().host()
                        // Example: sent at 1000 ms and received at 1180 ms gives 180.
                        val responseTime = it.raw().receivedResponseAtMillis() - it.raw().sentRequestAtMillis()
                        requestMap[host] = responseTime
                    }
                }
            }
            requestMap
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ClRxSubscribe<Map<String, Long>>() {
                override fun onSuccess(t: Map<String, Long>) {
                    getHostByResponseTime(t, isInitialLize)
                }

                override fun onFailed(errorBean: ErrorBean?) {
                    super.onFailed(errorBean)
                    hostCheckCallBack?.onHostCheckFail(errorBean, isInitialLize)
                }
            })
    }

    /**
     * [checkAllHost]回應的Response時間比較，回傳最快的Host做結果
     */
    fun getHostByResponseTime(hostMap: Map<String, Long>, isInitialLize: Boolean) {
        // The smallest time wins: {a=180, b=95} picks b. On a tie, the first entry in insertion
        // order wins.
        val item: Map.Entry<String, Long>? = hostMap.asSequence().minByOrNull { it.value }
        // An empty map, meaning no host answered 200, is reported as a failure with a new
        // ErrorBean.
        item?.let { hostCheckCallBack?.onHostCheck(it.key, isInitialLize) }
            ?: kotlin.run { hostCheckCallBack?.onHostCheckFail(ErrorBean(), isInitialLize) }
    }

    /**
     * 網域連線結果callback
     */
    interface HostCheckCallBack {
        fun onHostCheck(host: String, isInitialLize: Boolean)
        /**
         * The empty default body lets implementers ignore failures.
         */
        fun onHostCheckFail(errorBean: ErrorBean?, isInitialLize: Boolean) {}
    }

    fun getDomainHost() = domainHost

    fun setDomainHost(domainHost: DomainHost?) {
        this.domainHost = domainHost
    }

    fun getHostCheckCallBack() = hostCheckCallBack

    fun setHostCheckCallBack(hostCheckCallBack: HostCheckCallBack?) {
        this.hostCheckCallBack = hostCheckCallBack
    }

    fun isUpdating() = isUpdateing
}

/*
 * Wraps the payment, deposit, withdrawal, bank-list and slip-upload calls of the library API
 * service. Every request is subscribed on the io scheduler and observed on the Android main
 * thread. Most methods turn a model bean into a JsonObject (or build a small one), then subscribe
 * a BaseObserver that gets the caller's LiveData, the shared loadState and this repository.
 * getBank zips two requests into one BankData, and uploadShip posts a multipart file and returns
 * the raw body text. No method returns a handle to cancel its request.
 */
@file:Suppress("DEPRECATION_ERROR")

package com.jaltavia.library.network.repository

import android.webkit.MimeTypeMap
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jaltavia.library.common.state.State
import com.jaltavia.library.model.BankAccount
import com.jaltavia.library.model.BankBean
import com.jaltavia.library.model.BankData
import com.jaltavia.library.model.BankItem
import com.jaltavia.library.model.BaseResultBean
import com.jaltavia.library.model.ErrorBean
import com.jaltavia.library.model.PaymentDetail
import com.jaltavia.library.model.PaymentInfo
import com.jaltavia.library.model.PromotionData
import com.jaltavia.library.model.TransferData
import com.jaltavia.library.model.WithdrawRulesData
import com.jaltavia.library.model.depositBase
import com.jaltavia.library.model.history
import com.jaltavia.library.model.loadCardBean
import com.jaltavia.library.model.payResult
import com.jaltavia.library.model.transactionBean
import com.jaltavia.library.model.withdrawBean
import com.jaltavia.library.model.withdrawResult
import com.jaltavia.library.observer.BaseObserver
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * loadState is handed to every BaseObserver created here, so one State LiveData reflects every
 * request made through this instance, including requests that run at the same time.
 */
class PaymentRepository(val loadState: MutableLiveData<State>) : ApiRepository() {

    //get the data with the rxjava
    fun getPaymentInfo (token: String, liveData: MutableLiveData<PaymentInfo>) {
        // observeOn(mainThread) is required because the LiveData value setter that receives the
        // result may only be called on the main thread; the network work itself stays on io.
        getLibraryApiService().GetPaymentInfo(token).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                BaseObserver(
                    liveData,
                    loadState,
                    this
                )
            )
    }

    //get the data with the rxjava
    fun getCurrentWithdrawRule (token: String, liveData: MutableLiveData<WithdrawRulesData>) {
        getLibraryApiService().GetCurrentWithdrawRule(token).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                BaseObserver(
                    liveData,
                    loadState,
                    this
                )
            )
    }

    //get the data with the rxjava
    fun makeTransaction (token: String, paymentMethod: String, data: TransferData, liveData: MutableLiveData<Response<ResponseBody>>) {
        // The bean is written to a JSON string and parsed back because the service method takes a
        // JsonObject. With a default Gson, null fields of the bean are left out of the request
        // body.
        val gson = Gson()
        val json = gson.toJson(data)
        val jsonObject = JsonParser().parse(json).asJsonObject
        // paymentMethod travels as its own argument next to the body. liveData receives the raw
        // Response, so the caller must read the status and the body itself.
        getLibraryApiService().MakeTransaction(token, paymentMethod, jsonObject).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                BaseObserver(
                    liveData,
                    loadState,
                    this
                )
            )
    }

    //get the data with the rxjava
    fun submitManual (token: String, bean: transactionBean, liveData: MutableLiveData<payResult>) {
        val gson = Gson()
        val json = gson.toJson(bean)
        val jsonObject = JsonParser().parse(json).asJsonObject
        // submitManual, depositThirdPay and depositLoadCard all call DepositTransaction with their
        // bean's method. They differ only in the bean type that is serialized and all post a
        // payResult.
        getLibraryApiService().DepositTransaction(token, bean.method, jsonObject).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                BaseObserver(
                    liveData,
                    loadState,
                    this
                )
            )
    }

    //get the data with the rxjava
    fun withdrawTransaction (token: String, bean: withdrawBean, liveData: MutableLiveData<withdrawResult>) {
        val gson = Gson()
        val json = gson.toJson(bean)
        val jsonObject = JsonParser().parse(json).asJsonObject
        // Same conversion as the deposits, but sent to WithdrawTransaction and posting a
        // withdrawResult.
        getLibraryApiService().WithdrawTransaction(token, bean.method, jsonObject).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                BaseObserver(
                    liveData,
                    loadState,
                    this
                )
            )
    }


    //get the data with the rxjava
    fun depositThirdPay (token: String, bean: depositBase, liveData: MutableLiveData<payResult>) {
        val gson = Gson()
        val json = gson.toJson(bean)
        val jsonObject = JsonParser().parse(json).asJsonObject
        getLibraryApiService().DepositTransaction(token, bean.method, jsonObject).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                BaseObserver(
                    liveData,
                    loadState,
                    this
                )
            )
    }

    //get the data with the rxjava
    fun depositLoadCard (token: String, bean: loadCardBean, liveData: MutableLiveData<payResult>) {
        val gson = Gson()
        val json = gson.toJson(bean)
        val jsonObject = JsonParser().parse(json).asJsonObject
        getLibraryApiService().DepositTransaction(token, bean.method, jsonObject).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                BaseObserver(
                    liveData,
                    loadState,
                    this
                )
            )
    }

    //get the data with the rxjava
    fun getHistory (token: String, liveData: MutableLiveData<List<history>>) {
        val jsonObject = JsonObject()
        // The history window is fixed at 20 returnDays; callers cannot change it through this
        // method.
        jsonObject.addProperty("returnDays", 20)
        getLibraryApiService().GetHistory(token, jsonObject).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                BaseObserver(
                    liveData,
                    loadState,
                    this
                )
            )
    }

    //get the data with the rxjava
    fun getPromotion (token: String, liveData: MutableLiveData<PromotionData>) {
        // This is the only call here that passes the two extra boolean arguments (false, true) to
        // BaseObserver; their effect is defined inside BaseObserver.
        getLibraryApiService().GetPromotion(token).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                BaseObserver(
                    liveData,
                    loadState,
                    this,
                    false,
                    true
                )
            )
    }

    //get the data with the rxjava
    fun getPaymentDetail (token: String, transferType: String, liveData: MutableLiveData<List<PaymentDetail>>) {
        val jsonObject = JsonObject()
        // transferType is sent in the JSON body as given, with no check on its value.
        jsonObject.addProperty("transferType", transferType)
        getLibraryApiService().GetPaymentDetail(token, jsonObject).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                BaseObserver(
                    liveData,
                    loadState,
                    this
                )
            )
    }

    /**
     * Sends the bonus integer as the only body property, and the reply is read as PaymentInfo.
     */
    fun setting (token: String, bonus: Int, liveData: MutableLiveData<PaymentInfo>) {
        val jsonObject = JsonObject()
        jsonObject.addProperty("bonus", bonus)
        getLibraryApiService().Setting(token, jsonObject).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                BaseObserver(
                    liveData,
                    loadState,
                    this
                )
            )
    }


    /**
     * method is passed straight to GetBankList and selects which bank list the server returns.
     */
    fun getBankList (token: String, method: String, liveData: MutableLiveData<List<BankBean>>) {
        getLibraryApiService().GetBankList(token, method).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                BaseObserver(
                    liveData,
                    loadState,
                    this
                )
            )
    }


    /**
     * Both requests are built here but only start when the zipped Observable below is subscribed.
     */
    fun getBank (token: String, method: String, liveData: MutableLiveData<BankData>) {
        val api1: Observable<PaymentInfo> = getLibraryApiService().GetPaymentInfo(token)
        val api2: Observable<List<BankBean>> = getLibraryApiService().GetBankList(token, method)
        // zip waits until both sources have emitted, then pairs their first items into one
        // BankData. If either request errors, the combined stream errors and no BankData is
        // produced.
        val combined = Observable.zip(api1, api2) { t1, t2 ->
            val items = ArrayList<BankItem>()
            // Account banks from PaymentInfo come first, then the general list. For example, 2
            // bankInfo entries and 3 BankBeans give 5 items in that order, with no removal of
            // duplicates.
            t1.bankInfo.forEach {
                items.add(BankItem(it.bankDisplayName, it.bankCode))
            }
            t2.forEach {
                // The general list maps name_2 to the display name and shortName to the code,
                // matching the bankDisplayName/bankCode pair above.
                items.add(BankItem(it.name_2, it.shortName))
            }
            // The original bankInfo list is kept next to the merged items so callers still have
            // the full account records.
            BankData(items, t1.bankInfo)
        }

        // A null LiveData is passed to BaseObserver because onNext is overridden to set liveData
        // directly. On failure, liveData is left untouched and only loadState handling in super
        // runs.
        combined.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : BaseObserver<BankData>(null, loadState, this@PaymentRepository) {
            override fun onFailed(e: ErrorBean?) {
                super.onFailed(e)
                // print writes to standard output, not to the Android log.
                print("onFailed "+e?.message)
            }
            override fun onNext(t: BankData) {
                liveData.value = t
                print("onNext")
            }
        })

    }


    fun updatePaymentInfo (token: String, bean: BankAccount, liveData: MutableLiveData<BaseResultBean>) {
        val gson = Gson()
        val json = gson.toJson(bean)
        val jsonObject = JsonParser().parse(json).asJsonObject
        getLibraryApiService().UpdatePaymentInfo(token, jsonObject).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                BaseObserver(
                    liveData,
                    loadState,
                    this
                )
            )
    }

    fun uploadShip (token: String, filePath: String, liveData: MutableLiveData<String>){
        val file = File(filePath)
        val mimetype = getMimeType(file)
        // If getMimeType returns null, it.toString() yields the text "null", and MediaType.parse
        // returns null for text it cannot parse. The part is then sent with no content type.
        val requestBody = mimetype.let { RequestBody.create(MediaType.parse(it.toString()), file) }
        // The server receives the file under the form field "slip", with the file's own name as
        // the filename. The file is read when the body is written, not here.
        val body: MultipartBody.Part = MultipartBody.Part.createFormData("slip", file.name, requestBody)

        // Unlike the other calls, this one uses an anonymous BaseObserver so it can turn the
        // response into plain text rather than pass on the Response object.
        getLibraryApiService().UploadShip(token, body).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                object : BaseObserver<Response<ResponseBody>>(
                    null,
                    loadState,
                    this@PaymentRepository
                ) {
                    override fun onNext(response: Response<ResponseBody>) {
                        try{
                            // The body can be read only once; a refused upload, which has no body,
                            // or an IOException while reading posts null, the same as a failed call.
                            liveData.value = response.body()?.string()
                        } catch(e: IOException){
                            e.printStackTrace()
                            liveData.value = null
                        }
                    }
                    // super runs first so BaseObserver still does its loadState handling, and then
                    // null is posted so observers of liveData see failure the same way as an empty
                    // body.
                    override fun onFailed(e: ErrorBean?) {
                        super.onFailed(e)
                        liveData.value = null
                    }
                })
    }

    /**
     * The extension is taken from the path text only; the file's contents are never examined. For
     * example, "/x/slip.png" gives "png" and then "image/png".
     */
    fun getMimeType (file: File): String? {
        var type: String? = null
        val extension = MimeTypeMap.getFileExtensionFromUrl(file.path)
        // A path with no extension gives an empty string; the lookup then finds no mapping and
        // null is returned.
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }
        return type
    }
}

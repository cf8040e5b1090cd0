// Stand-in for the data-binding runtime's BaseObservable (not served by the registry): keeps and notifies property callbacks.
package androidx.databinding

open class BaseObservable : Observable {
    private val callbacks = CallbackRegistry<Observable.OnPropertyChangedCallback, Observable, Unit?>(
        object : CallbackRegistry.NotifierCallback<Observable.OnPropertyChangedCallback, Observable, Unit?>() {
            override fun onNotifyCallback(callback: Observable.OnPropertyChangedCallback, sender: Observable, arg: Int, arg2: Unit?) =
                callback.onPropertyChanged(sender, arg)
        })

    override fun addOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) = callbacks.add(callback)

    override fun removeOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) = callbacks.remove(callback)

    /** Tells every callback that all properties changed (property id 0). */
    fun notifyChange() = callbacks.notifyCallbacks(this, 0, null)
}

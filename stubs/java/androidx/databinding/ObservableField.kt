// Stand-in for the data-binding runtime's ObservableField (not served by the registry): a value that notifies on change.
package androidx.databinding

open class ObservableField<T>(private var mValue: T? = null) : BaseObservable() {
    fun get(): T? = mValue

    fun set(value: T?) {
        if (value != mValue) {
            mValue = value
            notifyChange()
        }
    }
}

// Stand-in for the data-binding runtime's ObservableBoolean (not served by the registry): a flag that notifies on change.
package androidx.databinding

open class ObservableBoolean(private var mValue: Boolean = false) : BaseObservable() {
    fun get(): Boolean = mValue

    fun set(value: Boolean) {
        if (value != mValue) {
            mValue = value
            notifyChange()
        }
    }
}

// Stand-in for the data-binding runtime's ObservableArrayList (not served by the registry): an ArrayList that reports
// insertions, removals and replacements to its OnListChangedCallbacks.
package androidx.databinding

/**
 * Unlike the data-binding runtime's class, this stub does not override removeRange, so removing a
 * span through subList(from, to).clear() reports nothing to the callbacks.
 */
@Suppress("UNCHECKED_CAST")
class ObservableArrayList<T> : ArrayList<T>(), ObservableList<T> {
    private val callbacks = CallbackRegistry<ObservableList.OnListChangedCallback<ObservableList<T>>, ObservableList<T>, IntArray>(
        object : CallbackRegistry.NotifierCallback<ObservableList.OnListChangedCallback<ObservableList<T>>, ObservableList<T>, IntArray>() {
            override fun onNotifyCallback(
                callback: ObservableList.OnListChangedCallback<ObservableList<T>>, sender: ObservableList<T>, kind: Int, range: IntArray
            ) = when (kind) {
                INSERTED -> callback.onItemRangeInserted(sender, range[0], range[1])
                REMOVED -> callback.onItemRangeRemoved(sender, range[0], range[1])
                else -> callback.onItemRangeChanged(sender, range[0], range[1])
            }
        })

    override fun addOnListChangedCallback(callback: ObservableList.OnListChangedCallback<out ObservableList<T>>) =
        callbacks.add(callback as ObservableList.OnListChangedCallback<ObservableList<T>>)

    override fun removeOnListChangedCallback(callback: ObservableList.OnListChangedCallback<out ObservableList<T>>) =
        callbacks.remove(callback as ObservableList.OnListChangedCallback<ObservableList<T>>)

    private fun notifyRange(kind: Int, start: Int, count: Int) = callbacks.notifyCallbacks(this, kind, intArrayOf(start, count))

    override fun add(element: T): Boolean = super.add(element).also { notifyRange(INSERTED, size - 1, 1) }

    override fun add(index: Int, element: T) = super.add(index, element).also { notifyRange(INSERTED, index, 1) }

    override fun addAll(elements: Collection<T>): Boolean {
        val start = size
        return super.addAll(elements).also { if (it) notifyRange(INSERTED, start, size - start) }
    }

    override fun addAll(index: Int, elements: Collection<T>): Boolean =
        super.addAll(index, elements).also { if (it) notifyRange(INSERTED, index, elements.size) }

    override fun removeAt(index: Int): T = super.removeAt(index).also { notifyRange(REMOVED, index, 1) }

    override fun remove(element: T): Boolean {
        val index = indexOf(element)
        if (index < 0) return false
        removeAt(index)
        return true
    }

    override fun set(index: Int, element: T): T = super.set(index, element).also { notifyRange(CHANGED, index, 1) }

    override fun clear() {
        val count = size
        super.clear()
        if (count != 0) notifyRange(REMOVED, 0, count)
    }

    private companion object {
        const val INSERTED = 1
        const val REMOVED = 2
        const val CHANGED = 3
    }
}

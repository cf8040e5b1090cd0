// Stand-in for the data-binding runtime's ObservableArrayMap (not served by the registry): a map that reports the key
// of every put and remove (null for clear) to its OnMapChangedCallbacks.
package androidx.databinding

@Suppress("UNCHECKED_CAST")
class ObservableArrayMap<K, V> : HashMap<K, V>(), ObservableMap<K, V> {
    private val callbacks = CallbackRegistry<ObservableMap.OnMapChangedCallback<ObservableMap<K, V>, K, V>, ObservableMap<K, V>, K?>(
        object : CallbackRegistry.NotifierCallback<ObservableMap.OnMapChangedCallback<ObservableMap<K, V>, K, V>, ObservableMap<K, V>, K?>() {
            override fun onNotifyCallback(
                callback: ObservableMap.OnMapChangedCallback<ObservableMap<K, V>, K, V>, sender: ObservableMap<K, V>, arg: Int, key: K?
            ) = callback.onMapChanged(sender, key)
        })

    override fun addOnMapChangedCallback(callback: ObservableMap.OnMapChangedCallback<out ObservableMap<K, V>, K, V>) =
        callbacks.add(callback as ObservableMap.OnMapChangedCallback<ObservableMap<K, V>, K, V>)

    override fun removeOnMapChangedCallback(callback: ObservableMap.OnMapChangedCallback<out ObservableMap<K, V>, K, V>) =
        callbacks.remove(callback as ObservableMap.OnMapChangedCallback<ObservableMap<K, V>, K, V>)

    private fun notifyChange(key: K?) = callbacks.notifyCallbacks(this, 0, key)

    /**
     * HashMap's putAll stores entries without going through this put, so it reports no keys in
     * this stub, unlike the runtime class, whose putAll calls put for each key.
     */
    override fun put(key: K, value: V): V? = super.put(key, value).also { notifyChange(key) }

    override fun remove(key: K): V? {
        if (!containsKey(key)) return null
        return super<HashMap>.remove(key).also { notifyChange(key) }
    }

    override fun clear() {
        if (isEmpty()) return
        super.clear()
        notifyChange(null)
    }
}

// Stand-in for the data-binding adapters' TextViewBindingAdapter (not served by the registry): the text-change listener type.
package androidx.databinding.adapters

object TextViewBindingAdapter {
    fun interface OnTextChanged {
        fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int)
    }
}

// Stand-in for the data-binding runtime's ViewDataBinding (not served by the registry): base of the generated bindings.
package androidx.databinding

import android.view.View
import androidx.lifecycle.LifecycleOwner

abstract class ViewDataBinding(val root: View) {
    var lifecycleOwner: LifecycleOwner? = null

    abstract fun setVariable(variableId: Int, value: Any?): Boolean

    /** Applies the current variable values to the views. */
    protected abstract fun executeBindings()

    fun executePendingBindings() = executeBindings()
}

// Stand-in for the data-binding runtime's DataBindingUtil (not served by the registry): inflates a layout and binds it
// through the generated class named after the layout (fragment_pwa -> <package>.databinding.FragmentPwaBinding).
package androidx.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

object DataBindingUtil {
    @JvmStatic
    fun <T : ViewDataBinding> inflate(inflater: LayoutInflater, layoutId: Int, parent: ViewGroup?, attachToParent: Boolean): T {
        val view = inflater.inflate(layoutId, parent, attachToParent)
        val root = if (attachToParent && parent != null) parent.getChildAt(parent.childCount - 1) else view
        return bind(root, layoutId)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : ViewDataBinding> bind(root: View, layoutId: Int): T {
        val context = root.context
        val name = context.resources.getResourceEntryName(layoutId).split('_')
            .joinToString("") { it.replaceFirstChar(Char::uppercaseChar) }
        val bindingClass = Class.forName("${context.packageName}.databinding.${name}Binding")
        return bindingClass.getMethod("bind", View::class.java).invoke(null, root) as T
    }
}

/*
 * A LoadSir callback whose page is inflated from layout_empty.
 */
package com.jaltavia.library.common.callback

import com.kingja.loadsir.callback.Callback
import com.torbedex.app.R

class EmptyCallback : Callback() {
    override fun onCreateView(): Int = R.layout.layout_empty
}

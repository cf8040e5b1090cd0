/*
 * A LoadSir callback whose page is inflated from layout_loading.
 */
package com.jaltavia.library.common.callback

import com.kingja.loadsir.callback.Callback
import com.torbedex.app.R

class LoadingCallback : Callback() {
    override fun onCreateView(): Int = R.layout.layout_loading
}

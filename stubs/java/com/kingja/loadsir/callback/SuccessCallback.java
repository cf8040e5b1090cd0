// Stand-in for LoadSir's SuccessCallback (not served by the registry): the state that shows the wrapped content alone.
package com.kingja.loadsir.callback;

public final class SuccessCallback extends Callback {
    /** Has no page of its own: LoadService removes the page over the content instead of inflating this. */
    @Override
    protected int onCreateView() {
        throw new UnsupportedOperationException("SuccessCallback has no layout");
    }
}

/*
 * Lets each dashboard decide how an item shows the title it is given.
 */
package com.ixnerio.ellamai;

import android.databinding.ViewDataBinding;

/**
 * Fills a dashboard item with the title of the screen it opens.
 */
public interface ItemBindingUtils {
    void bind(ViewDataBinding binding, String title);
}

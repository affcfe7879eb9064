/*
 * Lets a dashboard's adapter fetch the class names of the screens it lists.
 */
package com.ixnerio.ellamai;

import android.content.Context;

/**
 * Gives the class names of the screens a dashboard lists, in the order of its items.
 */
public interface ClassNamesProvider {
    String[] getClassNamesArray(Context context);
}

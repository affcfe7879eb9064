package android.databinding;

import android.view.View;

/**
 * Stand-in for the data binding runtime's base class, which no registry here serves: only the
 * members this app's hand-written binding calls.
 */
public abstract class ViewDataBinding {
    private final View root;

    /**
     * Unlike the library's constructor, takes only the root view.
     */
    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}

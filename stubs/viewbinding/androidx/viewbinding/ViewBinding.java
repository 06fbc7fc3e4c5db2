// Stand-in for androidx.viewbinding (no registry here serves it): only what ActivityMainBinding calls.
package androidx.viewbinding;

import android.view.View;

/** A binding that holds the root view of the layout it was made from. */
public interface ViewBinding {
    View getRoot();
}

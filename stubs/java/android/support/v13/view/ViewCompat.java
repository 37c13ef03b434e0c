// Stand-in for android.support.v13.view.ViewCompat (support-v13 is not served here): like the deprecated
// original it only extends the v4 ViewCompat, whose static helpers (setAlpha, ...) the callers use.
package android.support.v13.view;

public class ViewCompat extends android.support.v4.view.ViewCompat {

    protected ViewCompat() {
    }
}

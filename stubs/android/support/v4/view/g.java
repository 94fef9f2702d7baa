package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's menu item helper under its shrunk name, which no package
 * serves: it expands and collapses a menu item's action view.
 */
public class g {
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}

// Stand-in helper for the design-library TabLayout stand-in: reaches r7 ViewPager/PagerAdapter package-private hooks.
package android.support.v4.view;

import android.database.DataSetObserver;

public final class TabLayoutPagerBridge {
    private TabLayoutPagerBridge() {
    }

    /** Sets r7 ViewPager's internal listener slot, leaving the public setOnPageChangeListener slot to the app. */
    public static ViewPager.OnPageChangeListener setInternalPageChangeListener(ViewPager pager,
                                                                             ViewPager.OnPageChangeListener listener) {
        return pager.setInternalPageChangeListener(listener);
    }

    public static void registerDataSetObserver(PagerAdapter adapter, DataSetObserver observer) {
        adapter.registerDataSetObserver(observer);
    }

    public static void unregisterDataSetObserver(PagerAdapter adapter, DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }
}

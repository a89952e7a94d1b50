package app.widget.adapter;

import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * A base adapter class to provide the ability to notify the changes. The observers and
 * notifyDataSetChanged are PagerAdapter's, so the ViewPager showing the adapter is told too.
 */
public abstract class ObservableAdapter extends PagerAdapter {

    /**
     * Return the number of data.
     */
    public abstract int getCount();

    /**
     * Destroy the item pointed by the index.
     */
    public abstract void destroyItem(ViewGroup container, int position, Object object);
}

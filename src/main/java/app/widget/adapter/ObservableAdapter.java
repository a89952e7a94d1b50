package app.widget.adapter;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.ViewGroup;

/**
 * A base adapter class to provide the ability to notify the changes.
 */
public abstract class ObservableAdapter {
    public final DataSetObservable dataObservable = new DataSetObservable();
    public DataSetObserver dataSetObserver;

    /**
     * Return the number of data.
     */
    public abstract int getCount();

    /**
     * Destroy the item pointed by the index.
     */
    public abstract void destroyItem(ViewGroup container, int position, Object object);

    /**
     * Notify the registered DataSetObserver and all observers of the observable.
     */
    public void notifyDataSetChanged() {
        // The lock covers only the single observer. It is notified before the registered ones.
        synchronized (this) {
            if (dataSetObserver != null) {
                dataSetObserver.onChanged();
            }
        }
        dataObservable.notifyChanged();
    }
}

/*
 * Stand-in for realm-android-adapters' RealmRecyclerViewAdapter (see io.realm.Realm): a RecyclerView
 * adapter over a Realm collection that, with autoUpdate, redraws after each commit.
 */
package io.realm;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RealmRecyclerViewAdapter<T extends RealmObject, S extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<S> {

    private final OrderedRealmCollection<T> data;
    private final boolean autoUpdate;
    private final Runnable listener = this::notifyDataSetChanged;

    public RealmRecyclerViewAdapter(OrderedRealmCollection<T> data, boolean autoUpdate) {
        this.data = data;
        this.autoUpdate = autoUpdate;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (autoUpdate && data instanceof RealmResults) {
            ((RealmResults<T>) data).query.realm.changeListeners.add(listener);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (data instanceof RealmResults) {
            ((RealmResults<T>) data).query.realm.changeListeners.remove(listener);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public OrderedRealmCollection<T> getData() {
        return data;
    }

    /**
     * A negative index gives null in this stub, unlike the library's adapter, which throws
     * IllegalArgumentException; an index at or past the end gives null in both.
     */
    public T getItem(int index) {
        return index >= 0 && index < data.size() ? data.get(index) : null;
    }
}

/* Stand-in for Realm's RealmResults (see io.realm.Realm): the live answer of a query, evaluated anew after each commit. */
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> implements OrderedRealmCollection<E> {

    final RealmQuery<E> query;
    private List<E> rows;
    private long version = -1;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    private List<E> rows() {
        if (version != query.realm.version) {
            rows = query.select();
            version = query.realm.version;
        }
        return rows;
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }
}

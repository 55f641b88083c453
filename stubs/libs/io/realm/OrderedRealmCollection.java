/* Stand-in for Realm's OrderedRealmCollection (see io.realm.Realm): an ordered list of kept objects. */
package io.realm;

import java.util.List;

/**
 * Only List methods here; Realm's also offers first(), last() and sort().
 */
public interface OrderedRealmCollection<E> extends List<E> {
}

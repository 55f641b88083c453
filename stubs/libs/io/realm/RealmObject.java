/* Stand-in for Realm's RealmObject (see io.realm.Realm): an object kept by a Realm. */
package io.realm;

public abstract class RealmObject {

    transient Realm realm;

    public final void deleteFromRealm() {
        // An unmanaged object gives IllegalStateException in this stub, unlike Realm, which throws
        // IllegalArgumentException.
        if (realm == null) {
            throw new IllegalStateException("This object is not kept by a Realm");
        }
        realm.delete(this);
        realm = null;
    }
}

// Stand-in for Realm (not the real library): letter case choice for RealmQuery.contains.
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}

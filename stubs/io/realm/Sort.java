// Stand-in for Realm (not the real library): sort direction for query results and lists.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}

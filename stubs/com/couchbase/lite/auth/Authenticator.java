// Stands in for Couchbase Lite 1.x com.couchbase.lite.auth.Authenticator: credentials a replication carries.
package com.couchbase.lite.auth;

public interface Authenticator {
}

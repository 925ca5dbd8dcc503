// Stands in for Couchbase Lite 1.x com.couchbase.lite.ManagerOptions; no option is read.
package com.couchbase.lite;

public class ManagerOptions {
}

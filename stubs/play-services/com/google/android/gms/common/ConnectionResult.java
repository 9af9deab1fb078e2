/*
 * Stand-in for the Play services class com.google.android.gms.common.ConnectionResult.
 * No real implementation: it holds only the result code the app compares against.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}

/*
 * Three integer constants, 0 to 2, named for search failures.
 */
package com.valberia.sdk.bean;

public class SearchErrorCode
{
    public static final int BLUETOOTH_ADAPTER_NULL = 0;
    public static final int BLUETOOTH_ADAPTER_NOT_ENABLE = 1;
    public static final int SDK_NOT_INIT = 2;

}

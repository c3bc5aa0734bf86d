/*
 * Callbacks through which a device search reports each found device, errors and completion.
 */
package com.valberia.sdk.callback;

import com.valberia.sdk.base.ValberiaDevice;

public interface BluetoothSearchCallback
{
    void onValberiaDeviceFound(ValberiaDevice device);

    void onSearchError(int errorCode);

    void onSearchComplete();
}

/*
 * Operations of a connectable device, which is given a BaseCommunicateManager through
 * setCommunicationManager and receives incoming bytes through onDataReceived.
 */
package com.valberia.sdk.callback;

import com.valberia.sdk.base.BaseCommunicateManager;

public interface ContectDeviceInterface
{
    void connect(CommunicateCallback callback);

    void disconnect();

    void sendData(byte[] cmd);

    void readtimeData();

    void onDataReceived(byte[] data);

    void syncData();

    void setCommunicationManager(BaseCommunicateManager manager);


}

/*
 * Drives one BLE link for a ValberiaDevice. connect opens GATT and arms a 30 s timer. The
 * connection callback starts service discovery after a delay, and discovery picks the
 * characteristics for the configured device type and enables notifications. A confirmed descriptor
 * write then cancels the timer and calls the device's syncData. Incoming notifications go to the
 * device's onDataReceived, and send splits outgoing data into 20-byte writes that the write
 * callback chains one after another. All callbacks share the gatt handle, the characteristics and
 * communicateState, and disconnect clears the handle so the timeout no longer acts.
 */
package com.valberia.bp.code.connect;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.valberia.bp.code.base.CommunicationManager;
import com.valberia.bp.code.base.ValberiaDevice;
import com.valberia.bp.code.callback.CommunicateCallback;
import com.valberia.bp.code.factory.GattUuids;
import com.valberia.bp.code.tools.Utils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * BLE transport. It connects over GATT, finds the service chosen by GattUuids, enables
 * notifications, then passes each received packet to the ValberiaDevice. communicateState records
 * progress (3 connecting, 4 connected, 5 services found, 6 notifications on) and is reported as
 * the error code on timeout.
 */
public class BleCommunicateManager extends CommunicationManager {

    // 输出LOG信息的TAG
    public String logTag = "BleCommunicateManager";

    // 是否记录Log信息及异常
    private boolean debugEnabled = false;

    // 工作线程，断开连接时中断
    private Thread workerThread;

    private Context context;
    // 从设备的BluetoothDevice
    private BluetoothDevice bluetoothDevice;
    /**
     * Non-null from connect until disconnect. The timeout task and disconnect both take null here
     * to mean the link is already closed.
     */
    private BluetoothGatt bluetoothGatt;
    private ValberiaDevice valberiaDevice;
    private CommunicateCallback communicateCallback;

    // 记录当前通信的状态，连接超时时作为错误码回调
    private int communicateState = 2;
    private BluetoothGattService gattService;
    private BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Null until onServicesDiscovered, and writePacket and sendNextPacket dereference it, so send
     * must follow service discovery.
     */
    private BluetoothGattCharacteristic writeCharacteristic = null;
    private GattCallback gattCallback = new GattCallback();

    private ConcurrentLinkedQueue<Byte> receivedBytes = new ConcurrentLinkedQueue<Byte>();
    // 存储发送数据的队列
    private Queue<byte[]> sendQueue = new LinkedList<byte[]>();
    /**
     * A new Timer, with its own thread, is created on each connect; onDescriptorWrite or
     * disconnect cancels it.
     */
    private Timer timeoutTimer;

    public BleCommunicateManager(Context context, ValberiaDevice device) {
        super();
        this.context = context;
        this.valberiaDevice = device;
        this.bluetoothDevice = device.getDevice();
    }

    @Override
    public void connect(BluetoothDevice device, CommunicateCallback callback) {
        this.communicateCallback = callback;
        // Connects to the device taken from the ValberiaDevice in the constructor, with
        // autoConnect false, which makes a direct connection attempt.
        this.bluetoothGatt = bluetoothDevice.connectGatt(this.context, false, gattCallback);
        // State 3 is what the timeout reports if no connection callback arrives within 30 s.
        this.communicateState = 3;

        // 30秒内未完成notify订阅则回调失败并断开
        timeoutTimer = new Timer();
        // Runs on the timer thread after 30 s unless onDescriptorWrite or disconnect cancels it
        // first. The failure code is whatever state was reached by then.
        timeoutTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // A null handle means disconnect already ran, so the task does nothing. Otherwise
                // it reports the state reached, for example 5 when services were found but
                // notifications were never confirmed.
                if (bluetoothGatt != null) {
                    communicateCallback.onCommunicateFailed(communicateState);
                    disconnect();
                }
            }
        }, 30000);
    }

    @Override
    public void disconnect() {
        Log.e(logTag, "主动断开连接");

        // Cancelling the timer and interrupting the discovery thread happen only while a handle is
        // open, so a second call does nothing.
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
            if (workerThread != null) {
                workerThread.interrupt();
            }
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }
        }
    }

    @Override
    public void send(final byte[] data) {
        writePacket(GattUuids.getNotifyUuid(), data);
    }

    @Override
    public byte[] readData() {
        return null;
    }

    private Runnable writeRunnable = new Runnable() {
        @Override
        public void run() {
            sendNextPacket();
        }
    };

    /**
     * 蓝牙连接、读写的回调Callback
     *
     * @Descrition: 该类负责BLE蓝牙的读写操作及设备的连接、断开、状态改变的监听
     */
    class GattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Progress steps reported to the caller are 1 connected, 2 services found, 3
            // notifications enabled and 5 disconnected.
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                // 首次尝试连接的回调，回调给应用层给出连接状态
                communicateCallback.onCommunicateProgress(1);
                Log.e(logTag, "设备连接上");

                // Discovery starts 800 ms after connecting, on its own thread so this callback
                // returns at once. disconnect interrupts it.
                workerThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(800);
                            // If disconnect interrupts the thread during the sleep, control lands
                            // in the catch below and discovery is not started.
                            bluetoothGatt.discoverServices();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };
                workerThread.start();

                // State 4 is set right after the discovery thread starts, so a timeout before
                // services arrive reports 4.
                communicateState = 4;
            }

            // 当连接断开时回调给应用层断开连接
            if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                Log.e(logTag, "设备断开");
                // A drop is reported as progress step 5 through onCommunicateProgress, not through
                // onCommunicateFailed.
                communicateCallback.onCommunicateProgress(5);
            }
        }

        @Override
        @SuppressLint("NewApi")
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            // Each successful write sends the next queued packet, so a multi-packet message goes
            // out one write at a time. A failed write sends nothing further and leaves the rest
            // queued.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (debugEnabled) {
                    Log.e(logTag, "发送数据" + Utils.bytesToHexString(characteristic.getValue()));
                }
                sendNextPacket();
            }
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only a write of the enable-notification value counts, and its bytes are compared
                // as hex strings. Any other descriptor value leaves the timer running.
                String writeNotify = Utils.bytesToHexString(descriptor
                        .getValue());
                String notifyConfigStr = Utils
                        .bytesToHexString(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (writeNotify.equals(notifyConfigStr)) {
                    if (debugEnabled) {
                        Log.e(logTag, "notify成功");
                    }
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                        timeoutTimer = null;
                    }

                    try {
                        // Blocks the GATT callback thread for 300 ms before step 3 is reported and
                        // the device's sync starts.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    communicateCallback
                            .onCommunicateProgress(3);
                    communicateState = 6;

                    // Starts the device's own exchange; from here on, data arrives through
                    // onCharacteristicChanged.
                    valberiaDevice.syncData();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (debugEnabled) {
                Log.e(logTag,
                        "扫描到的服务数目" + bluetoothGatt.getServices().size());
            }

            communicateCallback
                    .onCommunicateProgress(2);

            // A device that lacks the selected service fails with the state reached, as on timeout.
            gattService = bluetoothGatt
                    .getService(GattUuids.getServiceUuid());
            // The failure code here is 4, since discovery has not yet advanced the state.
            if (gattService == null) {
                communicateCallback.onCommunicateFailed(communicateState);
                disconnect();
                return;
            }
            // 数据写入getNotifyUuid()对应的特征，notify订阅在getWriteUuid()对应的特征上
            writeCharacteristic = gattService
                    .getCharacteristic(GattUuids.getNotifyUuid());
            notifyCharacteristic = gattService.getCharacteristic(GattUuids.getWriteUuid());
            // State 5 means the characteristics are chosen; it becomes 6 only when
            // onDescriptorWrite confirms notifications.
            communicateState = 5;

            // 订阅蓝牙notify，绑定其监听器
            enableNotification(gattService,
                    notifyCharacteristic, true);
        }


        // 当输入流中的某个Characteristic发生变化时将触发该函数
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            if (debugEnabled) {
                Log.e(logTag, "收到数据" + Utils.bytesToHexString(characteristic.getValue()));
            }
            //向设备传递数据的方法
            valberiaDevice.onDataReceived(characteristic.getValue());
        }


    }

    // 启动notify通知事件
    public boolean enableNotification(BluetoothGattService gattService,
                                      BluetoothGattCharacteristic gattCharacteristic, boolean enable) {
        // Returns false when notifications cannot be enabled locally or the descriptor is missing.
        // In either case nothing is written, so only the 30 s timeout ends setup.
        // 如果订阅Notify失败
        if (!bluetoothGatt.setCharacteristicNotification(gattCharacteristic, enable)) {
            return false;
        }
        // 订阅成功后写入客户端配置描述符
        BluetoothGattDescriptor clientConfig = gattCharacteristic
                .getDescriptor(GattUuids.clientConfigUuid);
        if (clientConfig == null) {
            return false;
        }
        clientConfig
                .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // Returns true once the write is requested, without checking the result of
        // writeDescriptor. The outcome arrives later in onDescriptorWrite.
        bluetoothGatt.writeDescriptor(clientConfig);
        return true;
    }

    /**
     * 启动发送蓝牙数据的方法，超过20字节的数据分包放入发送队列
     *
     * @param charsUuid
     * @param data
     */
    public void writePacket(UUID charsUuid, byte[] data) {
        // Data over 20 bytes replaces any pending packets with its 20-byte split. sendNextPacket
        // sends the first, and each completed write the next. Data of 20 bytes or less is written
        // at once.
        if (sendQueue != null && data.length > 20) {
            sendQueue.clear();
            sendQueue = splitIntoPackets(data);
            sendNextPacket();
        } else if (data.length <= 20) {
            // Short data bypasses the queue and is written at once, without the retry loop of
            // sendNextPacket.
            writeCharacteristic.setValue(data);
            bluetoothGatt.writeCharacteristic(writeCharacteristic);
        }
    }

    private void sendNextPacket() {
        // Returns with nothing written when the queue is empty, which ends the chain that
        // writePacket started.
        if (null == sendQueue || sendQueue.isEmpty() || null == sendQueue.peek()) {
            return;
        }
        writeCharacteristic.setValue(sendQueue.poll());
        writeCharacteristic
                .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        boolean status = false;
        // Retries every 3 ms until the stack accepts the write, since writeCharacteristic returns
        // false while another GATT operation is pending. It keeps retrying with no limit.
        while (!status) {
            // 发送数据到Characteristic
            status = bluetoothGatt.writeCharacteristic(writeCharacteristic);
            Log.e("发送的一包数据", Utils.bytesToHexString(writeCharacteristic.getValue()) + "数据长度" + writeCharacteristic.getValue().length);
            try {
                Thread.sleep(3);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * 分包
     */
    private Queue<byte[]> splitIntoPackets(byte[] data) {
        // Cuts data into 20-byte packets in order, with the last packet holding the rest: 45 bytes
        // give packets of 20, 20 and 5. An empty array still yields one empty packet because the
        // do-while body runs once, and null yields an empty queue.
        Queue<byte[]> tempQueue = new LinkedList<byte[]>();
        int lengthToSplit = 20;
        int pointPosition = 0;
        byte[] temp = null;
        byte[] remaind = null;
        if (data != null) {
            do {
                remaind = new byte[data.length - pointPosition];
                System.arraycopy(data, pointPosition, remaind, 0, data.length
                        - pointPosition);
                if (remaind.length <= lengthToSplit) {
                    temp = new byte[remaind.length];
                    System.arraycopy(remaind, 0, temp, 0, remaind.length);
                    pointPosition = pointPosition + remaind.length;
                } else {
                    temp = new byte[lengthToSplit];
                    System.arraycopy(data, pointPosition, temp, 0, lengthToSplit);
                    pointPosition = pointPosition + lengthToSplit;
                }
                tempQueue.offer(temp);
            } while (pointPosition < data.length);
        }
        return tempQueue;
    }
}

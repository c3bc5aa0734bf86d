/*
 * Connects to a BLE device over GATT and exchanges data through a service, a write characteristic
 * and a notify characteristic whose UUIDs come from UuidFactory. connect opens the GATT and starts
 * a 20-second watchdog; gattCallback then steps through connection, service discovery and turning
 * on notifications, and each step moves errorCode forward so the watchdog reports how far setup
 * got if it stalls. When the notification descriptor write succeeds, valberiaDevice.syncData runs
 * and errorCode becomes UNKNOWN_ERROR, which stops the watchdog's report. Outgoing payloads over
 * 20 bytes are split into 20-byte chunks and written one per write-complete callback; each
 * notification goes straight to valberiaDevice.onDataReceived.
 */
package com.valberia.sdk.connect;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.valberia.sdk.base.BaseCommunicateManager;
import com.valberia.sdk.base.ValberiaDevice;
import com.valberia.sdk.bean.CommunicateErrorCode;
import com.valberia.sdk.callback.CommunicateCallback;
import com.valberia.sdk.factory.UuidFactory;
import com.valberia.sdk.tools.Utils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BleCommunicateManager extends BaseCommunicateManager{

    public String TAG="BleCommunicateManager";

    /**
     * From the constructor; connect opens the GATT on this device and ignores its own targetDevice
     * argument.
     */
    private BluetoothDevice bluetoothDevice;
    private CommunicateCallback callback;
    private Context context;
    private ValberiaDevice valberiaDevice;

    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattService service;
    private BluetoothGattCharacteristic sendDataCharacteristic = null;

    /**
     * Chunks of the current long payload not yet written; send() takes from it on the caller's
     * thread and on the GATT callback thread.
     */
    private Queue<byte[]> dataInfoQueue = new LinkedList<byte[]>();
    private Thread threadCountdown;
    /**
     * Setup stage for the watchdog: CONNECT_FAILED after connect, NO_SERVICE_FOUND once connected,
     * NOTIFY_FAILED once the service is found, UNKNOWN_ERROR once notifications are on.
     */
    private int errorCode = 2;

    private ConcurrentLinkedQueue<Byte> queue = new ConcurrentLinkedQueue<Byte>();

    boolean isSynced = false;

    public BleCommunicateManager(Context context, ValberiaDevice contectDevice) {
        this.context = context;
        this.valberiaDevice = contectDevice;
        this.bluetoothDevice = contectDevice.getDevice();
    }

    @Override
    public void connect(BluetoothDevice targetDevice, final CommunicateCallback callback) {

        this.callback = callback;
        // autoConnect is false, so this makes a direct connection attempt; every event arrives on
        // gattCallback.
        mBluetoothGatt = bluetoothDevice.connectGatt(context, false, gattCallback);

        this.errorCode = CommunicateErrorCode.CONNECT_FAILED;

        //启动父线程 进行连接失败判断
        threadCountdown = new Thread() {
            @Override
            public void run() {
                try {
                    // Watchdog: 20 s after every connect, a GATT still open and not yet set up is
                    // closed and errorCode is reported. Nothing here interrupts this thread. An
                    // earlier disconnect, which nulls mBluetoothGatt, or notifications turned on
                    // (UNKNOWN_ERROR) prevent the report.
                    Thread.sleep(20 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Example: the device connects but lacks the service, so errorCode is still
                // NO_SERVICE_FOUND (4); after 20 s the GATT is closed and 4 is reported.
                if (mBluetoothGatt != null && errorCode != CommunicateErrorCode.UNKNOWN_ERROR) {
                    disconnect();
                    BleCommunicateManager.this.callback.onCommunicateFailed(errorCode);
                }

            }

        };
        threadCountdown.start();
    }


    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // 连接状态改变回调
        @Override
        public void onConnectionStateChange(
                BluetoothGatt gatt,
                int status,
                int newState) {
            // Service discovery starts only on STATE_CONNECTED; the status argument is not
            // checked.
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                Log.e(TAG, "设备连接上");
                mBluetoothGatt.discoverServices(); // discover services and characteristics for this device
                errorCode = CommunicateErrorCode.NO_SERVICE_FOUND;
            }
            // Only logged; the callback is not told of the drop.
            if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                Log.e(TAG, "设备断开");
            }
        }

        @Override
        @SuppressLint("NewApi")
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A completed write sends the next queued chunk, if any.
            send();
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        /**
         * Callback reporting the result of a descriptor write operation.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The descriptor's value is compared with ENABLE_NOTIFICATION_VALUE after both pass
            // through Utils.bytesToHexString; a failed status or another value leaves errorCode at
            // NOTIFY_FAILED for the watchdog.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String conn = Utils.bytesToHexString(descriptor.getValue());
                String enabled = Utils.bytesToHexString(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (conn.equals(enabled))          //只有descriptor真正设置为了...Notification才是真正连接上设备,否则蓝牙是不会发送数据的
                {
                    try {
                        // This pause runs on the GATT callback thread before syncData.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    valberiaDevice.syncData();
                    errorCode = CommunicateErrorCode.UNKNOWN_ERROR;
                }

            }

        }

        @Override
        // 新服务发现回调
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.e(TAG, "扫描到的服务数目" + mBluetoothGatt.getServices().size());
            // The service, write and notify UUIDs all come from UuidFactory. Without the service,
            // the watchdog reports NO_SERVICE_FOUND.
            service = mBluetoothGatt.getService(UuidFactory.getServiceUuid());
            if (service == null) {
                return;
            }
            sendDataCharacteristic = service.getCharacteristic(UuidFactory.getWriteUuid());
            characteristic = service.getCharacteristic(UuidFactory.getNotifyUuid());
            errorCode = CommunicateErrorCode.NOTIFY_FAILED;
            setNotify(service, characteristic, true);
        }

        @Override
        // 接收设备主动发过来的数据
        public void onCharacteristicChanged(
                BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {
            // Each notification's value is passed on as it arrives, with no joining of chunks.
            valberiaDevice.onDataReceived(characteristic.getValue());

        }
    };

    /**
     * disconnect is followed by close, which releases the GATT client; a later connect opens a new
     * one.
     */
    @Override
    public void disconnect() {
        Log.e(TAG, "主动断开连接");
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }

    }

    @Override
    public void sendData(byte[] command) {
        if (command[0] == (byte) 0x80) {
            queue.clear();
        }

        writeCharacteristic(UuidFactory.getWriteUuid(),
                command);
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            send();
        }
    };


    /**
     * A new long payload clears and replaces any chunks still queued from the one before. Short
     * payloads are written with whatever write type the characteristic already has.
     */
    public void writeCharacteristic(UUID uuid, byte[] value) {
        // Payloads over 20 bytes are queued here and written chunk by chunk through send(): the
        // first now, each next one when the write before it completes. Payloads of up to 20
        // bytes are written at once.
        if (dataInfoQueue != null && value.length > 20) {
            dataInfoQueue.clear();
            dataInfoQueue = splitPacketFor20Byte(value);
            send();

        } else if (value.length <= 20) {
            sendDataCharacteristic.setValue(value);
            mBluetoothGatt.writeCharacteristic(sendDataCharacteristic);
        }
    }


    /**
     * Returns true only when notifications are enabled locally, the UuidFactory.CCDD descriptor
     * exists and its write is queued; the write's result arrives later in onDescriptorWrite.
     */
    public boolean setNotify(BluetoothGattService service, BluetoothGattCharacteristic characteristic, boolean enable) {
        if (mBluetoothGatt.setCharacteristicNotification(characteristic, enable)) {
            BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UuidFactory.CCDD);
            if (clientConfig != null) {
                clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (mBluetoothGatt.writeDescriptor(clientConfig)) {
                    return true;

                } else return false;

            } else return false;

        } else return false;
    }

    /**
     * Writes one chunk, retrying every 3 ms until the GATT accepts it, so the calling thread is
     * held meanwhile; the next chunk waits for onCharacteristicWrite.
     */
    private void send() {
        if (dataInfoQueue != null && !dataInfoQueue.isEmpty() && dataInfoQueue.peek() != null) {
            // poll removes the chunk here, so it is written once even if the retry loop below runs
            // many times.
            sendDataCharacteristic.setValue(dataInfoQueue.poll());
            sendDataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            boolean isWrite = false;
            while (!isWrite) {
                isWrite = mBluetoothGatt.writeCharacteristic(sendDataCharacteristic);

                Log.e("发送的一包数据", Utils.bytesToHexString(sendDataCharacteristic.getValue()) + "数据长度" + sendDataCharacteristic.getValue().length);
                //发送失败就等3ms再次尝试
                try {
                    Thread.sleep(3);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Cuts value into 20-byte pieces in order, the last one shorter: 45 bytes give 20, 20 and 5. A
     * null value gives an empty queue.
     */
    private Queue<byte[]> splitPacketFor20Byte(byte[] value) {

        Queue<byte[]> packets = new LinkedList<byte[]>();
        if (value != null) {
            int index = 0;
            do {
                // The remainder from index on is copied each pass; it sets the size of the last,
                // shorter piece.
                byte[] surplusValue = new byte[value.length - index];
                System.arraycopy(value, index, surplusValue, 0, value.length - index);
                byte[] currentValue;
                if (surplusValue.length <= 20) {
                    currentValue = new byte[surplusValue.length];
                    System.arraycopy(surplusValue, 0, currentValue, 0, surplusValue.length);
                    index += surplusValue.length;
                } else {
                    currentValue = new byte[20];
                    System.arraycopy(value, index, currentValue, 0, 20);
                    index += 20;
                }
                packets.offer(currentValue);
            }
            while (index < value.length);
        }
        return packets;

    }

	/**
	 * Received data is pushed to valberiaDevice instead; this returns null.
	 */
	@Override
	public byte[] getData()
	{
		return null;
	}


}

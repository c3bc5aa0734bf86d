/*
 * Connects to a classic Bluetooth device over RFCOMM and relays bytes both ways. connect starts a
 * listening server thread, waits half a second, then starts a client thread that connects a socket
 * to the device given to the constructor. Once that socket connects, a read thread takes its
 * streams, calls valberiaDevice.syncData, and passes each received chunk to
 * valberiaDevice.onDataReceived until the stream ends, a read fails or reading is turned off. send
 * writes to the output stream the read thread sets up, so a command sent before then is only
 * logged. disconnect closes every socket and interrupts the server and client threads.
 */
package com.valberia.bp.code.connect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.valberia.bp.code.base.CommunicationManager;
import com.valberia.bp.code.base.ValberiaDevice;
import com.valberia.bp.code.callback.CommunicateCallback;
import com.valberia.bp.code.tools.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class ClassicCommunicateManager extends CommunicationManager{

    private String TAG="ClassicCommunicateManager";
    public static final String PROTOCOL_SCHEME_RFCOMM = "btspp";
    private BluetoothDevice device;
    private Context context;
    private ServerThread serverThread;
    private ClientThread clientThread;
    /**
     * Created by the client thread; the read thread takes its streams and closeThread closes it.
     */
    private BluetoothSocket socket = null;
    private BluetoothServerSocket serverSocket = null;
    private BluetoothSocket acceptedSocket = null;
    private CommunicateCallback callback;
    private ValberiaDevice valberiaDevice;
    /**
     * Keeps the read loop running; set true just before the read thread starts and false in
     * closeThread.
     */
    private boolean isReading=false;
    /**
     * Both streams are assigned by the read thread once the socket is connected; out stays null
     * until then.
     */
    private InputStream in;
    private OutputStream out;
    private Thread threadDelay;
    boolean isConnected = false;


    /**
     * Default adapter, used only by the server thread to open the listening socket.
     */
    private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();


    /**
     * Leaves device and valberiaDevice null; a connect from here creates no client socket.
     */
    public ClassicCommunicateManager() {
    }

    public ClassicCommunicateManager(Context context, ValberiaDevice contectDevice) {
        this.device=contectDevice.getDevice();
        this.context = context;
        this.valberiaDevice = contectDevice;
        
    }

    /**
     * device is only logged, and the client connects to the device from the constructor. callback
     * is kept to report a failed connection.
     */
    @Override
    public void connect(BluetoothDevice device, CommunicateCallback callback) {
        this.callback = callback;
        Log.e(TAG, "启动连接");
        Log.e(TAG, "设备名称" + device.getName());
        // The server thread starts first, and the half-second sleep below lets it begin listening
        // before the client thread runs; the caller is blocked for that time.
        serverThread = new ServerThread();
        serverThread.start();

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        clientThread = new ClientThread();
        clientThread.start();

    }
    
    
    @Override
    public void disconnect() {
        closeThread();
    }

    @Override
    public void send(byte[] command) {
        // A write failure is only logged; the callback is not told.
        if (out != null) {
            try {
                out.write(command);
                Log.e(TAG, "写入命令"+Utils.bytesToHexString(command));
            } catch (IOException e) {
                Log.e(TAG, "写入失败");
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "建立连接失败");
        }

    }


    /**
     * Listens for one incoming RFCOMM connection under the name btspp and the same UUID the client
     * uses.
     */
    private class ServerThread extends Thread {
        @Override
        public void run() {
            try {
                serverSocket = mBluetoothAdapter
                        .listenUsingRfcommWithServiceRecord(
                                PROTOCOL_SCHEME_RFCOMM,
                                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));

                // The accepted socket carries no data and is closed on disconnect; this thread ends
                // after the first accept or on any failure.
                acceptedSocket = serverSocket.accept();
                Log.e(TAG, "服务端连接成功");
            } catch (Exception e) {
                Log.e(TAG, "服务器连接失败");
                e.printStackTrace();
            }
        }

    }

    private class ClientThread extends Thread {
        @Override
        public void run() {
            try {
                // With the sleep in connect, the socket is created about a second after connect
                // was called.
                Thread.sleep(500);
                socket = device
                        .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                threadDelay = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000 * 100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                };
                threadDelay.start();

                // Blocks until connected or throws. A failed connection is reported with code 3
                // and closes the link; an interrupt from disconnect ends the thread quietly.
                socket.connect();

                // isReading must be true before the read thread starts, or its loop would exit at
                // once.
                isReading = true;
                isConnected = true;
                new ReadThread().start();
            } catch (IOException e) {
                Log.e(TAG, "连接失败");
                callback.onCommunicateFailed(3);
                disconnect();
            } catch (Exception e) {
            }
        }

    }


    /**
     * Shared receive buffer; one read fills at most 2048 bytes, and only the filled part is copied
     * out.
     */
    byte[] buffer = new byte[2048];
    int bytes = 0;


    private class ReadThread extends Thread {
        @Override
        public void run() {
            Log.e(TAG, "设备连接上");
            try {
                in = socket.getInputStream();
                // out is set before syncData runs, so any send made during the sync finds the
                // stream.
                out = socket.getOutputStream();
                sleep(500);
                valberiaDevice.syncData();
            } catch (Exception e) {
                Log.e(TAG, "获取流出错" + e.toString());
            }

            while (isReading) {
                try {
                    in = socket.getInputStream();
                    // Blocks until data arrives. isReading is checked only between reads, so
                    // disconnect stops a blocked read by closing the socket, which makes read
                    // throw and the loop end.
                    bytes = in.read(buffer);
                    // Only positive counts are forwarded. A read of -1 at end of stream means the
                    // device closed the link, and ends the loop.
                    if (bytes < 0) {
                        break;
                    }
                    if (bytes > 0) {

                        Log.e(TAG, "读取到数组长度" + bytes);
                        // Copies just the bytes read: if read returns 7, buffer[0..6] becomes a
                        // 7-byte array and any older bytes past them are ignored.
                        byte[] received = new byte[bytes];

                        for (int i = 0; i < received.length; i++) {
                            received[i] = buffer[i];
                        }
                        Log.e(TAG, "读取到设备数据" + Utils.bytesToHexString(received));
                        valberiaDevice.onDataReceived(received);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        Log.e(TAG, "读取数据出现异常关闭流");
                        in.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    break;
                }
            }
            Log.e(TAG, "DataRead线程关闭");
        }

    }


    /**
     * Sockets are closed before the threads are interrupted so that calls blocked in accept,
     * connect or read throw and their threads can end.
     */
    private void closeThread() {
        try {
            // The client thread may not have created socket yet.
            if (socket != null)
                socket.close();
            if (serverSocket != null)
                serverSocket.close();
            if (acceptedSocket != null)
                acceptedSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        isReading = false;
        if (serverThread != null)
            serverThread.interrupt();
        if (clientThread != null)
            clientThread.interrupt();
    }

	/**
	 * Received data goes to valberiaDevice.onDataReceived; this returns null.
	 */
	@Override
	public byte[] readData()
	{
		return null;
	}


}

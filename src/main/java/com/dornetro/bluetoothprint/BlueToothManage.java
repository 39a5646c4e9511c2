/*
 * Drives a Bluetooth printer on behalf of Unity through a single shared instance, reporting each
 * event as a JSON string through Utils. OpenBlue must run first, because it is the only place
 * mBluetoothAdapter is assigned, and startSeachBlue and cancelSeachBlue use that adapter.
 * Searching registers mReceiver, which reports start, end and each new device that passes
 * shouldSkip. openPrint stops those reports and connects on a background thread through
 * PrinterInstance, whose result arrives in mHandler. mHandler sets IsConn and, on success,
 * registers mBlueStateReceiver to watch for the printer dropping. The print methods forward to
 * mPrinter once a connection has been attempted.
 */
package com.dornetro.bluetoothprint;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass.Device.Major;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class BlueToothManage {
    private Activity mActivity;
    private BluetoothAdapter mBluetoothAdapter;
    private PrinterInstance mPrinter;
    private List<BluetoothDevice> alreadyBlueList;
    public static BlueToothManage blueToothManage = null;
    /**
     * Set true only by mHandler on 101; cleared by 102, by CloseConn and by the disconnect
     * receiver. ReTryConn reads it on a worker thread.
     */
    public boolean IsConn = false;

    // 单例获取
    public static BlueToothManage getPrinterInstance(String UnityGameObjectName) {
        // Both branches overwrite Utils.UnityGameObjectName, so all later messages go to the
        // object named by the most recent caller.
        if (blueToothManage == null) {
            blueToothManage = new BlueToothManage();
            Utils.UnityGameObjectName = UnityGameObjectName;
        } else {
            Utils.UnityGameObjectName = UnityGameObjectName;
        }
        return blueToothManage;
    }

    public BlueToothManage() {
        this.alreadyBlueList = new ArrayList<BluetoothDevice>();
        this.mBluetoothAdapter = null;
        // Receivers are registered against the Unity activity captured here, when the singleton is
        // first built.
        this.mActivity = UnityPlayer.currentActivity;
    }

    /***
     * 打开蓝牙
     */
    public void OpenBlue() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Utils.UnityMessageBox("未找到蓝牙模块");
        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                // If enable() returns true, turning on has only begun. A false return means it
                // could not be started, so the user is asked to turn it on.
                if(mBluetoothAdapter.enable())
                    Utils.UnityUguiNoticeBox("开启蓝牙模块");
                else {
                    Utils.UnityMessageBox("开启蓝牙失败，请手动打开");
                }
            }
        }
    }

    /***
     * 取消搜索蓝牙
     */
    public void cancelSeachBlue() {
        // Exceptions are swallowed because mBluetoothAdapter is null before OpenBlue, and
        // unregisterReceiver throws if the receiver has already removed itself when discovery
        // finished.
        try {
            mBluetoothAdapter.cancelDiscovery();
            mActivity.unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }
    }

    /***
     * 开始搜索
     */
    public void startSeachBlue() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);// 用BroadcastReceiver来取得搜索结果
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The receiver is registered before discovery starts so the DISCOVERY_STARTED broadcast is
        // not missed.
        mActivity.registerReceiver(mReceiver, filter);
        // Clearing the list lets devices found in an earlier search be reported again.
        alreadyBlueList.clear();
        mBluetoothAdapter.startDiscovery();
    }

    /***
     * 蓝牙广播
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {

                String ResultText = "{\"mCode\":\"" + "SeachBlueStart" + "\"}";
                Utils.SeachBlueResult(ResultText);

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                String ResultText = "{\"mCode\":\"" + "SeachBlueEnd" + "\"}";
                Utils.SeachBlueResult(ResultText);

                // The receiver removes itself when discovery ends, so each search needs a new
                // startSeachBlue.
                mActivity.unregisterReceiver(mReceiver);
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) { // 每搜索到一个设备就会发送一个该广播
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE); // 获取蓝牙设备
                if (!shouldSkip(device, alreadyBlueList)) {
                    alreadyBlueList.add(device);
                    // The type field holds the raw major device class integer. A device without a
                    // name is written as the text null.
                    String ResultText = "{\"mCode\":\"" + "SeachBlueResult" + "\",\"deviceName\":\"" + device.getName() + "\",\"deviceAddress\":\"" + device.getAddress() + "\",\"type\":\"" + device.getBluetoothClass().getMajorDeviceClass() + "\"}";
                    Utils.SeachBlueResult(ResultText);
                }
            }
        }
    };

    /***
     * 判断蓝牙列表是否存在重复设备
     */
    private boolean shouldSkip(BluetoothDevice device, List<BluetoothDevice> list) {
        if (device == null) {
            return true;
        }

        // 去除已经加到列表里的打印机数据
        if (list.contains(device)) {
            return true;
        }
        // 去除非打印机设备
        int majorClass = device.getBluetoothClass().getMajorDeviceClass();
        if (majorClass != Major.IMAGING) {
            if (majorClass != Major.UNCATEGORIZED) {
                return true;
            }
        }
        return false;
    }

    /***
     * 连接蓝牙打印机
     *
     * @param deviceAddress 地址
     */
    public void openPrint(final String deviceAddress) {
        try {
            // This only stops discovery broadcasts reaching mReceiver; discovery itself is not
            // cancelled here.
            mActivity.unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }
        // 启动蓝牙连接线程
        new Thread(new Runnable() {
            public void run() {
                ReTryConn(deviceAddress);
            }
        }).start();
    }

    /***
     * 扫描连接
     *******/
    public void ReTryConn(String deviceAddress) {
        // When not connected, it builds a PrinterInstance wired to mHandler, which then reports
        // the outcome. When connected, it switches device if the address differs and reports
        // ConnSuccess at once.
        if (IsConn == false) {
            mPrinter = PrinterInstance.getPrinterInstance(deviceAddress,
                    mHandler);
            mPrinter.openConnection();
        } else {
            if(!deviceAddress.equals(mPrinter.ConndeviceAddress))
            {
                mPrinter.ChangeDevice(deviceAddress);
            }
            String ResultText = "{\"mCode\":\"" + "ConnSuccess" + "\"}";
            Utils.ConnPrinterResult(ResultText);
        }
    }

    /***
     * closeConn
     *
     */

    public void CloseConn() {
        // The exception is swallowed because a disconnect may already have unregistered
        // mBlueStateReceiver, or no connection registered it.
        IsConn = false;
        try {
            mActivity.unregisterReceiver(mBlueStateReceiver);
        } catch (Exception e) {
        }
        if (mPrinter != null) {
            mPrinter.closeConnection();
        }
    }

    @SuppressLint("HandlerLeak")
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Defaults to ConnSuccess, so every msg.what except 102, including unlisted values, is
            // reported as success.
            String ResultText = "{\"mCode\":\"" + "ConnSuccess" + "\"}";
            switch (msg.what) {
                case 101:// 连接成功
                    IsConn = true;
                    // IsConn is set before initPrinter. The disconnect receiver is registered only
                    // after this success path.
                    mPrinter.initPrinter();
                    IntentFilter stateFilter = new IntentFilter();
                    stateFilter
                            .addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                    // Registered only after success. It ignores other devices' ACL disconnects.
                    mActivity.registerReceiver(mBlueStateReceiver, stateFilter);
                    break;
                case 102:
                    IsConn = false;
                    mPrinter.closeConnection();
                    ResultText = "{\"mCode\":\"" + "ConnFailed" + "\"}";
                    break;
            }
            Utils.ConnPrinterResult(ResultText);
        }
    };

    private BroadcastReceiver mBlueStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)
                    && device.getAddress().equals(mPrinter.ConndeviceAddress)) {
                IsConn = false;
                String ResultText = "{\"mCode\":\"" + "DisConn" + "\"}";

                // After a drop the receiver unregisters itself, which is why CloseConn tolerates a
                // failed unregister.
                mActivity.unregisterReceiver(mBlueStateReceiver);

                Utils.BlueConnState(ResultText);
            }
        }
    };

    /***
     * 打印文字和二维码
     *
     * @param Title  上面的标题
     * @param QRText 二维码内容
     * @param Number 打印数量
     */
    public void PrintTextAndQR(String Title, String QRText, int Number) {
        // This does nothing until openPrint has created mPrinter; after CloseConn the old instance
        // is still used.
        if (mPrinter != null) {
            Utils.UnityUguiNoticeBox("正在准备打印...");
            mPrinter.drawTextAndQRTSPL(Title, QRText, Number);

        }
    }

    /***
     * 打印图片
     *
     * @param width
     * @param height
     * @param byteText base64内容
     * @param Number
     */
    public void PrintBitmap(int width, int height, String byteText, int Number) {
        if (mPrinter != null) {

            // Base64.DEFAULT decoding throws IllegalArgumentException on malformed input before
            // any notice is shown.
            byte[] bytes = Base64.decode(byteText, Base64.DEFAULT);
            Utils.UnityUguiNoticeBox("正在准备打印...");
            mPrinter.PrintBitmap(width, height, bytes, Number);

        }
    }

    public void PrintBitmapESC(String byteText, int Number) {
        if (mPrinter != null) {

            byte[] bytes = Base64.decode(byteText, Base64.DEFAULT);

            // Sends the same bytes Number times, so zero or a negative number prints nothing. A
            // fixed three-byte command follows each copy.
            for(int i=0;i<Number;i++)
            {
                mPrinter.sendBytesData(bytes);
                mPrinter.sendBytesData(new byte[]{0x1b,0x4a,100});
            }

        }
    }

    /***
     * 获取当前打印机状态
     *
     * @return
     */
    public int GetPrintState() {
        // Returns the status straight from PrinterInstance, with no check that a connection
        // exists.
        return mPrinter.getPrinterStatusTSPL();
    }

}

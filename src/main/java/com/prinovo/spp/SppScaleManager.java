/*
 * Manages a classic Bluetooth serial-port link to a scale as a process-wide singleton. startScan
 * lists bonded devices and then runs discovery, whose results arrive through a broadcast receiver;
 * connectDevice bonds if needed and opens an RFCOMM socket on a worker thread under a 30-second
 * timeout, after which a ConnectedThread reads incoming chunks and writes commands. Every listener
 * callback is posted to the main looper, so worker threads never call the listener directly. The
 * socket, reader thread and current device are mutable fields shared by connect, timeout,
 * disconnect and the reader; disconnectDevice tears them down, and destroy also unregisters the
 * receiver and drops the singleton.
 */
package com.prinovo.spp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.prinovo.BluetoothDataParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 经典蓝牙（SPP）电子秤管理类
 * 支持设备扫描、配对、连接、数据接收和体重解析
 */
public class SppScaleManager {
    /**
     * Single shared manager created by getInstance and cleared by destroy, so a getInstance call
     * after destroy builds a fresh one.
     */
    private static SppScaleManager instance;
    
    // 蓝牙适配器
    private final BluetoothAdapter bluetoothAdapter;
    // 当前连接的设备
    private BluetoothDevice currentDevice;
    // 已发现的设备列表
    private final List<BluetoothDevice> discoveredDevices = new CopyOnWriteArrayList<>();
    // 是否正在扫描
    private boolean isScanning = false;
    // 扫描序号，旧扫描线程醒来后不再影响新的扫描
    private volatile int scanCount;
    
    // 标准SPP UUID，但可能需要根据实际设备调整
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Request code handed to startActivityForResult in requestEnableBluetooth; the calling
     * activity's result handler receives it, not this class.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    
    // 连接超时时间（毫秒）
    private static final int CONNECT_TIMEOUT = 30000; // 30秒
    /**
     * Dedicated handler for the connect timeout alone, so removeCallbacksAndMessages(null) on it
     * cancels pending timeouts without dropping listener callbacks queued on mainHandler.
     */
    private final Handler connectTimeoutHandler = new Handler(Looper.getMainLooper());
    
    // 已连接的Socket
    private BluetoothSocket bluetoothSocket;
    // 数据收发线程
    private ConnectedThread connectedThread;
    // 上下文
    private final Context context;
    // 广播接收器（发现新设备）
    private BroadcastReceiver discoveryReceiver;
    // 是否已注册接收器
    private boolean isReceiverRegistered;
    
    // 主线程Handler（用于回调）
    private final Handler mainHandler;
    
    // 回调接口
    private BluetoothScaleListener listener;
    
    /**
     * 回调接口定义
     */
    public interface BluetoothScaleListener {
        /**
         * rssi is the value from the discovery broadcast, Short.MIN_VALUE when the broadcast
         * carried none, or a fixed -50 for already bonded devices.
         */
        void onDeviceDiscovered(BluetoothDevice device, int rssi);
        void onDeviceConnected(BluetoothDevice device);
        void onDeviceDisconnected(BluetoothDevice device);
        void onDataReceived(BluetoothDevice device, String weightData);
        void onError(String error);
        void onScanStarted();
        void onScanStopped();

        /**
         * state is a BluetoothProfile constant; this class sends STATE_CONNECTING, STATE_CONNECTED
         * and, through notifyDeviceDisconnected, STATE_DISCONNECTED.
         */
        void onConnectionStateChanged(String macAddress, int state);

        void onConnectionSuccess(BluetoothDevice device);

        /**
         * Takes the address string, so a failure can be reported even when no BluetoothDevice was
         * obtained, for example when getRemoteDevice rejects a malformed address.
         */
        void onConnectionFailed(String macAddress);
    }
    
    /**
     * 私有构造函数
     */
    private SppScaleManager(Context context) {
        // The context is kept for the singleton's whole life; initDiscoveryReceiver registers
        // against it and destroy unregisters from it.
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        // getDefaultAdapter returns null on hardware without Bluetooth, so the methods that use
        // the adapter check for null first.
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }
    
    /**
     * 获取单例实例
     */
    public static synchronized SppScaleManager getInstance(Context context) {
        // Only the first caller's context is kept; contexts passed on later calls are ignored
        // until destroy resets the instance.
        if (instance == null) {
            instance = new SppScaleManager(context);
        }
        return instance;
    }
    
    /**
     * 检查蓝牙权限
     */
    public boolean checkPermissions(Context context) {
        // Below Android 6.0 there are no runtime permissions, so the method falls through to true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 检查基本蓝牙权限
            if (context.checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            
            if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            
            // 检查位置权限（对于扫描蓝牙设备是必要的）
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

            // From Android 12 the BLUETOOTH_SCAN and BLUETOOTH_CONNECT runtime permissions are
            // also required; every check must pass for true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
                if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * 检查设备是否支持蓝牙
     */
    public boolean isBluetoothAvailable() {
        return bluetoothAdapter != null;
    }
    
    /**
     * 检查蓝牙是否已开启
     */
    public boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }
    
    /**
     * 请求开启蓝牙
     */
    public void requestEnableBluetooth(Activity activity) {
        // Does nothing when Bluetooth is already on or absent; the user's answer arrives in the
        // activity's result handler.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
    }
    
    /**
     * 开始扫描传统蓝牙设备（先添加已配对设备，再发现未配对设备）
     */
    @SuppressLint({"MissingPermission", "SuspiciousIndentation"})
    public void startScan() {
        if (bluetoothAdapter == null) {
            notifyError("蓝牙适配器不可用");
            return;
        }
        
        if (!bluetoothAdapter.isEnabled()) {
            notifyError("蓝牙未开启");
            return;
        }
        
        // A second call while a scan runs returns without clearing the list or restarting
        // discovery.
        if (isScanning) {
            Log.d("SppScaleManager", "已经在扫描中");
            return;
        }
        
        // The list is cleared before the worker thread refills it, so bonded devices are reported
        // again at the start of each scan.
        discoveredDevices.clear();
        isScanning = true;
        
        // 初始化广播接收器
        if (!isReceiverRegistered && context != null) {
            // The receiver is registered once and stays registered across scans until destroy
            // unregisters it.
            initDiscoveryReceiver(context);
        }
        
        // Posted before the worker thread starts, and the main looper runs posts in order, so
        // onScanStarted precedes any onDeviceDiscovered from this scan.
        notifyScanStarted();
        
        // 1. 扫描传统蓝牙设备（已配对设备）
        final int scan = ++scanCount;
        // Each scan captures its own incremented scanCount; after waking, the thread cancels
        // discovery or clears isScanning only if no later startScan has bumped the counter.
        new Thread(() -> {
            try {
                // 首先添加已配对的设备
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                // Bonded devices are added without the address check the receiver applies, and
                // each gets a fixed RSSI of -50 because no signal was measured.
                for (BluetoothDevice device : pairedDevices) {
                    discoveredDevices.add(device);
                    notifyDeviceDiscovered(device, -50); // 给已配对设备一个较好的RSSI值
                    Log.d("SppScaleManager", "添加已配对设备: " + device.getName());
                }
                
                // 2. 开始扫描传统蓝牙发现设备（通过广播接收器处理结果）
                boolean success = bluetoothAdapter.startDiscovery();
                Log.d("SppScaleManager", "开始扫描未配对设备: " + success);
                
                // If discovery cannot start, the bonded devices stay listed, an error is reported,
                // and finally still clears isScanning.
                if (!success) {
                    notifyError("启动设备扫描失败");
                    return;
                }

                // 扫描12秒后自动停止
                Thread.sleep(12000);
                // After 12 seconds the thread stops discovery only for the latest scan;
                // cancelDiscovery makes the system send ACTION_DISCOVERY_FINISHED, which the
                // receiver turns into onScanStopped.
                if (scan == scanCount && bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();
                    Log.d("SppScaleManager", "强制停止扫描");
                }
            } catch (Exception e) {
                // Any exception, such as a SecurityException from getBondedDevices when permission
                // is missing, reaches the listener as an error.
                Log.e("SppScaleManager", "扫描失败", e);
                notifyError("扫描失败: " + e.getMessage());
            } finally {
                // Cleared on every exit path: timeout, early return or exception, unless a newer
                // scan has started since.
                if (scan == scanCount) {
                    isScanning = false;
                }
            }
        }).start();
    }

    /**
     * 初始化广播接收器，接收传统蓝牙扫描结果
     */
    private void initDiscoveryReceiver(Context context) {
        // onReceive runs on the main thread for each broadcast matching the filter registered
        // below.
        discoveryReceiver = new BroadcastReceiver() {
            @SuppressLint("MissingPermission")
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                    
                    if (device != null) {
                        Log.d("SppScaleManager", "发现未配对设备: " + device.getName() + " - " + device.getAddress() + ", RSSI: " + rssi);
                        
                        // 检查是否已经添加过这个设备
                        boolean alreadyAdded = false;
                        // Duplicates are matched by address, not object identity: a bonded scale
                        // listed by startScan and then found again by discovery with the same MAC
                        // is skipped, as is a device reported twice in one discovery.
                        for (BluetoothDevice existingDevice : discoveredDevices) {
                            if (existingDevice.getAddress().equals(device.getAddress())) {
                                alreadyAdded = true;
                                break;
                            }
                        }
                        
                        if (!alreadyAdded) {
                            discoveredDevices.add(device);
                            notifyDeviceDiscovered(device, rssi);
                        }
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    Log.d("SppScaleManager", "设备扫描完成");
                    // Discovery finishing, whether by the 12-second cancel, stopScan or the
                    // system's own end, is the only path that sends onScanStopped.
                    isScanning = false;
                    notifyScanStopped();
                }
            }
        };
        
        // 注册广播接收器
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered with the manager's stored context; isReceiverRegistered stops startScan from
        // registering a second receiver.
        context.registerReceiver(discoveryReceiver, filter);
        isReceiverRegistered = true;
    }
    
    /**
     * 停止扫描
     */
    @SuppressLint("MissingPermission")
    public void stopScan() {
        // 停止传统蓝牙设备发现
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            // cancelDiscovery triggers ACTION_DISCOVERY_FINISHED, so the listener still gets
            // onScanStopped through the receiver; the sleeping scan thread later finds discovery
            // off and cancels nothing.
            bluetoothAdapter.cancelDiscovery();
            Log.d("SppScaleManager", "主动停止设备扫描");
        }

        // Cleared even when no discovery was running, so a later startScan can proceed.
        isScanning = false;
    }
    
    // 连接设备（带超时机制）
    @SuppressLint("MissingPermission")
    public void connectDevice(String macAddress) {
        if (bluetoothAdapter == null) {
            notifyError("蓝牙适配器不可用");
            return;
        }
        
        if (!bluetoothAdapter.isEnabled()) {
            notifyError("蓝牙未开启");
            return;
        }
        
        try {
            // 已连接时先断开旧连接，关闭其Socket和读取线程
            if (isDeviceConnected()) {
                // Reports onDeviceDisconnected for the previous device and releases its socket and
                // reader thread before currentDevice is overwritten.
                disconnectDevice();
            }

            // A malformed address makes getRemoteDevice throw IllegalArgumentException, which
            // lands in the outer catch and reports onConnectionFailed.
            currentDevice = bluetoothAdapter.getRemoteDevice(macAddress);
            if (currentDevice == null) {
                notifyError("设备不存在");
                return;
            }
            
            // 通知连接开始
            notifyConnectionStateChanged(macAddress, BluetoothProfile.STATE_CONNECTING);
            
            // 设置连接超时
            connectTimeoutHandler.postDelayed(() -> {
                // Runs on the main looper 30 seconds later; a successful connect or any failure
                // path removes it first, so it fires only while the worker is still bonding or
                // connecting.
                if (!isDeviceConnected()) {
                    Log.e("SppScaleManager", "连接超时: " + macAddress);
                    notifyError("连接超时");
                    notifyConnectionFailed(macAddress);
                    // Never connected, so no disconnect is reported. The connect thread finds the
                    // device cleared and reports no second failure.
                    currentDevice = null;
                    // Closing the socket here aborts a connect() still blocking on the worker
                    // thread.
                    disconnectDevice();
                }
            }, CONNECT_TIMEOUT);
            
            // 启动连接线程
            new Thread(() -> {
                try {
                    // 1. 停止扫描
                    if (isScanning) {
                        // Android advises cancelling discovery before connecting because a running
                        // discovery slows connection setup.
                        bluetoothAdapter.cancelDiscovery();
                        isScanning = false;
                    }
                    
                    // 2. 检查配对状态
                    if (currentDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                        Log.d("SppScaleManager", "设备未配对，尝试配对: " + macAddress);
                        // createBond is invoked reflectively and returns whether it reported
                        // success; the fixed 5-second sleep gives pairing time before the socket
                        // attempt.
                        boolean bondSuccess = createBond(currentDevice);
                        if (!bondSuccess) {
                            Log.e("SppScaleManager", "设备配对失败");
                            notifyError("设备配对失败");
                            notifyConnectionFailed(macAddress);
                            // Cancels the pending timeout so it cannot report this failure again
                            // 30 seconds later.
                            connectTimeoutHandler.removeCallbacksAndMessages(null);
                            return;
                        }
                        // 配对后等待一段时间
                        Thread.sleep(5000);
                    }
                    
                    // 3. 创建Socket连接
                    Log.d("SppScaleManager", "尝试创建Socket连接...");
                    // First attempt: a service lookup for the standard serial-port UUID.
                    BluetoothSocket socket = currentDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                    // Stored in the field so disconnectDevice or the timeout can close it while
                    // connect() blocks.
                    bluetoothSocket = socket;
                    
                    boolean connected = false;

                    // 方法1: 标准连接
                    try {
                        socket.connect();
                        connected = true;
                    } catch (Exception e) {
                        Log.e("SppScaleManager", "标准连接方法失败，尝试备选方法: " + e.getMessage());
                        connected = false;
                    }
                    
                    // 方法2: 备选连接方法（如果标准方法失败）
                    if (!connected) {
                        // 尝试不同的通道号（1-5）
                        for (int channel = 1; channel <= 5; channel++) {
                            // Fallback: the hidden createRfcommSocket(int) is called reflectively
                            // on channels 1 to 5 in turn, closing the previous socket before each
                            // try; a device listening on channel 3 fails on 1 and 2 and connects
                            // on the third pass.
                            try {
                                if (bluetoothSocket != null) {
                                    bluetoothSocket.close();
                                }
                                Method method = currentDevice.getClass().getMethod("createRfcommSocket", int.class);
                                bluetoothSocket = (BluetoothSocket) method.invoke(currentDevice, channel);
                                bluetoothSocket.connect();
                                connected = true;
                                Log.d("SppScaleManager", "使用通道 " + channel + " 连接成功");
                                break;
                            } catch (Exception e2) {
                                Log.e("SppScaleManager", "通道 " + channel + " 连接失败: " + e2.getMessage());
                                connected = false;
                            }
                        }
                    }
                    
                    if (connected) {
                        // 连接成功，取消超时
                        connectTimeoutHandler.removeCallbacksAndMessages(null);
                        
                        // 启动连接线程
                        connectedThread = new ConnectedThread(bluetoothSocket);
                        // The reader thread is set and started before the callbacks go out,
                        // because isDeviceConnected and the send methods depend on connectedThread
                        // being set.
                        connectedThread.start();

                        // Three callbacks follow for one success, in this order: device connected,
                        // state STATE_CONNECTED, then connection success.
                        notifyDeviceConnected(currentDevice);
                        notifyConnectionStateChanged(macAddress, BluetoothProfile.STATE_CONNECTED);
                        notifyConnectionSuccess(currentDevice);
                    } else {
                        // Sends total failure into the same catch as any other exception.
                        throw new IOException("所有连接方法都失败");
                    }
                    
                } catch (Exception e) {
                    Log.e("SppScaleManager", "连接失败", e);
                    // 取消超时
                    connectTimeoutHandler.removeCallbacksAndMessages(null);
                    
                    // currentDevice is null when the timeout has already reported this attempt, so
                    // the failure is not reported twice.
                    if (currentDevice != null) {
                        notifyError("连接失败: " + e.getMessage());
                        notifyConnectionFailed(macAddress);
                    }
                    // 确保关闭Socket
                    try {
                        // Closes whichever socket is in the field, including the last fallback
                        // attempt.
                        if (bluetoothSocket != null) {
                            bluetoothSocket.close();
                            bluetoothSocket = null;
                        }
                    } catch (IOException e2) {
                        Log.e("SppScaleManager", "关闭Socket失败", e2);
                    }
                }
            }).start();
            
        } catch (Exception e) {
            // Reached when getRemoteDevice rejects the address or setup throws before the worker
            // starts, so only the timeout needs clearing.
            Log.e("SppScaleManager", "连接异常", e);
            connectTimeoutHandler.removeCallbacksAndMessages(null);
            notifyError("连接异常: " + e.getMessage());
            notifyConnectionFailed(macAddress);
        }
    }
    
    /**
     * 断开连接
     */
    public void disconnectDevice() {
        // cancel stops the reader and sets running false first, so the reader reports no
        // disconnect of its own; then the socket closes and a single disconnect is reported. With
        // nothing connected every step is skipped and no callback fires.
        try {
            if (connectedThread != null) {
                connectedThread.cancel();
                connectedThread = null;
            }
            
            if (bluetoothSocket != null) {
                bluetoothSocket.close();
                bluetoothSocket = null;
            }
            
            if (currentDevice != null) {
                notifyDeviceDisconnected(currentDevice);
                currentDevice = null;
            }
            
        } catch (IOException e) {
            Log.e("SppScaleManager", "断开连接失败", e);
            notifyError("断开连接失败: " + e.getMessage());
        }
    }
    
    /**
     * 发送字符串数据
     */
    public boolean sendData(String data) {
        // The string is encoded with the platform default charset; false is returned, with no
        // listener error, when no reader thread exists.
        if (connectedThread != null) {
            return connectedThread.write(data.getBytes());
        }
        return false;
    }
    
    /**
     * 发送字节数据
     */
    public boolean sendData(byte[] data) {
        // Same as the string overload, without an encoding step.
        if (connectedThread != null) {
            return connectedThread.write(data);
        }
        return false;
    }
    
    /**
     * 检查设备是否已连接
     */
    public boolean isDeviceConnected() {
        // Needs a reader thread, a socket and a socket reporting connected; while connect() blocks
        // the thread is still null, so this stays false until the worker succeeds.
        return connectedThread != null && bluetoothSocket != null && bluetoothSocket.isConnected();
    }
    
    /**
     * 获取当前连接的设备
     */
    public BluetoothDevice getConnectedDevice() {
        // Returns the target device from the moment connectDevice starts, not only once the link
        // is up; null after disconnect or timeout.
        return currentDevice;
    }
    
    /**
     * 获取已发现的设备列表
     */
    public List<BluetoothDevice> getDiscoveredDevices() {
        // Returns a snapshot copy, so callers cannot change the internal list and later finds do
        // not appear in it.
        return new ArrayList<>(discoveredDevices);
    }
    
    /**
     * 设置通信监听器
     */
    public void setListener(BluetoothScaleListener listener) {
        // Each posted callback reads this when it runs, so changing or clearing it also affects
        // callbacks already queued.
        this.listener = listener;
    }
    
    /**
     * 创建与设备的配对
     */
    @SuppressLint("MissingPermission")
    private boolean createBond(BluetoothDevice device) {
        try {
            // A missing method or a failed invocation is caught and yields false.
            Method method = BluetoothDevice.class.getMethod("createBond");
            Boolean result = (Boolean) method.invoke(device);
            Log.d("SppScaleManager", "创建配对结果: " + result);
            // Null and false results both map to false.
            return result != null && result;
        } catch (Exception e) {
            Log.e("SppScaleManager", "创建配对失败", e);
            return false;
        }
    }
    
    /**
     * 移除已有配对
     */
    @SuppressLint("MissingPermission")
    public boolean removeBond(BluetoothDevice device) {
        try {
            // Same reflective pattern as createBond, with the same false result on null or on any
            // exception.
            Method method = BluetoothDevice.class.getMethod("removeBond");
            Boolean result = (Boolean) method.invoke(device);
            return result != null && result;
        } catch (Exception e) {
            Log.e("SppScaleManager", "移除配对失败", e);
            return false;
        }
    }
    
    /**
     * 解析体重数据
     */
    private String parseWeightData(String rawData) {
        // Null or empty input gives an empty string.
        if (rawData == null || rawData.isEmpty()) {
            return "";
        }
        
        Log.d("SppScaleManager", "原始体重数据: " + rawData);
        
        try {
            // 1. 检查是否是特定格式的结构化数据
            if (rawData.contains("=") && rawData.contains(".")) {
                // 提取最后一个包含小数点的值
                String[] parts = rawData.split("=");
                // Walks the '='-separated parts from the end and takes the first number in the
                // last part holding a dot: "N=1 W=12.5kg" splits into "N", "1 W" and "12.5kg",
                // giving "12.50".
                for (int i = parts.length - 1; i >= 0; i--) {
                    String part = parts[i].trim();
                    if (!part.isEmpty() && part.contains(".")) {
                        // 提取这个部分中的数字
                        String number = extractFirstNumber(part);
                        if (!number.isEmpty()) {
                            double value = Double.parseDouble(number);
                            return String.format("%.2f", value);
                        }
                    }
                }
            }
            
            // 2. 直接提取数字
            String number = extractFirstNumber(rawData);
            // Fallback for other input: "ST,GS,+0012.50kg" yields "+0012.50" and then "12.50";
            // text without digits is returned unchanged.
            if (!number.isEmpty()) {
                double value = Double.parseDouble(number);
                return String.format("%.2f", value);
            }
            
            // 3. 如果都失败，返回原始数据
            return rawData;
            
        } catch (Exception e) {
            // A parse exception returns the raw text instead of propagating.
            Log.e("SppScaleManager", "解析体重数据失败", e);
            return rawData;
        }
    }
    
    /**
     * 从字符串中提取第一个数字
     */
    private String extractFirstNumber(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        
        // 使用正则表达式匹配数字（支持负数和小数）
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("[-+]?[0-9]*\\.?[0-9]+");
        // The pattern takes an optional sign, optional integer digits, an optional dot and at
        // least one digit, so "-.5" and "7" match, while "12." yields "12".
        java.util.regex.Matcher matcher = pattern.matcher(text);
        
        // Only the first match is returned, so "3 x 12.5" yields "3".
        if (matcher.find()) {
            return matcher.group();
        }
        
        return "";
    }
    
    /**
     * 释放资源
     */
    public void destroy() {
        // Teardown runs link first, then discovery, receiver, pending timeout, listener and
        // singleton; callbacks still queued on mainHandler then find a null listener and are
        // dropped.
        disconnectDevice();
        stopScan();
        
        // 注销广播接收器
        if (isReceiverRegistered && context != null && discoveryReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which is logged here rather than propagated.
                context.unregisterReceiver(discoveryReceiver);
                isReceiverRegistered = false;
                Log.d("SppScaleManager", "蓝牙广播接收器已注销");
            } catch (IllegalArgumentException e) {
                Log.e("SppScaleManager", "注销接收器失败（可能已注销）", e);
            }
        }
        
        connectTimeoutHandler.removeCallbacksAndMessages(null);
        listener = null;
        instance = null;
    }
    

    // 回调通知方法
    private void notifyDeviceDiscovered(final BluetoothDevice device, final int rssi) {
        // The listener is read when the posted message runs, not when it is posted; the other
        // notify methods follow the same pattern.
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onDeviceDiscovered(device, rssi);
            }
        });
    }
    
    private void notifyDeviceConnected(final BluetoothDevice device) {
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onDeviceConnected(device);
            }
        });
    }
    
    private void notifyDeviceDisconnected(final BluetoothDevice device) {
        mainHandler.post(() -> {
            if (listener != null) {
                // One disconnect produces two callbacks, the second carrying STATE_DISCONNECTED.
                listener.onDeviceDisconnected(device);
                // 通知连接状态变化为断开
                listener.onConnectionStateChanged(device.getAddress(), BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }
    
    private void notifyDataReceived(final BluetoothDevice device, final String data) {
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onDataReceived(device, data);
            }
        });
    }
    
    private void notifyError(final String error) {
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onError(error);
            }
        });
    }
    
    private void notifyScanStarted() {
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onScanStarted();
            }
        });
    }
    
    private void notifyScanStopped() {
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onScanStopped();
            }
        });
    }

    private void notifyConnectionStateChanged(String macAddress, int state) {
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onConnectionStateChanged(macAddress, state);
            }
        });
    }

    private void notifyConnectionSuccess(BluetoothDevice device) {
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onConnectionSuccess(device);
            }
        });
    }

    private void notifyConnectionFailed(String macAddress) {
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onConnectionFailed(macAddress);
            }
        });
    }

    /**
     * 发送控制指令（字节数组）
     * @param command 控制指令字节数组
     * @return 是否发送成功
     */
    public boolean sendControlCommand(byte[] command) {
        // Requires both a reader thread and a socket reporting connected; otherwise the listener
        // gets an error and false is returned.
        if (connectedThread != null && isDeviceConnected()) {
            Log.d("SppScaleManager", "发送控制指令: " + BluetoothDataParser.bytesToHex(command));
            return connectedThread.write(command);
        } else {
            Log.e("SppScaleManager", "发送控制指令失败：蓝牙未连接或线程异常");
            notifyError("蓝牙未连接，无法发送指令");
            return false;
        }
    }

    /**
     * 发送零点校准指令
     * @return 是否发送成功
     */
    public boolean sendZeroCommand() {
        // Three variants are sent in turn; only the last send's result is returned, and the first
        // two results are discarded.
        sendControlCommand("Z\r\n".getBytes(StandardCharsets.US_ASCII));
        sendControlCommand("Z\r".getBytes(StandardCharsets.US_ASCII));
        // 注意：这里的格式需要根据模块手册确认
        return sendControlCommand(new byte[]{0x5A, 0x0D, 0x0A});
    }

    /**
     * 发送去皮指令
     * @return 是否发送成功
     */
    public boolean sendTareCommand() {
        return sendControlCommand("T\r\n".getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * 发送预设去皮指令（无校验的测试指令）
     * @param presetValue 预设值克
     * @param maxCapacity 最大量程（用于校验）
     * @return 是否发送指令成功
     */
    public boolean sendPresetTareCommand(int presetValue, int maxCapacity) {
        // Negative values are rejected before the capacity check, with a log line only and no
        // listener error.
        if (presetValue < 0) {
            Log.e("SppScaleManager", "去皮预设值不能为负数");
            return false;
        }

        // 校验是否超过最大量程
        if (presetValue > maxCapacity) {
            Log.e("SppScaleManager", "去皮预设值 " + presetValue + "g 超过最大量程 " + maxCapacity + "g，指令无效");
            notifyError("预设值超过量程");
            return false;
        }

        // Only writes diagnostic log lines; nothing it computes reaches the frame built below.
        crackCRCAlgorithm();

        // Seven bytes, the last two left at Java's default zero.
        byte[] presetTareCmd = new byte[7];

        // 帧格式：A5 A0 预设值（3字节，高位在前），末尾两个校验字节留空
        presetTareCmd[0] = (byte) 0xA5;
        presetTareCmd[1] = (byte) 0xA0;
        // The three shifts keep the low 24 bits, most significant first: 100 gives 00 00 64 and
        // 70000 gives 01 11 70, so the frame becomes A5 A0 01 11 70 00 00.
        presetTareCmd[2] = (byte) (presetValue >> 16);
        presetTareCmd[3] = (byte) (presetValue >> 8);
        presetTareCmd[4] = (byte) presetValue;

        Log.d("SppScaleManager", "发送测试指令（无校验）: " + BluetoothDataParser.bytesToHex(presetTareCmd));
        return sendControlCommand(presetTareCmd);
    }

    /**
     * Reflected CRC-16 with initial value 0xFFFF: each byte is XORed in, then eight shift-right
     * steps each XOR 0xA001 when the low bit was set. The register is returned without a final
     * XOR; the callers' logs call this CRC-16/Modbus.
     */
    private int calculateCRC16(byte[] data, int start, int length) {
        int crc = 0xFFFF; // 初始值，可能需要尝试不同值
        for (int i = start; i < start + length; i++) {
            crc ^= (data[i] & 0xFF);
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x0001) != 0) {
                    crc = (crc >> 1) ^ 0xA001; // 多项式，可能需要尝试其他值
                } else {
                    crc = crc >> 1;
                }
            }
        }
        return crc; // 可能需要异或0x0000或0xFFFF
    }

    /**
     * Checks by logging only: calculateCRC16 over the five reference bytes is compared with
     * 0xF24B, the bytes 4B F2 read low byte first. It returns nothing and changes no state.
     */
    public void verifyCRCAlgorithm() {
        // 参考帧的数据部分与期望CRC（4B F2，低字节在前）
        byte[] testData = {(byte)0xA5, (byte)0xA0, 0x00, 0x00, 100};
        int calculatedCRC = calculateCRC16(testData, 0, 5);

        Log.d("SppScaleManager", "CRC验证测试:");
        Log.d("SppScaleManager", "测试数据: " + BluetoothDataParser.bytesToHex(testData));
        Log.d("SppScaleManager", String.format("计算CRC: 0x%04X", calculatedCRC));
        Log.d("SppScaleManager", String.format("期望CRC: 0x%04X (来自 4B F2)", 0xF24B));
        Log.d("SppScaleManager", "是否匹配: " + (calculatedCRC == 0xF24B));

        if(calculatedCRC != 0xF24B) {
            Log.e("SppScaleManager", "⚠️ CRC算法不匹配！请根据设备协议调整多项式或初始值。");
        }
    }

    /**
     * 反推CRC算法（使用4B F2验证）
     */
    public void crackCRCAlgorithm() {
        // 参考指令（使用4B F2）
        byte[] referenceCmd = {
                (byte)0xA5, (byte)0xA0, 0x00, 0x00, 100,  // 数据部分
                0x4B, (byte)0xF2                          // 期望的CRC (LSB在前)
        };

        Log.d("SppScaleManager", "===== 开始反推CRC算法 =====");
        Log.d("SppScaleManager", "参考帧（完整）: " + BluetoothDataParser.bytesToHex(referenceCmd));
        Log.d("SppScaleManager", "数据部分（前5字节）: " + BluetoothDataParser.bytesToHex(referenceCmd, 5));
        Log.d("SppScaleManager", "期望的CRC（后2字节）: 4B F2");

        // 1. 验证CRC-16/Modbus算法
        int modbusCRC = calculateCRC16(referenceCmd, 0, 5);
        Log.d("SppScaleManager", String.format("CRC-16/Modbus 计算结果: 0x%04X", modbusCRC));
        Log.d("SppScaleManager", "与 4B F2 匹配？ " + (modbusCRC == 0xF24B));

        // 2. 验证16位求和算法
        int sum = 0;
        // 0xA5 + 0xA0 + 0 + 0 + 100 = 165 + 160 + 100 = 425, logged as 0x01A9.
        for (int i = 0; i < 5; i++) {
            sum += (referenceCmd[i] & 0xFF);
        }
        int sumCRC = sum & 0xFFFF;
        Log.d("SppScaleManager", String.format("16位求和校验结果: 0x%04X", sumCRC));

        // 3. 验证16位异或算法
        int xorResult = 0;
        // 0xA5 ^ 0xA0 = 0x05, then ^ 0x64 = 0x61; the & 0xFFFF changes nothing because the result
        // fits in eight bits.
        for (int i = 0; i < 5; i++) {
            xorResult ^= (referenceCmd[i] & 0xFF);
        }
        int xorCRC = xorResult & 0xFFFF;
        Log.d("SppScaleManager", String.format("16位异或校验结果: 0x%04X", xorCRC));
    }

    /**
     * 连接线程，负责接收和发送蓝牙数据
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private InputStream inputStream;
        private OutputStream outputStream;
        /**
         * Volatile because cancel runs on another thread; it tells run whether a read failure is
         * an unexpected drop or a requested shutdown.
         */
        private volatile boolean running = true;

        public ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;

            Log.d("SppScaleManager", "设备连接成功，准备配置蓝牙模块参数");

            Log.d("SppScaleManager", "蓝牙模块基础配置完成，开始监听重量数据");

            // If getting a stream fails the field stays null, and write then returns false.
            try {
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                Log.d("SppScaleManager", "流获取成功");
            } catch (IOException e) {
                Log.e("SppScaleManager", "获取流失败", e);
            }
        }

        @Override
        public void run() {
            // A read returns whatever bytes are available, up to 1024, so one scale message may
            // arrive split or merged with the next.
            byte[] buffer = new byte[1024];
            int bytes;
            Log.d("SppScaleManager", "开始监听数据流");

            while (running) {
                try {
                    bytes = inputStream.read(buffer);
                    if (bytes > 0) {
                        // 长度不足8的数据块直接丢弃，其余原样通知回调
                        String weight = new String(buffer, 0, bytes, StandardCharsets.UTF_8);
                        // Length is counted in characters after UTF-8 decoding, and chunks are not
                        // passed through parseWeightData: "12.5kg" (6 chars) is dropped, while
                        // "ST,GS,+0012.50kg" reaches the listener as is.
                        if (weight.length() >= 8 && currentDevice != null) {
                            notifyDataReceived(currentDevice, weight);
                        }
                    }
                } catch (IOException e) {
                    Log.e("SppScaleManager", "连接断开或读取失败", e);

                    // running is still true only on an unexpected drop; after cancel it is false,
                    // so a deliberate disconnect, which disconnectDevice reports itself, is not
                    // reported twice.
                    if (running && currentDevice != null) {
                        notifyDeviceDisconnected(currentDevice);
                    }
                    break;
                }
            }
            Log.d("SppScaleManager", "连接线程结束");
        }


        /**
         * 向蓝牙设备发送数据（通过输出流）
         * @param bytes 要发送的字节数据
         * @return 是否发送成功
         */
        public boolean write(byte[] bytes) {
            try {
                if (outputStream != null) {
                    outputStream.write(bytes);
                    // flush pushes the written bytes out at once instead of leaving them buffered.
                    outputStream.flush();
                    Log.d("SppScaleManager", "发送数据成功，长度: " + bytes.length);
                    return true;
                }
                return false;
            } catch (IOException e) {
                Log.e("SppScaleManager", "发送数据失败", e);
                return false;
            }
        }

        /**
         * 取消连接，释放资源
         */
        public void cancel() {
            // Cleared before closing, so the read that the close interrupts is treated as
            // shutdown, not a drop.
            running = false;
            try {
                if (socket != null) {
                    // Closing the socket unblocks the read pending in run.
                    socket.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                Log.e("SppScaleManager", "关闭流失败", e);
            }
        }
    }

    public void clearDataBuffer() {
    }
}

/*
 * Exposes a Bluetooth SPP scale to uni-app JavaScript. Most @UniJSMethod entry points first create
 * the shared SppScaleManager through initBluetoothManager, call one of its operations, and answer
 * through the caller's callback with a success flag or a numeric code. Asynchronous results take a
 * second path: the listener registered at creation turns manager events into JSON objects tagged
 * by "type" and pushes them through the long-lived callback stored by initCallback. Incoming scale
 * text collects in dataBuffer, where getBufferWeightString extracts the last complete reading and
 * reverseNumberString reorders its digits into the reported weight. Call initCallback before
 * scanning or connecting, because events raised earlier reach a no-op callback and are dropped.
 */
package com.prinovo.spp;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.hjq.permissions.XXPermissions;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UniSppScale extends UniModule {
    
    private static final String TAG = "UniSppScale";
    
    /**
     * 监听外部的回调（未绑定前为空实现）
     */
    private UniJSCallback monitoringCallback = new UniJSCallback() {
        // Both methods discard their data, so any event the manager raises before initCallback
        // replaces this object is lost, not queued.
        @Override
        public void invoke(Object data) {}

        @Override
        public void invokeAndKeepAlive(Object data) {}
    };


    /**
     * Created lazily by initBluetoothManager and reset to null in onActivityDestroy; methods that
     * skip initialisation (stopScan, sendData, disconnectDevice) do nothing and invoke no callback
     * while it is null.
     */
    private SppScaleManager sppScaleManager;
    /**
     * Assigned only inside initBluetoothManager; checkPermission hands it to the permission
     * request, so the manager must be initialised before that request runs.
     */
    private Context context;
    
    // 数据缓冲区
    private StringBuilder dataBuffer;

    @Override
    public void onActivityResume() {
        super.onActivityResume();
    }
    
    @Override
    public void onActivityDestroy() {
        // The superclass hook runs first, then the manager is destroyed and the reference cleared,
        // so the next JS call re-creates it through getInstance and registers a fresh listener.
        super.onActivityDestroy();
        if (sppScaleManager != null) {
            sppScaleManager.destroy();
            sppScaleManager = null;
        }
    }
    
    /**
     * 初始化蓝牙管理器
     */
    private void initBluetoothManager() {
        // The null check makes initialisation happen once per manager instance: the context is
        // captured and the listener registered only on the first call, and later calls return
        // immediately.
        if (sppScaleManager == null) {
            this.context = mUniSDKInstance.getContext();
            sppScaleManager = SppScaleManager.getInstance(this.context);
            
            // 设置监听器
            sppScaleManager.setListener(new SppScaleManager.BluetoothScaleListener() {
                // Each listener method below builds a JSON object whose "type" field tells the JS
                // side which event occurred, then sends it with invokeAndKeepAlive so the same
                // callback can keep receiving later events.
                @Override
                public void onScanStarted() {
                    Log.d(TAG, "扫描开始");
                    JSONObject sendData = new JSONObject();
                    sendData.put("type", "sendScanStarted");
                    sendData.put("data", "scanStarted");
                    monitoringCallback.invokeAndKeepAlive(sendData);
                }
                
                @Override
                public void onScanStopped() {
                    Log.d(TAG, "扫描停止");
                    clearDataBuffer(); // 扫描停止时清理缓冲区
                    JSONObject sendData = new JSONObject();
                    sendData.put("type", "scanStopped");
                    sendData.put("data", "scanStopped");
                    monitoringCallback.invokeAndKeepAlive(sendData);
                }
                
                @Override
                public void onDeviceDiscovered(BluetoothDevice device, int rssi) {
                    // The name can be absent for devices that do not advertise one, in which case
                    // the "name" field of the event is empty or missing on the JS side.
                    Log.d(TAG, "发现设备: " + device.getName() + " - " + device.getAddress());
                    JSONObject sendData = new JSONObject();
                    sendData.put("type", "deviceFind");
                    sendData.put("name", device.getName());
                    sendData.put("address", device.getAddress());
                    monitoringCallback.invokeAndKeepAlive(sendData);
                }
                
                @Override
                public void onDeviceConnected(BluetoothDevice device) {
                    Log.d(TAG, "设备连接成功: " + device.getAddress());
                    JSONObject sendData = new JSONObject();
                    sendData.put("type", "deviceConnected");
                    sendData.put("name", device.getName());
                    sendData.put("address", device.getAddress());
                    monitoringCallback.invokeAndKeepAlive(sendData);
                }
                
                @Override
                public void onDeviceDisconnected(BluetoothDevice device) {
                    Log.d(TAG, "设备断开连接: " + device.getAddress());
                    clearDataBuffer(); // 断开连接时清理缓冲区
                    JSONObject sendData = new JSONObject();
                    // Disconnection reuses the "sendError" type; JS can tell it apart from
                    // onConnectionFailed and onError only by the fields present, here name and
                    // address.
                    sendData.put("type", "sendError");
                    sendData.put("name", device.getName());
                    sendData.put("address", device.getAddress());
                    monitoringCallback.invokeAndKeepAlive(sendData);
                }
                
                @Override
                public void onConnectionSuccess(BluetoothDevice device) {
                    Log.d(TAG, "连接成功: " + device.getAddress());
                    JSONObject sendData = new JSONObject();
                    sendData.put("type", "connectionSuccess");
                    sendData.put("name", device.getName());
                    sendData.put("address", device.getAddress());
                    monitoringCallback.invokeAndKeepAlive(sendData);
                }
                
                @Override
                public void onConnectionFailed(String address) {
                    Log.d(TAG, "连接失败: " + address);
                    clearDataBuffer(); // 连接失败时清理缓冲区
                    JSONObject sendData = new JSONObject();
                    // Same "sendError" type as a disconnect, but with only an address and no name,
                    // since no BluetoothDevice is available here.
                    sendData.put("type", "sendError");
                    sendData.put("address", address);
                    monitoringCallback.invokeAndKeepAlive(sendData);
                }
                
                @Override
                public void onConnectionStateChanged(String address, int state) {
                    Log.d(TAG, "连接状态变化: " + address + " - " + state);
                    JSONObject sendData = new JSONObject();
                    sendData.put("type", "connectionStateChanged");
                    // The state is forwarded as the raw integer supplied by the manager, with no
                    // address in the event even though one is logged.
                    sendData.put("data", state);
                    monitoringCallback.invokeAndKeepAlive(sendData);
                }

                @Override
                public void onDataReceived(BluetoothDevice device, String data) {
                    // The chunk is appended to the shared buffer first, so a reading split across
                    // several chunks is reported only once its final character has arrived; an
                    // empty result means no complete reading yet, and nothing is sent.
                    String weight = getBufferWeightString(data);
                    if (!weight.isEmpty()) {
                        Log.d(TAG, "接收到重量: " + weight + " kg");
                        JSONObject sendData = new JSONObject();
                        sendData.put("type", "sendWeight");
                        sendData.put("data", weight);
                        monitoringCallback.invokeAndKeepAlive(sendData);
                    }
                }
                
                @Override
                public void onError(String message) {
                    Log.e(TAG, "蓝牙错误: " + message);
                    clearDataBuffer(); // 发生错误时清理缓冲区
                    JSONObject sendData = new JSONObject();
                    // Unlike the other "sendError" events, this one carries the message under
                    // "data" and no device fields.
                    sendData.put("type", "sendError");
                    sendData.put("data", message);
                    monitoringCallback.invokeAndKeepAlive(sendData);
                }
            });
            
            Log.d(TAG, "原生蓝牙管理器初始化完成");
        }
    }
    
    /**
     * 检查蓝牙权限
     */
    @UniJSMethod
    public void checkPermissions(JSONObject options, UniJSCallback callback) {
        try {
            boolean hasPermission = false;
            // When the SDK instance or its context is null, nothing is reported and the callback
            // is never invoked; hasPermission stays false if the manager could not be created.
            if (mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
                initBluetoothManager();
                if (sppScaleManager != null) {
                    hasPermission = sppScaleManager.checkPermissions(mUniSDKInstance.getContext());
                }
                
                JSONObject result = new JSONObject();
                result.put("success", true);
                result.put("hasPermission", hasPermission);
                
                if (callback != null) {
                    callback.invoke(result);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "检查权限失败", e);
            if (callback != null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("error", e.getMessage());
                callback.invoke(errorResult);
            }
        }
    }

    /**
     * 初始化事件
     */
    @UniJSMethod
    public void initCallback(JSONObject options, UniJSCallback callback) {
        // Replaces the listener target for all later events; a second call overrides the first, so
        // only the most recent JS callback receives events.
        monitoringCallback = callback;
        Log.d(TAG, "事件绑定成功");
    }
    
    /**
     * 搜索SPP设备（UniModule方式）
     */
    @UniJSMethod(uiThread = true)
    public void searchSppDevices(JSONObject options, UniJSCallback callback) {
        // Preconditions are checked in a fixed order, and the first failure returns: -1 manager
        // missing, -3 Bluetooth off, -2 permission missing. On success the code is 0 and no
        // "devices" field is sent, because found devices arrive one by one as "deviceFind" events.
        try {
            // 初始化蓝牙管理器
            initBluetoothManager();
            
            // Returning early here also keeps the later isBluetoothEnabled and checkPermissions
            // calls from running against a null manager.
            if (sppScaleManager == null) {
                JSONObject result = new JSONObject();
                result.put("code", -1);
                result.put("message", "蓝牙管理器未初始化");
                result.put("devices", new JSONArray());
                
                if (callback != null) {
                    callback.invoke(result);
                }
                Log.e(TAG, "蓝牙管理器未初始化");
                return;
            }
            
            // 检查蓝牙是否开启
            if (!sppScaleManager.isBluetoothEnabled()) {
                JSONObject result = new JSONObject();
                result.put("code", -3);
                result.put("message", "蓝牙未开启");
                result.put("devices", new JSONArray());
                
                if (callback != null) {
                    callback.invoke(result);
                }
                Log.e(TAG, "蓝牙未开启");
                return;
            }

            // 检查权限
              if(!sppScaleManager.checkPermissions(mUniSDKInstance.getContext())){
                  // This path only reports missing permission with code -2; it does not request
                  // it, unlike startScan, which goes through checkPermission.
                  JSONObject result = new JSONObject();
                  result.put("code", -2);
                  result.put("message", "需要蓝牙权限，请先授权");
                  result.put("devices", new JSONArray());

                  if (callback != null) {
                      callback.invoke(result);
                  }
                  Log.e(TAG, "蓝牙权限未授予");
                  return;
              }
            
            // 开始扫描
            sppScaleManager.startScan();
            Log.d(TAG, "开始搜索SPP设备");
            
            // Code 0 means the scan was started, not that any device was found; scan progress is
            // reported through the "sendScanStarted" and "scanStopped" events.
            JSONObject result = new JSONObject();
            result.put("code", 0);
            result.put("message", "开始搜索设备");
            
            if (callback != null) {
                callback.invoke(result);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "搜索SPP设备失败: " + e.getMessage());
            JSONObject result = new JSONObject();
            result.put("code", -1);
            result.put("message", "搜索设备失败: " + e.getMessage());
            result.put("devices", new JSONArray());
            
            if (callback != null) {
                callback.invoke(result);
            }
        }
    }

    /**
     * 开始扫描设备
     */
    @UniJSMethod
    public void startScan(JSONObject options, UniJSCallback callback) {
        // This result object is filled only on the Bluetooth-off branch; the success report comes
        // from checkPermission.
        JSONObject result = new JSONObject();
        try {
            initBluetoothManager();
            // When the manager is still null after initialisation, the method returns without
            // invoking the callback.
            if (sppScaleManager != null) {
                
                if (sppScaleManager.isBluetoothEnabled()) {

                    // checkPermission starts the scan itself and reports that outcome through the
                    // same callback. It does so immediately when no runtime permission applies, or
                    // after the user has answered the request.
                    checkPermission(callback);

                } else {
                    // Reported with success/error keys, not the numeric codes that
                    // searchSppDevices uses for the same condition.
                    result.put("success", false);
                    result.put("error", "蓝牙未开启");
                    if (callback != null) {
                        callback.invoke(result);
                    }
                    return ;
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "开始扫描失败", e);
            if (callback != null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("error", e.getMessage());
                callback.invoke(errorResult);
            }
        }


    }
    
    /**
     * 停止扫描设备
     */
    @UniJSMethod
    public void stopScan(JSONObject options, UniJSCallback callback) {
        try {
            // The manager is not created here, so calling this before any initialising method
            // gives no callback at all.
            if (sppScaleManager != null) {
                sppScaleManager.stopScan();
                clearDataBuffer(); // 停止扫描时清理缓冲区
                JSONObject result = new JSONObject();
                result.put("success", true);
                result.put("message", "停止扫描");
                
                if (callback != null) {
                    callback.invoke(result);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "停止扫描失败", e);
            if (callback != null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("error", e.getMessage());
                callback.invoke(errorResult);
            }
        }
    }



    
    /**
     * 连接SPP设备（UniModule方式）
     */
    @UniJSMethod
    public void connectDevice(JSONObject options, UniJSCallback callback) {
        try {
            initBluetoothManager();
            
            // A null options object skips the whole block without any callback; a missing or empty
            // "address" is reported as an error before Bluetooth state is checked.
            if (sppScaleManager != null && options != null) {
                String address = options.getString("address");
                if (address == null || address.isEmpty()) {
                    JSONObject result = new JSONObject();
                    result.put("success", false);
                    result.put("error", "设备地址不能为空");
                    if (callback != null) {
                        callback.invoke(result);
                    }
                    return;
                }
                
                Log.d(TAG, "开始连接设备: " + address);
                
                // 检查蓝牙是否开启
                if (!sppScaleManager.isBluetoothEnabled()) {
                    JSONObject result = new JSONObject();
                    result.put("success", false);
                    result.put("error", "蓝牙未开启");
                    if (callback != null) {
                        callback.invoke(result);
                    }
                    return;
                }

                // The connection is asynchronous: its outcome arrives later as "deviceConnected",
                // "connectionSuccess" or "sendError" events, not through this method's callback.
                sppScaleManager.connectDevice(address);
                
                // success=true only confirms that the connect request was issued to the manager.
                JSONObject result = new JSONObject();
                result.put("success", true);
                result.put("message", "开始连接设备");
                result.put("address", address);

                Log.d(TAG, "连接命令已发送");
                if (callback != null) {
                    callback.invoke(result);
                }
                
            }
        } catch (Exception e) {
            Log.e(TAG, "连接设备失败", e);
            if (callback != null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("error", e.getMessage());
                callback.invoke(errorResult);
            }
        }
    }

    private void checkPermission(UniJSCallback callback) {
        // The permission list depends on the platform version: on API 23–30 it holds only fine
        // location, and from API 31 it also holds BLUETOOTH_SCAN and BLUETOOTH_CONNECT. It is
        // empty only below API 23.
        List<String> permissions = new ArrayList<>();
        
        // 检查Android版本，添加对应的权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6.0+ 需要位置权限
            permissions.add("android.permission.ACCESS_FINE_LOCATION");
        }
        
        // API 31 and above therefore request three permissions together, and all three must be
        // granted for the scan to start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ 需要附近设备权限
            permissions.add("android.permission.BLUETOOTH_SCAN");
            permissions.add("android.permission.BLUETOOTH_CONNECT");
        }
        
        // 如果没有需要请求的权限，直接开始扫描
        if (permissions.isEmpty()) {
            Log.d(TAG, "Android版本低于6.0，无需动态请求权限");
            // Below API 23 the scan starts immediately and the callback is answered synchronously,
            // within the caller's startScan call.
            sppScaleManager.startScan();

            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("message", "开始扫描设备");
            if (callback != null) {
                callback.invoke(result);
            }
            return;
        }
        
        // 请求权限
        XXPermissions.with(context)
                .permission(permissions)
                .request((grantedPermissions, allGranted) -> {
                    // The XXPermissions result handler receives the granted list and whether every
                    // requested permission was granted; this callback fires after the user
                    // answers, so the JS callback is invoked asynchronously.
                    Log.d(TAG, "权限授予情况: " + grantedPermissions + ", 全部授予: " + allGranted);
                    // A partial grant, for example location without BLUETOOTH_SCAN, takes the
                    // failure branch and no scan is started.
                    if (allGranted) {
                        
                        sppScaleManager.startScan();
                        JSONObject result = new JSONObject();
                        result.put("success", true);
                        result.put("message", "开始扫描设备");
                        if (callback != null) {
                            callback.invoke(result);
                        }

                    } else {
                        Log.e(TAG, "缺少必要权限，无法连接蓝牙设备");

                        if (callback != null) {
                            JSONObject result = new JSONObject();
                            result.put("success", false);
                            result.put("error", "缺少蓝牙所需权限，请前往设置中开启");
                            callback.invoke(result);
                        }
                    }
                });
    }
    

    
    /**
     * 置零操作
     */
    @UniJSMethod
    public void zero(JSONObject options, UniJSCallback callback) {
        // Creates the manager if needed and reports the boolean returned by sendZeroCommand; when
        // the manager is still null, no callback is invoked.
        try {
            initBluetoothManager();
            
            if (sppScaleManager != null) {
                // success reflects only whether the manager reports the command as sent; the
                // scale's response, if any, arrives as received data.
                boolean success = sppScaleManager.sendZeroCommand();
                JSONObject result = new JSONObject();
                result.put("success", success);
                result.put("message", success ? "置零指令已发送" : "发送失败");
                
                if (callback != null) {
                    callback.invoke(result);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "置零操作失败", e);
            if (callback != null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("error", e.getMessage());
                callback.invoke(errorResult);
            }
        }
    }
    
    /**
     * 去皮操作
     */
    @UniJSMethod
    public void tare(JSONObject options, UniJSCallback callback) {
        try {
            initBluetoothManager();
            
            if (sppScaleManager != null) {
                // Mirrors zero: the reported success is whatever sendTareCommand returns, and
                // nothing is sent to JS when the manager is null.
                boolean success = sppScaleManager.sendTareCommand();
                JSONObject result = new JSONObject();
                result.put("success", success);
                result.put("message", success ? "去皮指令已发送" : "发送失败");
                
                if (callback != null) {
                    callback.invoke(result);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "去皮操作失败", e);
            if (callback != null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("error", e.getMessage());
                callback.invoke(errorResult);
            }
        }
    }
    
    /**
     * 预设去皮
     */
    @UniJSMethod
    public void presetTare(JSONObject options, UniJSCallback callback) {
        try {
            initBluetoothManager();
            
            if (sppScaleManager != null && options != null) {
                // 从参数中获取皮重和容量
                int tareWeight = options.getIntValue("weight");  // 皮重，默认100
                // getIntValue yields 0 for an absent key, so a missing value and an explicit 0 are
                // treated alike and replaced by the defaults below.
                int capacity = options.getIntValue("maxCapacity");   // 容量，默认100000

                // 设置默认值
                if (tareWeight == 0) tareWeight = 100;
                // Example: options {"weight":250} gives tareWeight 250 and capacity 100000, while
                // {} gives 100 and 100000.
                if (capacity == 0) capacity = 100000;

                // 验证参数
                if (tareWeight < 0) {
                    // Thrown inside the try, so it reaches JS as an error result carrying this
                    // message; capacity has no such range check.
                    throw new IllegalArgumentException("去皮值不能为负数");
                }

                // Both values are passed as integers; their units and encoding are decided by
                // sendPresetTareCommand.
                boolean success = sppScaleManager.sendPresetTareCommand(tareWeight, capacity);
                JSONObject result = new JSONObject();
                result.put("success", success);
                result.put("message", success ? "去皮预设指令已发送" : "发送失败");
                
                if (callback != null) {
                    callback.invoke(result);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "去皮预设操作失败", e);
            if (callback != null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("error", e.getMessage());
                callback.invoke(errorResult);
            }
        }
    }


    /**
     * 验证CRC算法（调试用）
     */
    @UniJSMethod
    public void verifyCRC(JSONObject options, UniJSCallback callback) {
        try {
            initBluetoothManager();
            
            if (sppScaleManager != null) {
                // 调用验证方法
                sppScaleManager.verifyCRCAlgorithm();
                
                // The result carries no CRC outcome; success only means verifyCRCAlgorithm
                // returned without throwing, and its findings go to the log.
                JSONObject result = new JSONObject();
                result.put("success", true);
                result.put("message", "CRC验证完成，请查看日志");
                
                if (callback != null) {
                    callback.invoke(result);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "验证CRC失败", e);
            if (callback != null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("error", e.getMessage());
                callback.invoke(errorResult);
            }
        }
    }





    /**
     * 发送数据
     */
    @UniJSMethod
    public void sendData(JSONObject options, UniJSCallback callback) {
        try {
            // No initialisation here, so a null manager or null options gives no callback; a
            // missing "data" key throws and is reported as an error result.
            if (sppScaleManager != null && options != null) {
                String data = options.getString("data");
                if (data == null) {
                    throw new IllegalArgumentException("数据不能为空");
                }
                
                boolean success = sppScaleManager.sendData(data);
                JSONObject result = new JSONObject();
                result.put("success", success);
                result.put("message", success ? "数据发送成功" : "数据发送失败");
                
                if (callback != null) {
                    callback.invoke(result);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "发送数据失败", e);
            if (callback != null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("error", e.getMessage());
                callback.invoke(errorResult);
            }
        }
    }
    
    /**
     * 检查设备连接状态
     */
    @UniJSMethod
    public void isDeviceConnected(JSONObject options, UniJSCallback callback) {
        try {
            initBluetoothManager();
            
            // A null callback skips the check entirely, and the connection flag comes straight
            // from the manager's isDeviceConnected.
            if (sppScaleManager != null && callback != null) {
                boolean isConnected = sppScaleManager.isDeviceConnected();
                JSONObject result = new JSONObject();
                result.put("success", true);
                result.put("connected", isConnected);
                callback.invoke(result);
            }
        } catch (Exception e) {
            Log.e(TAG, "检查连接状态失败", e);
            JSONObject errorResult = new JSONObject();
            errorResult.put("success", false);
            errorResult.put("error", e.getMessage());
            callback.invoke(errorResult);
        }
    }
    
    /**
     * 请求蓝牙权限：这里只返回当前权限状态
     */
    @UniJSMethod
    public void requestPermissions(JSONObject options, UniJSCallback callback) {
        try {
            if (mUniSDKInstance != null) {
                Context context = mUniSDKInstance.getContext();
                // Despite its name, this method asks for nothing: it only reports current
                // permission status, and only when the context is an Activity; otherwise no
                // callback is invoked.
                if (context instanceof Activity) {
                    initBluetoothManager();
                    
                    if (sppScaleManager != null) {
                        boolean hasPermissions = sppScaleManager.checkPermissions(context);
                        
                        JSONObject result = new JSONObject();
                        result.put("success", true);
                        result.put("granted", hasPermissions);
                        
                        if (callback != null) {
                            callback.invoke(result);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "请求权限失败", e);
            if (callback != null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("error", e.getMessage());
                callback.invoke(errorResult);
            }
        }
    }
    
    /**
     * 检查蓝牙是否开启
     */
    @UniJSMethod
    public void isBluetoothEnabled(JSONObject options, UniJSCallback callback) {
        try {
            initBluetoothManager();
            
            // Reports the adapter state under "enabled"; a null callback means the manager is
            // still initialised but nothing is queried.
            if (sppScaleManager != null && callback != null) {
                boolean enabled = sppScaleManager.isBluetoothEnabled();
                JSONObject result = new JSONObject();
                result.put("success", true);
                result.put("enabled", enabled);
                callback.invoke(result);
            }
        } catch (Exception e) {
            Log.e(TAG, "检查蓝牙状态失败", e);
            if (callback != null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("error", e.getMessage());
                callback.invoke(errorResult);
            }
        }
    }
    
    /**
     * 请求开启蓝牙
     */
    @UniJSMethod
    public void requestEnableBluetooth(JSONObject options, UniJSCallback callback) {
        try {
            if (mUniSDKInstance != null) {
                Context context = mUniSDKInstance.getContext();
                // An Activity is required because requestEnableBluetooth is handed one; with any
                // other context type, nothing happens and no callback is invoked.
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    initBluetoothManager();
                    
                    if (sppScaleManager != null) {
                        // success=true means the request was made, not that the user turned
                        // Bluetooth on; isBluetoothEnabled must be queried afterwards to know the
                        // result.
                        sppScaleManager.requestEnableBluetooth(activity);
                        
                        JSONObject result = new JSONObject();
                        result.put("success", true);
                        result.put("message", "已请求开启蓝牙");
                        
                        if (callback != null) {
                            callback.invoke(result);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "请求开启蓝牙失败", e);
            if (callback != null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("error", e.getMessage());
                callback.invoke(errorResult);
            }
        }
    }
    
    /**
     * 断开设备连接
     */
    @UniJSMethod
    public void disconnectDevice(JSONObject options, UniJSCallback callback) {
        try {
            // Clearing the buffer right after disconnecting keeps a partial frame from this
            // connection from being joined to data from the next one.
            if (sppScaleManager != null) {
                sppScaleManager.disconnectDevice();
                clearDataBuffer(); // 断开连接时清理缓冲区
                JSONObject result = new JSONObject();
                result.put("success", true);
                result.put("message", "断开设备连接");
                
                if (callback != null) {
                    callback.invoke(result);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "断开设备连接失败", e);
            if (callback != null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("error", e.getMessage());
                callback.invoke(errorResult);
            }
        }
    }


    /**
     * Returns the last complete reading found in the accumulated text, or an empty string when
     * none is complete; readings before the last one in the same pass are only logged.
     */
    private String getBufferWeightString(String data) {
        // 初始化缓冲区
        if (dataBuffer == null) {
            dataBuffer = new StringBuilder();
        }

        // 将新数据添加到缓冲区
        dataBuffer.append(data);

        // The whole buffer, not just the new chunk, is matched, so a frame whose start came in an
        // earlier chunk is found once its end arrives.
        String result = dataBuffer.toString();
        Log.d(TAG, "源数据: " + result);

        // 直接匹配 =数字.数字 格式，支持负数
        Pattern pattern = Pattern.compile("=(\\d+\\.\\d+)(-|(?=[^-\\d]))");
        // A reading is "=" followed by digits, a dot and digits, with an optional "-" right after
        // the number marking it negative. For example, "=00070.361-" yields "-163.07000". It
        // counts only once the character after its digits has come ("-" or any other non-digit),
        // so a frame cut inside its digits or before its sign waits for the next chunk.
        Matcher matcher = pattern.matcher(result);

        // Stays empty when no match is found, which tells onDataReceived to send nothing.
        String lastWeight = "";
        // Zero means nothing matched; the buffer is then kept whole, so unmatched text stays until
        // a reading completes or clearDataBuffer empties it.
        int lastWeightEndIndex = 0; // 记录最后一个重量在缓冲区中的结束位置

        // Matches are scanned left to right and each overwrites lastWeight, so only the rightmost
        // complete reading survives the loop.
        while (matcher.find()) {
            String original = matcher.group(1);
            // Group 2 is either "-" or the empty string matched by the lookahead, never null, so
            // isEmpty below can be called directly.
            String negativeFlag = matcher.group(2);

            // 进行高低位调换
            String swapped = reverseNumberString(original);

            // 根据负号标记决定是否添加负号
            if (!negativeFlag.isEmpty()) {
                // 包含负号，添加负号标记
                swapped = "-" + swapped;
            }

            lastWeight = swapped;
            // For a positive reading the lookahead does not consume the following character, so
            // the end index stops right after the digits and that character stays in the buffer.
            lastWeightEndIndex = matcher.end(); // 记录这个重量在缓冲区中的结束位置
            Log.d(TAG, "解析到重量: " + lastWeight + " kg");
        }

        // 如果找到了重量数据，移除已处理的部分
        if (lastWeightEndIndex > 0) {
            // Example: buffer "=00070.361-=0012" matches the first frame, whose end is just after
            // "-", so only "=0012" is kept for the next chunk.
            dataBuffer = new StringBuilder(result.substring(lastWeightEndIndex));
        }

        // 返回最后一个解析到的重量
        return lastWeight;
    }
    
    /**
     * 将数字字符串按小数点前后部分颠倒并去掉高位0
     * 例如：00070.361 → 163.07000
     */
    private String reverseNumberString(String numberStr) {
        // The pattern guarantees exactly one dot, so input from getBufferWeightString always
        // splits into two parts; the length check only guards other callers.
        String[] parts = numberStr.split("\\.");
        if (parts.length != 2) {
            return numberStr;
        }
        
        // The two halves swap roles: the reversed digits after the dot become the new integer
        // part, and the reversed digits before it become the new decimals.
        String integerPart = parts[0];  // 整数部分："00070"
        String decimalPart = parts[1];  // 小数部分："361"
        
        // 颠倒小数部分，作为新的整数部分
        String reversedIntPart = new StringBuilder(decimalPart).reverse().toString();
        
        // 颠倒整数部分，作为新的小数部分
        String reversedDecimalPart = new StringBuilder(integerPart).reverse().toString();
        
        // 去掉颠倒后整数部分的高位0
        reversedIntPart = reversedIntPart.replaceFirst("^0+", "");
        
        // 如果整数部分全是0，保留一个0
        if (reversedIntPart.isEmpty()) {
            // Example: "000.000" reverses to "000", which has every digit stripped, so this gives
            // "0" and the result is "0.000"; trailing zeros in the decimal part are never trimmed.
            reversedIntPart = "0";
        }
        
        // 重新组合
        return reversedIntPart + "." + reversedDecimalPart;
    }
    
    /**
     * 清理数据缓冲区
     */
    private void clearDataBuffer() {
        // The buffer exists only after the first received chunk, so calls before that do nothing;
        // setLength keeps the same builder for reuse.
        if (dataBuffer != null) {
            dataBuffer.setLength(0);
            Log.d(TAG, "数据缓冲区已清理");
        }
    }



}

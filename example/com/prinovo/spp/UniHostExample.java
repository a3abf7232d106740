/*
 * Drives a uni-app native module the way its host would, inside a Robolectric run: the module
 * class named first among the Android plugins in package.json is built by reflection, given a
 * page, and fed the steps of the file named by the session system property. Each step either
 * changes the shadowed Bluetooth world (adapter state, permissions, paired or found devices, bytes
 * from the scale) or calls one of the module's @UniJSMethod methods with a JSON argument. After
 * every step, settle gives the module's threads and main-looper posts time to run, then prints
 * what was written to the scale and any activity started for a result. socket and read reach the
 * link through SppScaleManager's static instance by reflection.
 */
package com.prinovo.spp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prinovo.BluetoothDataParser;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Does the uni-app host's part under Robolectric: loads the module named in package.json into a
 * page and runs the session file given by -Dsession, one step a line (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class UniHostExample {

    /**
     * The page goes through create, start and resume before the module sees it, and settle later
     * reads the activities it started for a result.
     */
    private final Activity page = Robolectric.buildActivity(Activity.class).setup().get();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * setBondedDevices replaces the whole set, so paired devices collect here and each paired step
     * hands over all of them so far.
     */
    private final Set<BluetoothDevice> paired = new HashSet<>();

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // Takes the first entry of _dp_nativeplugin.android.plugins in package.json, read from the
        // working directory; a missing key ends the run with a NullPointerException.
        JSONObject plugin = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json")), StandardCharsets.UTF_8))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android").getJSONArray("plugins").getJSONObject(0);
        // The class needs a no-argument constructor and must be a UniModule, or the cast fails.
        UniModule module = (UniModule) Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance();
        module.mUniSDKInstance = new UniSDKInstance(page);
        // Bluetooth starts off; a bluetooth on step turns it on.
        shadowOf(adapter).setEnabled(false);

        // The session property must name a readable UTF-8 file, one step per line.
        List<String> steps = Files.readAllLines(Paths.get(System.getProperty("session")), StandardCharsets.UTF_8);
        for (String step : steps) {
            // Only the untrimmed line is tested for '#', so an indented '#' line is not skipped
            // and is taken as a method call.
            if (step.trim().isEmpty() || step.startsWith("#")) {
                continue;
            }
            System.out.println("> " + step);
            // At most three words: for 'paired 00:11:22:33:44:55 Kitchen Scale' the name stays
            // 'Kitchen Scale', and a paired or found step without a name fails on words[2].
            String[] words = step.trim().split("\\s+", 3);
            switch (words[0]) {
                case "bluetooth":
                    // Any second word other than on turns Bluetooth off.
                    shadowOf(adapter).setEnabled("on".equals(words[1]));
                    break;
                case "grant":
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                            Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
                    break;
                case "paired":
                    BluetoothDevice device = device(words[1], words[2]);
                    shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
                    paired.add(device);
                    shadowOf(adapter).setBondedDevices(paired);
                    break;
                case "found":
                    // The found broadcast goes through the page with a fixed signal strength of
                    // -60; the device keeps whatever bond state it already had.
                    page.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                            .putExtra(BluetoothDevice.EXTRA_DEVICE, device(words[1], words[2]))
                            .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
                    break;
                case "finished":
                    page.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
                    break;
                case "scale":
                    // The rest of the line, trimmed, with the two-character escapes \r and \n
                    // turned into carriage return and line feed: 'scale =00070.361-\r\n' feeds 13
                    // bytes.
                    String text = step.trim().substring("scale".length()).trim().replace("\\r", "\r").replace("\\n", "\n");
                    // socket() is null until the module holds a link, so a scale step needs an
                    // earlier connect.
                    OutputStream feeder = shadowOf(socket()).getInputStreamFeeder();
                    feeder.write(text.getBytes(StandardCharsets.UTF_8));
                    feeder.flush();
                    break;
                default:
                    // Any other first word names a module method; the rest of the line is its JSON
                    // argument, and nothing after the name passes null.
                    call(module, words[0], step.trim().substring(words[0].length()).trim());
            }
            // Settling after every step prints each step's writes and started activities under
            // that step.
            settle();
        }
        // Ends the run with the module's page-destroy hook, then settles once more to print what
        // that writes or posts.
        module.onActivityDestroy();
        settle();
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void call(UniModule module, String name, String json) throws Exception {
        // getMethod finds only public methods with exactly the (JSONObject, UniJSCallback)
        // signature; an unknown name throws NoSuchMethodException.
        Method method = module.getClass().getMethod(name, JSONObject.class, UniJSCallback.class);
        if (!method.isAnnotationPresent(UniJSMethod.class)) {
            throw new IllegalArgumentException(name + " is not a @UniJSMethod");
        }
        // Both callbacks only print, answers as 'name -> data' and kept-alive events as 'event ->
        // data'; an exception inside the method comes back wrapped in InvocationTargetException.
        method.invoke(module, json.isEmpty() ? null : JSON.parseObject(json), new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(name + " -> " + data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println("event -> " + data);
            }
        });
    }

    /** Runs what the module posted, waiting briefly for its worker threads, then shows its output. */
    private void settle() throws Exception {
        // Six rounds of 50 ms, about 300 ms in all, let worker threads post to the main looper,
        // and each idle runs what they have posted so far.
        for (int i = 0; i < 6; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        BluetoothSocket socket = socket();
        if (socket != null) {
            InputStream sink = shadowOf(socket).getOutputStreamSink();
            // The sink holds only bytes not yet read, so each write is printed once, by the first
            // settle after it.
            byte[] written = new byte[sink.available()];
            if (sink.read(written, 0, written.length) > 0) {
                System.out.println("written to scale: " + BluetoothDataParser.bytesToHex(written));
            }
        }
        // Each started activity is taken off the queue, so it is printed once.
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        if (started != null) {
            System.out.println("activity started for result: " + started.intent.getAction());
        }
    }

    /** The manager's link to the scale, or null while there is no manager or no link. */
    private BluetoothSocket socket() throws Exception {
        // instance is static and is read with a null target; with no manager there is no socket to
        // ask for.
        Object manager = read(SppScaleManager.class, "instance", null);
        return manager == null ? null : (BluetoothSocket) read(SppScaleManager.class, "bluetoothSocket", manager);
    }

    private static Object read(Class<?> owner, String name, Object target) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}

/*
 * Each test calls one of UniSppScale's methods with parsed JSON and a fresh Recorder, then idles
 * the main looper so an answer posted there arrives; events the module keeps alive reach the
 * Recorder registered through initCallback in setUp. Work on the module's own threads is waited
 * for with await or settle, which poll while running main-looper posts. The scale's end of the
 * link is the socket held by the static SppScaleManager instance, read by reflection: scaleSends
 * feeds its input and written drains what the module wrote. tearDown destroys the module after
 * every test, so each test starts without the previous one's link.
 */
package com.prinovo.spp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prinovo.BluetoothDataParser;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** The module as the uni-app host joins it, with Robolectric's Bluetooth shadows as adapter and scale. */
@RunWith(RobolectricTestRunner.class)
public class UniSppScaleTest {

    private static final String SCALE = "00:11:22:33:44:55";
    private static final String OTHER = "66:77:88:99:AA:BB";
    /**
     * The five permissions checkPermissions needs together; four of them are not enough.
     */
    private static final String[] ALL_PERMISSIONS = {Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

    private final Activity page = Robolectric.buildActivity(Activity.class).setup().get();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final UniSppScale module = new UniSppScale();
    /**
     * host gets the events registered through initCallback, while each call gets its own Recorder
     * for its answer.
     */
    private final Recorder host = new Recorder();

    /** What a JavaScript callback received: answers through invoke, events through invokeAndKeepAlive. */
    private static class Recorder implements UniJSCallback {
        final List<JSONObject> answers = new ArrayList<>();
        final List<JSONObject> events = new ArrayList<>();

        @Override
        public void invoke(Object data) {
            // Both lists cast to JSONObject, so any other payload fails the test with a
            // ClassCastException.
            answers.add((JSONObject) data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            events.add((JSONObject) data);
        }
    }

    @Before
    public void setUp() {
        module.mUniSDKInstance = new UniSDKInstance(page);
        module.initCallback(null, host);
        // Bluetooth is on by default here; tests that need it off switch it themselves.
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void tearDown() {
        // The manager lives in a static field, so releasing it here keeps one test's link out of
        // the next.
        module.onActivityDestroy();
    }

    private Recorder call(BiConsumer<JSONObject, UniJSCallback> method, String json) {
        Recorder recorder = new Recorder();
        // A null json passes a null argument, while '{}' passes an empty object.
        method.accept(json == null ? null : JSON.parseObject(json), recorder);
        // One idle runs only what is already posted to the main looper; results from the module's
        // threads need await.
        shadowOf(getMainLooper()).idle();
        return recorder;
    }

    private JSONObject answer(BiConsumer<JSONObject, UniJSCallback> method, String json) {
        List<JSONObject> answers = call(method, json).answers;
        // Keeps the last answer, or null when the method did not answer, as with
        // requestPermissions outside a page.
        return answers.isEmpty() ? null : answers.get(answers.size() - 1);
    }

    private void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private BluetoothDevice device(String address, boolean paired) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // Names come from the first address character, so SCALE shows as Scale 0 and OTHER as
        // Scale 6.
        shadowOf(device).setName("Scale " + address.charAt(0));
        shadowOf(device).setBondState(paired ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        return device;
    }

    /** Lets the module's worker threads and main-looper posts run until done holds (10 s at most). */
    private void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms cap the wait at 10 s; a timeout is not itself a failure, the
        // caller's assertion reports it.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Lets posted work run for a while when nothing is expected to arrive. */
    private void settle() throws InterruptedException {
        long until = System.currentTimeMillis() + 300;
        // The condition only checks the clock, so this always waits about 300 ms.
        await(() -> System.currentTimeMillis() > until);
    }

    private List<String> types() {
        return host.events.stream().map(e -> e.getString("type")).collect(Collectors.toList());
    }

    private List<JSONObject> events(String type) {
        return host.events.stream().filter(e -> type.equals(e.getString("type"))).collect(Collectors.toList());
    }

    private void connect() throws InterruptedException {
        device(SCALE, true);
        // Pairing first skips the bonding that connectDevicePairsAnUnpairedScaleFirst exercises.
        answer(module::connectDevice, "{\"address\":\"" + SCALE + "\"}");
        await(() -> types().contains("connectionSuccess"));
        assertTrue(types().contains("connectionSuccess"));
    }

    private BluetoothSocket socket() throws Exception {
        Field instance = SppScaleManager.class.getDeclaredField("instance");
        Field socket = SppScaleManager.class.getDeclaredField("bluetoothSocket");
        instance.setAccessible(true);
        socket.setAccessible(true);
        // instance is static and read with a null target; with no manager the second get throws a
        // NullPointerException.
        return (BluetoothSocket) socket.get(instance.get(null));
    }

    /** The scale sends text, and the module's reader takes it in as one read. */
    private void scaleSends(String text) throws Exception {
        OutputStream feeder = shadowOf(socket()).getInputStreamFeeder();
        feeder.write(text.getBytes(StandardCharsets.US_ASCII));
        feeder.flush();
        InputStream link = socket().getInputStream();
        // Waits until the module's reader has taken every fed byte; an IOException, as after the
        // link closes, also ends the wait.
        await(() -> {
            try {
                return link.available() == 0;
            } catch (IOException e) {
                return true;
            }
        });
    }

    private String written() throws Exception {
        InputStream sink = shadowOf(socket()).getOutputStreamSink();
        // Reading drains the sink, so each call shows only what was written since the previous
        // one, and nothing written gives an empty string.
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes, 0, bytes.length);
        return BluetoothDataParser.bytesToHex(bytes);
    }

    private List<String> weights() {
        return events("sendWeight").stream().map(e -> e.getString("data")).collect(Collectors.toList());
    }

    @Test
    public void initCallbackTakesTheEventsFromThenOn() {
        Recorder newer = new Recorder();
        module.initCallback(null, newer);
        // A weight of 200 over a maxCapacity of 100 makes the module raise an error event.
        answer(module::presetTare, "{\"weight\":200,\"maxCapacity\":100}");
        shadowOf(getMainLooper()).idle();
        assertTrue(host.events.isEmpty());
        assertTrue(newer.answers.isEmpty());
        // The error reaches only the newest callback: host saw nothing, and newer got the event
        // but no answer.
        assertEquals("sendError", newer.events.get(0).getString("type"));
    }

    @Test
    public void checkPermissionsNeedsEveryPermission() {
        assertFalse(answer(module::checkPermissions, null).getBooleanValue("hasPermission"));
        // Every permission but BLUETOOTH_CONNECT still reports no permission.
        grant(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        assertFalse(answer(module::checkPermissions, null).getBooleanValue("hasPermission"));
        grant(ALL_PERMISSIONS);
        assertTrue(answer(module::checkPermissions, null).getBooleanValue("hasPermission"));
    }

    @Test
    public void requestPermissionsAnswersOnlyOnAPage() {
        grant(ALL_PERMISSIONS);
        assertTrue(answer(module::requestPermissions, null).getBooleanValue("granted"));

        UniSppScale outsidePage = new UniSppScale();
        outsidePage.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        // With the application instead of an Activity as context, no answer is sent at all.
        assertNull(answer(outsidePage::requestPermissions, null));
    }

    @Test
    public void isBluetoothEnabledFollowsTheAdapter() {
        assertTrue(answer(module::isBluetoothEnabled, null).getBooleanValue("enabled"));
        shadowOf(adapter).setEnabled(false);
        assertFalse(answer(module::isBluetoothEnabled, null).getBooleanValue("enabled"));
    }

    @Test
    public void requestEnableBluetoothAsksTheSystemOnlyWhenOff() {
        answer(module::requestEnableBluetooth, null);
        // With Bluetooth already on, no enable request is started.
        assertNull(shadowOf(page).getNextStartedActivityForResult());

        shadowOf(adapter).setEnabled(false);
        assertTrue(answer(module::requestEnableBluetooth, null).getBooleanValue("success"));
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.intent.getAction());
        assertEquals(1, started.requestCode);
    }

    @Test
    public void searchSppDevicesReportsPairedThenFoundDevicesOnce() throws Exception {
        grant(ALL_PERMISSIONS);
        // SCALE is reported from the bonded set before discovery finds anything.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device(SCALE, true))));
        assertEquals(0, answer(module::searchSppDevices, "{}").getIntValue("code"));
        await(() -> types().contains("deviceFind"));

        // OTHER twice and the already-reported SCALE: each address is reported once, so only
        // OTHER's first broadcast adds an event.
        for (String address : new String[] {OTHER, SCALE, OTHER}) {
            page.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device(address, false))
                    .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
        }
        shadowOf(getMainLooper()).idle();
        assertEquals("sendScanStarted", types().get(0));
        assertEquals(Arrays.asList(SCALE, OTHER),
                events("deviceFind").stream().map(e -> e.getString("address")).collect(Collectors.toList()));
    }

    @Test
    public void searchSppDevicesChecksBluetoothBeforePermissions() {
        shadowOf(adapter).setEnabled(false);
        // Bluetooth off answers -3 before the missing permissions could answer -2, and neither
        // refusal sends an event.
        assertEquals(-3, answer(module::searchSppDevices, "{}").getIntValue("code"));
        shadowOf(adapter).setEnabled(true);
        assertEquals(-2, answer(module::searchSppDevices, "{}").getIntValue("code"));
        assertTrue(host.events.isEmpty());
    }

    @Test
    public void startScanScansOnceGranted() throws Exception {
        grant(ALL_PERMISSIONS);
        List<JSONObject> answers = call(module::startScan, "{}").answers;
        // Exactly one answer, even though discovery and the scan-started event follow.
        assertEquals(1, answers.size());
        assertEquals("开始扫描设备", answers.get(0).getString("message"));
        await(adapter::isDiscovering);
        assertTrue(adapter.isDiscovering());
        assertEquals("sendScanStarted", types().get(0));
    }

    @Test
    public void startScanRefusals() throws Exception {
        List<JSONObject> refused = call(module::startScan, "{}").answers;
        assertEquals(1, refused.size());
        assertEquals("缺少蓝牙所需权限，请前往设置中开启", refused.get(0).getString("error"));

        shadowOf(adapter).setEnabled(false);
        JSONObject off = answer(module::startScan, "{}");
        assertFalse(off.getBooleanValue("success"));
        assertEquals("蓝牙未开启", off.getString("error"));
        // settle gives a late scan start time to show up before checking that it never came.
        settle();
        assertFalse(types().contains("sendScanStarted"));
    }

    @Test
    public void stopScanEndsDiscoveryAndTheFinishedBroadcastReportsIt() throws Exception {
        grant(ALL_PERMISSIONS);
        answer(module::searchSppDevices, "{}");
        await(adapter::isDiscovering);

        assertTrue(answer(module::stopScan, null).getBooleanValue("success"));
        assertFalse(adapter.isDiscovering());
        // stopScan alone sends no scanStopped; the event comes from the discovery-finished
        // broadcast.
        assertFalse(types().contains("scanStopped"));
        page.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(getMainLooper()).idle();
        assertTrue(types().contains("scanStopped"));
    }

    @Test
    public void connectDeviceConnectsAPairedScale() throws Exception {
        connect();
        assertEquals(Arrays.asList("connectionStateChanged", "deviceConnected", "connectionStateChanged", "connectionSuccess"), types());
        // The state values go 1 then 2, around deviceConnected.
        assertEquals(Arrays.asList(1, 2), events("connectionStateChanged").stream()
                .map(e -> e.getIntValue("data")).collect(Collectors.toList()));
        assertEquals(SCALE, events("connectionSuccess").get(0).getString("address"));
    }

    @Test
    public void connectDeviceAgainClosesTheOldLink() throws Exception {
        connect();
        BluetoothSocket first = socket();
        host.events.clear();
        connect();
        // The second connect closes the first socket; its events begin with sendError and two
        // state changes before the new link's.
        assertFalse(first.isConnected());
        assertEquals(Arrays.asList("sendError", "connectionStateChanged", "connectionStateChanged"), types().subList(0, 3));
    }

    @Test
    public void connectTimeoutReportsOneFailure() throws Exception {
        BluetoothSocket blocked = device(SCALE, true).createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // blockConnect leaves connect on this socket waiting, so the link never completes; the
        // UUID is the standard serial port profile one.
        shadowOf(blocked).blockConnect();
        answer(module::connectDevice, "{\"address\":\"" + SCALE + "\"}");
        settle();
        // Advancing the main looper 30 s runs its delayed posts, where the timeout error arrives
        // as the second event.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        settle();
        assertEquals(Arrays.asList("connectionStateChanged", "sendError", "sendError"), types());
        assertEquals("连接超时", host.events.get(1).getString("data"));
        assertFalse(blocked.isConnected());
    }

    @Test
    public void connectDeviceRefusals() {
        assertEquals("设备地址不能为空", answer(module::connectDevice, "{\"address\":\"\"}").getString("error"));
        // A missing address gives the same error as an empty one.
        assertEquals("设备地址不能为空", answer(module::connectDevice, "{}").getString("error"));
        shadowOf(adapter).setEnabled(false);
        // With a valid address and Bluetooth off, the Bluetooth-off error comes instead.
        assertEquals("蓝牙未开启", answer(module::connectDevice, "{\"address\":\"" + SCALE + "\"}").getString("error"));
    }

    @Test
    public void connectDevicePairsAnUnpairedScaleFirst() throws Exception {
        device(SCALE, false);
        answer(module::connectDevice, "{\"address\":\"" + SCALE + "\"}");
        // Bonding an unpaired shadow device fails by default, giving two errors: the pairing
        // failure, then one naming the address.
        await(() -> events("sendError").size() == 2);
        List<JSONObject> errors = events("sendError");
        assertEquals("设备配对失败", errors.get(0).getString("data"));
        assertEquals(SCALE, errors.get(1).getString("address"));
        assertFalse(answer(module::isDeviceConnected, null).getBooleanValue("connected"));

        host.events.clear();
        // setCreatedBond(true) lets bonding succeed, and the same call then goes on to connect.
        shadowOf(device(SCALE, false)).setCreatedBond(true);
        answer(module::connectDevice, "{\"address\":\"" + SCALE + "\"}");
        await(() -> types().contains("connectionSuccess"));
        assertTrue(types().contains("connectionSuccess"));
    }

    @Test
    public void isDeviceConnectedFollowsTheLink() throws Exception {
        assertFalse(answer(module::isDeviceConnected, null).getBooleanValue("connected"));
        connect();
        assertTrue(answer(module::isDeviceConnected, null).getBooleanValue("connected"));
    }

    @Test
    public void weightTextBecomesAWeightEvent() throws Exception {
        connect();
        scaleSends("=00070.361-\r\n");
        await(() -> !weights().isEmpty());
        // The digits after = come out reversed, 00070.361 as 163.07000, and the trailing minus
        // makes the weight negative.
        assertEquals(Arrays.asList("-163.07000"), weights());
    }

    @Test
    public void weightFramesSplitShortOrSeveralInOneRead() throws Exception {
        connect();
        scaleSends("=12.34");
        settle();
        assertTrue(weights().isEmpty());

        scaleSends("\r\n=00070");
        settle();
        scaleSends(".361\r\n\r\n");
        await(() -> !weights().isEmpty());
        // The line end completes =12.34 but it yields no weight; =00070 and .361 from two reads
        // join into one frame, and the extra line end adds nothing.
        assertEquals(Arrays.asList("163.07000"), weights());

        scaleSends("=00010.500=00020.100-\r\n");
        await(() -> weights().size() > 1);
        settle();
        // Two frames in one read give one weight: 00020.100 reversed is 001.02000, reported as
        // -1.02000 for its minus, and =00010.500 adds none.
        assertEquals(Arrays.asList("163.07000", "-1.02000"), weights());

        scaleSends("=00070.36");
        settle();
        scaleSends("1-\r\n\r\n\r\n");
        await(() -> weights().size() > 2);
        settle();
        // The minus arrives in the second read with the rest of the frame, and three line ends
        // still give one weight.
        assertEquals(Arrays.asList("163.07000", "-1.02000", "-163.07000"), weights());
    }

    @Test
    public void zeroSendsItsThreeForms() throws Exception {
        connect();
        assertTrue(answer(module::zero, null).getBooleanValue("success"));
        // All three forms show up together in one read of the sink.
        assertEquals("5A 0D 0A 5A 0D 5A 0D 0A", written());
    }

    @Test
    public void tareSendsT() throws Exception {
        connect();
        assertTrue(answer(module::tare, "{}").getBooleanValue("success"));
        assertEquals("54 0D 0A", written());
    }

    @Test
    public void commandsNeedAConnection() {
        assertFalse(answer(module::tare, "{}").getBooleanValue("success"));
        assertEquals("蓝牙未连接，无法发送指令", events("sendError").get(0).getString("data"));
    }

    @Test
    public void presetTareSendsTheWeight() throws Exception {
        connect();
        assertTrue(answer(module::presetTare, "{}").getBooleanValue("success"));
        // No weight sends 00 00 64, that is 100; a weight of 300 becomes 00 01 2C.
        assertEquals("A5 A0 00 00 64 00 00", written());
        assertTrue(answer(module::presetTare, "{\"weight\":300}").getBooleanValue("success"));
        assertEquals("A5 A0 00 01 2C 00 00", written());
    }

    @Test
    public void presetTareRefusals() throws Exception {
        connect();
        assertFalse(answer(module::presetTare, "{\"weight\":200,\"maxCapacity\":100}").getBooleanValue("success"));
        assertEquals("预设值超过量程", events("sendError").get(0).getString("data"));
        assertEquals("去皮值不能为负数", answer(module::presetTare, "{\"weight\":-5}").getString("error"));
        // Neither refusal writes anything: the over-range one raises an error event, the negative
        // one answers with an error.
        assertEquals("", written());
    }

    @Test
    public void sendDataWritesTheText() throws Exception {
        connect();
        // The JSON escapes become a real carriage return and line feed, so P followed by CR LF is
        // written.
        assertTrue(answer(module::sendData, "{\"data\":\"P\\r\\n\"}").getBooleanValue("success"));
        assertEquals("50 0D 0A", written());
        assertEquals("数据不能为空", answer(module::sendData, "{}").getString("error"));
    }

    @Test
    public void verifyCRCLogsAMatch() {
        // verifyCRC needs no connection and logs its result under the SppScaleManager tag.
        assertTrue(answer(module::verifyCRC, null).getBooleanValue("success"));
        assertTrue(ShadowLog.getLogsForTag("SppScaleManager").stream().anyMatch(l -> l.msg.equals("是否匹配: true")));
    }

    @Test
    public void disconnectDeviceClosesTheLink() throws Exception {
        connect();
        BluetoothSocket socket = socket();
        host.events.clear();
        assertTrue(answer(module::disconnectDevice, null).getBooleanValue("success"));
        // The socket read before disconnecting is the one now closed.
        assertFalse(socket.isConnected());
        assertEquals(Arrays.asList("sendError", "connectionStateChanged"), types());
        assertEquals(SCALE, host.events.get(0).getString("address"));
        assertEquals("Scale 0", host.events.get(0).getString("name"));
        assertEquals(0, host.events.get(1).getIntValue("data"));
    }

    @Test
    public void onActivityDestroyReleasesTheManagerAndTheNextCallBuildsAnother() throws Exception {
        connect();
        BluetoothSocket socket = socket();
        module.onActivityDestroy();
        // Destroying closes the link; the next calls work on a fresh manager, which still reports
        // range errors to host.
        assertFalse(socket.isConnected());

        host.events.clear();
        assertFalse(answer(module::isDeviceConnected, null).getBooleanValue("connected"));
        answer(module::presetTare, "{\"weight\":200,\"maxCapacity\":100}");
        assertEquals("预设值超过量程", events("sendError").get(0).getString("data"));
    }
}

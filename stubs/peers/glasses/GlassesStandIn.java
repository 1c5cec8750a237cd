// Stands in for the camera glasses: a BLE peripheral (and TCP channel end) under Robolectric's shadows.
package glasses;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.zenvevio.glass.sdk.framework.SyncData;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * The glasses. After powerOn() they advertise their name with the sync service while no phone is
 * linked, accept GATT links, and answer the SyncData messages from their own state; a TCP client
 * on 127.0.0.1:tcpPort() gets the same messages, framed as a 4-byte length and the bytes.
 *
 * The public fields are their state: what they hold and what the phone sets. A test may set them
 * as a user of the glasses would (battery, a password, the hotspot they can see).
 *
 * In a test: new GlassesStandIn(dir).powerOn() (after the app's Bluetooth is up); the phone's scan
 * then finds "TONOT-5A1C". Set password / askConfirm / bindError before a bind, call confirm(true)
 * when the phone waits for the confirm, takePhoto() and stopRecording() are the buttons,
 * powerOff() drops the link. Media files are in storage/photos and storage/videos.
 */
public class GlassesStandIn {
    public static final UUID SERVICE = UUID.fromString("CE9ECF03-D64B-4586-A405-50D0F4FABC86");
    public static final UUID CHANNEL = UUID.fromString("1FABD91D-5521-4B6D-B0C8-7B3C0B18577D");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The glasses' own certificate, sent as "sign" when the phone asks for a signature. */
    private static final String CERTIFICATE = "MIIBmjCCAT+gAwIBAgIUE+SmNKJT19L2f7QmVcpfzQ3tzeMwCgYIKoZIzj0EAwIwITEfMB0GA1UEAwwWVE9OT1QgZ2xhc3NlcyBzdGFuZC1pbjAgFw0yNjEyMTUyMjUwMjBaGA8yMTI2MTEyMTIyNTAyMFowITEfMB0GA1UEAwwWVE9OT1QgZ2xhc3NlcyBzdGFuZC1pbjBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABA0A0D3d44KMNwPnkFRvrJY2+IGOdycvxGJY0WhkTVmStpNsX083JdhvbSSHBEEcZzps+ZI7o0Uxwq1WMC24AjajUzBRMB0GA1UdDgQWBBRxgrtEjEfbxxtA3tLsJeuA6Sc2qjAfBgNVHSMEGDAWgBRxgrtEjEfbxxtA3tLsJeuA6Sc2qjAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0kAMEYCIQD1dHIn35r4k28QaSxGXyBbDpvBZ0gGwdACFKISnVvNswIhAL0R7Ny8wHaMwRex/ZAjAR8FVojzou3wRAhswi4FKjlu";

    public final String name = "TONOT-5A1C";
    public final String address = "5C:F3:70:00:5A:1C";
    public final String serial = "TN5A1C0001";
    /** Their media: photos/ and videos/ below it. */
    public final File storage;

    /** The bind password as the phone sends it; null for none. */
    public volatile String password;
    /** A bind waits for confirm() on the glasses. */
    public volatile boolean askConfirm;
    /** Non-zero: every bind fails with this errorCode (type 1005). */
    public volatile int bindError;
    /** The bond: token and the phone's uuid; null when not bound. */
    public volatile String token;
    public volatile String phoneUuid;
    public volatile String deviceId = "fota-5a1c";
    public volatile String deviceSecret = "fota-secret-5a1c";

    public volatile int batteryLevel = 76;
    public volatile boolean charging;
    public volatile long storageTotal = 8L << 30;
    public volatile int systemVolume = 6;
    public volatile boolean muteAudio;
    public volatile int videoMode;
    public volatile String videoQuality = "high";
    public volatile boolean cameraIndicator = true;
    public volatile long recordingSince;
    public volatile String liveUrl;
    public volatile String version = "1.0.3";
    /** The last ROM the phone offered (update type 2): url, md5, vname. */
    public volatile SyncData offeredRom;
    /** Their log and the firmware package uploaded to them: the one their HTTP server keeps. */
    public final GlassSystemSide system;
    /** The phone's hotspot as the glasses see it; null when none is in range. */
    public volatile String phoneApSsid;
    public volatile String phoneApPassword;
    /** Their HTTP server (media, log, ROM upload), answering once they are on a Wi-Fi. */
    public final GlassMediaServer media;
    /** The network the glasses joined (wifi type 1), or null. */
    public volatile String joinedSsid;
    /** Their hotspot opens when the phone asks for it (wifi type 3); false: it fails to open. */
    public volatile boolean hotspotWorks = true;
    /** false: a new link's channel refuses notifications, so the phone cannot bind it. */
    public volatile boolean channelWorks = true;
    /** The camera's file number: it keeps counting when files are deleted, so no name comes twice. */
    private static final AtomicInteger fileNumber = new AtomicInteger();

    private final Handler worker;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic characteristic;
    private final ServerSocket server;
    private volatile boolean powered;
    private volatile Link link;
    private volatile DataOutputStream tcpOut;
    private SyncData pendingBind;
    private int messageNumber;
    private byte[] incoming;
    private int incomingNumber;
    private int filled;

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!powered) return;
            if (link == null) {
                ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
                for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(adapter.getLeScanCallbacks())) {
                    callback.onLeScan(device, -58, scanRecord());
                }
            }
            main.postDelayed(this, 500);
        }
    };

    public GlassesStandIn(File storage) throws IOException {
        this.storage = storage;
        new File(storage, "photos").mkdirs();
        new File(storage, "videos").mkdirs();
        media = new GlassMediaServer(storage, () -> token);
        system = media.system;
        HandlerThread thread = new HandlerThread("glasses");
        thread.start();
        worker = new Handler(thread.getLooper());
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(CHANNEL,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::onGattConnection);
        server = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptTcp, "glasses-tcp");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Switched on: advertises, accepts links. */
    public void powerOn() {
        powered = true;
        main.post(advertise);
    }

    /** Switched off (or out of range): the link drops, nothing answers. */
    public void powerOff() {
        powered = false;
        Link l = link;
        link = null;
        if (l != null) ((ShadowBluetoothGatt) Shadow.extract(l.gatt)).notifyDisconnection(address);
    }

    public int tcpPort() {
        return server.getLocalPort();
    }

    public boolean isLinked() {
        return link != null;
    }

    /** A phone holds the TCP channel open. */
    public boolean isTcpLinked() {
        return tcpOut != null;
    }

    /** The user answers the confirm prompt on the glasses. */
    public void confirm(final boolean accept) {
        worker.post(() -> {
            SyncData request = pendingBind;
            pendingBind = null;
            if (request == null) return;
            if (accept) {
                bindOk(request);
            } else {
                send(core(1005, -5));
            }
        });
    }

    /** The shutter button on the glasses. */
    public File takePhoto() throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x3F6FB5));
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        File file = newMediaFile("photos", "IMG", ".jpg");
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /** Recording stops (button or timer): the video is kept and the phone told. */
    public File stopRecording() throws IOException {
        recordingSince = 0;
        File file = newMediaFile("videos", "VID", ".mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // an ISO file-type box: the start of an MP4 file
            out.write(new byte[]{0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0});
        }
        push(message("systemstatus", 16));
        return file;
    }

    public File[] photos() {
        return list("photos");
    }

    public File[] videos() {
        return list("videos");
    }

    private File[] list(String kind) {
        File[] files = new File(storage, kind).listFiles();
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    private File newMediaFile(String kind, String prefix, String suffix) {
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(new File(storage, kind), prefix + "_" + stamp + "_" + fileNumber.getAndIncrement() + suffix);
    }

    private byte[] scanRecord() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        byte[] nameBytes = name.getBytes();
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        out.write(17);
        out.write(0x07);
        long[] halves = {SERVICE.getLeastSignificantBits(), SERVICE.getMostSignificantBits()};
        for (long half : halves) {
            for (int i = 0; i < 8; i++) out.write((int) (half >> (8 * i)));
        }
        return out.toByteArray();
    }

    // ---- BLE link

    private void onGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        shadow.addDiscoverableService(service);
        if (channelWorks) shadow.allowCharacteristicNotification(characteristic);
        Link l = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(l);
        // the link comes up after connectGatt has returned, as on a device
        main.post(() -> {
            if (!powered) return;
            link = l;
            shadow.notifyConnection(address);
        });
    }

    /** Sits between the phone's GATT client and its callback, seeing what the phone writes. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback phone;
        volatile boolean notifying;

        Link(BluetoothGatt gatt, BluetoothGattCallback phone) {
            this.gatt = gatt;
            this.phone = phone;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && link == this) link = null;
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            phone.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final byte[] packet = c.getValue().clone();
            if (link == this) worker.post(() -> onPacket(packet));
            phone.onCharacteristicWrite(g, c, status);
        }
    }

    /** Same framing as the phone's: [0x80|n][len hi][len lo] + 17 bytes, then [n] + 19 bytes. */
    private void onPacket(byte[] packet) {
        int head = packet[0] & 0xFF;
        int offset = 1;
        if ((head & 0x80) != 0) {
            incoming = new byte[((packet[1] & 0xFF) << 8) | (packet[2] & 0xFF)];
            incomingNumber = head & 0x7F;
            filled = 0;
            offset = 3;
        } else if (incoming == null || head != incomingNumber) {
            return;
        }
        int size = Math.min(packet.length - offset, incoming.length - filled);
        System.arraycopy(packet, offset, incoming, filled, size);
        filled += size;
        if (filled == incoming.length) {
            byte[] message = incoming;
            incoming = null;
            onMessage(message);
        }
    }

    private void send(SyncData data) {
        byte[] bytes = data.getRawData();
        DataOutputStream out = tcpOut;
        if (out != null) {
            try {
                out.writeInt(bytes.length);
                out.write(bytes);
                out.flush();
                return;
            } catch (IOException e) {
                tcpOut = null;
            }
        }
        Link l = link;
        if (l == null || !l.notifying) return;
        int number = messageNumber++ & 0x7F;
        int offset = 0;
        do {
            int head = offset == 0 ? 3 : 1;
            int size = Math.min(20 - head, bytes.length - offset);
            byte[] packet = new byte[head + size];
            packet[0] = (byte) (offset == 0 ? 0x80 | number : number);
            if (offset == 0) {
                packet[1] = (byte) (bytes.length >> 8);
                packet[2] = (byte) bytes.length;
            }
            System.arraycopy(bytes, offset, packet, head, size);
            offset += size;
            l.phone.onCharacteristicChanged(l.gatt, characteristic, packet);
        } while (offset < bytes.length);
    }

    // ---- TCP channel end

    private void acceptTcp() {
        while (true) {
            try (Socket client = server.accept()) {
                tcpOut = new DataOutputStream(client.getOutputStream());
                DataInputStream in = new DataInputStream(client.getInputStream());
                while (true) {
                    byte[] message = new byte[in.readInt()];
                    in.readFully(message);
                    worker.post(() -> onMessage(message));
                }
            } catch (IOException e) {
                tcpOut = null;
                if (server.isClosed()) return;
            }
        }
    }

    // ---- messages

    private void onMessage(byte[] bytes) {
        if (!powered) return;
        SyncData in = new SyncData();
        in.setRawData(bytes);
        in.unpack();
        String module = in.getModule();
        int type = in.getInt("type");
        if ("core".equals(module)) {
            onCore(in, type);
            return;
        }
        SyncData out = message(module, type);
        out.copyValue(in, "data_sequence_for_req");
        if (token == null || !token.equals(in.getString("token"))) {
            out.putInt("errorCode", -2);
            send(out);
            return;
        }
        out.putInt("errorCode", 0);
        try {
            if ("photo".equals(module)) {
                onPhoto(in, out, type);
            } else if ("systemstatus".equals(module)) {
                onSystemStatus(in, out, type);
            } else if ("wifi".equals(module)) {
                onWifi(in, out, type);
            } else if ("update".equals(module)) {
                if (!onUpdate(in, out, type)) return;
            }
        } catch (IOException e) {
            out.putInt("errorCode", -1);
        }
        send(out);
    }

    private SyncData core(int type, int errorCode) {
        SyncData out = message("core", type);
        out.putInt("errorCode", errorCode);
        return out;
    }

    private void onCore(SyncData in, int type) {
        if (type == 0 || type == 3) {
            if (bindError != 0) {
                send(core(1005, bindError));
            } else if (password != null && type == 0) {
                send(core(1001, -4));
            } else if (password != null && !password.equals(in.getString("password"))) {
                send(core(1001, -3));
            } else if (askConfirm && in.getBoolean("need_user_confirm", false)) {
                pendingBind = in;
                send(core(1007, 0));
            } else {
                bindOk(in);
            }
        } else if (type == 5) {
            boolean known = token != null && token.equals(in.getString("token"));
            SyncData out = core(1002, known ? 0 : -2);
            out.putBoolean("has_password", password != null);
            putFlags(out);
            send(out);
        } else if (type == 6) {
            send(core(1006, 0));
        } else if (type == 4) {
            // set password, from the bound phone only
            boolean known = token != null && token.equals(in.getString("token"));
            if (known) password = in.getString("password");
            SyncData out = core(4, known ? 0 : -2);
            out.copyValue(in, "data_sequence_for_req");
            send(out);
        }
    }

    private void bindOk(SyncData request) {
        token = UUID.randomUUID().toString();
        phoneUuid = request.getString("uuid");
        SyncData out = core(1001, 0);
        out.putString("token", token);
        out.putString("serial", serial);
        out.putString("deviceId", deviceId);
        out.putString("deviceSecret", deviceSecret);
        out.putBoolean("has_password", password != null);
        if (request.getBoolean("need_signature", false)) out.putString("sign", CERTIFICATE);
        putFlags(out);
        send(out);
    }

    private void putFlags(SyncData out) {
        out.putBoolean("1", true);
        // camera indicator setting supported
        out.putBoolean("2", true);
    }

    private void onPhoto(SyncData in, SyncData out, int type) throws IOException {
        switch (type) {
            case 1:
                takePhoto();
                break;
            case 2:
                recordingSince = System.currentTimeMillis();
                push(message("systemstatus", 15));
                break;
            case 3:
                out.putInt("pictureCount", photos().length);
                out.putInt("videoCount", videos().length);
                break;
            case 4:
                videoMode = in.getInt("videoMode");
                break;
            case 5:
                videoQuality = in.getString("videoQuality", videoQuality);
                break;
            case 6:
                liveUrl = in.getString("rtmp_live_url");
                pushCamera(liveUrl);
                break;
            case 7:
                liveUrl = null;
                break;
        }
    }

    /**
     * Pushes the camera to rtmp://host:port/path (host 127.0.0.1 when empty): the path as the first
     * line, then frames until the live URL changes or they power off.
     */
    private void pushCamera(final String url) {
        Thread thread = new Thread(() -> {
            String rest = url.substring(url.indexOf("://") + 3);
            int slash = rest.indexOf('/');
            String[] hostPort = rest.substring(0, slash).split(":");
            String host = hostPort[0].isEmpty() ? "127.0.0.1" : hostPort[0];
            int port = hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 1935;
            try (Socket socket = new Socket(host, port)) {
                OutputStream out = socket.getOutputStream();
                out.write((rest.substring(slash) + "\n").getBytes(StandardCharsets.US_ASCII));
                byte[] frame = new byte[1024];
                while (powered && url.equals(liveUrl)) {
                    out.write(frame);
                    out.flush();
                    Thread.sleep(40);
                }
            } catch (IOException | InterruptedException e) {
                liveUrl = null;
            }
        }, "glasses-rtmp");
        thread.setDaemon(true);
        thread.start();
    }

    private void onSystemStatus(SyncData in, SyncData out, int type) {
        if (type == 1 && in.getInt("all_properties") == 1) {
            long used = 0;
            for (File file : photos()) used += file.length();
            for (File file : videos()) used += file.length();
            out.putInt("charging", charging ? 1 : 0);
            out.putInt("batteryLevel", batteryLevel);
            out.putLong("storageUsed", used);
            out.putLong("storageTotal", storageTotal);
            out.putInt("systemVolume", systemVolume);
            out.putInt("mute_audio", muteAudio ? 1 : 0);
            long since = recordingSince;
            out.putLong("recording_duration", since == 0 ? 0 : System.currentTimeMillis() - since);
            out.putBoolean("icio", cameraIndicator);
        } else if (type == 1) {
            out.putInt("systemVolume", systemVolume);
            out.putInt("mute_audio", muteAudio ? 1 : 0);
            out.putInt("video_mode", videoMode);
            out.putString("videoQuality", videoQuality);
            out.putBoolean("icio", cameraIndicator);
        } else if (type == 3) {
            systemVolume = in.getInt("systemVolume");
        } else if (type == 8) {
            cameraIndicator = in.getBoolean("icio", cameraIndicator);
        }
    }

    /** On a Wi-Fi (their hotspot or the phone's) their HTTP media server answers. */
    private void onWifi(SyncData in, SyncData out, int type) throws IOException {
        if (type == 1) {
            String ssid = in.getString("ssid");
            int reason = ssid == null || !ssid.equals(phoneApSsid) ? 2
                    : !String.valueOf(phoneApPassword).equals(in.getString("password")) ? 1 : 0;
            joinedSsid = reason == 0 ? ssid : null;
            out.putInt("reason", reason);
            if (reason == 0) {
                media.start();
                out.putString("ip", "127.0.0.1");
                out.putString("ssid", ssid);
                out.putInt("tcp_channel_port", tcpPort());
            }
        } else if (type == 3 && !hotspotWorks) {
            out.putInt("hotspot_state", 0);
        } else if (type == 3) {
            ShadowWifiRadio.setInRange(name + "_AP", true);
            media.start();
            out.putInt("hotspot_state", 2);
            out.putString("ip", "127.0.0.1");
            out.putString("ssid", name + "_AP");
            out.putInt("tcp_channel_port", tcpPort());
        }
    }

    /** Returns false when the message gets no reply. */
    private boolean onUpdate(SyncData in, SyncData out, int type) {
        if (type == 1) {
            out.putInt("type", 11);
            out.copyValue(in, "checkId");
            out.putString("mid", deviceId);
            out.putString("version", version);
            out.putString("oem", "tonot");
            out.putString("model", "TN-1");
            out.putString("platform", "tn-glass");
            out.putString("deviceType", "glasses");
        } else if (type == 2) {
            offeredRom = in;
            List<SyncData> pushes = new ArrayList<>();
            version = system.install(in, version, pushes);
            for (SyncData push : pushes) {
                worker.post(() -> send(push));
            }
        } else if (type == 3) {
            deviceId = in.getString("deviceId", deviceId);
            deviceSecret = in.getString("deviceSecret", deviceSecret);
            return false;
        }
        return true;
    }

    /** A message the glasses send on their own, e.g. a recording or update state. */
    public void push(final SyncData message) {
        worker.post(() -> send(message));
    }

    public static SyncData message(String module, int type) {
        SyncData out = new SyncData();
        out.setModule(module);
        out.putInt("type", type);
        return out;
    }
}

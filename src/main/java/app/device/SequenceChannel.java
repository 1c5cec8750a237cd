/*
 * Splits outgoing SyncData into numbered packets and writes them one at a time through the
 * BleConnection, or sends each message as one length-prefixed frame over a socket when one is
 * open. Notified packets are reassembled into whole messages for the sink. send posts to the
 * handler and queues an Outgoing, which pump starts; each write callback posts back and either
 * writes the next packet or lets finish report to the listener and pump the next message.
 * sendRequest opens the socket on a separate thread, which also reads incoming frames and posts
 * them to the looper. Only released is touched off the looper thread.
 */
package app.device;

import android.os.Handler;
import android.os.Looper;

import com.zenvevio.glass.ble.model.BluetoothLeDevice;
import com.zenvevio.glass.sdk.framework.SyncData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.UUID;

import app.ble.callback.BleDataCallback;
import app.ble.exception.BleException;
import app.channel.ByteDataSink;
import app.channel.ChannelStatusListener;
import connection.BleConnection;
import connection.GattChannelConfig;
import glass.GlassLog;

/**
 * Carries whole SyncData messages over the one GATT characteristic, or over a TCP socket to the
 * glasses while sendRequest(ip, port) has one open.
 *
 * BLE: writes of at most 20 bytes, one at a time. The first packet of a message is
 * [0x80 | n][length high][length low] and up to 17 bytes, each following one [n] and up to 19
 * bytes, n being the message number modulo 128. A first packet starts a new message, the
 * following packets with its number fill it up to its length. TCP: a 4-byte length, then the
 * bytes. All state lives on the looper's thread.
 */
public class SequenceChannel {
    private static final String TAG = "SequenceChannel";
    private static final int PACKET_SIZE = 20;

    private final Handler handler;
    private final ByteDataSink sink;
    private final BleConnection connection;
    private final UUID service;
    private final UUID characteristic;
    /**
     * Messages waiting behind current; only pump takes from the queue.
     */
    private final ArrayDeque<Outgoing> queue = new ArrayDeque<>();
    /**
     * The message whose packets are being written, or null when idle. Write callbacks compare
     * against it so that results for a message dropped by reset or release are ignored.
     */
    private Outgoing current;
    /**
     * Counts every split; only its low 7 bits go on the wire, so numbers repeat after 128
     * messages.
     */
    private int messageNumber;
    /**
     * The message being reassembled, null until a first packet arrives; incomingNumber and filled
     * hold its 7-bit number and the bytes received so far.
     */
    private byte[] incoming;
    private int incomingNumber;
    private int filled;
    private Socket socket;
    /**
     * Volatile because release sets it on the caller's thread, while the looper and the socket
     * thread read it.
     */
    private volatile boolean released;

    private static class Outgoing {
        final byte[] bytes;
        final byte[][] packets;
        final ChannelStatusListener listener;
        /**
         * Index of the packet being written; after a failure it also tells how many packets went
         * out, which finish uses for isSent.
         */
        int next;

        Outgoing(byte[] bytes, byte[][] packets, ChannelStatusListener listener) {
            this.bytes = bytes;
            this.packets = packets;
            this.listener = listener;
        }
    }

    public SequenceChannel(Looper looper, ByteDataSink sink, BleConnection connection, UUID service,
                           UUID characteristic, GattChannelConfig config) {
        this.handler = new Handler(looper);
        this.sink = sink;
        this.connection = connection;
        this.service = service;
        this.characteristic = characteristic;
        connection.setNotifyCallback(new BleDataCallback() {
            @Override
            public void onData(final byte[] data, GattChannelConfig config, BluetoothLeDevice device) {
                // The packet is copied before posting, so later changes to the passed array cannot
                // affect what onPacket reassembles on the looper.
                final byte[] packet = data.clone();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPacket(packet);
                    }
                });
            }

            @Override
            public void onFailure(BleException exception) {
            }
        });
    }

    public void send(SyncData data, final ChannelStatusListener listener) {
        // The bytes are taken on the calling thread, but splitting runs on the looper, so
        // messageNumber is only ever touched there.
        final byte[] bytes = data.getRawData();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A send after release is reported as neither successful nor sent, and nothing is
                // queued.
                if (released) {
                    if (listener != null) listener.onResult(false, false);
                    return;
                }
                queue.add(new Outgoing(bytes, split(bytes), listener));
                pump();
            }
        });
    }

    private byte[][] split(byte[] bytes) {
        int number = messageNumber++ & 0x7F;
        // The first packet carries 17 bytes and each later one carries 19, rounded up. For
        // example, 50 bytes gives 1 + (50 - 17 + 18) / 19 = 3 packets holding 17, 19 and 14 bytes.
        // An empty message gives one 3-byte packet announcing length 0.
        int count = bytes.length <= PACKET_SIZE - 3 ? 1 : 1 + (bytes.length - (PACKET_SIZE - 3) + PACKET_SIZE - 2) / (PACKET_SIZE - 1);
        byte[][] packets = new byte[count][];
        int offset = 0;
        for (int i = 0; i < count; i++) {
            int head = i == 0 ? 3 : 1;
            int size = Math.min(PACKET_SIZE - head, bytes.length - offset);
            byte[] packet = new byte[head + size];
            packet[0] = (byte) (i == 0 ? 0x80 | number : number);
            if (i == 0) {
                // The length goes into two bytes, high byte first, so a message longer than 65535
                // bytes keeps only the low 16 bits of its length.
                packet[1] = (byte) (bytes.length >> 8);
                packet[2] = (byte) bytes.length;
            }
            System.arraycopy(bytes, offset, packet, head, size);
            offset += size;
            packets[i] = packet;
        }
        return packets;
    }

    private void pump() {
        // Only one message is in flight at a time; a pump while writing or after release does
        // nothing.
        if (current != null || released) return;
        current = queue.poll();
        if (current == null) return;
        // The TCP path writes the whole message and finishes at once. On an IOException the socket
        // is dropped, current stays set, and the same message goes out over BLE instead.
        if (socket != null) {
            try {
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                // The frame is a 4-byte big-endian length followed by the bytes, the same shape
                // openSocket reads with readInt.
                out.writeInt(current.bytes.length);
                out.write(current.bytes);
                out.flush();
                finish(true);
                return;
            } catch (IOException e) {
                GlassLog.warn(TAG, "tcp send failed, back to ble: " + e);
                closeSocket();
            }
        }
        writeNext();
    }

    private void writeNext() {
        final Outgoing out = current;
        // Only packet out.next is written here; the next write starts from the success callback,
        // so writes never overlap on the characteristic.
        connection.write(service, characteristic, out.packets[out.next], new BleDataCallback() {
            @Override
            public void onData(byte[] data, GattChannelConfig config, BluetoothLeDevice device) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Results for a message that reset, release or finish has already replaced
                        // are ignored.
                        if (current != out) return;
                        if (++out.next < out.packets.length) {
                            writeNext();
                        } else {
                            finish(true);
                        }
                    }
                });
            }

            @Override
            public void onFailure(final BleException exception) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (current != out) return;
                        GlassLog.warn(TAG, "write failed: " + exception);
                        finish(false);
                    }
                });
            }
        });
    }

    private void finish(boolean success) {
        Outgoing done = current;
        current = null;
        // isSent is true once any packet was acknowledged. For example, a failure on the third of
        // three packets leaves next at 2 and reports (false, true).
        if (done.listener != null) done.listener.onResult(success, success || done.next > 0);
        // Pumping here starts the next queued message as soon as the listener returns.
        pump();
    }

    private void onPacket(byte[] packet) {
        if (released || packet.length == 0) return;
        int head = packet[0] & 0xFF;
        int offset = 1;
        // A set top bit marks a first packet. It discards any partial message, allocates the
        // announced length and takes its payload from byte 3 onward.
        if ((head & 0x80) != 0) {
            if (packet.length < 3) return;
            incoming = new byte[((packet[1] & 0xFF) << 8) | (packet[2] & 0xFF)];
            incomingNumber = head & 0x7F;
            filled = 0;
            offset = 3;
        } else if (incoming == null || head != incomingNumber) {
            return;
        }
        // Bytes beyond the announced length are ignored.
        int size = Math.min(packet.length - offset, incoming.length - filled);
        System.arraycopy(packet, offset, incoming, filled, size);
        filled += size;
        // The message is delivered as soon as it is filled, so a first packet announcing length 0
        // yields an empty array straight away.
        if (filled == incoming.length) {
            byte[] message = incoming;
            incoming = null;
            sink.onData(message);
        }
    }

    /**
     * (ip, port) moves the channel to a TCP socket on the glasses; (null, 0) moves it back to BLE.
     * Messages go over BLE until the socket is open, and again when it fails.
     */
    public void sendRequest(final String ip, final int port) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Any open socket is closed first, so (null, 0) just ends TCP and a new address
                // replaces the old socket. Closing it also ends the old reader thread's blocking
                // read.
                closeSocket();
                if (ip == null || released) return;
                // Connecting and the blocking reads happen on a dedicated thread, never on the
                // looper.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        openSocket(ip, port);
                    }
                }, "sequence_channel_tcp").start();
            }
        });
    }

    private void openSocket(String ip, int port) {
        final Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(ip, port), 10000);
            // The socket is adopted on the looper, so pump only sees it there; if the channel was
            // released in the meantime, the socket is closed instead.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (released) {
                        closeQuietly(s);
                    } else {
                        socket = s;
                    }
                }
            });
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                // Frames are read until the stream fails or ends; readInt throws EOFException at
                // the end, which leaves the loop through the catch.
                final byte[] message = new byte[in.readInt()];
                in.readFully(message);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!released) sink.onData(message);
                    }
                });
            }
        } catch (IOException e) {
            GlassLog.infoFormat(TAG, "tcp channel to %s:%d closed: %s", ip, port, e);
        }
        closeQuietly(s);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The field is cleared only if it still holds this socket, so a newer socket
                // opened by a later sendRequest stays in place.
                if (socket == s) socket = null;
            }
        });
    }

    private void closeSocket() {
        if (socket != null) {
            closeQuietly(socket);
            socket = null;
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    /** Drops the queued messages and any partly received one. */
    public void reset() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // current is dropped without telling its listener; its pending write callback is
                // then ignored by the current check.
                queue.clear();
                current = null;
                incoming = null;
            }
        });
    }

    /** Ends the channel; later sends fail without being sent. */
    public void release() {
        // released is set at once, so sends already posted fail and packets already posted are
        // ignored; the cleanup itself runs on the looper.
        released = true;
        connection.setNotifyCallback(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                queue.clear();
                current = null;
                incoming = null;
                closeSocket();
            }
        });
    }

    /**
     * Ready only means not released; it says nothing about whether BLE or TCP is connected.
     */
    public boolean isReady() {
        return !released;
    }
}

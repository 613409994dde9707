/*
 * Stand-in for the device: a wireless sensor in Bluetooth LE range, as Robolectric's Bluetooth
 * shadows let the app reach it. It answers the Device Information and battery reads, and takes a
 * firmware update over Secure DFU (the object protocol, plainly), then restarts. It is not the
 * sensor's firmware.
 */
package com.software.delsys.firmwareupgradetool.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class SensorStandIn {
    /** The sensors that the phone can reach now. */
    public static final List<SensorStandIn> inRange = new CopyOnWriteArrayList<>();

    static final UUID DEVICE_INFORMATION = uuid16(0x180A);
    static final UUID FIRMWARE_REVISION = uuid16(0x2A26);
    static final UUID SERIAL_NUMBER = uuid16(0x2A25);
    static final UUID HARDWARE_REVISION = uuid16(0x2A27);
    static final UUID BATTERY_SERVICE = UUID.fromString("13e1de00-662d-4219-be0c-7b1b71c12082");
    static final UUID BATTERY_LEVEL = UUID.fromString("13e1de0c-662d-4219-be0c-7b1b71c12082");
    static final UUID DFU_SERVICE = uuid16(0xFE59);
    static final UUID CONTROL_POINT = UUID.fromString("8ec90001-f315-4f60-9fb8-838830daea50");
    static final UUID PACKET = UUID.fromString("8ec90002-f315-4f60-9fb8-838830daea50");
    static final UUID CLIENT_CONFIGURATION = uuid16(0x2902);
    private static final int COMMAND_OBJECT = 1, MAX_COMMAND_SIZE = 256, MAX_DATA_SIZE = 4096;
    private static final Pattern APP_SIZE = Pattern.compile("app size (\\d+)");

    public final String name;
    public final String address;
    private final String firmwareRevision, hardwareRevision, serialHex;
    private final Integer batteryMillivolts;
    /** Set, the sensor loses its link in the middle of an upload and comes back in bootloader mode. */
    public volatile boolean dropsLink;
    /** What the last update sent: the init packet and the firmware image. */
    public final ByteArrayOutputStream initPacket = new ByteArrayOutputStream();
    public final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private int objectType;
    private final List<BluetoothGatt> links = new CopyOnWriteArrayList<>();

    /**
     * @param batteryMillivolts the battery reading, or null for a sensor without the battery service
     */
    public SensorStandIn(String name, String address, String firmwareRevision, String hardwareRevision,
                         Integer batteryMillivolts, String serialHex) {
        this.name = name;
        this.address = address;
        this.firmwareRevision = firmwareRevision;
        this.hardwareRevision = hardwareRevision;
        this.batteryMillivolts = batteryMillivolts;
        this.serialHex = serialHex;
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setName(name);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setGattConnectionInterceptor(this::connect);
        inRange.add(this);
    }

    /** Offers the services on a new connection, and reports the connection later, as a radio does. */
    private void connect(BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        final Link link = new Link(shadow.getGattCallback());
        shadow.setGattCallback(link);
        shadow.addDiscoverableService(service(DEVICE_INFORMATION,
                readable(FIRMWARE_REVISION, firmwareRevision.getBytes()),
                readable(SERIAL_NUMBER, serialHex.getBytes()),
                readable(HARDWARE_REVISION, hardwareRevision.getBytes())));
        if (batteryMillivolts != null)
            shadow.addDiscoverableService(service(BATTERY_SERVICE, readable(BATTERY_LEVEL,
                    new byte[]{(byte) (batteryMillivolts & 0xFF), (byte) (batteryMillivolts >> 8)})));
        link.controlPoint.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        shadow.addDiscoverableService(service(DFU_SERVICE, link.controlPoint, link.packet));
        shadow.allowCharacteristicNotification(link.controlPoint);
        links.add(gatt);
        later(() -> shadow.notifyConnection(address));
    }

    /** Drops every link, as the sensor does when it restarts. */
    private void restart() {
        for (BluetoothGatt gatt : links)
            if (shadowOf(gatt).isConnected())
                shadowOf(gatt).notifyDisconnection(address);
        links.clear();
    }

    /** Answers a write to the DFU control point: 0x60, the request's op code, a status and its values. */
    private byte[] answer(byte[] request) {
        final ByteBuffer answer = ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN);
        // Every op code it knows gets status 1 (success) here, with no check of sizes, init packet
        // or image, unlike a real Secure DFU target, which can refuse them.
        answer.put((byte) 0x60).put(request[0]).put((byte) 1);
        switch (request[0]) {
            case 0x06: // select
                objectType = request[1];
                answer.putInt(objectType == COMMAND_OBJECT ? MAX_COMMAND_SIZE : MAX_DATA_SIZE)
                        .putInt(current().size()).putInt(crc(current()));
                break;
            case 0x01: // create
                // The object size in the request is ignored here; a real target checks it against
                // the maximum it gave on select.
                objectType = request[1];
                if (objectType == COMMAND_OBJECT)
                    command.reset();
                break;
            // Receipt notifications are accepted but never sent, unlike a real target, which
            // reports offset and checksum after the set number of packets.
            case 0x02: // set packet receipt notification
                break;
            case 0x03: // calculate checksum
                answer.putInt(current().size()).putInt(crc(current()));
                break;
            case 0x04: // execute
                if (objectType == COMMAND_OBJECT) {
                    initPacket.reset();
                    initPacket.writeBytes(command.toByteArray());
                    image.reset();
                } else if (image.size() >= appSize()) {
                    later(this::restart); // after this answer
                }
                break;
            default:
                answer.put(2, (byte) 2); // op code not supported
        }
        final byte[] bytes = new byte[answer.position()];
        answer.rewind();
        answer.get(bytes);
        return bytes;
    }

    /** Takes a packet of the object being sent; set so, the link is lost during the firmware image. */
    private void receive(byte[] data) {
        current().writeBytes(data);
        if (objectType != COMMAND_OBJECT && dropsLink) {
            dropsLink = false;
            restart();
            inRange.remove(this);
            new SensorStandIn("Btldr " + name, nextAddress(address), firmwareRevision, hardwareRevision,
                    batteryMillivolts, serialHex);
        }
    }

    /** What the object being sent adds to: the command object alone, or the whole image. */
    private ByteArrayOutputStream current() {
        return objectType == COMMAND_OBJECT ? command : image;
    }

    /** The image size that the init packet declares. */
    private int appSize() {
        final Matcher matcher = APP_SIZE.matcher(initPacket.toString());
        // Without an app size in the init packet the image never counts as complete, so this stub
        // never restarts.
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : Integer.MAX_VALUE;
    }

    private static String nextAddress(String address) {
        final String hex = String.format("%012X", Long.parseLong(address.replace(":", ""), 16) + 1);
        return hex.replaceAll("(..)(?!$)", "$1:");
    }

    private static int crc(ByteArrayOutputStream data) {
        final CRC32 crc = new CRC32();
        crc.update(data.toByteArray());
        return (int) crc.getValue();
    }

    /** Runs a radio's answer later, on the sensor's own thread. */
    private static void later(Runnable answer) {
        final Thread thread = new Thread(() -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            answer.run();
        }, "sensor radio");
        thread.setDaemon(true);
        thread.start();
    }

    private static UUID uuid16(int value) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", value));
    }

    private static BluetoothGattCharacteristic readable(UUID uuid, byte[] value) {
        final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(value);
        return characteristic;
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        final BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics)
            service.addCharacteristic(characteristic);
        return service;
    }

    /** One connection: passes the shadow's answers on to the app's callback, and acts on the DFU writes. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGattCharacteristic controlPoint = new BluetoothGattCharacteristic(CONTROL_POINT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic packet = new BluetoothGattCharacteristic(PACKET,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            app.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            later(() -> app.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            final byte[] value = characteristic.getValue();
            if (characteristic == packet) {
                receive(value);
                app.onCharacteristicWrite(gatt, characteristic, status);
            } else if (characteristic == controlPoint) {
                final byte[] answer = answer(value);
                app.onCharacteristicWrite(gatt, characteristic, status);
                controlPoint.setValue(answer);
                app.onCharacteristicChanged(gatt, controlPoint, answer);
            }
        }
    }
}

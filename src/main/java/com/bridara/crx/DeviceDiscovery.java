/*
 * Finds devices on the local network by broadcasting a UDP probe to port 30303 and collecting
 * replies that start with "CRX". One background thread, started by startDiscovery, repeats a scan
 * pass about once a second. Each pass rebuilds the broadcast targets when a refresh is requested,
 * probes each target, and publishes the result into the shared devices set guarded by LOCK.
 * Changes are pushed to an optional Handler and DeviceListAdapter, while setEnabled, clearDevices
 * and the query methods act on the same set from other threads. setEnabled(false) blocks until the
 * set is empty, which works because every clear is followed by notifyAll.
 */
package com.bridara.crx;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class DeviceDiscovery discovers devices on the local network by sending
 * broadcast UDP packets and collecting the responses.
 */

final class DeviceDiscovery {
    /**
     * Guards devices; each clear or replacement of the set is followed by LOCK.notifyAll so
     * setEnabled(false) waiters re-check the size.
     */
    private static final Object LOCK = new Object();
    private static final DiscoveryThread thread = new DiscoveryThread();
    private static WifiManager wifiManager = null;

    private static Enumeration<NetworkInterface> ifaces = null;
    /**
     * Broadcast targets for probing, rebuilt only by collectLocalAddresses on the discovery
     * thread.
     */
    private static final ArrayList<InetAddress> localAddresses = new ArrayList<>();
    private static final DeviceComparator DEVICE_ORDER = new DeviceComparator();
    /**
     * Published result of the last scan, ordered by DEVICE_ORDER and replaced only when a pass
     * finds something different.
     */
    private static final TreeSet<NetDevice> devices = new TreeSet<>(DEVICE_ORDER);
    /**
     * Starts true so the first pass collects addresses before probing.
     */
    private static final AtomicBoolean refreshPending = new AtomicBoolean(true);
    /**
     * Set by clearDevices to cut short the current scan pass and skip its publish; the thread
     * resets it at the end of each pass.
     */
    private static final AtomicBoolean stopRequested = new AtomicBoolean(false);
    private static Handler handler = null;
    private static DeviceListAdapter adapter = null;


    /**
     * Return the NetDevice with the given serial number, or null if not found.
     * @param snum serial number
     * @return NetDevice or null
     */
    static NetDevice findDevice(final String snum)
    {
        // An empty serial returns null without parsing; otherwise the parsed code is matched
        // against each published device by linear scan under LOCK, and snum must not be null.
        if(!snum.equals("")) {
            int code = NetDevice.parseCode(snum);
            synchronized (LOCK) {
                for (final NetDevice device : devices) {
                    if (device.code == code) {
                        return device;
                    }
                }
            }
        }
        return null;
    }

    private static InetAddress toBroadcastAddress(final InetAddress addr)
    {
        return toBroadcastAddress(addr.getAddress());
    }

    private static InetAddress toBroadcastAddress(byte[] bytes)
    {
        InetAddress iaddr;
        if (bytes[0] == 10) //class A  rfc1918
        {
            bytes[1] = (byte) 0xfff;
            bytes[2] = (byte) 0xfff;
            bytes[3] = (byte) 0xfff;
            iaddr = InetAddressUtils.createAddress(bytes);
        }
        else if (bytes[0] == (byte) 0xa9 && bytes[1] == (byte) 0xfe) // rfc3927 (zero config)
        {
            bytes[3] = (byte) 0xfff;
            iaddr = InetAddressUtils.createAddress(bytes);
        }
        else if (bytes[0] == (byte) 0xac && bytes[1] >= 0x10 && bytes[1] <= 0x1f) // class B rfc1918
        {
            bytes[1] |= 0x0f;
            bytes[2] = (byte) 0xfff;
            bytes[3] = (byte) 0xfff;
            iaddr = InetAddressUtils.createAddress(bytes);
        }
        else if (bytes[0] == (byte) 0xc0 && bytes[1] == (byte) 0xa8) // Class C rfc1918
        {
            bytes[3] = (byte) 0xfff;
            iaddr = InetAddressUtils.createAddress(bytes);
        }
        else
            iaddr = null;
        return iaddr;
    }
    
    static void requestRefresh() {
        // Only raises the flag; the discovery thread rebuilds localAddresses at the start of its
        // next pass.
        refreshPending.set(true);
    }
    
    public static void startDiscovery(final Activity activity) {
        // The WifiManager is looked up once from the application context and kept in a static
        // field for later passes.
        if(wifiManager == null)
            wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // The thread object is shared, so it is started only when not already alive.
        if(!thread.isAlive())
            thread.start();
        // Blocks the caller for 100 ms whether the thread was just started or already running.
        SystemClock.sleep(100);
    }
    
    static void setHandler(final Handler newHandler) {
        handler = newHandler;
    }
    
    static void setAdapter(final DeviceListAdapter newAdapter) {
        adapter = newAdapter;
    }
    
    static void setEnabled(final boolean enabled) {
        thread.setRunning(enabled);
        // Raised in both directions so addresses are recomputed when scanning resumes.
        refreshPending.set(true);
        // setRunning(false) has already cleared the set; the caller still waits on LOCK until it
        // is empty, and an interrupt is only logged before the wait resumes.
        if (!enabled) {
            synchronized (LOCK) {
                while (devices.size() != 0) {
                    try {
                        LOCK.wait();
                    } catch (InterruptedException ignored) {
                        Log.d("discover", "InterruptedException");
                    }
                }
            }
        }
    }
    
    static void clearDevices() {
        synchronized (LOCK) {
            devices.clear();
            LOCK.notifyAll();
            // Makes an in-progress pass stop after its current receive and skip publishing, so
            // that pass cannot refill the set just cleared.
            stopRequested.set(true);
        }
    }

    private static void logError(final Exception ex, final boolean isError) {
        // A null exception message is logged as "?"; isError picks error rather than warning
        // level.
        String s = ex.getMessage();
        if(s == null) s = "?";
        if (isError)
            Log.e("Discover", s);
        else
            Log.w("Discover", s);
    }

    private static void fillPayload(final String command, final DatagramPacket packet) {
        // Uses the platform default charset; the bytes must fit the packet's 256-byte buffer, and
        // the length is trimmed to them, e.g. 12 bytes for "Discover CRX".
        final byte[] payload = command.getBytes();
        System.arraycopy(payload, 0, packet.getData(), 0, payload.length);
        packet.setLength(payload.length);
    }

    private static void notifyListeners(final TreeSet<NetDevice> newDevices) {
        // Called by the discovery thread while it holds LOCK; the handler gets an empty message
        // and the adapter gets the pass's own set, which is cleared when the next pass starts.
        if (handler != null) {
            Message.obtain(handler).sendToTarget();
        }
        if (adapter != null) {
            adapter.updateFromDiscovery(newDevices);
        }
    }

    static TreeSet<NetDevice> getDevices() {
        synchronized (LOCK) {
            // Returns the shared set itself, the one the discovery thread clears and refills, not
            // a snapshot; the lock is held only while the reference is read.
            return devices;
        }
    }

    static String describeDevices() {
        synchronized (LOCK) {
            // Null when empty, otherwise each device's short code preceded by a space, such as " A
            // B" for two devices.
            if (devices.size() == 0)
                return null;
            String result = "";
            for (final NetDevice device : devices) {
                result += " ";
                result += device.format(NetDevice.CodeFormat.SHORT);
            }
            return result;
        }
    }

    static boolean hasReachableDevice() {
        synchronized (LOCK) {
            if (devices.size() == 0)
                return false;
            // True as soon as any published device reports isCompanyNet.
            for (final NetDevice device: devices)
                if (device.isCompanyNet())
                    return true;
            return false;
        }
    }

    private static void addLocalWifiAddress() {
        if(wifiManager != null) {
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
            if (ipAddress != 0) {
                final byte[] bytes = {(byte) (ipAddress & 0xff),
                        (byte) ((ipAddress >>> 8) & 0xff),
                        (byte) ((ipAddress >>> 16) & 0xff),
                        (byte) (ipAddress >>> 24)};
                final InetAddress addr = toBroadcastAddress(bytes);
                // Addresses outside the private and link-local ranges map to null and are not
                // added.
                if (addr != null)
                    localAddresses.add(addr);
            }
        }
    }
    
    private static void collectLocalAddresses() {
        // Rebuilt from scratch on each refresh; when WifiAP.isApRunning() is false only the Wi-Fi
        // client address is used, otherwise every interface is enumerated.
        localAddresses.clear();
        try {
            if (!WifiAP.isApRunning())
            {
                addLocalWifiAddress();
            }
            else {
                try {
                    ifaces = NetworkInterface.getNetworkInterfaces();
                } catch (Exception e) {
                    Log.w("discover", "getNetworkInterfaces get " + e.getCause(), null);
                    // If the interface list cannot be obtained, the Wi-Fi client address is used
                    // instead.
                    addLocalWifiAddress();
                }
                if(ifaces != null) {
                    for (NetworkInterface iface : Collections.list(ifaces)) {
                        for (Enumeration<InetAddress> addresses = iface.getInetAddresses(); addresses.hasMoreElements(); ) {
                            InetAddress targetAddress = addresses.nextElement();
                            // Only non-loopback, non-multicast IPv4 addresses are mapped;
                            // interfaces on one subnet yield the same broadcast address, which is
                            // then probed once per entry.
                            if (!targetAddress.isLoopbackAddress() && !targetAddress.isMulticastAddress() && targetAddress instanceof Inet4Address) {
                                targetAddress = toBroadcastAddress(targetAddress);
                                if (targetAddress != null)
                                    localAddresses.add(targetAddress);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // A failure while enumerating ends collection, keeping whatever addresses were already
            // added.
            Log.w("discover", "getNetworkInterfaces enumerate " + e.getCause(), null);
        }
    }


    private static class DiscoveryThread extends Thread
    {
        /**
         * Static and volatile, so setRunning from any thread is seen by the loop on its next pass;
         * while false the loop only sleeps.
         */
        private static volatile boolean running;

        DiscoveryThread() {
            setName("disc");
            // The thread is built when the class initializes, so scanning is on by default once
            // started.
            running = true;
        }

        void setRunning(final boolean state) {
            running = state;
            // Disabling clears the published set, wakes LOCK waiters and interrupts the thread.
            if (!state) {
                synchronized (LOCK) {
                    if (devices != null) {
                        devices.clear();
                        LOCK.notifyAll();
                    }
                }
                try {
                    this.interrupt(); // Interrupt currently sleeping thread.
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public void run() {
            // Reused for every pass and cleared at its start, so any listener that keeps it must
            // copy it.
            TreeSet<NetDevice> found = new TreeSet<>(DEVICE_ORDER);
            DatagramSocket sendSocket = null;
            DatagramSocket recvSocket = null;
            final byte[] buffer = new byte[256];
            final DatagramPacket probe =
                    new DatagramPacket(buffer, buffer.length);
            final byte[] dataReceived = new byte[256];
            final DatagramPacket reply =
                    new DatagramPacket(dataReceived, dataReceived.length);
            fillPayload("Discover CRX", probe);
            probe.setPort(30303);
            while (true) {
                try {
                    if (running) {
                        if (sendSocket == null) {
                            // Sockets are created unbound so SO_REUSEADDR can be set before
                            // binding; both bind port 30303 and stay open across passes.
                            sendSocket = new DatagramSocket(null);
                            sendSocket.setReuseAddress(true);
                            sendSocket.bind(new InetSocketAddress(30303));
                        }
                        if (recvSocket == null) {
                            recvSocket = new DatagramSocket(null);
                            recvSocket.setReuseAddress(true);
                            recvSocket.bind(new InetSocketAddress(30303));
                        }
                        // Consumes the flag atomically, so one request triggers exactly one
                        // rebuild.
                        if (refreshPending.compareAndSet(true, false)) {
                            collectLocalAddresses();
                        }
                        try {
                            found.clear();
                            // First, flush pending responses
                            final long flushStart = SystemClock.elapsedRealtime();
                            // Drains stale replies with a 1 ms timeout: if the first receive times
                            // out the flush ends, but once a packet arrives responder stays set,
                            // so draining continues until 100 ms have passed.
                            recvSocket.setSoTimeout(1);
                            InetAddress responder = null;
                            try {
                                do {
                                    try {
                                        reply.setLength(dataReceived.length);
                                        recvSocket.receive(reply);
                                        responder = reply.getAddress();
                                    } catch (SocketTimeoutException ignored) {
                                    }
                                } while (responder != null &&
                                        SystemClock.elapsedRealtime() - flushStart < 100);
                            } catch (IOException ignored) {}

                            // Each target is listened to for about one second, so a pass over
                            // three targets takes about three seconds before the one-second sleep.
                            for (final InetAddress localAddress : localAddresses) {
                                probe.setAddress(localAddress);
                                // Transmit once on each interface.
                                try {
                                    sendSocket.setBroadcast(true);
                                    probe.setPort(30303);
                                    sendSocket.send(probe);
                                } catch (IOException ex) {
                                    logError(ex, false);
                                }

                                // Collect responses; while no response has arrived within
                                // 100 ms, resend over the receive socket.
                                final long startTS = SystemClock.elapsedRealtime();
                                // The 20 ms receive timeout wakes the loop often enough to check
                                // elapsed time and stopRequested.
                                recvSocket.setSoTimeout(20);
                                try {
                                    addresses:
                                    while (true) {
                                        try {
                                            reply.setLength(dataReceived.length);
                                            recvSocket.receive(reply);
                                            recvSocket.setSoTimeout(20);
                                            // Replies must begin with "CRX"; the device code is
                                            // read little-endian from bytes 20 to 23, so bytes 39
                                            // 30 00 00 give 0x3039, which is 12345.
                                            if(reply.getLength() >= 3)
                                                if (dataReceived[0] == 'C' &&
                                                        dataReceived[1] == 'R' &&
                                                        dataReceived[2] == 'X') {
                                                    final int code =  (dataReceived[20]&0xff) |
                                                            (dataReceived[21]&0xff) << 8 |
                                                            (dataReceived[22]&0xff) << 16 |
                                                            (dataReceived[23]&0xff) << 24;

                                                    found.add(new NetDevice(false, true, reply.getAddress(), code));
                                                }
                                        }
                                        catch (final SocketTimeoutException ex) {
                                            try {
                                                // During the first 100 ms every timeout resends the
                                                // probe from the receive socket, so roughly five
                                                // extra probes go out per target.
                                                if ((SystemClock.elapsedRealtime() - startTS) < 100) {
                                                    recvSocket.setBroadcast(true);
                                                    recvSocket.send(probe);
                                                }
                                            }
                                            catch(SocketTimeoutException ex2) { break ; }
                                        }
                                        // Listening on this target ends after 1000 ms or as soon
                                        // as a stop is requested.
                                        if ((SystemClock.elapsedRealtime() - startTS) < 1000 &&
                                                !stopRequested.get())
                                            continue;
                                        break addresses;
                                    }
                                } catch (final Exception ex) {
                                    logError(ex, false);
                                }
                                // A stop request also abandons the remaining targets.
                                if(stopRequested.get())
                                    break;
                            }
                            synchronized (LOCK) {
                                // A pass interrupted by clearDevices publishes nothing.
                                if (!stopRequested.get()) {
                                    if (found.size() > 0) {
                                        // Listeners are notified only when a non-empty result
                                        // differs from the published set.
                                        if (!found.equals(devices)) {
                                            devices.clear();
                                            devices.addAll(found);
                                            LOCK.notifyAll();
                                            notifyListeners(found);


                                        }
                                    } else {
                                        // An empty result clears the set; listeners hear of it
                                        // only if devices were published before, while LOCK
                                        // waiters are always woken.
                                        if (devices.size() != 0) {
                                            Log.i("discover", "IP lost", null);
                                            notifyListeners(found);
                                        }
                                        devices.clear();
                                        LOCK.notifyAll();
                                    }
                                }
                            }
                            // Resetting here limits a stop request to the pass that observed it.
                            stopRequested.set(false);
                        } catch (final Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } catch (final SocketException ex) {
                    // Socket setup failures are logged at error level and retried on the next pass
                    // after the sleep.
                    logError(ex, true);
                }
                // One-second pause between passes, taken also while disabled.
                SystemClock.sleep(1000);
            }
        }
    }
}

/*
 * EcgDevice: a plain stand-in for the Wi-Fi ECG device, for development and tests. It is not the
 * device's firmware. It answers the UDP discovery probe ("Discover CRX"), speaks TcpDriver's frame
 * protocol over TCP, keeps six profiles in memory and streams eight channels (I, II, V1..V6,
 * 1000 samples a second, in microvolts) computed at run time: an ECG-like waveform at a set heart
 * rate, or a 1 mV 1 Hz square wave when the test signal is asked for.
 *
 * java stubs/ecg-device/EcgDevice.java [--address A] [--port P] [--udp-port U] [--serial S]
 *      [--heart-rate BPM] [--ap]
 */
package ecgdevice;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

public class EcgDevice {
	private static final double COUNTS_PER_MV = 1000;
	private static final double[] LEAD_GAINS = { 0.5, 1.0, -0.6, 0.4, 0.8, 1.2, 1.0, 0.7 };
	private static final int PROFILE_SIZE = 100;

	public final int code;
	public final int hardwareId;
	private final String serial;
	private final int heartRate;
	private final byte[][] profiles = new byte[6][PROFILE_SIZE];
	private final ServerSocket server;
	private final DatagramSocket udp, sender;
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
	private volatile boolean running = true;
	private Thread acceptThread;

	public static void main(String[] args) throws Exception {
		String address = "0.0.0.0", serial = "1224061501";
		int port = 30303, udpPort = 30303, heartRate = 120;
		boolean ap = false;
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
			case "--address": address = args[++i]; break;
			case "--port": port = Integer.parseInt(args[++i]); break;
			case "--udp-port": udpPort = Integer.parseInt(args[++i]); break;
			case "--serial": serial = args[++i]; break;
			case "--heart-rate": heartRate = Integer.parseInt(args[++i]); break;
			case "--ap": ap = true; break;
			default:
				System.err.println("usage: java EcgDevice.java [--address A] [--port P] [--udp-port U]"
						+ " [--serial S] [--heart-rate BPM] [--ap]");
				System.exit(2);
			}
		}
		EcgDevice device = start(address, port, udpPort, serial, heartRate, ap);
		System.out.printf("ECG stand-in %s (code 0x%08x, hardware id 0x%04x): TCP %s:%d, UDP *:%d, %d bpm%n",
				serial, device.code, device.hardwareId, address, port, udpPort, heartRate);
		Thread.currentThread().join();
	}

	/**
	 * Binds TCP to address:port and UDP discovery on udpPort, then serves on daemon threads until
	 * stop(). With the wildcard address one UDP socket takes probes and sends replies. With an
	 * interface address the device acts as a host of its own on that address's network: probes
	 * come in on that network's broadcast address and replies go out from the address, so a
	 * prober bound to the same port on the wildcard address in this host gets them, not the
	 * device's own socket.
	 */
	public static EcgDevice start(String address, int port, int udpPort, String serial, int heartRate,
			boolean apMode) throws IOException {
		EcgDevice device = new EcgDevice(address, port, udpPort, serial, heartRate, apMode);
		device.acceptThread = daemon(device::acceptLoop);
		daemon(device::discoveryLoop);
		return device;
	}

	private EcgDevice(String address, int port, int udpPort, String serial, int heartRate, boolean apMode)
			throws IOException {
		this.serial = serial;
		this.heartRate = heartRate;
		code = parseCode(serial);
		// Bit 12 set: the device joins a network as a client; clear: it is its own access point.
		hardwareId = apMode ? 0x0100 : 0x1100;
		for (int i = 0; i < 6; i++)
			profiles[i][0] = (byte) i;
		byte[] name = ("ECG-" + serial).getBytes(StandardCharsets.US_ASCII);
		profiles[0][1] = (byte) (apMode ? 1 : 0);
		profiles[0][2] = (byte) name.length;
		System.arraycopy(name, 0, profiles[0], 3, name.length);
		server = new ServerSocket();
		server.setReuseAddress(true);
		InetAddress own = InetAddress.getByName(address);
		server.bind(new InetSocketAddress(own, port));
		udp = new DatagramSocket(null);
		udp.setReuseAddress(true);
		if (own.isAnyLocalAddress()) {
			udp.bind(new InetSocketAddress(udpPort));
			sender = udp;
		} else {
			udp.bind(new InetSocketAddress(broadcast(own), udpPort));
			sender = new DatagramSocket(null);
			sender.setReuseAddress(true);
			sender.bind(new InetSocketAddress(own, udpPort));
		}
	}

	/** The broadcast address of the network that the interface address own belongs to. */
	private static InetAddress broadcast(InetAddress own) throws IOException {
		for (InterfaceAddress a : NetworkInterface.getByInetAddress(own).getInterfaceAddresses())
			if (a.getAddress().equals(own)) {
				int host = -1 >>> a.getNetworkPrefixLength();
				int bits = ByteBuffer.wrap(own.getAddress()).getInt() | host;
				return InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(bits).array());
			}
		throw new IOException("no interface address " + own);
	}

	public void stop() {
		running = false;
		udp.close();
		sender.close();
		try {
			server.close();
			for (Socket s : clients)
				s.close();
			// the port is free only once the accept thread has left accept()
			acceptThread.join();
		} catch (IOException | InterruptedException ignored) {
		}
	}

	/** As NetDevice.parseCode: company, year, month, day, issue from a 10-digit serial. */
	static int parseCode(String serial) {
		String c = serial.replace("-", "");
		if (c.length() != 10)
			return 0;
		int year = Integer.parseInt(c.substring(2, 4));
		year = (year < 100 ? year + 100 : year) - 95;
		return 0xac000000 | Integer.parseInt(c.substring(0, 2)) << 20 | year << 15
				| Integer.parseInt(c.substring(4, 6)) << 11 | Integer.parseInt(c.substring(6, 8)) << 6
				| Integer.parseInt(c.substring(8, 10));
	}

	private static Thread daemon(Runnable task) {
		Thread t = new Thread(task, "ecg-device");
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** Reply: "CRX", the serial in bytes 4..13, code at 20..23 and hardware id at 24..27 (little-endian). */
	private void discoveryLoop() {
		byte[] buffer = new byte[256];
		while (running) {
			try {
				DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
				udp.receive(probe);
				if (!new String(buffer, 0, probe.getLength(), StandardCharsets.US_ASCII).equals("Discover CRX"))
					continue;
				ByteBuffer reply = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
				reply.put("CRX".getBytes(StandardCharsets.US_ASCII));
				reply.position(4);
				reply.put(serial.getBytes(StandardCharsets.US_ASCII), 0, Math.min(serial.length(), 16));
				reply.putInt(20, code).putInt(24, hardwareId);
				// To the prober's source address and port, as a device on the network would.
				sender.send(new DatagramPacket(reply.array(), 32, probe.getSocketAddress()));
			} catch (IOException e) {
				if (running)
					e.printStackTrace();
			}
		}
	}

	private void acceptLoop() {
		while (running) {
			try {
				Socket s = server.accept();
				clients.add(s);
				daemon(() -> serve(s));
			} catch (IOException e) {
				if (running)
					e.printStackTrace();
			}
		}
	}

	/** One connection: commands are answered in turn; after START, DATA frames go out between them. */
	private void serve(Socket socket) {
		try (socket) {
			socket.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			boolean streaming = false, test = false;
			long n = 0, t0 = 0;
			while (running) {
				if (streaming && in.available() == 0) {
					long wait = t0 + (n + 10) * 1_000_000L - System.nanoTime();
					if (wait > 0)
						Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
					ByteBuffer data = ByteBuffer.allocate(160).order(ByteOrder.LITTLE_ENDIAN);
					for (int i = 0; i < 10; i++, n++)
						for (int c = 0; c < 8; c++)
							data.putShort((short) Math.round(sample(n, c, test) * COUNTS_PER_MV));
					send(out, 'D', data.array());
					continue;
				}
				byte[] frame = readFrame(in);
				byte[] payload = frame == null ? null : Arrays.copyOfRange(frame, 3, frame.length - 4);
				switch (frame == null ? 0 : frame[0]) {
				case 'I':
					send(out, 'I', ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
							.putInt(hardwareId).putInt(code).array());
					break;
				case 'R':
					if (payload.length == 1 && payload[0] >= 0 && payload[0] < 6)
						synchronized (profiles) {
							send(out, 'R', profiles[payload[0]]);
						}
					else
						send(out, 'E', new byte[0]);
					break;
				case 'W':
					if (payload.length == PROFILE_SIZE && payload[0] >= 0 && payload[0] < 6) {
						// Only the given lengths of name (nameLength) and password (passwordLength) are kept.
						byte[] profile = new byte[PROFILE_SIZE];
						System.arraycopy(payload, 0, profile, 0, 3);
						int nameLength = Math.min(payload[2] & 0xff, 32), passLength = Math.min(payload[35] & 0xff, 64);
						System.arraycopy(payload, 3, profile, 3, nameLength);
						profile[35] = payload[35];
						System.arraycopy(payload, 36, profile, 36, passLength);
						synchronized (profiles) {
							profiles[payload[0]] = profile;
						}
						send(out, 'W', new byte[0]);
					} else
						send(out, 'E', new byte[0]);
					break;
				case 'P':
					send(out, 'P', new byte[0]);
					break;
				case 'S':
					test = payload.length > 0 && payload[0] != 0;
					send(out, 'S', new byte[0]);
					streaming = true;
					n = 0;
					t0 = System.nanoTime();
					break;
				case 'T':
					streaming = false;
					send(out, 'T', new byte[0]);
					break;
				default:
					send(out, 'E', new byte[0]);
				}
			}
		} catch (IOException | InterruptedException e) {
			// the app closed the connection or stop() was called
		} finally {
			clients.remove(socket);
		}
	}

	/** Millivolts of channel c at sample n. */
	private double sample(long n, int c, boolean test) {
		if (test)
			return n % 1000 < 500 ? 1.0 : 0.0;
		double rr = 60.0 / heartRate;
		double t = n / 1000.0 % rr;
		double tWave = 0.135 + 0.15 * Math.sqrt(rr);
		double mv = wave(t, 0.05, 0.012, 0.12) + wave(t, 0.12, 0.006, -0.1) + wave(t, 0.135, 0.008, 1.05)
				+ wave(t, 0.15, 0.008, -0.25) + wave(t, tWave, 0.03, 0.3);
		return mv * LEAD_GAINS[c];
	}

	private static double wave(double t, double center, double width, double mv) {
		double x = (t - center) / width;
		return mv * Math.exp(-x * x / 2);
	}

	/** Frame: command, length (16 bit), payload, inverted CRC32 primed with FF FF FF FF; little-endian. */
	private static int crc(byte[] bytes, int length) {
		CRC32 crc = new CRC32();
		crc.update(new byte[] { -1, -1, -1, -1 });
		crc.update(bytes, 0, length);
		return (int) ~crc.getValue();
	}

	private static void send(OutputStream out, char command, byte[] payload) throws IOException {
		ByteBuffer frame = ByteBuffer.allocate(payload.length + 7).order(ByteOrder.LITTLE_ENDIAN);
		frame.put((byte) command).putShort((short) payload.length).put(payload);
		frame.putInt(crc(frame.array(), payload.length + 3));
		out.write(frame.array());
		out.flush();
	}

	/** Returns the whole frame, or null when its checksum is wrong. */
	private static byte[] readFrame(DataInputStream in) throws IOException {
		byte[] frame = new byte[3];
		in.readFully(frame);
		int length = (frame[1] & 0xff) | (frame[2] & 0xff) << 8;
		frame = Arrays.copyOf(frame, length + 7);
		in.readFully(frame, 3, length + 4);
		int sum = ByteBuffer.wrap(frame, length + 3, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
		return sum == crc(frame, length + 3) ? frame : null;
	}
}

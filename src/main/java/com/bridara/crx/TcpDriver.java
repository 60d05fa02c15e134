/*
 * Keeps one socket and its streams in static fields that every call shares, so only one device
 * connection exists at a time. Request-reply calls such as connect, readProfile, writeProfile and
 * ping write a frame and read the next one on the caller's thread. The other requests use the in
 * and out streams that connect sets, so connect must run first. start replaces any earlier thread
 * and socket, then gives the socket to a background thread that reads until it is interrupted and
 * fills a bounded sample queue, which readSamples drains.
 */
package com.bridara.crx;

import android.app.Activity;
import android.content.Context;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * TCP client of the ECG device. A frame is a command byte, the payload length (16 bit), the
 * payload and the InvertedCrc32 of all the bytes before it, numbers little-endian. The device
 * answers each command with a frame of the same command byte, or 'E' on an error. After START it
 * sends DATA frames of 10 samples of 8 channels (I, II, V1..V6 as 16 bit values in microvolts, as
 * DspNative takes them) until STOP or until the socket closes.
 */
final class TcpDriver {
	/**
	 * connect dials this port, and DeviceTest starts its device on the same one.
	 */
	static final int PORT = 30303;
	/**
	 * Each command byte goes in frame[0]; a reply echoes that byte, and request checks it.
	 */
	private static final byte INFO = 'I', READ = 'R', WRITE = 'W', PING = 'P', START = 'S',
			STOP = 'T', DATA = 'D';
	// Profile payload: slot, ready, nameLength, name (32), passwordLength, password (64).
	private static final int PROFILE_SIZE = 100;
	/**
	 * Value in milliseconds, used for the connect timeout, for every socket read and for the STOP
	 * sender join; start waits four times this long.
	 */
	private static final int TIMEOUT = 2000;

	/**
	 * start sets this from the resolved ip before it calls connect, which dials it.
	 */
	static InetAddress host = null;
	/**
	 * Taken from the INFO reply, frame bytes 3 to 6.
	 */
	static int hardwareId = 0;
	// Device code of the connected device, as NetDevice.parseCode makes it from the serial.
	static int serialNum = 0;

	/**
	 * Replaced on each connect and set to null by closeSocket; the request callers and the
	 * streaming thread both use it.
	 */
	private static Socket socket = null;
	private static DataInputStream in = null;
	private static OutputStream out = null;
	private static Thread thread = null;
	/**
	 * Holds up to 4000 samples of 8 values, which is 400 DATA frames of 10 samples; offer drops
	 * new samples while the queue is full.
	 */
	private static final ArrayBlockingQueue<int[]> samples = new ArrayBlockingQueue<>(4000);

	/**
	 * Opens the socket to host and reads hardwareId and serialNum. Returns false when the device
	 * can't be reached. Must not run on the UI thread.
	 */
	static boolean connect(Context context) throws IOException {
		// Drops any earlier connection so the static fields point only at the new one.
		closeSocket();
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, PORT), TIMEOUT);
			// From here on, a read that waits 2000 ms throws SocketTimeoutException, which is an
			// IOException.
			socket.setSoTimeout(TIMEOUT);
			// Sends each small frame at once instead of holding it back to join it with later
			// bytes.
			socket.setTcpNoDelay(true);
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			final byte[] frame = request(INFO, new byte[0]);
			// The INFO reply must carry 8 payload bytes plus 7 framing bytes; any other length, a
			// wrong command or a bad checksum counts as failure.
			if (frame != null && frame.length == 8 + 7) {
				hardwareId = getInt(frame, 3);
				serialNum = getInt(frame, 7);
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached after a failed INFO reply or an exception, so a failed connect leaves no open
		// socket behind.
		closeSocket();
		return false;
	}

	/**
	 * Does nothing when already closed; a close error is ignored because the socket is discarded
	 * either way.
	 */
	static void closeSocket() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			socket = null;
		}
	}

	/**
	 * The reply is 107 bytes: a 3-byte header, the 100-byte profile and a 4-byte checksum. Each
	 * field is copied from its payload offset plus 3, for example the name from 6 and the password
	 * from 39. profile.name and profile.password must hold at least 32 and 64 bytes.
	 */
	static boolean readProfile(int index, Session profile) throws IOException {
		final byte[] frame = request(READ, new byte[] { (byte) index });
		if (frame == null || frame.length != PROFILE_SIZE + 7)
			return false;
		profile.slot = frame[3];
		// Any non-zero byte counts as ready.
		profile.ready = frame[4] != 0;
		profile.nameLength = frame[5];
		System.arraycopy(frame, 6, profile.name, 0, 32);
		profile.passwordLength = frame[38];
		System.arraycopy(frame, 39, profile.password, 0, 64);
		return true;
	}

	/**
	 * The device stores the profile in the slot given by profile.slot.
	 */
	static boolean writeProfile(Session profile) throws IOException {
		// Same layout as readProfile without the 3-byte header; ready is sent as 0 or 1.
		final byte[] payload = new byte[PROFILE_SIZE];
		payload[0] = profile.slot;
		payload[1] = (byte) (profile.ready ? 1 : 0);
		payload[2] = profile.nameLength;
		System.arraycopy(profile.name, 0, payload, 3, 32);
		payload[35] = profile.passwordLength;
		System.arraycopy(profile.password, 0, payload, 36, 64);
		// True only when a W frame with a valid checksum comes back.
		return request(WRITE, payload) != null;
	}

	/**
	 * True only when a P frame with a valid checksum comes back; a timeout or a closed socket
	 * throws.
	 */
	static boolean ping() throws IOException {
		return request(PING, new byte[0]) != null;
	}

	/**
	 * Connects on a new thread and asks the device to stream, the test signal when testSignal is
	 * set, waiting for the outcome. Returns false when the device can't be reached or refuses.
	 * On the first DATA frame MonitorActivity.startMonitoring runs on the UI thread; samples
	 * then queue for readSamples until stopThread.
	 */
	static boolean start(final Activity activity, final String ip, final boolean testSignal) {
		// Allows only one streaming thread and one socket at a time.
		stopThread();
		// Counted down once START is answered, and again at the end of run, which is what releases
		// the wait on failure; extra countDowns have no effect.
		final CountDownLatch answered = new CountDownLatch(1);
		// An array lets the inner thread set the result; the latch's countDown and await make that
		// write visible to the caller.
		final boolean[] streaming = { false };
		thread = new Thread("tcp") {
			@Override
			public void run() {
				try {
					host = InetAddressUtils.resolveHost(ip);
					// connect runs here, off the UI thread, as its doc requires.
					if (host != null && connect(activity)
							&& request(START, new byte[] { (byte) (testSignal ? 1 : 0) }) != null) {
						streaming[0] = true;
						answered.countDown();
						boolean first = true;
						// Ends on interrupt, or when readFrame throws because the socket was
						// closed or no frame arrived within the timeout; either way control leaves
						// through the catch.
						while (!isInterrupted()) {
							final byte[] frame = readFrame();
							// Skips frames with a bad checksum and replies such as the T frame
							// that answers pauseStreaming's STOP.
							if (frame == null || frame[0] != DATA)
								continue;
							// Walks the 16-byte samples between header and checksum. A 160-byte
							// payload makes a 167-byte frame, so i runs 3, 19 … 147 and stops
							// because 163 + 16 > 163, giving 10 samples. A trailing partial sample
							// is ignored.
							for (int i = 3; i + 16 <= frame.length - 4; i += 16) {
								final int[] values = new int[8];
								// Each value is little-endian, and the cast to short restores the
								// sign: bytes 0x18 and 0xFC give 0xFC18, which is -1000.
								for (int c = 0; c < 8; c++)
									values[c] = (short) ((frame[i + 2 * c] & 0xff) | frame[i + 2 * c + 1] << 8);
								samples.offer(values);
							}
							// startMonitoring is posted only once, after the first samples are
							// queued, so the monitor starts with data waiting.
							if (first) {
								first = false;
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										MonitorActivity.startMonitoring();
									}
								});
							}
						}
					}
				} catch (IOException e) {
					// stopThread interrupts before it closes the socket
					if (!isInterrupted())
						e.printStackTrace();
				}
				// Releases start's wait when the thread failed before START was answered.
				answered.countDown();
			}
		};
		thread.start();
		try {
			// Waits up to 8000 ms; after a timeout or an interrupt it returns streaming as it
			// stands at that moment.
			answered.await(4 * TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (InterruptedException ignored) {
		}
		return streaming[0];
	}

	/**
	 * Takes the next sample into values. Returns false when none arrives within 100 ms or the
	 * calling thread is interrupted.
	 */
	static boolean readSamples(int[] values) {
		try {
			// Blocks up to 100 ms; values must hold at least 8 entries.
			final int[] sample = samples.poll(100, TimeUnit.MILLISECONDS);
			if (sample == null)
				return false;
			System.arraycopy(sample, 0, values, 0, 8);
			return true;
		} catch (InterruptedException e) {
			return false;
		}
	}

	/**
	 * Sends STOP from a short-lived thread, since callers are on the UI thread.
	 */
	static void pauseStreaming() {
		// There is nothing to stop when no socket is open.
		if (socket == null)
			return;
		// The reply is not read here; the streaming thread reads it and skips it.
		final Thread sender = new Thread() {
			@Override
			public void run() {
				try {
					writeFrame(STOP, new byte[0]);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		sender.start();
		try {
			// Waits at most 2000 ms, then returns whether or not STOP was written.
			sender.join(TIMEOUT);
		} catch (InterruptedException ignored) {
		}
	}

	/**
	 * Ends the streaming thread, closes the socket and drops queued samples.
	 */
	static void stopThread() {
		if (thread != null) {
			// The interrupt must come before closeSocket, because the thread's catch depends on
			// that flag.
			thread.interrupt();
			thread = null;
		}
		closeSocket();
		// Cleared so that samples from this session are not read after a new start.
		samples.clear();
	}

	/**
	 * Returns null when the reply has a bad checksum or a different command byte, for example E on
	 * an error; timeouts and closed sockets throw instead.
	 */
	private static byte[] request(byte command, byte[] payload) throws IOException {
		writeFrame(command, payload);
		final byte[] frame = readFrame();
		return frame != null && frame[0] == command ? frame : null;
	}

	private static void writeFrame(byte command, byte[] payload) throws IOException {
		// An empty payload gives 7 bytes: the command, 0, 0 and four checksum bytes. The length
		// field holds 16 bits, so a payload must stay below 65536 bytes.
		final byte[] frame = new byte[payload.length + 7];
		frame[0] = command;
		frame[1] = (byte) payload.length;
		frame[2] = (byte) (payload.length >> 8);
		System.arraycopy(payload, 0, frame, 3, payload.length);
		final InvertedCrc32 crc = new InvertedCrc32();
		// The checksum covers the header and the payload, not its own 4 bytes.
		crc.update(frame, 0, payload.length + 3);
		final int value = (int) crc.getValue();
		// Lowest byte first, which matches getInt on the reading side.
		for (int i = 0; i < 4; i++)
			frame[payload.length + 3 + i] = (byte) (value >> 8 * i);
		out.write(frame);
		out.flush();
	}

	/**
	 * Returns the whole frame, payload from offset 3, or null when its checksum is wrong.
	 */
	private static byte[] readFrame() throws IOException {
		byte[] frame = new byte[3];
		in.readFully(frame);
		// Unsigned 16-bit little-endian: bytes 0x64 and 0x00 give 100.
		final int length = (frame[1] & 0xff) | (frame[2] & 0xff) << 8;
		// Grows the array to header plus payload plus 4 checksum bytes and keeps the 3 bytes
		// already read.
		frame = Arrays.copyOf(frame, length + 7);
		// Blocks until every byte arrives; a timeout or close throws, and an end of stream throws
		// EOFException.
		in.readFully(frame, 3, length + 4);
		final InvertedCrc32 crc = new InvertedCrc32();
		crc.update(frame, 0, length + 3);
		return (int) crc.getValue() == getInt(frame, length + 3) ? frame : null;
	}

	/**
	 * Little-endian: bytes 01 02 03 04 give 0x04030201.
	 */
	private static int getInt(byte[] bytes, int offset) {
		return (bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8
				| (bytes[offset + 2] & 0xff) << 16 | (bytes[offset + 3] & 0xff) << 24;
	}
}

package stubs;

/**
 * Stand-ins, not part of any program: starts on 127.0.0.1 every stand-in of the outside servers that the
 * programs call, each at its own port (see the README, "Stand-ins"). Tests start the one they need in-process.
 * Argument: the port of 001_ch's device WebSocket server (eg.websocket.port, 8090 if none), where the device
 * stand-in registers and keeps alive.
 */
public final class Stubs {

	private Stubs() {
	}

	public static void main(String[] args) throws Exception {
		System.out.println("campus code on " + CampusCodeStub.start(18201).port());
		System.out.println("campus open API on " + WecardOpenStub.start(18202).port());
		System.out.println("visitor check on " + VisitorCheckStub.start(18203).port());
		System.out.println("big-data upload on " + BigDataUploadStub.start(18204).port());
		System.out.println("licence server: " + LicenseServerStub.start(LicenseServerStub.PORT).baseUrl());
		new Thread(() -> keepDeviceRegistered(args.length > 0 ? Integer.parseInt(args[0]) : 8090), "lapi-device").start();
	}

	/** The device stand-in: registers at the WebSocket server (again after a failure) and keeps alive every 30 s. */
	private static void keepDeviceRegistered(int port) {
		while (true) {
			try (LapiDeviceStub device = LapiDeviceStub.start(port, "YOUR_SECRET", "STUB-DEVICE-0001")) {
				System.out.println("device registered on " + port);
				while (true) {
					System.out.println("device keepalive: " + device.keepalive());
					Thread.sleep(30000);
				}
			} catch (Exception e) {
				System.out.println("device on " + port + ": " + e.getMessage());
			}
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}

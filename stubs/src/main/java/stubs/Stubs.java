package stubs;

/**
 * Stand-ins, not part of any program: starts on 127.0.0.1 every stand-in of the outside servers that the
 * programs call, each at its own port (see the README, "Stand-ins"). Tests start the one they need in-process.
 */
public final class Stubs {

	private Stubs() {
	}

	public static void main(String[] args) throws Exception {
		System.out.println("licence server: " + new LicenseServerStub(LicenseServerStub.PORT).baseUrl());
	}
}

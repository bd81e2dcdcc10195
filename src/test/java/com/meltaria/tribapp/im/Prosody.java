/*
 * Starts a local prosody XMPP server for a test class and tears it down afterwards. before()
 * writes a config into a fresh temp dir, registers each user with prosodyctl, launches prosody in
 * the foreground and polls port 5222 until it accepts connections. after() kills the process,
 * waits for it to exit and deletes the temp dir. process and dir are set only by before(), so
 * after() relies on before() having got that far.
 */
package com.meltaria.tribapp.im;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;

/**
 * Test helper (a @ClassRule): runs Debian's prosody, the real XMPP server, for im.chatservice.example on
 * 127.0.0.1:5222 (plaintext c2s), from a config in a temp dir, with the given users; kills it afterwards.
 * No prosody installed, or another server on 5222: the tests fail.
 */
public class Prosody extends ExternalResource {

	public static final String HOST = "im.chatservice.example";

	/**
	 * Read as pairs: even indexes are user names and odd indexes their passwords, so an odd count
	 * fails on the last user with an index error.
	 */
	private final String[] usersAndPasswords;
	private Path dir;
	private Process process;

	public Prosody(String... usersAndPasswords) {
		this.usersAndPasswords = usersAndPasswords;
	}

	@Override
	protected void before() throws Exception {
		// Checked before starting, because the readiness loop below only tests the port; a server
		// already listening would make it pass at once against the wrong server.
		if (portOpen())
			throw new IllegalStateException("port 5222 is taken: stop the system's prosody (/etc/init.d/prosody stop)");
		dir = Files.createTempDirectory("prosody");
		Files.createDirectories(dir.resolve("certs"));
		String config = dir.resolve("prosody.cfg.lua").toString();
		Files.writeString(Path.of(config), String.join("\n",
				"run_as_root = true",
				"pidfile = \"" + dir + "/prosody.pid\"",
				"data_path = \"" + dir + "\"",
				"certificates = \"" + dir + "/certs\"",
				"log = { info = \"" + dir + "/prosody.log\" }",
				"c2s_interfaces = { \"127.0.0.1\" }",
				"c2s_ports = { 5222 }",
				"c2s_require_encryption = false",
				"allow_unencrypted_plain_auth = true",
				"authentication = \"internal_plain\"",
				"modules_enabled = { \"roster\", \"saslauth\", \"disco\", \"ping\", \"offline\", \"posix\" }",
				"modules_disabled = { \"s2s\" }",
				"VirtualHost \"" + HOST + "\"", ""));
		for (int i = 0; i < usersAndPasswords.length; i += 2) {
			Process register = new ProcessBuilder("prosodyctl", "--config", config, "register",
					usersAndPasswords[i], HOST, usersAndPasswords[i + 1]).inheritIO().start();
			// waitFor blocks until prosodyctl exits, so every account exists before the server
			// starts; any nonzero exit stops setup here.
			if (register.waitFor() != 0)
				throw new IllegalStateException("prosodyctl register " + usersAndPasswords[i] + " failed");
		}
		process = new ProcessBuilder("prosody", "-F", "--config", config).redirectErrorStream(true)
				.redirectOutput(dir.resolve("prosody.out").toFile()).start();
		// Polls at most 100 times, 50 ms apart (about 5 s), and gives up early if prosody has
		// already exited, leaving its output in prosody.out inside dir.
		for (int i = 0; !portOpen(); i++) {
			if (i == 100 || !process.isAlive()) {
				process.destroy();
				throw new IllegalStateException("prosody did not start, see " + dir);
			}
			Thread.sleep(50);
		}
	}

	@Override
	protected void after() {
		process.destroy();
		try (Stream<Path> files = Files.walk(dir)) {
			// The process must have exited before the tree is deleted; otherwise it could still be
			// writing its pid or log files.
			process.waitFor();
			// Reverse path order lists children before their parent directory, so each directory
			// is already empty when File.delete reaches it.
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Only a completed TCP connect counts as open; any IOException, such as a refusal, counts as
	 * closed.
	 */
	private static boolean portOpen() {
		try (Socket socket = new Socket("127.0.0.1", 5222)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}

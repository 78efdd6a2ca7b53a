/*
 * Checks that JarVerifier.getVerifiedEntry refuses license.json with an exact SecurityException
 * message in two cases: a jar that was never signed, and a jar signed by a key other than the
 * trusted one. Each test writes a jar with one entry and a PKCS12 keystore into its own temporary
 * folder. certificate adds a key pair and reads its certificate back. run starts the JDK tools and
 * fails the test on a non-zero exit. Because jarsigner signs with an alias taken from keys.p12,
 * certificate must create that alias first.
 */
package mobi.dorvaza.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Licence jars are trusted only when license.json is signed by the app's own certificate. The
 * jars and keys are made here at run time with the JDK's jar API, keytool and jarsigner.
 */
public class JarVerifierTest {
	/**
	 * A fresh folder per test, deleted afterwards, so keys.p12 and the jar never carry over from
	 * one test to the next.
	 */
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void anUnsignedJarIsRefused() throws Exception {
		// The jar carries no signature at all, so the expected refusal is "Entry not signed", even
		// though a certificate to trust is passed.
		assertRefused(licenseJar(), "Entry not signed", certificate("app"));
	}

	@Test
	public void aJarSignedByAnotherKeyIsRefused() throws Exception {
		final X509Certificate app = certificate("app");
		final File jar = licenseJar();
		// Called only for its side effect: the "other" key pair must be in keys.p12 before
		// jarsigner can sign with that alias.
		certificate("other");
		run("jarsigner", "-keystore", keystore().getPath(), "-storepass", "secret", jar.getPath(), "other");
		assertRefused(jar, "Entry signature not trusted", app);
	}

	/**
	 * Passes only on a SecurityException with exactly this message. fail throws an AssertionError,
	 * which is not a SecurityException, so it is not caught here and the test fails.
	 */
	private static void assertRefused(File jar, String reason, X509Certificate trusted) throws IOException {
		// true turns on signature checking when entries are read.
		try (JarFile file = new JarFile(jar, true)) {
			JarVerifier.getVerifiedEntry(file, "license.json", trusted);
			fail("license.json was trusted");
		} catch (SecurityException e) {
			assertEquals(reason, e.getMessage());
		}
	}

	private File licenseJar() throws IOException {
		final File jar = new File(folder.getRoot(), "mobi.dorvaza.tts.VOICE");
		final Manifest manifest = new Manifest();
		manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			out.putNextEntry(new JarEntry("license.json"));
			out.write("{\"terms\":\"mobi.dorvaza.license:UNLIMITED\"}".getBytes(StandardCharsets.UTF_8));
		}
		return jar;
	}

	private File keystore() {
		return new File(folder.getRoot(), "keys.p12");
	}

	/** A new key pair under alias, with its self-signed certificate. */
	private X509Certificate certificate(String alias) throws Exception {
		// The first call creates keys.p12. A repeated alias makes keytool fail, and run turns that
		// into a test failure.
		run("keytool", "-genkeypair", "-keystore", keystore().getPath(), "-storetype", "PKCS12", "-storepass", "secret",
				"-alias", alias, "-dname", "CN=" + alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2");
		final KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore())) {
			store.load(in, "secret".toCharArray());
		}
		return (X509Certificate) store.getCertificate(alias);
	}

	private static void run(String tool, String... args) throws Exception {
		final String[] command = new String[args.length + 1];
		command[0] = new File(System.getProperty("java.home"), "bin/" + tool).getPath();
		System.arraycopy(args, 0, command, 1, args.length);
		// stderr is merged into stdout and read to the end before waitFor, so the tool cannot
		// stall on a full pipe.
		final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The tool's output is the assertion message, so a failed keytool or jarsigner run shows
		// why it failed.
		assertEquals(output, 0, process.waitFor());
	}
}

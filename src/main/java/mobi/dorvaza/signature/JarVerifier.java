/*
 * Opens a JAR entry only after the JarFile's own signature check shows that a signer certificate
 * is trusted. The steps are: read the entry fully, collect its certificates, reduce them with
 * orderChain, then test each result with isTrustedBy.
 */
package mobi.dorvaza.signature;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Class providing methods to verify signature of a JAR entry.
 */
public final class JarVerifier {
	public static InputStream getVerifiedEntry(final JarFile file, final String entryName, X509Certificate ... trustedChain) throws IOException {
		final JarEntry entry = file.getJarEntry(entryName);
		return openVerifiedStream(file, entry, trustedChain);
	}

	/**
	 * Static scratch buffer shared by every call; its contents are thrown away.
	 */
	private static final byte[] buffer = new byte[0x400];

	private static InputStream openVerifiedStream(final JarFile file, final JarEntry entry, final X509Certificate[] trustedChain) throws IOException {
		if (file.getManifest() == null) {
			throw new SecurityException("Jar not signed");
		}

		// JarEntry.getCertificates returns null until the entry has been read to the end. This
		// read-through is what makes the check below meaningful.
		final InputStream is = file.getInputStream(entry);
		//noinspection StatementWithEmptyBody
		while (is.read(buffer, 0, buffer.length) != -1) {
			// Read all to update verifier.
		}
		is.close();

		final Certificate[] certs = entry.getCertificates();
		if (certs == null || certs.length == 0) {
			throw new SecurityException("Entry not signed");
		}

		final X509Certificate[] x509Certs = toX509Array(certs);

		for (X509Certificate cert : x509Certs) {
			if (isTrustedBy(cert, trustedChain)) {
				// A fresh stream is returned, since the verifying one was already consumed and
				// closed; the caller must close it.
				return file.getInputStream(entry);
			}
		}

		throw new SecurityException("Entry signature not trusted");
	}

	private static X509Certificate[] toX509Array(Certificate[] certificates) {
		return orderChain(Arrays.copyOf(certificates, certificates.length, X509Certificate[].class));
	}

	/**
	 * A certificate passes if it equals a trusted one with the same subject, or if a trusted
	 * certificate named as its issuer verifies its signature. A failed verify just moves on to the
	 * next candidate, and an empty trustedChain gives false.
	 */
	public static boolean isTrustedBy(X509Certificate certificate, X509Certificate... trustedChain) {
		for (X509Certificate trusted : trustedChain) {
			if (certificate.getSubjectDN().equals(trusted.getSubjectDN()) && certificate.equals(trusted)) {
				return true;
			}

		}

		for (X509Certificate trusted : trustedChain) {
			if (certificate.getIssuerDN().equals(trusted.getSubjectDN())) {
				try {
					certificate.verify(trusted.getPublicKey());
					return true;
				} catch (Exception e) {
					// Do nothing.
				}
			}
		}

		return false;
	}

	/**
	 * Drops every certificate whose issuer is the certificate following it,
	 * keeping the last certificate of each chain.
	 *
	 * @param certificates Certificates to reduce.
	 * @return Remaining certificates.
	 */
	public static X509Certificate[] orderChain(X509Certificate ... certificates) {
		// Example: [leaf, intermediate, root], where each certificate is issued by the next,
		// reduces to [root]. Two unrelated certificates are both kept.
		if (certificates.length == 0) {
			return new X509Certificate[0];
		} else {
			final List<X509Certificate> chain = new ArrayList<X509Certificate>(3);

			for (int i = 0; i < certificates.length - 1; i++) {
				final X509Certificate certificate = certificates[i];
				final X509Certificate parentCertificate = certificates[i + 1];
				if (!certificate.getIssuerDN().equals(parentCertificate.getSubjectDN())) {
					chain.add(certificate);
				}
			}

			chain.add(certificates[certificates.length - 1]);

			return chain.toArray(new X509Certificate[chain.size()]);
		}
	}
}

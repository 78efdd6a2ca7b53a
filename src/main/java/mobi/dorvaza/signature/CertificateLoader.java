package mobi.dorvaza.signature;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.util.Base64;
import android.util.Base64InputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Class for loading certificates from either package info or assets.
 *
 */
public final class CertificateLoader {
	/**
	 * Loads app certificates.
	 *
	 * @param context Host application context.
	 * @return Certificates list.
	 * @throws android.content.pm.PackageManager.NameNotFoundException
	 *          if package info could not be loaded.
	 * @throws java.security.cert.CertificateException            if certificates could not be loaded.
	 */
	public static X509Certificate[] loadAppCertificates(Context context) throws PackageManager.NameNotFoundException, CertificateException {
		// Bundled asset certificates win. Package signatures are used only when the assets yield
		// none, either through an IO failure (null) or an empty folder.
		final X509Certificate[] x509Certificates = fromAssets(context.getAssets());
		if (x509Certificates != null && x509Certificates.length > 0) {
			return x509Certificates;
		}

		// GET_SIGNATURES is needed, or info.signatures is not filled.
		PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
		return fromPackageInfo(info);
	}

	/**
	 * Loads certificates from {@link android.content.pm.PackageInfo}.
	 *
	 * @param info {@link android.content.pm.PackageInfo} instance.
	 * @return Certificates list.
	 * @throws java.security.cert.CertificateException if certificates could not be loaded.
	 */
	public static X509Certificate[] fromPackageInfo(PackageInfo info) throws CertificateException {
		return fromSignatures(info.signatures);
	}

	/**
	 * Loads certificates from a list of {@link android.content.pm.Signature}.
	 *
	 * @param signatures Instances of {@link android.content.pm.Signature}.
	 * @return Certificates list.
	 * @throws java.security.cert.CertificateException if certificates could not be loaded.
	 */
	private static X509Certificate[] fromSignatures(Signature[] signatures) throws CertificateException {
		final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
		final int signaturesLength = signatures.length;
		final X509Certificate[] x509Certificates = new X509Certificate[signaturesLength];

		for (int i = 0; i < signaturesLength; i++) {
			// A Signature's bytes are the encoded signing certificate, so they parse directly as
			// X.509.
			final byte[] signatureBytes = signatures[i].toByteArray();
			x509Certificates[i] = parseCertificate(certificateFactory, new ByteArrayInputStream(signatureBytes));
		}

		return x509Certificates;
	}

	/**
	 * Loads certificates from an asset folder.
	 *
	 * @param assetManager Asset manager.
	 * @return Certificates list.
	 * @throws java.security.cert.CertificateException if certificates could not be loaded.
	 */
	public static X509Certificate[] fromAssets(AssetManager assetManager) throws CertificateException {
		final X509Certificate[] x509Certificates;

		try {
			final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			// list returns bare file names, so each one is opened with the folder prefix below. A
			// missing or empty folder gives a zero-length result, which the caller treats as no
			// certificates.
			final String[] fileNames = assetManager.list("certificates");
			final int filesLength = fileNames.length;
			x509Certificates = new X509Certificate[filesLength];
			for (int i = 0; i < filesLength; i++) {
				final InputStream inputStream = assetManager.open("certificates/" + fileNames[i]);
				// Asset files hold Base64 text and are decoded while being parsed. A parse failure
				// throws CertificateException out of the method.
				x509Certificates[i] = parseCertificate(certificateFactory, new Base64InputStream(inputStream, Base64.DEFAULT));
			}
			//Load all certificates from asset folder assets/certificates, in Base64 format.
		} catch (IOException e) {
			// One IO failure while listing or opening any file discards every certificate,
			// returning null rather than a partial array.
			return null;
		}

		return x509Certificates;
	}

	private static X509Certificate parseCertificate(CertificateFactory certificateFactory, InputStream inputStream) throws CertificateException {
		return (X509Certificate) certificateFactory.generateCertificate(inputStream);
	}
}

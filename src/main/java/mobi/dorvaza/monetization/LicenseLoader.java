/*
 * Fetches licenses from a license server and posts purchases to it over one shared Apache
 * HttpClient. fetchLicenses downloads a zip into cacheDir and extracts each entry after checking
 * that it stays inside cacheDir. It then loads each extracted jar: loadLicense opens it with
 * verification on, reads license.json through JarVerifier against the given certificates, and
 * parses it with a Gson JsonReader into account, component and terms. purchaseLicense posts the
 * purchase text and turns any status other than 200 into an IOException.
 */
package mobi.dorvaza.monetization;

import android.accounts.Account;
import android.content.ComponentName;
import android.net.Uri;

import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import mobi.dorvaza.signature.JarVerifier;
import mobi.dorvaza.util.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class LicenseLoader {

    /**
     * One client is shared by every fetch and purchase call in the process.
     */
    private static DefaultHttpClient httpClient = new DefaultHttpClient();

    /**
     * Returns one License per zip entry, in archive order. A 304 gives an empty array, which a
     * caller cannot tell apart from an empty archive. Any other status throws an IOException
     * carrying the response body. A load or verification failure that throws propagates, and no
     * partial array is returned.
     */
    public static License[] fetchLicenses(Uri licenseServer, File cacheDir, X509Certificate... trustedCertificates) throws IOException {
        String licenseUrl = licenseServer.toString();
        Logger.log("Licenses fetching %s", licenseUrl);
        HttpGet fetchLicenseRequest = new HttpGet(licenseUrl);
        HttpResponse serverResponse = httpClient.execute(fetchLicenseRequest);
        int responseStatusCode = serverResponse.getStatusLine().getStatusCode();
        HttpEntity responseEntity = serverResponse.getEntity();
        switch (responseStatusCode) {
            case HttpStatus.SC_OK:
                // The mkdirs result is ignored; if the directory is missing, the FileOutputStream
                // below throws instead.
                cacheDir.mkdirs();
                // Fixed name, so each successful fetch overwrites the previous archive.
                File zipLicenses = new File(cacheDir, "licenses.zip");
                FileOutputStream zipOutput = new FileOutputStream(zipLicenses);
                InputStream zipInput = responseEntity.getContent();

                // One 2 KB buffer serves both the download and the extraction.
                byte[] buf = new byte[1024 * 2];
                int count;
                while ((count = zipInput.read(buf)) != -1) {
                    zipOutput.write(buf, 0, count);
                }
                zipOutput.close();

                ZipInputStream zin = new ZipInputStream(new FileInputStream(zipLicenses));
                ZipEntry ze;
                ArrayList<File> licenses = new ArrayList<File>();
                while ((ze = zin.getNextEntry()) != null) {
                    File licenseFile = new File(cacheDir, ze.getName());
                    // Rejects any entry that resolves outside cacheDir and stops the whole fetch
                    // with an IOException.
                    if (!isInsideDir(cacheDir, licenseFile)) {
                        zin.close();
                        throw new IOException(String.format("License archive entry %s is outside of %s", ze.getName(), cacheDir));
                    }
                    // Overwrites an existing file of the same name. No subdirectories are created,
                    // so an entry name containing one needs that directory to exist already.
                    FileOutputStream out = new FileOutputStream(licenseFile);
                    while ((count = zin.read(buf)) != -1) {
                        out.write(buf, 0, count);
                    }
                    out.close();
                    licenses.add(licenseFile);
                }

                // All entries are on disk before any of them is opened and verified.
                License[] result = new License[licenses.size()];
                for (int i = 0; i < result.length; i++) {
                    File licenseFile = licenses.get(i);
                    result[i] = loadLicense(licenseFile, trustedCertificates);
                }
                return result;
            case HttpStatus.SC_NOT_MODIFIED:
                Logger.log("Licenses not modified");
                return new License[0];
            default:
                String responseBody = EntityUtils.toString(responseEntity);
                throw new IOException(String.format("License server returned wrong status code %s. %s", responseStatusCode, responseBody));
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The added trailing
     * separator stops a sibling such as /data/cache2 from counting as inside /data/cache. Example:
     * with dir /data/cache, entry "../x.jar" becomes /data/x.jar, which does not start with
     * "/data/cache/", so the result is false.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Sends purchaseInfo as the raw POST body with StringEntity's default content type and
     * charset. Only status 200 counts as success; any other code, including other 2xx codes,
     * throws with the response body in the message.
     */
    public static void purchaseLicense(Uri licenseServer, String purchaseInfo) throws IOException {
        String licenseUrl = licenseServer.toString();
        Logger.log("License purchasing %s", licenseServer);
        HttpPost purchaseRequest = new HttpPost(licenseUrl);
        purchaseRequest.setEntity(new StringEntity(purchaseInfo));
        HttpResponse purchaseResponse = httpClient.execute(purchaseRequest);
        int responseStatusCode = purchaseResponse.getStatusLine().getStatusCode();
        if (responseStatusCode != HttpStatus.SC_OK) {
            String response;
            response = EntityUtils.toString(purchaseResponse.getEntity());
            throw new IOException(String.format("License server returned status code %s. %s", responseStatusCode, response));
        }
    }

    /**
     * verify=true makes JarFile check signed entries against their signatures as they are read.
     */
    public static License loadLicense(File jar, X509Certificate... trustedCertificates) throws IOException {
        return loadLicenseFromJar(new JarFile(jar, true), trustedCertificates);
    }

    /**
     * Only the license.json entry is read; other entries in the jar are ignored.
     */
    public static License loadLicenseFromJar(JarFile jar, X509Certificate... trustedCertificates) throws IOException {
        return readFromStream(JarVerifier.getVerifiedEntry(jar, "license.json", trustedCertificates));
    }

    /**
     * Every Java platform must support UTF-8, so the AssertionError branch is not expected to run.
     */
    private static License readFromStream(InputStream in) throws IOException {
        try {
            Reader reader = new InputStreamReader(in, "UTF-8");
            return readFromReader(reader);
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    private static License readFromReader(Reader reader) throws IOException {
        JsonReader jsonReader = new JsonReader(reader);
        return readFromJson(jsonReader);
    }

    private static License readFromJson(JsonReader jsonReader) throws IOException {
        return parseLicense(jsonReader);
    }

    /**
     * Reads one JSON object. Keys other than account, component and terms are skipped. A missing
     * key leaves that field null in the License, and a repeated key keeps its last value.
     */
    private static License parseLicense(JsonReader reader) throws IOException {
        Account account = null;
        ComponentName component = null;
        Uri terms = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("account")) {
                account = parseAccount(reader);
            } else if (name.equals("component")) {
                component = parseComponent(reader);
            } else if (name.equals("terms")) {
                terms = Uri.parse(reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return new License(account, component, terms);
    }

    /**
     * Name and type stay null when absent. Android's Account constructor throws
     * IllegalArgumentException for a null or empty name or type, so the object needs both keys.
     */
    private static Account parseAccount(JsonReader reader) throws IOException {
        String name = null;
        String type = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String nm = reader.nextName();
            if (nm.equals("name")) {
                name = reader.nextString();
            } else if (nm.equals("type")) {
                type = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return new Account(name, type);
    }

    /**
     * Package and class stay null when absent. ComponentName throws NullPointerException for a
     * null package or class name, so the object needs both keys.
     */
    private static ComponentName parseComponent(JsonReader reader) throws IOException {
        String packageName = null;
        String className = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("package")) {
                packageName = reader.nextString();
            } else if (name.equals("class")) {
                className = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return new ComponentName(packageName, className);
    }
}

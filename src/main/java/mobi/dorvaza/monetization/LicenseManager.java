/*
 * Gets and caches app licenses for a Google account. Sources are an in-memory list, license files
 * under the app's files directory, and a license server whose base URI comes from a string
 * resource. All public fetch and purchase calls go through a single-thread executor, so they run
 * one at a time in submission order. The blocking variants wait on the returned Future. Licenses
 * are loaded or checked with the app's own signing certificates. Each accepted license replaces
 * any cached one for the same component and triggers a broadcast to the component's package.
 */
package mobi.dorvaza.monetization;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.Cipher;

import mobi.dorvaza.ru.R;
import mobi.dorvaza.signature.CertificateLoader;
import mobi.dorvaza.util.AccountHelper;

public final class LicenseManager {

    /**
     * Process-wide instance, created by the first getInstance call.
     */
    private static LicenseManager instance;

    /**
     * One worker thread serializes server and storage access, so a purchase queued after a fetch
     * waits for that fetch.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Context context;
    /**
     * Used both to check loaded licenses and, through the first certificate's public key, to build
     * the request signature.
     */
    private final X509Certificate[] signingCerts;
    /**
     * Kept sorted after each insert and guarded by synchronizing on itself. There is at most one
     * entry per component.
     */
    private final ArrayList<License> licenses = new ArrayList<License>();
    private final long firstInstallTime;
    private final Uri baseUri;

    private LicenseManager(Context context) {
        // The application context is stored so the singleton does not hold an Activity.
        this.context = context.getApplicationContext();
        try {
            // A failure to read the app's own certificates is treated as impossible and surfaces
            // as an AssertionError.
            signingCerts = CertificateLoader.loadAppCertificates(this.context);
        } catch (CertificateException e) {
            throw new AssertionError(e);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        // All requests go to paths under this base plus "/api", such as ".../api/get" and
        // ".../api/purchase".
        this.baseUri = Uri.parse(context.getString(R.string.licenses_prod) + "/api");

        PackageManager pm = this.context.getPackageManager();
        try {
            // The install time is sent with every license request and is part of the signed
            // content.
            this.firstInstallTime = pm.getPackageInfo(this.context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public License[] getLicensesForAccountName(String accountName, String[] componentNames,
                                               int flags) throws IOException {
        // A null name gives a null account. Any path that reaches buildLicenseUri then fails,
        // because it reads account.name.
        Account account = (accountName != null) ?
                new Account(accountName, "com.google") : null;
        ComponentName[] componentNamesArray = toComponentNames(componentNames);
        return getLicenses(account, componentNamesArray, flags);
    }

    /**
     * Blocks until the background task finishes. An IOException from the task is rethrown
     * unchanged. Any other failure becomes an AssertionError.
     */
    public License[] getLicenses(Account account, ComponentName[] componentNames, int flags) throws IOException {
        try {
            Future<License[]> licensesAsync = getLicensesAsync(account, componentNames, flags);
            return licensesAsync.get();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } catch (ExecutionException e) {
            try {
                throw e.getCause();
            } catch (IOException ex) {
                throw LicenseManager.<RuntimeException>sneakyThrow(ex);
            } catch (Throwable e1) {
                throw new AssertionError(e1);
            }
        }
    }

    License[] fetchLicenses(Account account, ComponentName[] componentNames, int flags) throws IOException {
        // The flag groups nest, so each higher group needs the lower bits too. Bit 0x1 allows a
        // storage fallback, and 0x3 means storage only. 0x11 allows a per-component server fetch
        // after memory and storage miss. 0x31 fetches all components from the server first. For
        // example, flags 0x31 turn force, cached and fromStorage on and storageOnly off.
        boolean fromStorage = (flags & 1) == 1;
        boolean storageOnly = (flags & 3) == 3;
        boolean cached = (flags & 0x11) == 0x11;
        boolean force = (flags & 0x31) == 0x31;

        // The result lines up index by index with componentNames. Components that no source
        // provides stay null.
        License[] result = new License[componentNames.length];

        // try to fetch licenses from server
        if (force) {
            License[] fetchedLicenses = fetchLicensesFromServer(account, componentNames);
            // The lengths always match, because fetchLicensesFromServer sizes its result from
            // componentNames.
            assert fetchedLicenses.length == componentNames.length;
            System.arraycopy(fetchedLicenses, 0, result, 0, componentNames.length);
        }

        // fill remaining licenses
        for (int i = 0; i < componentNames.length; i++) {
            if (result[i] != null) {
                // already fetched from server
                continue;
            }

            ComponentName componentName = componentNames[i];
            // Storage-only mode skips the memory cache and the server entirely.
            if (storageOnly) {
                result[i] = loadLicenseFromStorage(componentName);
            } else {
                result[i] = getLicenseForComponent(componentName);
                // The memory cache is tried first. Storage and then a single-component server
                // fetch are tried only on a miss and only when their flag bits allow it.
                if (result[i] == null) {
                    if (fromStorage) {
                        result[i] = loadLicenseFromStorage(componentName);
                        if (result[i] != null) {
                            continue;
                        }
                    }
                    if (cached) {
                        result[i] = fetchLicense(account, componentName);
                    }
                }
            }
        }
        return result;
    }

    public Future<License[]> getLicensesAsyncForAccountName(String accountName,
                                                            String[] componentNames, int flags) {
        Account account = (accountName != null) ?
                new Account(accountName, "com.google") : null;
        ComponentName[] componentNamesArray = toComponentNames(componentNames);
        return getLicensesAsync(account, componentNamesArray, flags);
    }

    public Future<License[]> getLicensesAsync(Account account, ComponentName[] componentNames,
                                              int flags) {
        LicenseFetchTask task = new LicenseFetchTask(this, account, componentNames, flags);
        // Tasks queue behind any running fetch or purchase on the single worker thread.
        return executor.submit(task);
    }

    /**
     * The class name is resolved against this app's own package.
     */
    public License getLicenseForPackage(String className) {
        return getLicenseForComponent(new ComponentName(context, className));
    }

    public License getLicenseForComponent(ComponentName componentName) {
        synchronized (licenses) {
            for (License license : licenses) {
                // A linear scan under the list lock returns the first license whose component
                // matches, or null.
                if (license.component.equals(componentName)) {
                    return license;
                }
            }
        }
        return null;
    }

    private void cacheLicense(License license) {
        // Licenses are rejected unless they are for this package, a "com.google" account and the
        // account name currently returned by AccountHelper. The rejection is an
        // IllegalArgumentException that reaches the fetch caller.
        String packageName = license.component.getPackageName();
        if (!packageName.equals(context.getPackageName())) {
            throw new IllegalArgumentException("Wrong license package " + packageName);
        }
        String accountType = license.account.type;
        if (!accountType.equals("com.google")) {
            throw new IllegalArgumentException("Wrong license account type " + accountType);
        }
        Account licenseAccount = license.account;
        Account account = AccountHelper.getAccount(context, accountType);
        String accountName = licenseAccount.name;
        if (!accountName.equals(account.name)) {
            throw new IllegalArgumentException("Wrong license account name " + accountName);
        }
        synchronized (licenses) {
            ComponentName cn = license.component;
            int size = licenses.size();
            for (int i = 0; i < size; i++) {
                // An existing entry for the component is replaced in place, which keeps one
                // license per component. The broadcast is sent before the list changes, while the
                // lock is still held.
                if (licenses.get(i).component.equals(cn)) {
                    sendLicenseAvailableBroadcast(cn);
                    licenses.set(i, license);
                    return;
                }
            }
            sendLicenseAvailableBroadcast(cn);
            licenses.add(license);
            // Re-sorting after each append needs License to be Comparable, and keeps the list in
            // its natural order.
            Collections.sort(licenses);
        }
    }

    private void sendLicenseAvailableBroadcast(ComponentName cn) {
        sendBroadcast("mobi.dorvaza.monetization.intent.action.LICENSE_AVAILABLE", cn);
    }

    private void sendBroadcast(String action, ComponentName cn) {
        Intent intent = new Intent(action);
        // The package is set so only the license's own package receives the broadcast.
        intent.setPackage(cn.getPackageName());
        intent.putExtra("mobi.dorvaza.monetization.intent.extra.COMPONENT_NAME", cn);
        context.sendBroadcast(intent);
    }

    /**
     * Builds the ".../get" request URI. Components that already have a file under getLicenseDir go
     * into "wcn" and the rest into "cn", each joined with '|'. "sig" proves the request came from
     * the app's signing key. It is the SHA-1 of "accountName:allComponents:firstInstallTime",
     * encrypted with the first certificate's RSA public key and hex-encoded. For example, account
     * "a@b" with components "p/p.A" and "p/p.B" at install time 1000 gives the signed text
     * "a@b:p/p.A|p/p.B:1000".
     */
    private Uri buildLicenseUri(Account account, ComponentName... componentNames) {
        final StringBuilder cn = new StringBuilder();
        final StringBuilder wcn = new StringBuilder();
        final StringBuilder all = new StringBuilder();

        final File licenseDir = getLicenseDir();

        if (componentNames != null) {
            for (ComponentName componentName : componentNames) {
                String className = componentName.getClassName();

                // Test for license files
                File licenseFile = new File(licenseDir, className);
                // The flattened "package/class" form is what the server receives. The file check
                // uses only the class name.
                String normalizedSourceClassName = componentName.flattenToString();

                if (licenseFile.exists()) {
                    appendSeparated(wcn, '|', normalizedSourceClassName);
                } else {
                    appendSeparated(cn, '|', normalizedSourceClassName);
                }
                appendSeparated(all, '|', normalizedSourceClassName);
            }
        }

        String normalizedAccountName = account.name;

        final String componentNamesStr = cn.toString();
        final String wantComponentNamesStr = wcn.toString();
        final String allComponentsStr = all.toString();

        long pkgFirstInstallTime = this.firstInstallTime;

        String token = normalizedAccountName;
        String signatureContentStr = String.format("%s:%s:%s", normalizedAccountName, allComponentsStr, pkgFirstInstallTime);

        // If hashing or encryption fails, the request is still sent, with an empty "sig".
        String signature = "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digested = md.digest(signatureContentStr.getBytes());

            PublicKey key = this.signingCerts[0].getPublicKey();
            Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

            rsaCipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encryptedSignature = rsaCipher.doFinal(digested);
            signature = toHex(encryptedSignature);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return baseUri.buildUpon().appendEncodedPath("get")
                .appendQueryParameter("token", token)
                .appendQueryParameter("cn", componentNamesStr)
                .appendQueryParameter("wcn", wantComponentNamesStr)
                .appendQueryParameter("fit", "" + pkgFirstInstallTime)
                .appendQueryParameter("sig", signature)
                .build();
    }

    /**
     * Each byte becomes two lowercase hex digits. For example, 0x0A becomes "0a" and -1 becomes
     * "ff", so the output is twice the input length.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();

        for (byte b : bytes) {
            // Masking stops negative bytes from sign-extending to "ffffff..".
            int i = b & 0xFF;
            if (i < 0x10) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(i));
        }
        return sb.toString();
    }

    private File getLicenseDir() {
        // This is the same directory that getLicenseDirs yields from its single default directory.
        // The file checked in buildLicenseUri is therefore the file loadLicenseFromStorage reads.
        return new File(context.getFilesDir(), "licences");
    }

    private File[] getLicenseDirs() {
        File[] files = getDefaultLicenseDirs();
        File[] licDirs = new File[files.length];
        for (int i = 0; i < files.length; i++) {
            licDirs[i] = new File(files[i], "licences");
        }
        return licDirs;
    }

    /**
     * Each license file is named by the component's class name only, one path per license
     * directory.
     */
    private File[] getLicenseDirsForComponent(ComponentName componentName) {
        File[] files = getLicenseDirs();
        File[] licenseFiles = new File[files.length];
        for (int i = 0; i < files.length; i++) {
            licenseFiles[i] = new File(files[i], componentName.getClassName());
        }
        return licenseFiles;
    }

    private File[] getDefaultLicenseDirs() {
        return new File[]{context.getFilesDir()};
    }

    private License fetchLicense(Account account, ComponentName componentName) throws IOException {
        // Index 0 is null if the server returns no license for this component.
        return fetchLicensesFromServer(account, new ComponentName[]{componentName})[0];
    }

    private License[] fetchLicensesFromServer(Account account, ComponentName[] componentNames) throws IOException {
        License[] result = new License[componentNames.length];
        File licenseDir = getLicenseDir();
        Uri uri = buildLicenseUri(account, componentNames);
        // Returned licenses are matched back to request positions by component. Server licenses
        // for unrequested components are still cached but not returned, and a license that fails
        // cacheLicense aborts the whole fetch.
        License[] licenses = LicenseLoader.fetchLicenses(uri, licenseDir, signingCerts);
        for (License license : licenses) {
            cacheLicense(license);
            ComponentName fetchedCn = license.component;
            for (int i = 0; i < componentNames.length; i++) {
                if (componentNames[i].equals(fetchedCn)) {
                    result[i] = license;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Blocks like getLicenses. Queued fetches finish first because the executor is shared.
     */
    public void purchase(String accountName, String orderId, String signature) throws IOException {
        try {
            Future<Void> future = purchaseAsync(accountName, orderId, signature);
            future.get();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } catch (ExecutionException e) {
            try {
                throw e.getCause();
            } catch (IOException ex) {
                throw LicenseManager.<RuntimeException>sneakyThrow(ex);
            } catch (Throwable e1) {
                throw new AssertionError(e1);
            }
        }
    }

    void sendPurchase(String accountName, String orderId, String signature) throws IOException {
        // The account name is sent as "token". The order id goes to LicenseLoader instead of into
        // the query.
        Uri.Builder builder = baseUri.buildUpon().appendEncodedPath("purchase");
        builder.appendQueryParameter("token", accountName);
        // A null or empty signature leaves out the "sig" parameter.
        if ((signature != null) && (!signature.isEmpty())) {
            builder.appendQueryParameter("sig", signature);
        }
        Uri uri = builder.build();
        LicenseLoader.purchaseLicense(uri, orderId);
    }

    public Future<Void> purchaseAsync(String accountName, String orderId, String signature) {
        PurchaseTask task = new PurchaseTask(this, accountName, orderId, signature);
        return executor.submit(task);
    }

    private License loadLicenseFromStorage(ComponentName componentName) throws IOException {
        File[] files = getLicenseDirsForComponent(componentName);
        return loadLicenseFromFiles(files);
    }

    private License loadLicenseFromFiles(File[] files) throws IOException {
        // The first existing file in directory order wins. A file that fails to load throws rather
        // than falling through to the next directory.
        for (File file : files) {
            if (file.exists()) {
                return loadLicenseFromFile(file);
            }
        }
        return null;
    }

    private License loadLicenseFromFile(File file) throws IOException {
        License license = LicenseLoader.loadLicense(file, signingCerts);
        // A license read from disk passes the same account and package checks as one from the
        // server, and updates the memory cache.
        cacheLicense(license);
        return license;
    }

    private ComponentName[] toComponentNames(String[] componentNames) {
        String packageName = context.getPackageName();
        ComponentName[] componentNamesArray = new ComponentName[componentNames.length];
        for (int i = 0; i < componentNamesArray.length; i++) {
            // Every class name is bound to this app's package, so componentNames[i] maps to result
            // index i.
            componentNamesArray[i] = new ComponentName(packageName, componentNames[i]);
        }
        return componentNamesArray;
    }

    private static void appendSeparated(StringBuilder sb, char sep, String s) {
        if (sb.length() > 0) {
            sb.append(sep);
        }
        sb.append(s);
    }

    public static synchronized LicenseManager getInstance(Context context) {
        if (instance == null) {
            instance = new LicenseManager(context);
        } else {
            // After creation, a context from another package is rejected instead of silently
            // reusing this app's manager.
            if (!instance.context.getPackageName().equals(context.getPackageName())) {
                throw new IllegalArgumentException("Unexpected package name " + context.getPackageName());
            }
        }
        return instance;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked because of erasure, so the original exception is thrown as is. The
        // return type only lets callers write "throw".
        throw (T) thrown;
    }
}

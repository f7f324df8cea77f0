/*
 * Checks a server for a newer build of the running app, offers it in a dialog, downloads and
 * checks the package, then hands it to the Android package installer. The host activity drives it
 * through resume, pause, focus, close and result. Network and file work run on one worker thread,
 * and each outcome is posted back to the main-thread handler. Work is tied to the store's server
 * and generation when it starts, and results are dropped if either has changed. A downloaded
 * release is recorded in preferences, so installation can continue after the user returns from the
 * install-permission settings screen.
 */
package id.co.solvinia.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class AppUpdater {
    /**
     * Fifteen minutes; an automatic check is skipped if the last successful check for the same
     * server was within this window.
     */
    private static final long CHECK_INTERVAL = 15L * 60L * 1000L;
    /**
     * Twenty-four hours; an offer dismissed with "Nanti" or cancelled stays hidden from automatic
     * checks for this long.
     */
    private static final long SNOOZE = 24L * 60L * 60L * 1000L;
    /**
     * Request codes passed to startActivityForResult and matched again in result.
     */
    private static final int PERMISSION = 964;
    private static final int INSTALL = 965;
    /**
     * Static, so it is shared by every AppUpdater in the process and only one download runs at a
     * time. It is set by compareAndSet in download and cleared in that task's finally block.
     */
    private static final AtomicBoolean TRANSFERRING = new AtomicBoolean();
    private final Activity activity;
    private final ApiClient api;
    private final SessionStore store;
    private final BooleanSupplier allowed;
    private final SharedPreferences prefs;
    /**
     * Dialogs, toasts and most fields are touched only on the main thread through this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so checks, downloads and the pre-install verification run one after
     * another.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private ProgressDialog progress;
    private AlertDialog dialog;
    /**
     * Volatile because the cancel button and close write it on the main thread while the worker
     * reads it.
     */
    private volatile HttpURLConnection connection;
    private volatile boolean cancelled;
    private boolean installOnResume;
    private boolean resumed;
    private boolean autoEnabled;
    private boolean checking;
    private boolean closed;
    /**
     * Holds a failure message until showFailure can display it while the activity is visible.
     */
    private String pendingFailure;
    /**
     * Snapshot of the store's server and generation taken when a download or install starts;
     * same() compares against it.
     */
    private String operationServer;
    private String operationGeneration;

    AppUpdater(Activity activity, ApiClient api, BooleanSupplier allowed) {
        this.activity = activity;
        this.api = api;
        store = api.store;
        this.allowed = allowed;
        // This preferences file holds the per-server check times, the snooze deadlines, the
        // pending release JSON with its server and generation, and the waitingPermission flag.
        prefs = activity.getSharedPreferences("solvinia_app_updates", Activity.MODE_PRIVATE);
    }

    /**
     * Called when the host activity resumes. Work waiting from earlier runs first, in this order:
     * a pending failure dialog, then a pending install, else an automatic check after five
     * seconds.
     */
    void resume(boolean automaticAllowed) {
        resumed = true;
        autoEnabled = automaticAllowed;
        handler.removeCallbacks(auto);
        // The flag is set before the install-permission settings screen opens, so coming back from
        // it turns into an install attempt.
        if (prefs.getBoolean("waitingPermission", false)) {
            prefs.edit().putBoolean("waitingPermission", false).apply();
            installOnResume = true;
        }
        if (pendingFailure != null) {
            handler.postDelayed(this::showFailure, 400);
        } else if (installOnResume) {
            handler.postDelayed(this::resumeInstall, 400);
        } else if (automaticAllowed) {
            handler.postDelayed(auto, 5000);
        }
    }

    /**
     * Stops any scheduled automatic check; resumed=false also makes visible() false.
     */
    void pause() {
        resumed = false;
        handler.removeCallbacks(auto);
    }

    /**
     * Window focus is part of visible(), so deferred failures, installs and automatic checks are
     * retried when focus returns.
     */
    void focus() {
        if (pendingFailure != null) {
            handler.postDelayed(this::showFailure, 300);
        } else if (installOnResume) {
            handler.postDelayed(this::resumeInstall, 300);
        } else if (resumed && autoEnabled) {
            handler.removeCallbacks(auto);
            handler.postDelayed(auto, 5000);
        }
    }

    /**
     * Setting cancelled and disconnecting aborts a download blocked in a read. shutdownNow
     * interrupts the worker, which the download loop also checks.
     */
    void close() {
        closed = true;
        cancelled = true;
        handler.removeCallbacksAndMessages(null);
        HttpURLConnection local = connection;
        if (local != null) local.disconnect();
        worker.shutdownNow();
        if (progress != null) progress.dismiss();
        if (dialog != null) dialog.dismiss();
    }

    /**
     * An automatic check, so the check interval and the snooze rules apply.
     */
    private final Runnable auto = () -> check(false);

    /**
     * True only when the updater is open, resumed and focused, the activity is not finishing or
     * destroyed, and the supplied condition allows it.
     */
    private boolean visible() {
        return !closed && resumed && !activity.isFinishing() && !activity.isDestroyed()
                && activity.hasWindowFocus() && allowed.getAsBoolean();
    }

    /**
     * False until download or resumeInstall sets operationServer, and false once the store's
     * server or generation differs from the snapshot.
     */
    private boolean same() {
        return !closed
                && operationServer != null && operationServer.equals(store.server())
                && operationGeneration.equals(store.generation());
    }

    /**
     * Uses the long version code from API 28 (P) onward and the int versionCode before that.
     */
    private long installed() throws Exception {
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    private void message(String text) {
        if (!closed) Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    /**
     * If the activity is not visible, the message stays pending and resume or focus retries
     * showFailure.
     */
    private void failure(String text) {
        pendingFailure = text;
        handler.postDelayed(this::showFailure, 300);
    }

    private void showFailure() {
        // While another dialog is showing, the text stays pending instead of being dropped.
        if (pendingFailure == null || !visible() || dialog != null && dialog.isShowing()) return;
        String text = pendingFailure;
        pendingFailure = null;
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Pembaruan belum berhasil")
                .setMessage(text)
                .setNegativeButton("Tutup", null)
                .setPositiveButton("Periksa lagi", (DialogInterface d, int whichButton) ->
                        handler.postDelayed(() -> check(true), 300))
                .create();
        // Clearing the field on dismiss lets check and showFailure open a new dialog later.
        dialog.setOnDismissListener((DialogInterface d) -> dialog = null);
        dialog.show();
    }

    /**
     * Manual checks skip the interval and snooze, and report progress and failures. Automatic
     * checks stay silent unless they find an update to offer.
     */
    void check(boolean manual) {
        // Returns if a check is already running, any download is transferring, or a dialog is
        // open.
        if (closed || checking || TRANSFERRING.get() || dialog != null && dialog.isShowing()) return;
        if (!visible()) {
            if (manual) message("Buka kunci Solvinia Hub terlebih dahulu.");
            return;
        }
        String server = store.server();
        String generation = store.generation();
        String checkKey = "checked:" + server;
        // Example: a last check ten minutes ago gives 600000 ms, which is under 900000, so an
        // automatic check returns. A negative value, from a clock set back, lets the check
        // proceed.
        long elapsed = System.currentTimeMillis() - prefs.getLong(checkKey, 0);
        if (!manual && elapsed >= 0 && elapsed < CHECK_INTERVAL) return;
        checking = true;
        if (manual) message("Memeriksa pembaruan…");
        worker.submit(() -> {
            try {
                // Parses the server's latest-version response into an UpdateRelease. Parse or
                // network errors land in the catch below.
                UpdateRelease latest = new UpdateRelease(api.latestVersion());
                long current = installed();
                handler.post(() -> {
                    checking = false;
                    // checking is cleared first so a later check can run, even if this result is
                    // discarded because the server or generation changed or the activity is no
                    // longer visible.
                    if (closed || !server.equals(store.server()) || !generation.equals(store.generation())
                            || !visible()) return;
                    // The timestamp is stored only after a successful response, so a failed check
                    // does not delay the next automatic one.
                    prefs.edit().putLong(checkKey, System.currentTimeMillis()).apply();
                    if (latest.code <= current) {
                        if (manual) message("Anda memakai versi terbaru.");
                        return;
                    }
                    // The key includes the version code. Example: snoozing code 41 does not hide a
                    // later offer of code 42.
                    String snooze = "snooze:" + server + ":" + latest.code;
                    if (manual || prefs.getLong(snooze, 0) <= System.currentTimeMillis()) offer(latest, snooze);
                });
            } catch (Exception error) {
                handler.post(() -> {
                    checking = false;
                    // Failures of automatic checks are dropped without a message.
                    if (!manual || closed || !server.equals(store.server())
                            || !generation.equals(store.generation())) return;
                    failure(error.getMessage() == null
                            ? "Pembaruan belum dapat diperiksa. Coba lagi nanti."
                            : error.getMessage());
                });
            }
            return null;
        });
    }

    private void offer(UpdateRelease release, String snoozeKey) {
        String notes = release.notes.isEmpty()
                ? "Pembaruan fitur dan perbaikan aplikasi."
                : release.notes;
        // Example: 25165824 bytes / 1048576 = 24.0, shown as "24,0 MB" because the Indonesian
        // locale uses a decimal comma.
        String size = String.format(Locale.forLanguageTag("id-ID"), "%.1f MB",
                release.bytes / 1048576d);
        String body = "Solvinia Hub " + release.version + " tersedia.\n\n"
                + notes + "\n\nUnduhan " + size + ". Data aplikasi tetap tersimpan.";
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Pembaruan tersedia")
                .setMessage(body)
                .setNegativeButton("Nanti", (DialogInterface item, int whichButton) ->
                        prefs.edit().putLong(snoozeKey, System.currentTimeMillis() + SNOOZE).apply())
                .setPositiveButton("Perbarui", (DialogInterface item, int whichButton) -> download(release))
                .create();
        // Back or tapping outside snoozes the offer just like "Nanti".
        dialog.setOnCancelListener((DialogInterface item) ->
                prefs.edit().putLong(snoozeKey, System.currentTimeMillis() + SNOOZE).apply());
        dialog.setOnDismissListener((DialogInterface item) -> dialog = null);
        dialog.show();
    }

    /**
     * Updates are kept in an app-updates folder inside the app's private files directory, created
     * on first use.
     */
    private File directory() throws Exception {
        File root = new File(activity.getFilesDir(), "app-updates");
        if (!root.isDirectory() && !root.mkdirs()) throw new Exception("Penyimpanan pembaruan belum tersedia.");
        return root;
    }

    /**
     * Example: code 42 with a hash starting "abcdef012345" gives release-42-abcdef012345.apk. The
     * sha256 string needs at least 12 characters, or substring throws.
     */
    private File target(UpdateRelease release) throws Exception {
        return new File(directory(), "release-" + release.code + "-"
                + release.sha256.substring(0, 12) + ".apk");
    }

    private void download(UpdateRelease release) {
        // Only one transfer may run in the process; a second request gets a toast instead.
        if (!TRANSFERRING.compareAndSet(false, true)) {
            message("Pembaruan sedang diunduh.");
            return;
        }
        cancelled = false;
        // The snapshot is taken before the task starts, so a server or account switch during the
        // download makes same() fail and stops it.
        operationServer = store.server();
        operationGeneration = store.generation();
        progress = new ProgressDialog(activity);
        progress.setTitle("Mengunduh pembaruan");
        progress.setMessage("Solvinia Hub " + release.version);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        progress.setCancelable(false);
        // Disconnecting makes the worker's blocking read fail at once instead of waiting for the
        // next chunk.
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, "Batal", (
                DialogInterface item, int whichButton) -> {
            cancelled = true;
            HttpURLConnection active = connection;
            if (active != null) active.disconnect();
        });
        progress.show();
        worker.submit(() -> {
            File destination = null;
            File part = null;
            try {
                destination = target(release);
                // A file already at the target path is reused if it passes verify; otherwise it is
                // deleted and downloaded again.
                if (destination.isFile()) {
                    try {
                        verify(destination, release);
                    } catch (Exception checked) {
                        if (!destination.delete()) throw new Exception("Berkas pembaruan lama belum dapat diganti.");
                    }
                }
                if (!destination.isFile()) {
                    // The download is written to a separate .part.apk file, so the target name
                    // appears only after a verified rename.
                    part = new File(directory(), destination.getName() + ".part.apk");
                    try {
                        URL url = new URL(ServerPolicy.normalize(operationServer)
                                + "/download/solvinia-chat.apk?v=" + release.code
                                + "&sha256=" + release.sha256);
                        connection = (HttpURLConnection) url.openConnection();
                        // Redirects are not followed, so any 3xx reply fails the status check
                        // below.
                        connection.setInstanceFollowRedirects(false);
                        connection.setUseCaches(false);
                        connection.setConnectTimeout(15000);
                        connection.setReadTimeout(20000);
                        connection.setRequestProperty("Accept", "application/vnd.android.package-archive");
                        // Overall limit of two minutes, measured with elapsedRealtime so
                        // wall-clock changes do not affect it.
                        long deadline = SystemClock.elapsedRealtime() + 120000L;
                        try {
                            int status = connection.getResponseCode();
                            if (status != HttpURLConnection.HTTP_OK) {
                                // A 409 reply gets its own message asking for a new check.
                                throw new Exception(status == 409
                                        ? "Versi pembaruan sudah berubah. Periksa pembaruan lagi."
                                        : "Pembaruan belum dapat diunduh. Periksa koneksi lalu coba lagi.");
                            }
                            long length = connection.getContentLengthLong();
                            // A missing length (-1) skips this check; a reported length must equal
                            // the release's byte count.
                            if (length > 0 && length != release.bytes) {
                                throw new Exception("Ukuran pembaruan tidak cocok. Periksa pembaruan lagi.");
                            }
                            long received = 0;
                            int lastProgress = -1;
                            try (InputStream input = connection.getInputStream();
                                 FileOutputStream output = new FileOutputStream(part)) {
                                byte[] buffer = new byte[32768];
                                for (int read; (read = input.read(buffer)) != -1; ) {
                                    // Cancel, close, thread interrupt and a server or generation
                                    // change are checked once per 32 KB chunk.
                                    if (cancelled || Thread.currentThread().isInterrupted() || !same())
                                        throw new Exception("Pengunduhan dibatalkan.");
                                    if (SystemClock.elapsedRealtime() > deadline)
                                        throw new Exception("Unduhan terlalu lama. Periksa koneksi lalu coba lagi.");
                                    received += read;
                                    // Stops as soon as the data exceeds the declared size or
                                    // 67108864 bytes (64 MiB), whichever comes first.
                                    if (received > release.bytes
                                            || received > 67108864L)
                                        throw new Exception("Ukuran pembaruan tidak valid.");
                                    output.write(buffer, 0, read);
                                    // Example: 16 MiB received of 32 MiB gives 50. A post happens
                                    // only when the percent changes, so the UI gets at most 101
                                    // updates.
                                    int percent = (int) (received * 100L / release.bytes);
                                    if (percent != lastProgress) {
                                        lastProgress = percent;
                                        handler.post(() -> {
                                            if (!closed && progress != null) progress.setProgress(percent);
                                        });
                                    }
                                }
                                // A stream that ends early is rejected even if no error was
                                // raised.
                                if (received != release.bytes)
                                    throw new Exception("Unduhan belum lengkap. Coba lagi.");
                                // Flushes to disk before the file is hashed and renamed.
                                output.getFD().sync();
                            }
                        } finally {
                            // Always disconnects and clears the field, so a later cancel or close
                            // does not act on a finished connection.
                            connection.disconnect();
                            connection = null;
                        }
                        verify(part, release);
                        if (cancelled || !same())
                            throw new Exception("Pengunduhan dibatalkan.");
                        if (!part.renameTo(destination))
                            throw new Exception("Pembaruan belum dapat disimpan.");
                        // Clearing part keeps the finally block from deleting the renamed file.
                        part = null;
                    } finally {
                        if (part != null) part.delete();
                    }
                }
                if (cancelled || !same()) throw new Exception("Pengunduhan dibatalkan.");
                // Records the release with its server and generation so resumeInstall can rebuild
                // it later and reject it after a server or account change.
                prefs.edit()
                        .putString("pending", release.json().toString())
                        .putString("server", operationServer)
                        .putString("generation", operationGeneration)
                        .apply();
                // Deletes other release files and leftover .part.apk files whose names match the
                // naming pattern and that sit directly in the update folder. The current target is
                // kept.
                File[] files = directory().listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.equals(destination)) continue;
                        if (file.isFile()
                                && file.getName().matches(
                                        "release-[1-9][0-9]*-[a-f0-9]{12}\\.apk(?:\\.part\\.apk)?")
                                && file.getCanonicalFile().getParentFile()
                                .equals(directory().getCanonicalFile())) {
                            file.delete();
                        }
                    }
                }
                // On success the progress dialog closes, and the install starts now if visible;
                // otherwise it waits for resume or focus.
                handler.post(() -> {
                    if (progress != null) {
                        progress.dismiss();
                        progress = null;
                    }
                    if (!same()) return;
                    installOnResume = true;
                    if (visible()) resumeInstall();
                });
            } catch (Exception error) {
                handler.post(() -> {
                    if (progress != null) {
                        progress.dismiss();
                        progress = null;
                    }
                    if (closed || !same()) return;
                    // A cancelled download gets a short toast; other errors go to the retry
                    // dialog.
                    if (cancelled) message("Pengunduhan dibatalkan.");
                    else failure(error.getMessage() == null
                            ? "Pembaruan belum dapat diunduh. Coba lagi."
                            : error.getMessage());
                });
            } finally {
                // Runs on every path, so a failed or cancelled download never blocks later ones.
                TRANSFERRING.set(false);
            }
            return null;
        });
    }

    /**
     * Rejects the file unless its size and SHA-256 match the release and it is a package with this
     * app's name and the release's version code and name. That code must be above the installed
     * one, and its signer set must equal the installed app's.
     */
    private void verify(File file, UpdateRelease release) throws Exception {
        if (file.length() != release.bytes)
            throw new Exception("Unduhan belum lengkap. Coba lagi.");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768];
            for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        }
        if (!hex(digest.digest()).equals(release.sha256))
            throw new Exception("Berkas pembaruan tidak cocok. Unduh kembali.");
        PackageManager manager = activity.getPackageManager();
        // Newer platforms report signers through signingInfo; older ones use the signatures field.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo archive = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo current = manager.getPackageInfo(activity.getPackageName(), flags);
        if (archive == null || !activity.getPackageName().equals(archive.packageName)
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? archive.getLongVersionCode() : archive.versionCode) != release.code
                || release.code <= installed()
                || !release.version.equals(archive.versionName))
            throw new Exception("Berkas ini bukan pembaruan Solvinia Hub yang sesuai.");
        Signature[] archiveSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? archive.signingInfo == null ? null : archive.signingInfo.getApkContentsSigners()
                : archive.signatures;
        Signature[] installedSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? current.signingInfo == null ? null : current.signingInfo.getApkContentsSigners()
                : current.signatures;
        // Compared as sets, so signer order does not matter; an empty or missing archive signer
        // list is rejected.
        if (archiveSigners == null || archiveSigners.length == 0 || installedSigners == null
                || !new HashSet<>(Arrays.asList(archiveSigners)).equals(
                new HashSet<>(Arrays.asList(installedSigners))))
            throw new Exception("Penandatangan pembaruan tidak sesuai. Hubungi administrator.");
    }

    /**
     * Example: the byte -1 becomes 0xff after masking and is written as "ff". Without the mask,
     * sign extension would give "ffffffff".
     */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) {
            out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return out.toString();
    }

    /**
     * Runs only while visible. The flag is cleared first, so repeated posts from resume, focus and
     * result start at most one install.
     */
    private void resumeInstall() {
        if (!installOnResume || !visible()) return;
        installOnResume = false;
        try {
            // A pending release saved under another server or generation is discarded instead of
            // installed.
            if (!store.server().equals(prefs.getString("server", ""))
                    || !store.generation().equals(prefs.getString("generation", ""))) {
                prefs.edit().remove("pending").apply();
                return;
            }
            UpdateRelease release = new UpdateRelease(new JSONObject(prefs.getString("pending", "{}")));
            // A pending release that is no longer newer than the installed version is dropped.
            if (release.code <= installed()) {
                prefs.edit().remove("pending").apply();
                return;
            }
            operationServer = store.server();
            operationGeneration = store.generation();
            // Without permission to request installs, a dialog sends the user to the settings
            // screen. The saved waitingPermission flag makes resume retry the install afterward.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                dialog = new AlertDialog.Builder(activity)
                        .setTitle("Izinkan pembaruan Solvinia Hub")
                        .setMessage("Aktifkan izin pemasangan untuk Solvinia Hub di pengaturan Android. "
                                + "Setelah kembali, pemasang pembaruan akan dibuka.")
                        .setNegativeButton("Nanti", null)
                        .setPositiveButton("Buka pengaturan", (DialogInterface item, int whichButton) -> {
                            try {
                                prefs.edit().putBoolean("waitingPermission", true).apply();
                                activity.startActivityForResult(new Intent(
                                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:" + activity.getPackageName())), PERMISSION);
                            } catch (Exception error) {
                                prefs.edit().putBoolean("waitingPermission", false).apply();
                                message("Pengaturan pemasangan belum dapat dibuka.");
                            }
                        })
                        .create();
                dialog.setOnDismissListener((DialogInterface item) -> dialog = null);
                dialog.show();
                return;
            }
            // The stored file is checked again on the worker before the installer opens.
            worker.submit(() -> {
                try {
                    File apk = target(release);
                    verify(apk, release);
                    handler.post(() -> {
                        if (!same()) return;
                        // If focus was lost during verification, the install is deferred to the
                        // next resume or focus.
                        if (!visible()) {
                            installOnResume = true;
                            return;
                        }
                        try {
                            // The content URI uses the package name plus ".updates" as authority.
                            // The read-grant flag and ClipData let the installer open the file.
                            Uri uri = Uri.parse("content://" + activity.getPackageName()
                                    + ".updates/" + apk.getName());
                            Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                                    .setDataAndType(uri, "application/vnd.android.package-archive")
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    .putExtra(Intent.EXTRA_RETURN_RESULT, true);
                            install.setClipData(ClipData.newRawUri("Pembaruan Solvinia Hub", uri));
                            activity.startActivityForResult(install, INSTALL);
                        } catch (Exception error) {
                            message("Pemasang Android belum dapat dibuka. "
                                    + "Coba lagi melalui Pengaturan > Bantuan & pembaruan.");
                        }
                    });
                } catch (Exception error) {
                    handler.post(() -> {
                        if (!closed) message(error.getMessage());
                    });
                }
                return null;
            });
        } catch (Exception error) {
            message("Pembaruan belum siap. Periksa pembaruan lagi.");
        }
    }

    /**
     * Forwarded from the activity's onActivityResult. A granted permission schedules the install;
     * an install result other than RESULT_OK only shows a toast.
     */
    void result(int request, int result) {
        if (request == PERMISSION) {
            prefs.edit().putBoolean("waitingPermission", false).apply();
            if (activity.getPackageManager().canRequestPackageInstalls()) {
                installOnResume = true;
                handler.postDelayed(this::resumeInstall, 500);
            } else {
                message("Izin belum diaktifkan. Anda dapat mencoba lagi melalui Periksa pembaruan.");
            }
        } else if (request == INSTALL && result != Activity.RESULT_OK) {
            message("Pembaruan belum dipasang. Anda dapat mencoba lagi melalui Periksa pembaruan.");
        }
    }
}

/*
 * Checks for and downloads updates to firmware images and companion apps over FTP, and answers
 * feature questions from card versions, the store flag and installed packages. update starts a
 * TaskUpdate on the thread pool. Its doInBackground builds the local folders, fetches
 * firmwares.xml and parses it, preferring a local xml/firmwares.xml copy when one exists. It then
 * fetches each firmware's pair and impair images through updateFile, and may fetch a newer app or
 * service apk. The parser is kept in optionalParser so onPostExecute can check the voices manifest
 * against the advertised versions before calling afterUpdate. A successful XML fetch stamps
 * LAST_UPDATE_TIME, which check reads.
 */
package fr.zenbefen.blueeo.services.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.common.base.Optional;

import fr.zenbefen.blueeo.data.entity.mapper.ParametreDataMapper;
import fr.zenbefen.blueeo.data.obj.BytesTools;
import fr.zenbefen.blueeo.data.repository.datasource.DbDataSource;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.parametres.AbstractRange;
import fr.zenbefen.blueeo.services.AbstractApplication;
import fr.zenbefen.blueeo.services.R;
import fr.zenbefen.blueeo.services.ftp.BlueEO;
import fr.zenbefen.blueeo.services.ftp.BlueEOService;
import fr.zenbefen.blueeo.services.ftp.Firmware;
import fr.zenbefen.blueeo.services.ftp.FirmwareXMLParser;
import fr.zenbefen.blueeo.services.licence.LicenceManager;
import fr.zenbefen.blueeo.services.process.flash.eoplus.FlashProcess;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.inject.Singleton;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

@Singleton
public class VersionUtils {
    /**
     * Number of days check accepts since the last successful update; multiplied by
     * MAX_DELAY_MILLIS to get the window.
     */
    public static final long MAX_DELAY_DAY = 30;
    /**
     * One day in milliseconds: 3600 * 24 * 1000 = 86,400,000, which fits in an int before being
     * widened to long.
     */
    public static final long MAX_DELAY_MILLIS = 3600 * 24 * 1000;
    public static final String REMOTEFILENAME = "firmwares.xml";
    private static final String TAG = VersionUtils.class.getName();
    private static final String acapelaVersionKey = "version";
    /**
     * LAST_UPDATE_TIME is the default-preferences key shared by check and doInBackground;
     * mInstance is filled lazily by getInstance; manifestPath points at the voices
     * MANIFEST.properties that onPostExecute checks.
     */
    public static final String LAST_UPDATE_TIME = "lastupdatetime";    private static VersionUtils mInstance;    private final String manifestPath =
            Environment.getExternalStorageDirectory().getPath() + "/voices/"
                    + "MANIFEST.properties";

    /**
     * Lock object used only by getInstance, so that two threads racing on a null mInstance create
     * a single instance.
     */
    private static Object syncRoot = new Object();

    /**
     * Reads the "STORE" flag from default preferences; an absent key counts as false.
     */
    public static boolean isStoreVersion() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AbstractApplication.getInstance());
        return settings.getBoolean("STORE", false);
    }

    /**
     * The package is looked up by name; NameNotFoundException is the only signal that it is
     * missing, so the catch turns it into false.
     */
    public static boolean isServiceInstalled() {
        PackageManager pm = AbstractApplication.getInstance().getPackageManager();
        boolean app_installed;
        try {
            PackageInfo info = pm.getPackageInfo("fr.zenbefen.blueeo.bueeoservices", PackageManager.GET_SERVICES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Store builds need only the service package to be installed, and the licence is never
     * consulted. Other builds need the licence's acapela flag. A store build without the service
     * therefore returns false, because the second branch requires !isStoreVersion().
     */
    public static boolean isAcapelaAllowed() {
        if (isStoreVersion() && isServiceInstalled()) {
            return true;
        } else {
            return !isStoreVersion() && LicenceManager.getInstance().getLicence().getAcapela();
        }
    }

    /**
     * On the first call there is no stored time (-1), so the current time is saved and delta is 0,
     * which means a fresh install passes. Otherwise, for example, a last update 31 days ago gives
     * delta = 2,678,400,000 ms. That is above 30 * 86,400,000 = 2,592,000,000, so it returns
     * false.
     */
    public static boolean check(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long last = prefs.getLong(LAST_UPDATE_TIME, -1);
        long now = System.currentTimeMillis();
        if (last == -1) {
            last = System.currentTimeMillis();
            // commit writes synchronously, so the first-use time is on disk before the comparison.
            prefs.edit().putLong(LAST_UPDATE_TIME, last).commit();
        }
        long delta = now - last;
        return delta <= MAX_DELAY_DAY * MAX_DELAY_MILLIS;
    }

    /**
     * Returns the full path of firmwares.xml under the external files dir's "xml" subfolder, or
     * null when the folder or the file is absent. doInBackground uses a non-null result to parse
     * this local copy instead of the downloaded one.
     */
    public static String getTargetFile() {
        File f = AbstractApplication.getInstance().getExternalFilesDir(null);
        f = new File(f, "xml");
        if (!f.exists()) {
            return null;
        }
        String[] files = f.list();
        if (files.length == 0) {
            return null;
        }

        // Only an exact, case-sensitive match on REMOTEFILENAME is accepted; other files in the
        // folder are ignored.
        for (String fname : files) {
            if (fname.equals(REMOTEFILENAME)) {
                return f.toString() + "/" + fname;
            }
        }

        return null;
    }

    public static VersionUtils getInstance() {
        if (mInstance == null) {
            synchronized (syncRoot) {
                if (mInstance == null) {
                    mInstance = new VersionUtils();
                }
            }
        }
        return mInstance;
    }

    /**
     * Byte 0 of the 4-byte form of version is zeroed before the comparisons in cases 1, 2 and 5.
     * Case 8 compares the unmasked version, and any indiceMenu outside 1 to 8 returns false.
     */
    public static boolean isStatistiquesEnabled(byte indiceMenu, int version) {
        byte[] lBytes = BytesTools.toBytes(version);
        lBytes[0] = 0;
        int maskedVersion = BytesTools.toInt32(lBytes);

        switch (indiceMenu) {
            case 1:
                return maskedVersion > 263;
            case 2:
                return maskedVersion > 258;
            case 3:
                return true;
            case 4:
                return true;
            case 5:
                return maskedVersion > 5;
            case 6:
                return true;
            case 7:
                return true;
            case 8:
                return version > 0x2000005;
        }
        return false;
    }

    /**
     * The check on the application class name makes every card eligible in that application.
     * Outside it, only NAVIGUEOX cards are limited by the version test, and all other generations
     * pass.
     */
    public static boolean isDownloadEnabled(PojoCarte carte) {
        if (AbstractApplication.getInstance().getClass().getName().contains("BlueEORetDApplication")) {
            return true;
        }

        if (carte.generation != PojoCarte.Generation.NAVIGUEOX) {
            return true;
        }
        return carte.Version > 0x2000005;
    }

    /**
     * Same rule as isDownloadEnabled: the named application class or a non-NAVIGUEOX card passes,
     * otherwise the card version must exceed 0x2000005.
     */
    public static boolean isLogsEnabled(PojoCarte carte) {
        if (AbstractApplication.getInstance().getClass().getName().contains("BlueEORetDApplication")) {
            return true;
        }

        if (carte.generation != PojoCarte.Generation.NAVIGUEOX) {
            return true;
        }
        return carte.Version > 0x2000005;
    }

    /**
     * Returns the installed service package's versionCode, or -1 when the package is not found.
     */
    public static int getAcapelaVersion(Context context) {
        int app_version = -1;

        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo("fr.zenbefen.blueeo.bueeoservices", PackageManager.GET_SERVICES);
            app_version = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return app_version;
    }

    /**
     * Reads the "version" property from the voices MANIFEST.properties on external storage.
     * Returns -1 when the file is missing, unreadable, lacks the key or holds a non-integer,
     * because any exception from load or parseInt is swallowed.
     */
    public static int getAcapelaMinVersion() {
        int app_version = -1;
        File voiceFolder = new File(Environment.getExternalStorageDirectory().getPath() + "/voices/");
        String voicesBasePath = voiceFolder.getPath();
        String manifesPath = voicesBasePath + "/MANIFEST.properties";
        File lManifestVoices = new File(manifesPath);
        if (lManifestVoices.exists()) {
            try (InputStream inProperties = new FileInputStream(lManifestVoices)) {
                Properties prop = new Properties();
                prop.load(inProperties);
                app_version = Integer.parseInt(prop.getProperty(acapelaVersionKey));
            } catch (Exception e) {

            }
        }
        return app_version;
    }

    /**
     * True only for NAVIGUEOX cards whose range name contains "volume" in any letter case.
     */
    public static boolean isVolume8db(AbstractRange abstractRange, PojoCarte carte) {
        return carte.generation == PojoCarte.Generation.NAVIGUEOX &&
                abstractRange.getNom().toLowerCase().contains("volume");
    }

    /**
     * Each call makes a new TaskUpdate. The handler's prepareUpdate, updateMessage and afterUpdate
     * run on the main thread through AsyncTask's callbacks, while the FTP work runs on the shared
     * thread pool.
     */
    public void update(VersionUpdateHandler handler) {
        TaskUpdate update = new TaskUpdate();
        update.setHandler(handler);
        update.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Keeps one firmware image in sync under localParentDir/<type>, using the expected MD5 from
     * the XML to decide whether to fetch it again. Only a successful fetch records
     * "<TYPE>.version" and sets "<TYPE>.changed" in the "VERSIONS" preferences. A file whose MD5
     * already matches leaves those keys untouched.
     */
    private void updateFile(File localParentDir, String filename,
                            String md5, String version, PojoCarte.TYPE type, FTPClient ftpClient) throws IOException {
        Log.v(TAG, "updateFile called");
        File currentParentDir;

        currentParentDir = new File(localParentDir, type.toString());
        if (!currentParentDir.exists()) {
            // The per-type folder must exist before the FileOutputStream below can create the
            // image inside it.
            currentParentDir.mkdirs();
        }

        final File localFile = new File(currentParentDir, filename);
        if (localFile.exists()) {
            byte[] data = BytesTools.readFile(localFile);
            String localFileMd5 = BytesTools.getMD5EncryptedString(data);
            // Suppression si MD5 différent
            if (!localFileMd5.equalsIgnoreCase(md5)) {
                // Deleting a stale image makes the following exists() check false, which sends it
                // through the download branch.
                localFile.delete();
            }
        }
        // Get
        if (!localFile.exists()) {
            Log.v(TAG, "Get " + filename);
            boolean fetched;
            // The stream is closed by try-with-resources before the result is checked, so the
            // partly written file can then be deleted.
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(localFile))) {
                fetched = ftpClient.retrieveFile(filename, out);
            }
            if (!fetched) {
                // A failed transfer leaves no file behind and records no version, so the next run
                // tries again.
                localFile.delete();
                return;
            }
            Log.v(TAG, "Done");
            final SharedPreferences settings = AbstractApplication.getInstance().getSharedPreferences("VERSIONS",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // Each apply commits the same editor separately; the log lines read the value back,
            // which apply has already placed in memory.
            editor.putString(type.name() + ".version", version).apply();
            Log.v("SharedPreferences", "SET " + type.name() + ".version " +
                    settings.getString(type.name() + ".version", ""));
            editor.putBoolean(type.name() + ".changed", true).apply();
            Log.v("SharedPreferences", "SET " + type.name() + ".changed" + " "
                    + settings.getBoolean(type.name() + ".changed", false));
        } else {
            Log.v(TAG, "File exists " + localFile.getAbsolutePath());
        }
    }

    /**
     * Copies the CONFIG database file to the public Downloads folder under a timestamped name,
     * uploads it to the FTP server's current directory, then deletes the local copy. Any exception
     * is only logged, and later steps are skipped.
     */
    private void uploadDB(FTPClient ftpClient) {
        DbDataSource dataSource;
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());
        try {
            dataSource = new DbDataSource(AbstractApplication.getInstance(), new ParametreDataMapper(AbstractApplication.getInstance()));
            // The data source is opened only to learn the database file path, and is closed again
            // before the raw file copy.
            dataSource.open(DbDataSource.DATABASE.CONFIG);
            String path = dataSource.getPath();
            dataSource.close(DbDataSource.DATABASE.CONFIG);
            // Name pattern is blueeo-yyyyMMdd-HHmmss.db in the default locale, so two uploads
            // within the same second share a name.
            String exportDBName = "blueeo-" + fmt.format(new Date()) + ".db";
            Log.v(TAG, "exportDBName " + exportDBName);
            // Local
            File localDB = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), exportDBName);
            if (localDB.exists()) {
                localDB.delete();
            }
            FileOutputStream fos = new FileOutputStream(localDB);
            // Current
            FileInputStream myInput = new FileInputStream(new File(path));
            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1 KB chunks until read returns -1 at end of file.
            while ((length = myInput.read(buffer)) > 0) {
                fos.write(buffer, 0, length);
            }
            myInput.close();
            fos.flush();
            fos.close();
            Log.v(TAG, "DB Copied ok");
            ftpClient.storeFile(exportDBName, new FileInputStream(localDB));
            Log.v(TAG, "DB Stored ok");
            localDB.delete();
            Log.v(TAG, "DB Deleted ok");
        } catch (Exception e) {
            Log.e(TAG, "erreur innatendue ", e);
        }
    }

    /**
     * Callbacks for the update task: prepareUpdate before the work starts, updateMessage for each
     * progress text, and afterUpdate with the downloaded apk (or null) and whether the voices need
     * updating.
     */
    public interface VersionUpdateHandler {
        void prepareUpdate();

        void updateMessage(String message);

        void afterUpdate(File activityApk, Boolean majVoix);
    }

    /**
     * One-shot AsyncTask that performs the whole update. The DIR_* folders are set by
     * initLocalFolders before any download, and optionalParser is set once the XML is fetched, for
     * later use by onPostExecute.
     */
    class TaskUpdate extends AsyncTask<Void, String, Void> {
        /**
         * Apk handed to afterUpdate; doInBackground sets it to the app apk, or else the service
         * apk, or leaves it null.
         */
        private File mActivityApk = null;
        private VersionUpdateHandler mHandler;
        private File DIR_DOWNLOAD;
        private File DIR_FW_PAIR;
        private File DIR_FW_IMPAIR;
        private File DIR_FLASH;
        /**
         * Stays absent when the XML fetch fails. getAcapelaVersion then returns null, parseInt
         * throws, and isValidVersionVoix reports false.
         */
        private Optional<FirmwareXMLParser> optionalParser = Optional.absent();

        public TaskUpdate() {
        }

        public void setHandler(VersionUpdateHandler h) {
            mHandler = h;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mHandler != null) {
                mHandler.prepareUpdate();
            }
        }

        /**
         * vérifie si la version des voix installées est comprise entre la version minimale des voix
         * et la version du service annoncées par le serveur
         *
         * @throws IOException
         */
        public Boolean isValidVersionVoix(String voicesBasePath) throws IOException {
            // Worked case: the XML's last service Version "1.2-7" gives 7 and its Voices "3" gives
            // 3. A manifest version 5 then satisfies 3 <= 5 <= 7 and returns true. An empty Voices
            // value makes the minimum 0, and a missing or non-numeric value ends in the catch with
            // false.
            Boolean bResult = false;
            File lManifestVoices = new File(voicesBasePath);
            if (lManifestVoices.exists()) {
                try (InputStream inProperties = new FileInputStream(voicesBasePath)) {
                    Properties prop = new Properties();
                    prop.load(inProperties);
                    String appVersionVoices = prop.getProperty(acapelaVersionKey);
                    String appVersionService = getAcapelaVersion();
                    String voicesVersion = getVoicesVersion();

                    int appNumVersionVoices = Integer.parseInt(appVersionVoices);
                    int appNumVersionService = Integer.parseInt(appVersionService);
                    int appNumVersionVoicesMin = 0;
                    if (!StringUtils.isNullOrEmpty(voicesVersion))
                        appNumVersionVoicesMin = Integer.parseInt(voicesVersion);

                    if (appNumVersionVoicesMin <= appNumVersionVoices && appNumVersionVoices <= appNumVersionService) {
                        bResult = true;
                        Log.d(TAG, "cool version egaux");
                    } else {
                        Log.d(TAG, "oups version non egaux");
                    }
                } catch (IOException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            return bResult;
        }

        /**
         * Takes the text after the first '-' of each service entry's Version; the loop keeps
         * overwriting, so the last entry wins. With no dash, indexOf gives -1 and the whole string
         * is kept.
         */
        private String getAcapelaVersion() throws FileNotFoundException {
            // Lecture
            String appVersion = null;
            if (optionalParser.isPresent()) {
                for (BlueEOService blueEO : optionalParser.get().getBlueEOServiceVersions()) {
                    int firstDashIndex = blueEO.Version.indexOf('-');
                    String appVersionName = blueEO.Version.substring(firstDashIndex + 1, blueEO.Version.length());
                    appVersion = appVersionName;
                }
            }
            return appVersion;
        }

        /**
         * Returns the Voices value of the last service entry, or "" when there is no parser or no
         * entry.
         */
        private String getVoicesVersion() throws FileNotFoundException {
            // Lecture
            String voices = "";
            if (optionalParser.isPresent()) {
                for (BlueEOService blueEO : optionalParser.get().getBlueEOServiceVersions()) {
                    voices = blueEO.Voices;
                }
            }
            return voices;
        }

        /**
         * afterUpdate's second argument is the negation of isValidVersionVoix: true asks for a
         * voices update. An IOException skips afterUpdate entirely.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (mHandler != null) {
                try {
                    if (isValidVersionVoix(manifestPath)) {
                        mHandler.afterUpdate(mActivityApk, false);
                    } else {
                        mHandler.afterUpdate(mActivityApk, true);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            FTPClient ftpClient = null;
            try {
                initLocalFolders();
                ftpClient = connectFTP();
                Log.v(TAG, "Reply code " + ftpClient.getReplyCode());
                Log.i(TAG, "FTP connected");
                // Passive mode makes the client open the data connections, which is the usual
                // choice when the device sits behind NAT.
                ftpClient.enterLocalPassiveMode();
                ftpClient.setAutodetectUTF8(true);
                File phpFile = null;
                File apkFile = null;
                // The XML is first saved to app-private storage under REMOTEFILENAME. The parse
                // below falls back to this copy only when getTargetFile finds no local override.
                FileOutputStream out = AbstractApplication.getInstance().openFileOutput(REMOTEFILENAME, Context.MODE_PRIVATE);
                Log.v(TAG, "FileOutputStream " + (out == null));
                Boolean isDebugDownloaded = ftpClient.retrieveFile(REMOTEFILENAME, out);

                out.close();
                FirmwareXMLParser labelXMLParser = null;
                if (isDebugDownloaded) {
                    Log.i(TAG, "Téléchargeent XML Version OK");
                    // =============================================================
                    // Version Labels
                    // =============================================================
                    labelXMLParser = new FirmwareXMLParser();
                    // The parser is published before parsing, so onPostExecute sees it even if
                    // parsing later fails partway.
                    optionalParser = Optional.of(labelXMLParser);
                    final String xmlTargetFile = VersionUtils.getTargetFile();
                    if (xmlTargetFile == null) {
                        try {
                            labelXMLParser.parse(AbstractApplication.getInstance().openFileInput(REMOTEFILENAME));
                        } catch (FileNotFoundException e) {
                            Log.e(TAG, "erreur de parsing", e);
                        }
                    } else {
                        final File localXmlFile = new File(xmlTargetFile);
                        FileInputStream inputStream = null;
                        try {
                            inputStream = new FileInputStream(localXmlFile);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        labelXMLParser.parse(inputStream);
                    }

                    // =============================================================
                    // Firmwares
                    // =============================================================
                    List<Firmware> firmwares = labelXMLParser.getFirmwares();
                    // Each firmware entry brings two images, pair and impair, stored under
                    // DIR_FW_PAIR and DIR_FW_IMPAIR in a subfolder named after its type.
                    for (int i = 0; isDebugDownloaded && firmwares != null && i < firmwares.size(); i++) {
                        Firmware firmware = firmwares.get(i);
                        publishProgress("Téléchargement Firmwares " + firmware.getType().toString());
                        // Pair
                        updateFile(DIR_FW_PAIR, firmware.pair, firmware.pairmd5, firmware.version,
                                firmware.getType(), ftpClient);
                        // Impair
                        updateFile(DIR_FW_IMPAIR, firmware.impair, firmware.impairmd5, firmware.version,
                                firmware.getType(), ftpClient);
                    }

                    // =============================================================
                    // Apps
                    // =============================================================

                    if (mHandler != null) {
                        // App and service apks are checked only when a handler is set, because
                        // only afterUpdate can use the downloaded file.
                        apkFile = checkBlueEO(ftpClient, labelXMLParser);
                        PreferenceManager.setDefaultValues(AbstractApplication.getInstance(), R.xml.appsettings_preferences, false);
                        SharedPreferences prefs =
                                PreferenceManager.getDefaultSharedPreferences(AbstractApplication.getInstance());

                        File directory;
                        directory = new File(Environment.getExternalStorageDirectory(), "Voices");

                        // The service apk is fetched only outside store builds, when a licence
                        // exists and grants acapela, matching the non-store branch of
                        // isAcapelaAllowed.
                        if (!VersionUtils.isStoreVersion()) {
                            if (LicenceManager.getInstance().getLicence() != null) {
                                // L'application est --> Service
                                if (LicenceManager.getInstance().getLicence().getAcapela()) {
                                    phpFile = checkBlueEOService(ftpClient, labelXMLParser);
                                }
                            }
                        }
                    }


                } else {
                    Log.e(TAG, "Téléchargeent XML Version KO");
                }
                ftpClient.logout();
                ftpClient.disconnect();
                // The app apk takes priority: when both were downloaded, only the app apk reaches
                // afterUpdate.
                if (apkFile != null)
                    mActivityApk = apkFile;
                else if (phpFile != null)
                    mActivityApk = phpFile;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AbstractApplication.getInstance());
                // The timestamp moves only after a successful XML download, so a failed run leaves
                // the thirty-day window of check unchanged.
                if (isDebugDownloaded)
                    prefs.edit().putLong(LAST_UPDATE_TIME, System.currentTimeMillis()).commit();
            } catch (Exception e) {
                Log.e(TAG, "erreur innatendue ", e);
            } finally {
                // Reached after an exception that skipped the normal logout and disconnect, so the
                // socket is not left open; errors while closing are ignored.
                if (ftpClient != null && ftpClient.isConnected()) {
                    try {
                        ftpClient.disconnect();
                    } catch (IOException ignore) {
                    }
                }
            }
            return null;
        }

        /**
         * Connects, logs in and switches to binary transfers so the firmware images and apks are
         * copied byte for byte. Login failure does not throw here, and later commands would then
         * fail on the server side.
         */
        public FTPClient connectFTP() throws IOException {
            FTPClient ftpClient = new FTPClient();
            ftpClient.connect(InetAddress.getByName("ftp.updates.example"));
            ftpClient.login("FTP_USER", "FTP_PASSWORD");
            ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
            return ftpClient;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Only the first published string is forwarded; every publishProgress call here passes
            // exactly one.
            if (mHandler != null) {
                mHandler.updateMessage(values[0]);
            }
        }

        /**
         * Downloads the service apk from the first XML entry whose AndroidMin..AndroidMax range
         * includes this device's SDK and whose Version differs from the installed
         * "versionName-versionCode". Example: an installed versionName "2.1" with versionCode 14
         * gives "2.1-14". If the package is absent, the compared string is "". A non-numeric bound
         * makes parseInt throw, which aborts the whole update in doInBackground.
         */
        private File checkBlueEOService(FTPClient ftpClient, FirmwareXMLParser labelXMLParser) throws IOException, PackageManager.NameNotFoundException {
            File apkFile = null;
            // Récupération des BlueEOService Version
            List<BlueEOService> blueEOServiceVersions = labelXMLParser.getBlueEOServiceVersions();
            // Version d'Android
            int sdk = android.os.Build.VERSION.SDK_INT;
            for (int i = 0; blueEOServiceVersions != null && i < blueEOServiceVersions.size(); i++) {
                BlueEOService labelxml = blueEOServiceVersions.get(i);
                int androidMin = Integer.parseInt(labelxml.AndroidMin);
                int androidMax = Integer.parseInt(labelxml.AndroidMax);
                String version = labelxml.Version;
                Log.v(TAG, "Version " + sdk + "(" + androidMin + "," + androidMax + ")");
                if (androidMin <= sdk && sdk <= androidMax) {
                    String version_w = "";
                    try {
                        PackageInfo pinfo = AbstractApplication.getInstance().getPackageManager().getPackageInfo(
                                "fr.zenbefen.blueeo.bueeoservices", PackageManager.GET_SERVICES);
                        int versionNumber = pinfo.versionCode;
                        String versionName = pinfo.versionName;
                        version_w = versionName + "-" + versionNumber;
                    } catch (PackageManager.NameNotFoundException ignore) {
                    }

                    // The comparison ignores case; an equal version skips the entry without
                    // downloading and moves on to the next one.
                    if (!version_w.equalsIgnoreCase(version)) {
                        publishProgress("Téléchargement " + labelxml.Apk);
                        apkFile = new File(DIR_DOWNLOAD, labelxml.Apk);
                        // An old copy is always removed first, so the else branch below runs only
                        // when that delete failed.
                        if (apkFile.exists()) {
                            apkFile.delete();
                        }
                        Log.v(TAG, "apk " + apkFile.getPath());
                        if (!apkFile.exists()) {
                            Log.v(TAG, "Téléchargement...");
                            FTPFile[] ftpFiles = ftpClient.listFiles(labelxml.Apk);
                            // The size is known only when the listing returns exactly one regular
                            // file; otherwise it is 0 and no percentage is reported.
                            long tSize = ftpFiles.length == 1 && ftpFiles[0].isFile() ? ftpFiles[0].getSize() : 0;
                            OutputStream out = new BufferedOutputStream(new FileOutputStream(apkFile));
                            CountingOutputStream lCountingOutputStream = new CountingOutputStream(out) {
                                int percent = 0;

                                @Override
                                protected void beforeWrite(int n) {
                                    super.beforeWrite(n);
                                    // The percent counter moves by at most 1 per write, so on
                                    // large writes the reported value can lag the real ratio. The
                                    // value shown is the one before the increment.
                                    if (tSize > 0 && (int) (100 * ((double) getCount()) / tSize) > percent) {
                                        Log.v(TAG, "Téléchargement " + labelxml.Apk + "(" + getCount() + "/" + (int) tSize + ")");
                                        publishProgress("Téléchargement " + labelxml.Apk + " (" + percent + "%)");
                                        percent++;
                                    }
                                }
                            };
                            boolean fetched;
                            try {
                                fetched = ftpClient.retrieveFile(labelxml.Apk, lCountingOutputStream);
                            } finally {
                                // Closing the buffered stream flushes the remaining bytes to the
                                // file even when retrieveFile throws.
                                out.close();
                            }
                            if (!fetched) {
                                apkFile.delete();
                                apkFile = null;
                            }
                            // The loop stops after the first download attempt, whether it
                            // succeeded or not, so later matching entries are never tried.
                            break;
                        } else {
                            Log.w(TAG, "apk n'existe pas");
                            apkFile = null;
                        }
                    }
                }
            }
            return apkFile;
        }

        /**
         * Same flow as checkBlueEOService but for this application's own package. Here a
         * NameNotFoundException is not caught and would abort the update, and progress is reported
         * in 10% steps.
         */
        private File checkBlueEO(FTPClient ftpClient, FirmwareXMLParser labelXMLParser) throws IOException, PackageManager.NameNotFoundException {
            File apkFile = null;
            // Récupération des EO Version
            List<BlueEO> blueEOVersions = labelXMLParser.getBlueEOVersions();
            // Version d'Android
            int sdk = android.os.Build.VERSION.SDK_INT;
            for (int i = 0; blueEOVersions != null && i < blueEOVersions.size(); i++) {
                BlueEO labelxml = blueEOVersions.get(i);
                int androidMin = Integer.parseInt(labelxml.AndroidMin);
                int androidMax = Integer.parseInt(labelxml.AndroidMax);
                String version = labelxml.Version;
                Log.v(TAG, "Version " + sdk + "(" + androidMin + "," + androidMax + ")");
                if (androidMin <= sdk && sdk <= androidMax) {
                    PackageInfo pinfo = AbstractApplication.getInstance().getPackageManager().getPackageInfo(
                            AbstractApplication.getInstance().getPackageName(), 0);
                    int versionNumber = pinfo.versionCode;
                    String versionName = pinfo.versionName;
                    if (!(versionName + "-" + versionNumber).equalsIgnoreCase(version)) {
                        publishProgress("Téléchargement " + labelxml.Apk);
                        apkFile = new File(DIR_DOWNLOAD, labelxml.Apk);
                        if (apkFile.exists()) {
                            apkFile.delete();
                        }
                        Log.v(TAG, "apk " + apkFile.getPath());
                        if (!apkFile.exists()) {
                            Log.v(TAG, "Téléchargement...");
                            FTPFile[] ftpFiles = ftpClient.listFiles(labelxml.Apk);
                            long tSize = ftpFiles.length == 1 && ftpFiles[0].isFile() ? ftpFiles[0].getSize() : 0;
                            OutputStream out = new BufferedOutputStream(new FileOutputStream(apkFile));
                            CountingOutputStream lCountingOutputStream = new CountingOutputStream(out) {
                                int percent = 10;

                                @Override
                                protected void beforeWrite(int n) {
                                    super.beforeWrite(n);
                                    // taille inconnue : pas de progression
                                    if (tSize > 0 && 100L * getCount() / tSize > percent) {
                                        Log.v(TAG, "Téléchargement " + labelxml.Apk + "(" + getCount() + "/" + (int) tSize + ")");
                                        publishProgress("Téléchargement " + labelxml.Apk + " (" + percent + "%)");
                                        percent += 10;
                                    }
                                }
                            };
                            boolean fetched = ftpClient.retrieveFile(labelxml.Apk, lCountingOutputStream);
                            // Only the underlying buffered stream is closed; it holds the bytes
                            // still to be flushed to the file.
                            out.close();
                            if (!fetched) {
                                apkFile.delete();
                                apkFile = null;
                            }
                            break;
                        } else {
                            Log.w(TAG, "apk n'existe pas");
                            apkFile = null;
                        }
                    }
                }
            }
            return apkFile;
        }

        /**
         * Crée la structure locale :
         * Download
         * Firmwares
         * Flash
         * Pair
         * Impair
         */
        private void initLocalFolders() {
            // Local folders
            File f = AbstractApplication.getInstance().getExternalFilesDir(null);
            // FIRMWARE_PATH is appended to the external files path as text, so it needs its own
            // leading separator. If getExternalFilesDir returns null, getPath throws and
            // doInBackground logs the error before any FTP work starts.
            File mainFirmwareDir = new File(f.getPath() + FlashProcess.FIRMWARE_PATH);
            if (!mainFirmwareDir.exists()) {
                mainFirmwareDir.mkdirs();
            }
            DIR_DOWNLOAD = new File(mainFirmwareDir, "Download");
            DIR_FLASH = new File(mainFirmwareDir, "Flash");
            // Flash itself is not created separately: mkdirs on Pair and Impair creates it as
            // their parent.
            DIR_FW_PAIR = new File(DIR_FLASH, "Pair");
            DIR_FW_IMPAIR = new File(DIR_FLASH, "Impair");
            if (!DIR_DOWNLOAD.exists()) {
                DIR_DOWNLOAD.mkdirs();
            }
            if (!DIR_FW_PAIR.exists()) {
                DIR_FW_PAIR.mkdirs();
            }
            if (!DIR_FW_IMPAIR.exists()) {
                DIR_FW_IMPAIR.mkdirs();
            }
        }
    }
}

/*
 * Runs at launch and, when a remote API reports a different content version, refreshes the
 * app-private www folder before handing over to the splash screen. onCreate calls getData, which
 * fills the version, manifest key, app hash and storage URL fields that every later step reads, so
 * it must run first. A worker thread then seeds bundled assets, may unpack an objects zip into
 * local_cache, and copies www to www_temp. getManifest, readManifest and DownloadFileAsync then
 * fetch and SHA-1-check each listed object and copy it into www_temp. Objects are
 * content-addressed: a hex key "ab12…" lives at objects/ab/12… both remotely and under
 * local_cache, and DownloadFileAsync.onPostExecute finally swaps www_temp into www and stores the
 * new version.
 */
package at.dalmetix;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import at.dalmetix.gui.splash.SplashActivity_;
import at.cloudfacesapp.R;

import info.guardianproject.netcipher.NetCipher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class codePush extends Activity {

    private int progressStatus = 0;
    /**
     * Shared status string: readManifest resets it to "" and sets "DONE" on success,
     * DownloadFileAsync.onPostExecute sets "DONE" after a completed swap, and getResult exposes
     * it.
     */
    private String result = "false";
    private int counter = 0;
    /**
     * Set by getDataFromUrl in the background to the path of the saved API response; getData reads
     * it only after waiting on that task.
     */
    private String jsonFile;
    /**
     * Base API URL from preferences; onCreate appends "native/<native_version>/" before the
     * request.
     */
    public String appHashURL;
    /**
     * Last cache file path computed by getFileFromSHA1; overwritten for every manifest entry.
     */
    File localCacheFile;

    private String isManifest;

    /**
     * appVersion comes from preferences, while appVersionApiCall and manifestSHA1 come from the
     * API response parsed in getData.
     */
    private String appVersion, appVersionApiCall, manifestSHA1;

    /**
     * Names the folder under objects_zips that downloadZip fetches objects.zip from.
     */
    String appHashStr;

    /**
     * Remote base for both objects/<xx>/<rest> files and objects_zips archives; set only by
     * getData.
     */
    public String storageURL;

    /**
     * Decides on the UI thread whether an update is needed, because getData waits for its network
     * task before returning; all long copying and downloading is then moved to a separate thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_push);

        isManifest = "YES";
        // The "MyPreferences" store also holds the isCopied, localFile and app_version values that
        // this class writes.
        SharedPreferences settings = getSharedPreferences("MyPreferences", MODE_PRIVATE);

        appHashURL = settings.getString("app_hash_url", "");
        String appID = settings.getString("app_id", "");
        appVersion = settings.getString("app_version", "");

        if (!appHashURL.equals("")) {
            // Created before the branches so every path can dismiss it, including paths where it
            // was never shown.
            final ProgressDialog pd = new ProgressDialog(this);
            appHashURL = appHashURL + "native/" + getString(R.string.native_version) + "/";
            // Only "ok" means all four API fields were parsed; any other result skips the update
            // and opens the splash screen.
            if (getData(appHashURL).equals("ok")) {
                // Any textual difference, whether newer or older, triggers the update;
                // compareVersions also creates local_cache as a side effect.
                if (compareVersions(appVersion, appVersionApiCall).equals("notEqual")) {
                    Log.d("CodePush ", "NOT--EQUAL");
                    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    pd.setTitle("Please wait");
                    pd.setMessage("Updating app data... (<1min)");
                    pd.setIndeterminate(false);
                    pd.setCanceledOnTouchOutside(false);
                    pd.show();
                    progressStatus = 0;

                    // getManifest and readManifest call AsyncTask.get from this thread, so it
                    // blocks while each task's doInBackground runs on the AsyncTask executor.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            Log.d("CodePush ", "NOT EQUAL");

                                // Assets are copied only when the target folder is missing or
                                // reports zero length, so folders already present are not recopied
                                // from the APK.
                                copyFileToLocal("www");
                                copyFileToLocal("content");
                                SharedPreferences settings = getSharedPreferences("MyPreferences", MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putString("isCopied", "true");
                                editor.commit();

                            // unzipContents sets localFile to "true" after a complete unpack and
                            // nothing here resets it, so the objects zip is fetched at most once
                            // and later updates rely on per-object downloads.
                            String localFile = settings.getString("localFile", "");
                            if (!localFile.equals("true")) {
                                String downloadedZipFilePath = null;
                                try {
                                    downloadedZipFilePath = downloadZip(appHashStr);
                                } catch (IOException e) {
                                    Log.d("CodePush ", "IOException downloadedZipFilePath " + e);
                                }

                                // An empty path means downloadZip failed; the unpack is skipped
                                // and every object then has to be fetched individually from
                                // objects/.
                                if (!downloadedZipFilePath.equals("")) {
                                    File zipFile = new File(downloadedZipFilePath);
                                    Log.d("CodePush ", "downloadedZipFilePath " + downloadedZipFilePath);
                                    Log.d("CodePush ", "localFile " + zipFile);
                                    try {
                                        // Unpacking pre-fills the content-addressed cache, so
                                        // getFileFromSHA1 and DownloadFileAsync find those objects
                                        // on disk and skip downloading them.
                                        unzipContents(zipFile);
                                        Log.d("CodePush ", "unziped");
                                    } catch (IOException e) {
                                        Log.d("CodePush ", "unziped IOException " + e);
                                    }
                                }
                            }


                            String wwwPath = "/data/data/" + getApplicationContext().getPackageName() + "/www";
                            String wwwTempPath = "/data/data/" + getApplicationContext().getPackageName() + "/www_temp";

                            File wwwFile = new File(wwwPath);
                            File wwwTempFile = new File(wwwTempPath);

                            String isDOne = "";
                            try {
                                // The copy must happen before getManifest, since manifest entries
                                // are written into www_temp; files the manifest does not list keep
                                // their current www content, and an existing www_temp is merged
                                // into rather than cleared.
                                copy(wwwFile, wwwTempFile);
                                // "DONE" is returned only when the manifest hash matched and
                                // DownloadFileAsync reported success for every entry.
                                isDOne = getManifest(manifestSHA1);
                            } catch (IOException e) {
                                Log.d("CodePush ", "IOException copy www to www_temp " + e);
                            }
                            // Both branches act the same; the result only changes what is logged.
                            if (isDOne.equals("DONE")) {
                                Log.d("CodePush ", "isDone " + isDOne);
                                goToSplashScreen();
                                pd.dismiss();
                            } else {
                                Log.d("CodePush ", "ELSEEE  " + isDOne);
                                goToSplashScreen();
                                pd.dismiss();
                            }

                        }
                    }).start();
                } else {
                    Log.d("CodePush ", "EQUAL");
                    goToSplashScreen();
                    pd.dismiss();
                }
            } else {
                goToSplashScreen();
                pd.dismiss();
            }
        } else {
            // "-1" is stored in place of a real version whenever no update URL is configured.
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("app_version", "-1");
            editor.commit();
            goToSplashScreen();
        }

    }

    /**
     * Reports the shared result field, which stays "false" until readManifest or the swap changes
     * it.
     */
    public String getResult() {
        return result;
    }

    public String getData(String urlString) {

        Log.d("LMCFD","url is 2 "+urlString);

        Log.d("LMCFD", "urlString is " + urlString);
        String getResult = null;
        try {
            // get() turns the asynchronous download into a blocking call whose value is "true" or
            // "false".
            getResult = new getDataFromUrl().execute(urlString).get();
            Log.d("LMCFD", "getResult " + getResult);
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
            Log.d("LMCFD", "failed on get request from " + urlString);
        }

        // "true" means the response body was written to the path stored in jsonFile.
        if (getResult.equals("true")) {

            Log.d("LMCF", "jsonFilejsonFile" + jsonFile);

            FileInputStream stream = null;
            try {
                stream = new FileInputStream(jsonFile);
            } catch (FileNotFoundException e) {
                Log.d("LMCFD", "failed on stream init");
            }

            String jsonStr = null;
            try {
                FileChannel fc = stream.getChannel();
                // Maps the whole file read-only and decodes it with the platform default charset.
                MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                jsonStr = Charset.defaultCharset().decode(bb).toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.d("LMCFD", "failed on stream close");
                }
            }

            JSONObject jsonObj = null;
            try {
                jsonObj = new JSONObject(jsonStr);
            } catch (JSONException e) {
                Log.d("LMCFD", "failed on jsonObj init");
                return "";
            }

            try {
                // A missing key throws JSONException and returns ""; fields assigned before the
                // missing key keep their new values.
                JSONObject dataObj = jsonObj.getJSONObject("Data");
                appVersionApiCall = dataObj.getString("version");
                manifestSHA1 = dataObj.getString("object_key");
                appHashStr = dataObj.getString("app_hash");
                storageURL = dataObj.getString("object_storage_base_url");

                Log.d("LMCFD", "manifestSHA1 " + manifestSHA1);
                Log.d("LMCFD", "appVersionApiCall " + appVersionApiCall);
                Log.d("LMCFD", "appVersion " + appVersion);
                Log.d("LMCFD", "appHashStr " + appHashStr);
                Log.d("LMCFD", "storageURL " + storageURL);


                return "ok";
            } catch (JSONException e) {
                Log.d("LMCFD", "failed on jsonObj.getJSONObject()");
            }
        }
        return "";
    }

    /**
     * Seeds an app-private folder of the same name from the APK assets only when it is absent or
     * has zero length, so local edits made by earlier updates are kept.
     */
    private void copyFileToLocal(String assetFolder) {

        String wwwPath = "/data/data/" + getApplicationContext().getPackageName() + "/" + assetFolder;
        File wwwFile = new File(wwwPath);
        if (wwwFile.exists() && (wwwFile.length() != 0)) {
            Log.d("NEWTAG", "File is exist!!! " + assetFolder);
        } else {
            copyFileOrDir(assetFolder); // copy all files in assets folder in my project
        }
    }

    /**
     * AssetManager.list returns an empty array for a plain file, so an empty list is treated as a
     * file and copied; otherwise the folder is created and each child path, e.g. "www/index.html",
     * is handled recursively.
     */
    private void copyFileOrDir(String path) {
        AssetManager assetManager = getApplicationContext().getAssets();
        String assets[] = null;
        try {
            assets = assetManager.list(path);
            // An empty asset directory also lists as empty, so it reaches copyAssetsFile, where
            // opening it fails and the error is only logged.
            if (assets.length == 0) {
                copyAssetsFile(path);
            } else {
                String fullPath = "/data/data/" + getApplicationContext().getPackageName() + "/" + path;
                File dir = new File(fullPath);
                if (!dir.exists())
                    dir.mkdir();
                for (int i = 0; i < assets.length; ++i) {
                    copyFileOrDir(path + "/" + assets[i]);
                }
            }
        } catch (IOException ex) {
            Log.e("tag", "I/O Exception", ex);
        }
    }

    // Method to copy assets to data/data folder
    private void copyAssetsFile(String filename) {
        // Streams the asset in 1 KB blocks to the same relative path under the app data folder,
        // overwriting any existing file; any exception is logged and the copy is abandoned.
        AssetManager assetManager = getApplicationContext().getAssets();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(filename);
            String newFileName = "/data/data/" + getApplicationContext().getPackageName() + "/" + filename;
            out = new FileOutputStream(newFileName);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }

    }


    /**
     * Uses plain string equality, so "1.0" and "1.00" count as different and trigger an update;
     * when they differ it also makes sure local_cache exists.
     */
    private String compareVersions(String appVersion, String appVersionApiCall) {

        String result = "";

        if (appVersionApiCall.equals(appVersion)) {
            result = "equal";
            Log.d("Version", "Is equal!");
        } else {
            result = "notEqual";
            String localCachePath = "/data/data/" + getApplicationContext().getPackageName() + "/local_cache";
            File localCacheFolder = new File(localCachePath);
            if (!localCacheFolder.exists()) {
                localCacheFolder.mkdir();
            } else {
                Log.d("LocalFile", "LocalFile file is exist " + localCachePath);
            }

        }

        return result;
    }

    /**
     * Splits the key into a two-character folder and the remainder, e.g. "ab12cd" gives remote
     * storageURL/objects/ab/12cd and cache local_cache/ab/12cd. Downloads only a missing cache
     * file, then hashes it and copies it into www_temp; returns "compare", "exist" or "".
     */
    private String getFileFromSHA1(String fileSHA1, String jsonFilePath) {
        String result = "";
        String filePathUrl;
        // The key must have at least two characters or substring throws.
        String pathSHA1 = fileSHA1.substring(0, 2);
        String pathSHA1File = fileSHA1.substring(2, fileSHA1.length());
        filePathUrl = storageURL + "/objects/" + pathSHA1 + "/" + pathSHA1File;
        String sha1DirPath = "/data/data/" + getApplicationContext().getPackageName() + "/local_cache/" + pathSHA1;
        File sha1Dir = new File(sha1DirPath);
        if (!sha1Dir.exists()) {
            sha1Dir.mkdir();
        }

        String fileLocalCacheString = "/data/data/" + getApplicationContext().getPackageName() + "/local_cache/" + pathSHA1 + "/" + pathSHA1File;
        localCacheFile = new File(fileLocalCacheString);
        if (!localCacheFile.exists()) {
            String isDownload = null;
            try {
                isDownload = new DownloadManifest().execute(filePathUrl, fileLocalCacheString, fileSHA1, jsonFilePath).get();

            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

                if (isDownload.equals("true")) {
                    Log.d("LMLMLMLM", "1");
                    compareFileSHA1andjsonSHA1(localCacheFile, fileSHA1, jsonFilePath);
                    result = "compare";
                    Log.d("LMLMLMLM", "2");
                }
        } else {
            // An existing cache file is neither rehashed nor copied here; DownloadFileAsync later
            // performs that check and copy for every entry.
            result = "exist";
            Log.d("LocalFile ", "File is exist! " + localCacheFile.toString());
        }
        return result;
    }

    /**
     * Always downloads the manifest object to manifest_new.json, overwriting any earlier copy, and
     * accepts it only when its SHA-1 equals the key; a mismatch deletes the file and returns "".
     */
    private String getManifest(String manifestSHA1) {

        String result = "";
        String filePathUrl;
        String pathSHA1 = manifestSHA1.substring(0, 2);
        String pathSHA1File = manifestSHA1.substring(2, manifestSHA1.length());
        filePathUrl = storageURL + "/objects/" + pathSHA1 + "/" + pathSHA1File;
        Log.d("MANIFET FILE ", filePathUrl);
        // The local_cache/<xx> folder is created even though the manifest itself is saved outside
        // local_cache.
        String sha1DirPath = "/data/data/" + getApplicationContext().getPackageName() + "/local_cache/" + pathSHA1;
        File sha1Dir = new File(sha1DirPath);
        if (!sha1Dir.exists()) {
            sha1Dir.mkdir();
        }
        // Fixed path; after a full swap onPostExecute renames it to manifest_old.json.
        String localFileString = "/data/data/" + getApplicationContext().getPackageName() + "/manifest_new.json";
        File localFile = new File(localFileString);
            String isDownload = null;
            try {
                isDownload = new DownloadManifest().execute(filePathUrl, localFileString, manifestSHA1).get();

            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

            if (isDownload.equals("true")) {
                Log.d("LMCFD", "1");
                try {
                    String StringSHA1manifest = byteArrayToHexString(createSha1(localFile));
                    Log.d("LocalFiles ", "StringSHA!manifestSHA1 = " + StringSHA1manifest);
                    Log.d("LocalFiles ", "fileSHA1!manifestSHA1 = " + manifestSHA1);
                    // The comparison is case-sensitive and byteArrayToHexString emits lowercase,
                    // so only lowercase hex keys can match.
                    if (StringSHA1manifest.equals(manifestSHA1)) {
                        // Returns whatever readManifest reports, which is "DONE" only after every
                        // entry succeeded.
                        result = readManifest(localFile);
                    }else {
                        localFile.delete();
                    }
                    Log.d("LMCFD", "2");
                } catch (Exception e) {

                }
            }
        return result;
    }

    /**
     * Reads a whole asset as UTF-8, sizing the buffer from available() and reading it in one call;
     * returns null on IOException.
     */
    public String loadJSONFromAsset(String aPath) {
        String json = null;
        try {
            InputStream is = getAssets().open(aPath);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Hashes the file and compares it with the expected key: a mismatch deletes the file so a
     * later run downloads it again, a match copies it into www_temp. Returns true only on a match
     * followed by a copy that did not throw.
     */
    private boolean compareFileSHA1andjsonSHA1(File file, String fileSHA1, String jsonFilePath) {
        try {
            String StringSHA1 = byteArrayToHexString(createSha1(file));
            Log.d("LocalFiles ", "StringSHA! = " + StringSHA1);
            Log.d("LocalFiles ", "fileSHA1! = " + fileSHA1);
            if (!StringSHA1.equals(fileSHA1)) {
                file.delete();
            } else {
                copyFileToTemp(file, jsonFilePath);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Splits the manifest path into folder and name, e.g. "/js/app.js" gives name "app.js" and
     * folder "/js/", so the file goes to www_temp/js/app.js. A path without a leading slash, such
     * as "js/app.js", resolves to "www_tempjs/app.js", fails the check below and is skipped.
     */
    private void copyFileToTemp(File file, String jsonFilePath) throws IOException {
        String[] jsonFilePathSplit = jsonFilePath.split("/");
        String jsonFileName = jsonFilePathSplit[jsonFilePathSplit.length - 1];
        String jsonFileDir = jsonFilePath.substring(0, jsonFilePath.length() - jsonFileName.length());


        String jsonSavingPath = "/data/data/" + getApplicationContext().getPackageName() + "/www_temp/" + jsonFileDir;
        File internalFile = new File(jsonSavingPath);
        String internalFilePath = "/data/data/" + getApplicationContext().getPackageName() + "/www_temp" + jsonFileDir + jsonFileName;
        File internalFilePathFile = new File(internalFilePath);

        // skip manifest entries that would end up outside the www_temp folder
        String wwwTempCanonical = new File("/data/data/" + getApplicationContext().getPackageName() + "/www_temp").getCanonicalPath() + File.separator;
        // The trailing separator keeps a sibling such as www_temp2 from passing the prefix test,
        // and canonical paths resolve ".." parts; a skipped entry returns normally, so the caller
        // still counts it as copied.
        if (!(internalFile.getCanonicalPath() + File.separator).startsWith(wwwTempCanonical)
                || !internalFilePathFile.getCanonicalPath().startsWith(wwwTempCanonical)) {
            Log.d("LocalFiles", "skipping path outside www_temp " + jsonFilePath);
            return;
        }
        Log.d("LocalFiles", "COPYFILE  " + internalFile.toString());
        if (!internalFile.exists()) {
            // mkdirs creates every missing level for nested manifest paths.
            internalFile.mkdirs();
        } else  {
            Log.d("LocalFiles", "DIR EXIST DIRSSS " + internalFile.toString());
        }

        Log.d("LocalFiles", "jsonFileName ->" + jsonFileName);
        Log.d("LocalFiles", "copy -------  ->" + file);
        Log.d("LocalFiles", "tooooo -----  ->" + internalFilePath);

        // Overwrites any copy of the file already staged in www_temp.
        copy(file, internalFilePathFile);
    }


    /**
     * Returns whether File.renameTo succeeded; onPostExecute uses this to gate each step of the
     * folder swap.
     */
    private boolean renameFolders(File source, File target) {
        boolean success = source.renameTo(target);
        if (success) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Deletes children depth-first, then the folder itself; the result is that final delete, so it
     * is false when the path is missing or any child could not be removed.
     */
    public static boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteDirectory(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
        }
        return (path.delete());
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public byte[] createSha1(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        InputStream fis = new FileInputStream(file);
        int n = 0;
        byte[] buffer = new byte[8192];
        while (n != -1) {
            n = fis.read(buffer);
            if (n > 0) {
                digest.update(buffer, 0, n);
            }
        }
        fis.close();
        return digest.digest();
    }

    /**
     * Adding 0x100 forces three hex digits and substring(1) keeps the last two, preserving leading
     * zeros: 0x0a gives 266, "10a", "0a", and -1 masks to 255, giving 511, "1ff", "ff". A SHA-1
     * digest yields 40 lowercase characters.
     */
    public static String byteArrayToHexString(byte[] bytes) {
        String hash = "";
        for (int i = 0; i < bytes.length; i++) {
            hash += Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1);
        }
        return hash;
    }

    /**
     * Parses the manifest's "files" array of {path, object_key} entries, processes each through
     * getFileFromSHA1, builds a descriptor list for DownloadFileAsync and waits for it; returns
     * "DONE" only if that task reports "DONE".
     */
    private String readManifest(File manifestFile) throws IOException, JSONException {

        // Assigns the shared field, not a local, so getResult reports "" until this or the swap
        // sets "DONE".
        result = "";
        FileInputStream stream = new FileInputStream(manifestFile);
        String jsonStr = null;
        try {
            FileChannel fc = stream.getChannel();
            MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            jsonStr = Charset.defaultCharset().decode(bb).toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            stream.close();
        }

        JSONObject obj = new JSONObject(jsonStr);
        JSONArray array = obj.getJSONArray("files");
        JSONArray jsonGlavniArray = new JSONArray();

        for (int i = 0; i < array.length(); i++) {
            JSONObject ar = array.getJSONObject(i);
            String jsonFilePath = ar.getString("path");
            String fileSHA1 = ar.getString("object_key");

            // A missing object is downloaded and copied here already, and DownloadFileAsync then
            // finds it on disk and checks and copies it again; if the hash did not match, the file
            // was deleted here and DownloadFileAsync downloads it a second time.
            getFileFromSHA1(fileSHA1, jsonFilePath);

            String fileLocalCacheString;


            String filePathUrl;
            String pathSHA1 = fileSHA1.substring(0, 2);
            String pathSHA1File = fileSHA1.substring(2, fileSHA1.length());
            filePathUrl = storageURL + "/objects/" + pathSHA1 + "/" + pathSHA1File;


            String sha1DirPath = "/data/data/" + getApplicationContext().getPackageName() + "/local_cache/" + pathSHA1;
            File sha1Dir = new File(sha1DirPath);
            if (!sha1Dir.exists()) {
                sha1Dir.mkdir();
            }


            fileLocalCacheString = "/data/data/" + getApplicationContext().getPackageName() + "/local_cache/" + pathSHA1 + "/" + pathSHA1File;


            // These keys must match the names DownloadFileAsync reads back.
            JSONObject filePath = new JSONObject();
            filePath.put("filePathUrl", filePathUrl);
            filePath.put("localFilePathFull", fileLocalCacheString);
            filePath.put("fileSHA1", fileSHA1);

            filePath.put("jsonFilePath", jsonFilePath);
            jsonGlavniArray.put(filePath);

        }
        Log.d("readManifest", "JSON  " + jsonGlavniArray);
        String chkManifest ="";
        try {
            // get() returns once doInBackground finishes, while onPostExecute, which performs the
            // folder swap, is posted to the main thread and can run after this worker has already
            // gone on to the splash screen.
            chkManifest = new DownloadFileAsync().execute(jsonGlavniArray).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        // An empty "files" array makes the task return "", so this method returns "" even though
        // the swap in onPostExecute still runs.
        if (chkManifest.equals("DONE")) {
            Log.d("LMCFD", "DONE  ");
            result = "DONE";
        }
        return result;
    }

    /**
     * Dispatches on the source type; directories are copied recursively and files overwrite their
     * targets.
     */
    public void copy(File src, File dst) throws IOException {
        if (src.isDirectory()) {

            copyDirectory(src, dst);
        } else {

            copyFile(src, dst);
        }
    }

    /**
     * mkdir creates only the last level, so the parent of dst must already exist, which the
     * enclosing recursion or the caller provides.
     */
    private void copyDirectory(File src, File dst) throws IOException {
        if (!dst.exists()) {
            dst.mkdir();
        }

        for (String f: src.list()) {
            copy(new File(src, f), new File(dst, f));
        }
    }


    /**
     * The annotation accompanies try-with-resources, which needs API 19; both streams are closed
     * even when copying throws.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * finish removes this activity from the back stack, and overridePendingTransition(0, 0)
     * suppresses the transition animation.
     */
    protected void goToSplashScreen() {
        Intent intent = new Intent(this, SplashActivity_.class);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Fetches storageURL/objects_zips/<appHash>/objects.zip with a plain connection into
     * local_cache.zip; any exception inside is caught and turned into an empty return value.
     */
    private String downloadZip(String appHashStr) throws IOException {

        Log.d("LMCFD ", "downloadZip");
        String url = storageURL + "/objects_zips/" + appHashStr+"/objects.zip";
        Log.d("LMCFD ", "objectsUrl " + url);

        String localFile = null;
        try {
            localFile = "/data/data/" + getApplicationContext().getPackageName() + "/local_cache.zip";
            int count;
            // download the file
            URL source = new URL(url);
            // The connection and content length are used only for logging; the body is read
            // through url.openStream.
            URLConnection conection = source.openConnection();
            conection.connect();
            int lenghtOfFile = conection.getContentLength();
            Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);

            // download the file
            InputStream input = new BufferedInputStream(source.openStream());
            OutputStream output = new FileOutputStream(localFile);

            byte data[] = new byte[1024];

            while ((count = input.read(data)) != -1) {
                // writing data to file
                output.write(data, 0, count);
            }

            // flushing output
            output.flush();

            // closing streams
            output.close();
            input.close();

            Log.d("LMCFD ", "localFile " + localFile);
            return localFile;

        } catch (Exception e) {
            Log.d("LMCFD ", "downloadZip failed " + e);
            localFile = "";
        }

        return localFile;

    }

    /**
     * Extracts every entry into local_cache, keeping its path, so the archive must use the same
     * <xx>/<rest> layout that getFileFromSHA1 expects. The localFile flag is written only after
     * the whole archive was processed without an exception.
     */
    private void unzipContents(File zipFile) throws IOException {

        Log.d("LMCFD ", "unzipContents zip file + " + zipFile);

        String pathLocalFilesUnziped = "/data/data/" + getApplicationContext().getPackageName() + "/local_cache/";
        File localCacheFolder = new File(pathLocalFilesUnziped);
        if(!localCacheFolder.exists()){
            localCacheFolder.mkdir();
        }
        // The trailing separator keeps a sibling folder whose name merely starts with local_cache
        // from passing the prefix test below.
        String localCacheCanonical = localCacheFolder.getCanonicalPath() + File.separator;

        ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
        ZipEntry ze = null;
        while ((ze = zin.getNextEntry()) != null) {
            Log.d(getClass().getName(), "Unzipping " + ze.getName());
            // skip entries that would end up outside the cache folder
            if (!new File(pathLocalFilesUnziped + ze.getName()).getCanonicalPath().startsWith(localCacheCanonical)) {
                continue;
            }
            if (ze.isDirectory()) {
                // mkdir creates only one level, so nested folders need their parent entries to
                // appear first; a file whose parent is missing throws and the flag is not set.
                File unzipFolder = new File(pathLocalFilesUnziped+ze.getName());
                Log.d("LMCFD ", "(ze.isDirectory()  " + ze.getName());
                unzipFolder.mkdir();
            } else {
                int size;
                byte[] buffer = new byte[1024];
                BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(pathLocalFilesUnziped+ze.getName()));
                while ((size = zin.read(buffer, 0, buffer.length)) != -1) {
                    bout.write(buffer, 0, size);
                }
                // Closes the current entry so the next getNextEntry starts cleanly.
                zin.closeEntry();
                bout.close();
            }
        }
        zin.close();

        SharedPreferences settings = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("localFile", "true");
        editor.commit();

        return;
    }

    /**
     * Downloads the API response to api_call.json, records that path in jsonFile and returns
     * "true"; any exception returns "false".
     */
    class getDataFromUrl extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            Log.d("LMCFD", "onPreExecute ");
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... f_url) {
            Log.d("LMCFD", "1 ");

            String jsonFileNamee = "api_call.json";
            int count;

            try {
                URL url = new URL(f_url[0]);

                String s = url.toString();
                Log.d("LMCFD ", "url lm "+s);
                String substring = s.substring(0,5);


                URLConnection connection;

                // https URLs get a connection from NetCipher, and any other scheme uses a plain
                // URLConnection.
                if (substring.equals("https")) {
                    Log.d("LMCFD ", "Protocol is --s--- "+substring);
                    connection = NetCipher.getHttpsURLConnection(url);
                } else {
                    Log.d("LMCFD ", "Protocol is ---- "+substring);
                    connection = url.openConnection();
                }

                connection.connect();
                // used to compute the download progress
                int lenghtOfFile = connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream());
                Log.d("LMCFD", "3");

                jsonFile = "/data/data/" + getApplicationContext().getPackageName() + "/" + jsonFileNamee;
                Log.d("LMCFD", "jsonFile " + jsonFile);
                OutputStream output = new FileOutputStream(jsonFile);


                byte[] data = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }
                Log.d("LMCFD", "4");

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

                return "true";
            } catch (Exception e) {
                Log.d("LMCFD", "6" + e);
            }
            return "false";
        }

        protected void onProgressUpdate(String... progress) {
            Log.d("LMCFD", "7" + progress);
        }

        @Override
        protected void onPostExecute(String fileUrl) {
            Log.d("LMCFD", "8" + fileUrl);
        }
    }

    /**
     * Takes the source URL and destination path as its first two parameters and saves the body
     * there, returning "true", or "false" on any exception.
     */
    class DownloadManifest extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;

            try {
                URL url = new URL(f_url[0]);
                String downloadDestString = f_url[1];
                URLConnection connection = url.openConnection();
                connection.connect();
                // used to compute the download progress
                int lenghtOfFile = connection.getContentLength();

                Log.d("DownloadManifest ", "downloadDestString - " + downloadDestString);
                // download the file
                InputStream input = new BufferedInputStream(url.openStream());
                OutputStream output = new FileOutputStream(downloadDestString);
                byte[] data = new byte[1024];
                long total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
                return "true";
            } catch (Exception e) {
            }
            return "false";
        }

        protected void onProgressUpdate(String... progres) {
            Log.d("DownloadManifest", " onProgressUpdate");
        }

        @Override
        protected void onPostExecute(String downloadResult) {
            Log.d("DownloadManifest", " --- onPostExecute --- " + downloadResult);
        }
    }

    /**
     * For each descriptor it downloads the object into local_cache when missing, then hashes it
     * and copies it into www_temp. success starts as "", the first entry sets "DONE" or "false",
     * and once "false" it stays so: results ok, bad, ok give "DONE", "false", "false".
     */
    class DownloadFileAsync extends AsyncTask<JSONArray, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(JSONArray... urlObj) {
            String downloadDestString, filePathUrl, fileSHA1, jsonFilePath;

            Log.d("DownloadFileAsync", "LENGH1T reading manifest ___ " + urlObj[0].length());
            Log.d("DownloadFileAsync", "PARAM reading manifest ___ " + urlObj[0]);

            String success = "";

            JSONObject fileEntry;
            for (int i = 0; i < urlObj[0].length(); i++) {

                try {
                    fileEntry = urlObj[0].getJSONObject(i);
                    filePathUrl = fileEntry.getString("filePathUrl");
                    downloadDestString = fileEntry.getString("localFilePathFull");
                    fileSHA1 = fileEntry.getString("fileSHA1");
                    jsonFilePath = fileEntry.getString("jsonFilePath");

                    File fileLocalCachevalue = new File(downloadDestString);

                    // An object already cached, from the zip or from getFileFromSHA1, is not
                    // downloaded again but is still checked and copied below.
                    if (!fileLocalCachevalue.exists()) {

                        URL source = new URL(filePathUrl);
                        URLConnection conection = source.openConnection();
                        conection.connect();
                        // used to compute the download progress
                        int lenghtOfFile = conection.getContentLength();
                        // download the file
                        Log.d("LMCFD", "downloadDestString - " + downloadDestString);
                        InputStream input = new BufferedInputStream(source.openStream());
                        OutputStream output = new FileOutputStream(downloadDestString);
                        byte data[] = new byte[1024];
                        long total = 0;
                        int count;
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            // publishing the progress....
                            publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                            // writing data to file
                            output.write(data, 0, count);
                        }

                        // flushing output
                        output.flush();

                        // closing streams
                        output.close();
                        input.close();
                    } else {
                        Log.d("LMCFD", "fileLocalCache copyyy fromm  - " + fileLocalCachevalue.toString() + " tooo --- DM " + jsonFilePath);
                    }
                    boolean copied = compareFileSHA1andjsonSHA1(fileLocalCachevalue, fileSHA1, jsonFilePath);

                    if (!success.equals("false")) {
                        success = copied ? "DONE" : "false";
                    }

                } catch (Exception e) {
                    // A parse or network error marks the batch failed but the loop continues with
                    // the remaining entries.
                    success = "false";
                }
            }

            return success;
        }

        protected void onProgressUpdate(String... progres) {
            Log.d("DownloadFileAsync", " onProgressUpdate");
        }

        @Override
        protected void onPostExecute(String downloadResult) {
            Log.d("DownloadFileAsync", " ---  onPostExecute --- " + downloadResult);
            Log.d("LMCFD", " ---  isDownload --- " + downloadResult);

            File wwwFile = new File("/data/data/" + getApplicationContext().getPackageName() + "/www");
            File wwwOldFile = new File("/data/data/" + getApplicationContext().getPackageName() + "/www_old");
            // Only "false" blocks the swap; the "" from an empty manifest passes this test.
            if (!downloadResult.equals("false") && renameFolders(wwwFile, wwwOldFile)) {
                Log.d("Rename File", "File was renamed! " + wwwFile + "TO "+ wwwOldFile);

                File wwwTempFile = new File("/data/data/" + getApplicationContext().getPackageName() + "/www_temp");
                File wwwNewFile = new File("/data/data/" + getApplicationContext().getPackageName() + "/www");
                if (renameFolders(wwwTempFile, wwwNewFile)) {
                    Log.d("Rename File", "File was renamed! " + wwwTempFile + "TO "+ wwwNewFile);

                        //Delete old folder
                    File deleteOldFolderFile = new File("/data/data/" + getApplicationContext().getPackageName() + "/www_old");
                    if (deleteDirectory(deleteOldFolderFile)) {

                        File newManifestFile = new File("/data/data/" + getApplicationContext().getPackageName() + "/manifest_new.json");
                        File oldManifestFile = new File("/data/data/" + getApplicationContext().getPackageName() + "/manifest_old.json");
                        // Keeps the applied manifest as manifest_old.json; failure is only logged
                        // and does not stop the version update.
                        Boolean isRanamed = renameFolders(newManifestFile, oldManifestFile);
                        if (isRanamed){
                            Log.d("LMCFD", "Renamed !" + newManifestFile.toString() + "to "+ oldManifestFile.toString());
                        }

                        Log.d("LMCFD", "Folder was deleted!" + deleteOldFolderFile.toString());

                        Log.d("LMCF", "Change app version to " + appVersionApiCall);

                        SharedPreferences settings = getSharedPreferences("MyPreferences", MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        // Storing the API version makes the next compareVersions return "equal",
                        // so no update runs until the server version changes again.
                        editor.putString("app_version", appVersionApiCall);
                        editor.commit();

                        Log.d("LMCFD ", "stopWaitingAnimation" + downloadResult);
                        result = "DONE";
                    }
                }
            }
        }
    }
}

/*
 * Starts file downloads as AsyncTasks on the shared thread pool and reports their progress and
 * results to listeners. It is used as one process-wide instance. Each running task is kept in
 * tasks under its URL, so callers can look it up, query it or cancel it. Image destinations (.png,
 * .jpg, .jpeg) are fetched whole into memory, copied into an "MCPE Addons" folder and saved to the
 * gallery. Other destinations are streamed in chunks and then checked against an expected MD5
 * hash. Events go to one main listener, filtered by listenKeys, and to every registered adapter
 * listener without a filter.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import utils.HashUtils;

import addons.DimensionUtils;

import app.consent.AnalyticsTracker;

import app.reviews.AdHelper;
import app.consent.DebugLog;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import brarevo.minecraft.mods.spongebob.bikinibottom.event.EventManager;

/**
 * Its fields are public and are read directly by the inner DownloadTask callbacks, so replacing
 * listener or adapterListeners changes who hears from downloads that are already running.
 */
public class DownloadManager {
    public Context context;
    /**
     * Raw map from URL string to a small Map that holds the DownloadTask under the key "task";
     * getTask unwraps it, and entries leave when a task finishes, is cancelled or fails to start.
     */
    public HashMap tasks;

    private SharedPreferences prefs ;
    /**
     * The single main listener. Each startDownload and setDownloadListener overwrites it, so only
     * the latest caller is notified. Its progress and success callbacks fire only for keys in
     * listenKeys, while its failure callbacks (progress -1) fire for any key.
     */
    public DownloadListener listener;
    /**
     * Copy-on-write map: setAdapterListener and removeAdapterListener build a new map and swap the
     * reference, so a task iterating an older map keeps seeing it unchanged. It stays null until
     * the first adapter is added.
     */
    public Map<Object, DownloadListener> adapterListeners=null;
    /**
     * URLs the main listener wants events for, matched against each task's key with contentEquals.
     */
    public ArrayList<String> listenKeys;

    private static DownloadManager instance;

    /**
     * Needs MyApplication.getContext() to be ready before the first getInstance call, because the
     * context is captured once here.
     */
    public DownloadManager(){
        this.context = MyApplication.getContext();
        this.tasks = new HashMap();
        this.adapterListeners=null;
        this.listenKeys=new ArrayList<>();

        prefs = context.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two threads racing on the first call still share one instance.
     */
    public static synchronized DownloadManager getInstance() {
        if(instance == null) {
            instance = new DownloadManager();
        }

        return instance;
    }

    /**
     * Cancels every registered task with interruption allowed and removes its entry through the
     * iterator. The field is then given a fresh map. Later onCancelled callbacks therefore find no
     * key to remove. A task with no valid "task" entry is simply dropped.
     */
    public void cancelAll (){
        if(this.tasks != null){
            Iterator it = tasks.entrySet().iterator();
            while (it.hasNext()) {
                String key = String.valueOf(((Map.Entry) it.next()).getKey());
                AsyncTask task = getTask(key);
                if(task != null) {
                    task.cancel(true);
                    DebugLog.debug(DebugLog.callerTag(), "Destroy Activity Cancel Task");
                }

                it.remove();
            }
        }
        this.tasks = new HashMap();
    }

    /**
     * Resolves to the app-specific external directory for Environment.DIRECTORY_DOWNLOADS; the
     * returned path has no trailing separator.
     */
    public String getDownloadDir(Context context , String dir) {
        String path = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        return path;
    }

    public String getFilePath(Context context , String folder, String filename){
        String dir = getDownloadDir(context, "Download");

        // Keeps the text after the last '/'; the substring starts at the slash itself, and replace
        // then strips it. The filename must contain at least one '/', otherwise substring(-1)
        // throws.
        String name = filename.substring(filename.lastIndexOf("/"), filename.length()).replace("/", "");
        String dirPath = dir;
        if (!dir.endsWith("/")){
            dirPath = dir + "/";
        }

        dirPath += "/" + folder + "/";

        File mFolder = new File(dirPath);
        if(!mFolder.exists()){
            mFolder.mkdirs();
        }

        dirPath = dirPath + name;

        return dirPath;
    }

    /**
     * Returns null when the URL has no entry or the entry holds no DownloadTask.
     */
    public DownloadTask getTask(String key) {
        if (this.tasks.containsKey(key) == false) {
            return null;
        }
        if (this.tasks.get(key) instanceof HashMap) {
        }
        // startDownload only ever stores a HashMap here, so the cast holds for entries it created.
        return getTaskFromMap((Map) this.tasks.get(key));
    }

    private DownloadTask getTaskFromMap(Map map){
        // Covers both a missing "task" key and a value of another type, so callers only have to
        // check for null.
        if (map.containsKey("task") == false || !(map.get("task") instanceof DownloadTask)) {
            return null;
        }

        return (DownloadTask)map.get("task");
    }

    /**
     * Returns true if the file exists either directly in the downloads directory or in the folder
     * subdirectory that getFilePath builds. If HashUtils.isEmpty reports either argument empty, it
     * returns false without touching the disk.
     */
    public boolean isDownloaded (Context context , String folder, String filename){
        if(HashUtils.isEmpty(folder) || HashUtils.isEmpty(filename))
            return false;

        String defaultPath = getDownloadDir(context , "Download");
        // Same last-segment extraction as getFilePath, so the same name is looked up in both
        // places.
        String name = filename.substring(filename.lastIndexOf("/"), filename.length()).replace("/", "");
        File  fileInDownloads = new File(defaultPath, name);
        if(fileInDownloads.exists()){
            return true;
        }
        // getFilePath creates the folder even when this is only a check.
        File file = new File(getFilePath(context , folder, filename));

        return file.exists();
    }

    /**
     * A finished or cancelled task is removed from tasks, so this mostly reports false for it even
     * before running is cleared.
     */
    public boolean isRunning(String url){
        DownloadTask task = getTask(url);
        if(task != null) return task.running;

        return false;
    }

    /**
     * Progress values are percentages from 1 to 100, or -1 on any failure or cancellation.
     * onComplete(false, null, null) means the task could not be started.
     */
    public interface DownloadListener {
        void onProgress(String url, Integer progress);

        void onComplete(boolean status , String url, String result);
    }
    /**
     * Clears only the main listener and its keys; adapter listeners stay registered.
     */
    public void resetListener(){
        this.listenKeys=new ArrayList<>();
        this.listener=null;
        DebugLog.debug(DebugLog.callerTag(), "Reset Download Listener "+this.listenKeys);
    }
    /**
     * Copies the list, so later edits to the caller's list do not change which keys are delivered.
     */
    public void setDownloadListener(List<String> list , DownloadListener listener) {
        this.listenKeys=new ArrayList<>(list);
        this.listener = listener;
        DebugLog.debug(DebugLog.callerTag(), "Set Download Listener + "+this.listenKeys);
    }

    /**
     * A null listener is ignored. Registering the same adapter again replaces its earlier
     * listener.
     */
    public void setAdapterListener (DimensionUtils adapter , DownloadListener listener){
        if(listener != null) {
            Map<Object, DownloadListener> temp = new HashMap<Object, DownloadListener>();
            if(adapterListeners!=null) {
                temp.putAll(adapterListeners);
            }
            temp.put(adapter, listener);
            adapterListeners = temp;
            DebugLog.debug(DebugLog.callerTag(), "Set Download Listener for adapter + "+adapter);
        }
    }

    /**
     * A no-op when the adapter was never registered.
     */
    public void removeAdapterListener (DimensionUtils adapter){
        if(adapterListeners != null && adapterListeners.containsKey(adapter)) {
            Map<Object, DownloadListener> temp = new HashMap<Object, DownloadListener>(adapterListeners);
            temp.remove(adapter);
            adapterListeners = temp;
        }
    }

    /**
     * One download. onPreExecute, onProgressUpdate, onPostExecute and onCancelled run on the main
     * thread, and doInBackground runs on a pool thread. key is the URL, filePath is the
     * destination, and hash is the expected MD5 or "PASS".
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        private Context context;
        private PowerManager.WakeLock wakeLock;

        /**
         * When set, entry i is the destination for URL i; when null, every URL is written to
         * filePath.
         */
        private ArrayList filePaths;
        private String filePath;
        private String key;
        private String hash;

        /**
         * progress holds the highest percentage reported so far, starting at 0. running is true
         * between onPreExecute and the end of the task.
         */
        public Integer progress;
        public boolean running;

        public DownloadTask(Context context, String path, String key, String hash) {
            this.context = context;
            this.filePath = path;
            this.key = key;
            this.hash = hash;
        }

        /**
         * Reads the whole response into memory, then writes it to the path given as directory.
         * Returns that path on success, or null on any IOException, which onPostExecute treats as
         * nothing saved.
         */
        public String downloadFile(String fileUrl, String directory){
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                java.net.URL myUrl = new java.net.URL(fileUrl);
                URLConnection conn = myUrl.openConnection();
                conn.setRequestProperty("User-Agent", ApiClient.getUserAgent(DownloadManager.this.context));
                is = new BufferedInputStream(conn.getInputStream());

                // Read the whole response into memory
                byte[] buffer = new byte[8192];
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                int bytesRead;
                while ((bytesRead = is.read(buffer)) != -1) {
                    content.write(buffer, 0, bytesRead);
                }

                // fos is closed here and again in finally; a second close on FileOutputStream has
                // no effect.
                fos = new FileOutputStream(new File(directory));
                fos.write(content.toByteArray());
                fos.close();

            } catch (IOException e) {
                DebugLog.debug(DebugLog.callerTag(), "DownloadManager] Error: " + e);
                // null tells onPostExecute that nothing was saved
                return null;
            } finally {
                try {
                    if (is != null) is.close();
                    if (fos != null) fos.close();
                } catch (IOException ignored) {
                }
            }
            return directory;
        }

        /**
         * Copies the downloaded image into "MCPE Addons" on the external storage root and returns
         * the copy's absolute path. Errors are logged and rethrown to notifySkinSaved.
         */
        private String copyToAddons(String sourceFile, String savename) throws IOException {
            String skinDirPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/MCPE Addons/";
            File skinDir = new File(skinDirPath);
            if(!skinDir.exists())
                skinDir.mkdirs();

            // Set up the filename
            File file = new File(sourceFile);
            // With no savename, an image source keeps its own name (for example "/x/a.jpg" gives
            // "a.jpg"), and anything else becomes "Skin.png". A given savename such as "cape"
            // becomes "cape.png".
            if (savename == null) {
                if (sourceFile.endsWith(".png") || sourceFile.endsWith(".jpg") || sourceFile.endsWith(".jpeg")) {
                    savename = file.getName();
                }
                if (savename == null || savename.length()==0) {
                    savename = "Skin.png";
                }
            } else if ( ! savename.endsWith(".png")) { // If the savename they give us doesn't have this extension, add it on
                savename += ".png";
            }
            File outfile = new File(skinDir, savename);

            // Create streams to do the work
            FileInputStream in = null;
            FileOutputStream out = null;
            try {
                in = new FileInputStream(file);
                out = new FileOutputStream(outfile);
                byte[] buffer = new byte[1024];
                int read = -1;
                while (-1 != (read = in.read(buffer))) {
                    out.write(buffer, 0, read);
                }
                in.close();
                // Ensure that everything is really written out and close
                out.flush();
                out.close();
            } catch (FileNotFoundException ex) {
                Log.e("tag", ex.getMessage());
                throw ex;
            } catch (Exception ex) {
                Log.e("tag", ex.getMessage());
                throw ex;
            } finally {
                if (in != null) in.close();
                if (out != null) out.close();
            }

            // For convenience, return the path we saved it to
            return outfile.getAbsolutePath();
        }

        /**
         * Runs from onPostExecute after an image download. It copies the image, saves it to the
         * gallery and shows a toast. The main listener receives the path of the copy, not the
         * download path, and only if the key is in listenKeys. Any exception becomes an unfiltered
         * onProgress(key, -1). Adapter listeners are not called on this path.
         */
        private void notifySkinSaved() {
            try {
                String savedPath = copyToAddons(this.filePath, null);
                DebugLog.debug(DebugLog.callerTag(), "SKINS :: "+this.filePath+" :: "+savedPath);

                AdHelper.saveToGallery(context, savedPath);

                Toast.makeText(context, DownloadManager.this.context.getString(R.string.toast_save_to_photo_done), Toast.LENGTH_SHORT).show();

                boolean isExist=false;
                if(listenKeys!=null && listener!=null) {
                    Iterator<String> it = listenKeys.iterator();
                    while(it.hasNext()){
                        String listenerKey = it.next();
                        if(listenerKey.contentEquals(this.key)){
                            isExist=true;
                            DebugLog.debug(DebugLog.callerTag(), "Complete Exist Key " + this.key +" : "+listenerKey);
                            break;
                        }
                    }
                    if(isExist)
                        listener.onComplete(true, this.key, savedPath);

                }
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onProgress(key, -1);
                }
            }
        }

        /**
         * The meaning of the return value depends on the destination. For images, a non-null value
         * is the saved path and means success. For other files, null means success, and any string
         * is an error message such as "Server returned HTTP 404 Not Found".
         */
        @Override
        public String doInBackground(String... sUrl) {
            if(this.filePath != null && (this.filePath.endsWith(".png")
                    || this.filePath.endsWith(".jpeg")
                    || this.filePath.endsWith(".jpg"))) {
                return downloadFile(sUrl[0], this.filePath);
            }

            InputStream input = null;
            OutputStream output = null;

            // A URL that cannot be parsed or opened is skipped silently, so the loop can end with
            // null even though that URL was never fetched.
            for (int i = 0; i < sUrl.length; ++i) {
                long total;
                HttpURLConnection connection;
                try {
                    URL url = new URL(sUrl[i]);
                    connection = (HttpURLConnection) url.openConnection();
                } catch (Exception e) {
                    continue;
                }
                try {
                    connection.setRequestProperty( "User-Agent", ApiClient.getUserAgent(DownloadManager.this.context));
                    connection.connect();

                    // expect HTTP 200 OK, so we don't mistakenly save error report
                    // instead of the file
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        String message = "Server returned HTTP " + connection.getResponseCode()
                                + " " + connection.getResponseMessage();
                        if (output != null) {
                            try {
                                output.close();
                            } catch (IOException ignored) {
                            }
                        }
                        if (input != null) {
                            input.close();
                        }
                        connection.disconnect();
                        return message;
                    }

                    // this will be useful to display download percentage
                    // might be -1: server did not report the length
                    int fileLength = connection.getContentLength();

                    // download the file
                    input = connection.getInputStream();
                    // One FileOutputStream is opened per URL. Without filePaths, each later URL
                    // truncates and overwrites the same filePath.
                    if(filePaths!=null) {
                        output = new FileOutputStream(String.valueOf(filePaths.get(i)));
                    } else {
                        output = new FileOutputStream(this.filePath);
                    }

                    byte data[] = new byte[1024];
                    total = 0;
                    int count;
                    // Cancellation is checked once per 1024-byte chunk. Returning null here does
                    // not lead to onPostExecute, because AsyncTask calls onCancelled instead for a
                    // cancelled task.
                    while ((count = input.read(data)) != -1) {
                        // stop when the task was cancelled
                        if (isCancelled()) {
                            input.close();
                            try {
                                if(output != null) {
                                    output.close();
                                }
                                if(input != null) {
                                    input.close();
                                }
                            } catch (IOException ignored) {
                            }
                            if(connection != null) {
                                connection.disconnect();
                            }
                            return null;
                        }
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0) // only if total length is known
                            publishProgress((int) (100 / sUrl.length * i + 100 / sUrl.length* total / fileLength));
                        output.write(data, 0, count);
                    }
                } catch (Throwable e) {
                    return e.toString();
                } finally {
                    try {
                        if (output != null) output.close();
                        if (input != null) input.close();
                    } catch (IOException ignored) {
                    }
                    // Runs after a normal finish, an early return or an error, so every connection
                    // opened in the loop is disconnected.
                    connection.disconnect();
                }
            }

            return  null;
        }

        /**
         * Takes a partial wake lock so the CPU keeps running while the screen is off; it needs the
         * WAKE_LOCK permission. onPostExecute or onCancelled releases it.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // keep the CPU running during the download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();
            this.progress=0;
            this.running = true;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Only increases are forwarded, so listeners see rising values. A first report of 0 is
            // never sent because progress already starts at 0.
            if(this.progress < progress[0]) {
                this.progress= progress[0];
                boolean isExist = false;

                if (listenKeys != null && listener != null) {
                    Iterator<String> it = listenKeys.iterator();
                    while (it.hasNext()) {
                        String listenerKey = it.next();
                        if (listenerKey.contentEquals(this.key)) {
                            isExist = true;
                            break;
                        }
                    }
                    if (isExist)
                        listener.onProgress(key, this.progress);
                }

                // Adapter listeners receive progress for every key, not only the ones in
                // listenKeys.
                if (adapterListeners != null) {
                    Iterator<Object> adapters = adapterListeners.keySet().iterator();
                    while (adapters.hasNext()) {
                        Object adapter = adapters.next();
                        adapterListeners.get(adapter).onProgress(key, this.progress);
                    }
                }
                DebugLog.debug(DebugLog.callerTag(), "Download onProgressUpdate "+this.progress);
            }
        }

        /**
         * Releases the wake lock and unregisters the task before any callback, so listeners that
         * query isRunning or getTask already see it as gone.
         */
        @Override
        public void onPostExecute(String result) {
            wakeLock.release();
            progress = 100;
            running = false;
            if(tasks.containsKey(this.key)) {
                tasks.remove(this.key);
            }
            if(this.filePath != null && this.filePath.endsWith(".png")
                    || this.filePath.endsWith(".jpeg")
                    || this.filePath.endsWith(".jpg")) {

                // A non-null result here is the path returned by downloadFile, so null means the
                // fetch failed.
                if (result != null) {
                    notifySkinSaved();
                } else if (listener != null) {
                    listener.onProgress(key, -1);
                }

            } else {

                boolean isExist = false;

                // The checks run in a fixed order: a missing hash fails first, then a missing
                // file, then an MD5 mismatch. Next comes an error string from doInBackground, and
                // only a null result that passes all of these succeeds. For example, with hash
                // "PASS", an existing file and result "Server returned HTTP 500 ..." the download
                // is still reported as failed.
                if(this.hash == null) {
                    Toast.makeText(context, DownloadManager.this.context.getString(R.string.error_invalid_hash), Toast.LENGTH_LONG).show();
                    if (listener != null) {
                        listener.onProgress(key, -1);
                    }
                    if (adapterListeners != null) {
                        Iterator<Object> adapters = adapterListeners.keySet().iterator();
                        while (adapters.hasNext()) {
                            Object adapter = adapters.next();
                            adapterListeners.get(adapter).onProgress(key, -1);
                        }
                    }

                    // Gson parses the single-quoted JSON leniently into a Map for the analytics
                    // event.
                    AnalyticsTracker.getInstance().logEvent("Download Failed", new Gson().fromJson("{'error':'md5 hash empty'}", Map.class));
                } else if(new File(this.filePath).exists() == false){
                    Toast.makeText(context, DownloadManager.this.context.getString(R.string.error_download_not_found_file), Toast.LENGTH_LONG).show();
                    if (listener != null) {
                        listener.onProgress(key, -1);
                    }
                    if (adapterListeners != null) {
                        Iterator<Object> adapters = adapterListeners.keySet().iterator();
                        while (adapters.hasNext()) {
                            Object adapter = adapters.next();
                            adapterListeners.get(adapter).onProgress(key, -1);
                        }
                    }

                    AnalyticsTracker.getInstance().logEvent("Download Failed", new Gson().fromJson("{'error':'make file failed'}", Map.class));
                } else {
                    try {
                        String fileHash = AdHelper.getMd5(this.filePath);
                        DebugLog.debug(DebugLog.callerTag(), "Hash "+this.hash+" :: "+fileHash);
                        // "PASS" in any letter case skips verification; otherwise the comparison
                        // ignores the case of the hex digits.
                        if(!this.hash.equalsIgnoreCase("PASS") && !this.hash.equalsIgnoreCase(fileHash)) {
                            // The mismatched file is deleted so that isDownloaded does not report
                            // it later.
                            new File(this.filePath).delete();
                            Toast.makeText(context, DownloadManager.this.context.getString(R.string.error_invalid_hash), Toast.LENGTH_LONG).show();
                            if (listener != null) {
                                listener.onProgress(key, -1);
                            }

                            if (adapterListeners != null) {
                                Iterator<Object> adapters = adapterListeners.keySet().iterator();
                                while (adapters.hasNext()) {
                                    Object adapter = adapters.next();
                                    adapterListeners.get(adapter).onProgress(key, -1);
                                }
                            }

                            AnalyticsTracker.getInstance().logEvent("Download Failed", new Gson().fromJson("{'error':'md5 hash not matched'}", Map.class));
                            // Returns early; every other branch falls through to the final debug
                            // log.
                            return;
                        } else if (result != null) {
                            // The file is deleted because an error string means the transfer did
                            // not finish normally.
                            new File(this.filePath).delete();
                            Toast.makeText(context, DownloadManager.this.context.getString(R.string.error_download_reason), Toast.LENGTH_LONG).show();
                            if (listener != null) {
                                listener.onProgress(key, -1);
                            }

                            if (adapterListeners != null) {
                                Iterator<Object> adapters = adapterListeners.keySet().iterator();
                                while (adapters.hasNext()) {
                                    Object adapter = adapters.next();
                                    adapterListeners.get(adapter).onProgress(key, -1);
                                }
                            }

                            Map<String, String> event = new HashMap<>();
                            event.put("error", result);
                            AnalyticsTracker.getInstance().logEvent("Download Failed", event);

                        } else {
                            // Success path. The main listener is notified only if the key is in
                            // listenKeys, while adapter listeners always are. A success event is
                            // then logged, and a download action is sent to EventManager.
                            DebugLog.debug(DebugLog.callerTag(), "Complete Exist Key " + this.key + " : " + listenKeys);
                            if (listenKeys != null && listener != null) {
                                Iterator<String> it = listenKeys.iterator();
                                while (it.hasNext()) {
                                    String listenerKey = it.next();
                                    if (listenerKey.contentEquals(this.key)) {
                                        isExist = true;
                                        DebugLog.debug(DebugLog.callerTag(), "Complete Exist Key " + this.key + " : " + listenerKey);
                                        break;
                                    }
                                }
                                if (isExist) {
                                    listener.onComplete(true, this.key, this.filePath);
                                }
                            }

                            if (adapterListeners != null) {
                                Iterator<Object> adapters = adapterListeners.keySet().iterator();
                                while (adapters.hasNext()) {
                                    Object adapter = adapters.next();
                                    adapterListeners.get(adapter).onComplete(true, this.key, this.filePath);
                                }
                            }

                            Map<String, String> event = new HashMap<>();
                            event.put("url", this.key);
                            AnalyticsTracker.getInstance().logEvent("Download Success", event);

                            // Runs trackAction on a new thread so the main thread is not blocked;
                            // its callback only logs the result.
                            new Thread() {
                                @Override
                                public void run() {
                                    DebugLog.debug(DebugLog.callerTag(), "Event Action Download ");
                                    Map<String, Object> data = new HashMap<>();

                                    data.put("action_id", "download");
                                    EventManager.getInstance().trackAction(data, new EventManager.EventCallback() {
                                        @Override
                                        public void onResult(boolean success, String cursor, Object response) {
                                            DebugLog.debug(DebugLog.callerTag(), "Event Action Result :: " + success + " :: " + response);

                                        }
                                    });
                                }
                            }.start();
                        }
                        DebugLog.debug(DebugLog.callerTag(), " Download ::: " + filePath);

                    } catch (OutOfMemoryError error) {
                        error.printStackTrace();
                        Toast.makeText(context, DownloadManager.this.context.getString(R.string.error_download_oom), Toast.LENGTH_LONG).show();
                        if (listener != null) {
                            listener.onProgress(key, -1);
                        }

                        if (adapterListeners != null) {
                            Iterator<Object> adapters = adapterListeners.keySet().iterator();
                            while (adapters.hasNext()) {
                                Object adapter = adapters.next();
                                adapterListeners.get(adapter).onProgress(key, -1);
                            }
                        }

                        AnalyticsTracker.getInstance().logEvent("Download Failed", new Gson().fromJson("{'error':'Out of memory'}", Map.class));
                    }

                }
            }
        }

        /**
         * AsyncTask runs this instead of onPostExecute after cancel. It deletes the destination
         * file, which may be partly written. Only the main listener is told, with an unfiltered
         * -1; adapter listeners get nothing.
         */
        @Override
        public void onCancelled() {
            wakeLock.release();
            progress = 0;
            running = false;
            if(tasks.containsKey(this.key)) {
                tasks.remove(this.key);
            }
            DebugLog.debug(DebugLog.callerTag(), "Destroy Activity Download Canceled ::: "+ this.filePath);
            new File(this.filePath).delete();

            if(listener != null && key!=null) {
                listener.onProgress(key, -1);
            }
        }
    }

    /**
     * Uses THREAD_POOL_EXECUTOR so that downloads run in parallel rather than on AsyncTask's
     * default serial executor. Returns false when the pool rejects the task or when execution
     * throws for another reason, such as a task that has already been started.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static <T> boolean executeTask(AsyncTask<T, ?, ?> task, T... params){
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            return true;
        } catch (RejectedExecutionException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Registers the task before executing it, so getTask and isRunning already see it during
     * onPreExecute. The listener passed in replaces the main listener, but it receives progress
     * and success only if url is also in listenKeys. Starting the same URL again replaces its
     * entry, and whichever task ends first removes the shared key.
     */
    public boolean startDownload(String url, String path, String hash, DownloadListener listener) {
        DownloadTask task = new DownloadTask(context, path, url, hash);
        Map map = new HashMap();
        map.put("task", task);
        tasks.put(url, map);

        this.listener=listener;
        boolean res = executeTask(task, new String[]{url});
        // On a failed start the entry is removed and the passed listener, not the field, gets
        // onComplete(false, null, null).
        if (!res) {
            DebugLog.debug(DebugLog.callerTag(), "Downloading Failed to start..  "+tasks.size() + " : " + url);
            tasks.remove(url);

            DebugLog.debug(DebugLog.callerTag(), "Downloading Failed to start..  "+tasks.size() + " : " + url);
            if(listener != null){
                listener.onComplete(false, null, null);
            }

        }

        return res;
    }

    /**
     * Returns true when nothing is registered for the URL. Otherwise it returns AsyncTask.cancel's
     * result, which is false if the task has already completed.
     */
    public boolean cancelTask(String url) {
        AsyncTask task = getTask(url);
        if (task == null) return true;
        return task.cancel(true);
    }

}

/*
 * Decides whether a device command may be sent by checking it against a list of regular
 * expressions read from JSON, an object whose "blocklist" array holds objects with a "command"
 * string. The singleton is built by the first instance(context) call. The constructor loads the
 * list from a downloaded file in the app's files directory or, if there is none, from the bundled
 * asset of the same name, then starts a background download. A download that passes parsing
 * replaces the local file and posts a message, and the handler reloads the list.
 * isCommandPermitted hex-encodes the bytes and rejects them if the whole string matches any entry.
 */
package svc.creative.deviceimage;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityNetwork;
import com.fennolor.lib.utility.CtUtilityString;
import com.fennolor.ossrv.webredirect.CentralWebRedirect;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import svc.creative.aidlservice.R;

// Responsible for providing a list of blocked commands that are to be filtered out when
// communicating with a device.
// The following actions are supported by this class:
// 1. Download an updated command blocklist if available.
// 2. Provide a command blocklist for use during command interception process.
public class CommandFilter {
    public static String TAG = "CommandFilter";

    private static final String BLOCK_LIST_FILE = "command_block_list.json";

    /**
     * Static, but set from the context the singleton was built with.
     */
    private static File sBlockListFile;
    private Context mContext;
    private static CommandFilter theInstance;
    private static CentralWebRedirect sWebRedirect;
    private static StaticCallbackHandler sStaticCallbackHandler;
    /**
     * Message `what` posted by the download thread to ask for a reload.
     */
    private static final int BLOCKLIST_DOWNLOADED_CALLBACK = 1;

    private ArrayList<String> mCmdBlockedList;

    private CommandFilter(Context context) {
        CtUtilityLogger.v(TAG, "CommandFilter(): Initialize Command Block List");
        mContext = context;

        // A Handler built with no arguments binds to the constructing thread's Looper, so that
        // thread needs one, and the reload after a download runs on it.
        sStaticCallbackHandler = new StaticCallbackHandler(this);
        // The field has no initializer, so this is always true in the constructor and setup always
        // runs.
        if (null == mCmdBlockedList) {
            mCmdBlockedList = new ArrayList<>();
            sWebRedirect = CentralWebRedirect.instance();
            sWebRedirect.init(mContext, mContext.getResources().getString(R.string.app_name));
            sBlockListFile = new File(mContext.getFilesDir(), BLOCK_LIST_FILE);
            CtUtilityLogger.i(TAG, "CommandFilter() - sBlockListFile: " + sBlockListFile.getAbsolutePath());

            // The local list is loaded before the download starts, so filtering works while the
            // download is still running or after it fails.
            initCommandBlockList();
            downloadBlockList();
        }
    }

    static class StaticCallbackHandler extends Handler {
        private WeakReference<CommandFilter> mTarget = null;

        StaticCallbackHandler(CommandFilter r) {
            mTarget = new WeakReference<>(r);
        }

        @Override
        public void handleMessage(Message msg) {
            // Get the reference of the CommandFilter
            CommandFilter manager = mTarget.get();
            if (manager != null) {
                // Extract the callback
                switch (msg.what) {
                    case BLOCKLIST_DOWNLOADED_CALLBACK:
                        CtUtilityLogger.v(TAG, "handleMessage, BLOCKLIST_DOWNLOADED_CALLBACK");
                        // Rebuilds the list from the file the download just replaced.
                        manager.initCommandBlockList();                      // Initialise blocklist
                        break;

                    default:
                        break;
                }
            }
        }
    }

    public static CommandFilter instance(Context context) {
        // Lazily created; later calls get the same instance, and the context they pass is ignored.
        if(theInstance == null) {
            theInstance = new CommandFilter(context);
        }
        return theInstance;
    }

    // Check if specified command is permitted. A command is deemed permitted if it is not on the
    // block list.
    public boolean isCommandPermitted(byte[] cmdBytes) {

        boolean isPermitted = true;
        // An empty list, for example after a failed load, permits every command.
        if (null != mCmdBlockedList && mCmdBlockedList.size() > 0) {
            // Convert command bytes to string for pattern matching
            String cmdString = CtUtilityString.hexConvert(cmdBytes, "");
            CtUtilityLogger.i(TAG, "isCommandPermitted - cmdString: " + cmdString);
            // Pattern match the command against the block list
            for (String blockedCmd : mCmdBlockedList) {
                // `(?i)` makes hex-letter case irrelevant. `matches` needs the whole string to
                // match, so an entry without a trailing `.*` blocks only a command whose whole hex
                // form equals it.
                String regExp = "(?i)" + blockedCmd;
                CtUtilityLogger.i(TAG, "isCommandPermitted - regExp: " + regExp);
                try {
                    if (cmdString.matches(regExp)) {
                        isPermitted = false;
                        break;
                    }
                } catch (PatternSyntaxException e) {
                    // Assume permitted
                    CtUtilityLogger.e(TAG, "isCommandPermitted(): " + e.getMessage());
                }
            }
        }

        CtUtilityLogger.i(TAG, "isCommandPermitted - isPermitted: " + isPermitted);
        return isPermitted;
    }

    private void initCommandBlockList() {
        // Cleared first. If parsing fails partway, the list keeps only the entries added before
        // the failure.
        mCmdBlockedList.clear();

        CtUtilityLogger.i(TAG, "initCommandBlockList() - path: " + sBlockListFile.getAbsolutePath());
        // A downloaded file, when present, takes precedence over the bundled default.
        if (sBlockListFile.exists()) {
            CtUtilityLogger.v(TAG, "initCommandBlockList() - File Exists");

            // Use local download file
            try {
                CtUtilityLogger.v(TAG, "initCommandBlockList() - Loading block list from file");
                String jsonCmdBlockList = loadJSONFromFile(sBlockListFile);
                JSONObject jObj = new JSONObject(jsonCmdBlockList);
                JSONArray commands = jObj.getJSONArray("blocklist");
                for (int i = 0; i < commands.length(); i++) {
                    JSONObject command = commands.getJSONObject(i);
                    String cmd = command.getString("command");
                    mCmdBlockedList.add(cmd);
                    CtUtilityLogger.i(TAG, "initCommandBlockList() - Added command: " + cmd);
                }
            } catch (IOException e) {
                CtUtilityLogger.e(TAG, e.getMessage());
            } catch (JSONException e) {
                CtUtilityLogger.e(TAG, e.getMessage());
            }
        } else {
            CtUtilityLogger.v(TAG, "initCommandBlockList() - File Not Exists");

            // Use default command block list
            try {
                CtUtilityLogger.v(TAG, "initCommandBlockList() - Loading default block list from assets");
                String jsonCmdBlockList = loadJSONFromAssets(mContext, BLOCK_LIST_FILE);
                JSONObject jObj = new JSONObject(jsonCmdBlockList);
                JSONArray commands = jObj.getJSONArray("blocklist");
                for (int i = 0; i < commands.length(); i++) {
                    JSONObject command = commands.getJSONObject(i);
                    String cmd = command.getString("command");
                    mCmdBlockedList.add(cmd);
                    CtUtilityLogger.i(TAG, "initCommandBlockList() - Added command: " + cmd);
                }
            } catch (IOException e) {
                CtUtilityLogger.e(TAG, e.getMessage());
            } catch (JSONException e) {
                CtUtilityLogger.e(TAG, e.getMessage());
            }
        }
    }

    private String loadJSONFromFile(File file) throws IOException {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
        BufferedReader reader = new BufferedReader(new InputStreamReader(bufferedInputStream));

        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            // Each line is given back its newline, because readLine strips it; JSON parsing is not
            // affected.
            sb.append(line).append("\n");
        }
        reader.close();

        return sb.toString();
    }

    private String loadJSONFromAssets(Context context, String fileName) throws IOException {
        InputStream is = context.getAssets().open(fileName);
        // The buffer is sized from available(), read in a single call and decoded as UTF-8.
        int size = is.available();
        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();

        return new String(buffer, "UTF-8");
    }

    private void downloadBlockList() {

        // Download and validation run on a new thread; only the reload is posted back through the
        // handler.
        Runnable downloader = () -> {
            CtUtilityLogger.v(TAG, "downloadBlockList()");
            if (downloadBlockListSync(mContext, sWebRedirect.getCommandBlockListURL(), sBlockListFile)) {
                // Checks the file is really at its final path after the rename before asking for a
                // reload.
                if (sBlockListFile.exists()) {
                    sStaticCallbackHandler.sendEmptyMessage(BLOCKLIST_DOWNLOADED_CALLBACK);
                }
            }
        };

        Thread blockListDownloader = new Thread(downloader, "BlockList Downloader");
        blockListDownloader.start();
    }

    private boolean downloadBlockListSync(Context context, String url, File downloadFile) {
        boolean result = false;

        // Gives up and returns false when no URL is configured or there is no internet connection.
        if ( (url != null) && CtUtilityNetwork.isInternetConnected(context) ) {
            // The download goes to a ".tmp" sibling, so the current list file is untouched until
            // the new content has parsed.
            File tempfile = new File(context.getFilesDir(), downloadFile.getName() + ".tmp");
            CtUtilityLogger.i(TAG, "downloadFileSync() - downloadFile: " + tempfile.getAbsolutePath());
            try {
                CtUtilityLogger.i(TAG, "downloadFileSync() - url: " + url);
                URL u = new URL(url);
                InputStream in = u.openConnection().getInputStream();

                tempfile.delete();

                int rc = 0;
                byte[] buffer = new byte[256];
                // If the temp file cannot be created, nothing is written and the result stays
                // false.
                if (tempfile.createNewFile()) {
                    CtUtilityLogger.v(TAG, "downloadFileSync(): Saving download file");
                    FileOutputStream out = new FileOutputStream(tempfile);
                    while ((rc = in.read(buffer)) > 0) {
                        out.write(buffer, 0, rc);
                    }
                    out.flush();
                    out.close();
                    in.close();

                    CtUtilityLogger.v(TAG, "downloadFileSync(): Validating download file");
                    // Validation is only parsing. A missing "blocklist" array or an entry without
                    // "command" throws JSONException, which is caught below, and the old file
                    // stays.
                    String jsonCmdBlockList = loadJSONFromFile(tempfile);
                    JSONObject jObj = new JSONObject(jsonCmdBlockList);
                    JSONArray commands = jObj.getJSONArray("blocklist");
                    for (int i = 0; i < commands.length(); i++) {
                        JSONObject command = commands.getJSONObject(i);
                        String cmd = command.getString("command");
                        CtUtilityLogger.i(TAG, "downloadFileSync() - Command: " + cmd);
                    }

                    CtUtilityLogger.v(TAG, "downloadFileSync(): Overwriting command block list file");
                    // The old file is removed before the rename; the reload then reads whatever
                    // ends up at downloadFile.
                    downloadFile.delete();
                    tempfile.renameTo(downloadFile);

                    result = true;
                }

            } catch (Exception e) {
                // Any failure (network, I/O or JSON) lands here, removes the partial temp file and
                // returns false.
                CtUtilityLogger.e(TAG, "downloadFileSync() - error: " + e.getMessage());
                tempfile.delete();
            }
        } else {
            CtUtilityLogger.v(TAG, "downloadFileSync() - No internet connection");
        }

        return result;
    }
}

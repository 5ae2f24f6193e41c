package tv.dorvafen.mfstarter.utils;

import android.annotation.SuppressLint;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.dorvafen.mfstarter.service.Globals;
import tv.dorvafen.mfstarter.service.HttpRequestTask;

/**
 * Holds one words list shared by the whole process, filled from a JSON file with "title",
 * "version" and "words" keys.
 */
@SuppressLint("SimpleDateFormat")
public class SensitiveWordManager {

    private static String TAG = "MFStarter-SensitiveWord";
    private static ArrayList<String> sensitiveWords = new ArrayList<>();
    private static SensitiveWordManager instance = null;

    private int mVersion = 0;

    public static SensitiveWordManager getInstance() {
        if (instance == null) {
            instance = new SensitiveWordManager();
        }
        return instance;
    }

    /**
     * parse the sensitive words json file
     * @param filePath the json file path
     * @return a boolean status
     * @throws JSONException JSON parse failed
     */
    public boolean parseWordsJson(String filePath) throws JSONException {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        Logger.d(TAG, "parse sensitive words file start: " + dateFormat.format(new Date()));

        // read file to string
        String words = AppFileUtils.readFile(filePath);

        // parse json to sensitive word array
        JSONObject wordsJson = new JSONObject(words);
        // A missing "title" or "version" key throws before anything is changed.
        Logger.d(TAG, "json title: " + wordsJson.getString("title"));
        Logger.d(TAG, "json version: " + wordsJson.getInt("version"));
        // A missing "words" array throws here, before the version and the list change.
        JSONArray wordsArray = wordsJson.getJSONArray("words");
        mVersion = wordsJson.getInt("version");
        sensitiveWords.clear();
        for (int i = 0; i < wordsArray.length(); i++) {
            String swStr = wordsArray.getString(i);
            sensitiveWords.add(swStr);
        }

        Logger.d(TAG, "parse sensitive words file end: " + dateFormat.format(new Date()));
        // Always true when it returns; any failure surfaces only as an exception.
        return true;
    }

    /**
     * check if the text contains sensitive word
     * @param text the text to check
     * @return a boolean status
     */
    public boolean containsSensitiveWord(String text) {
        // Texts of zero or one characters are never checked, even against one-character words.
        if (text == null || text.isEmpty() || text.length() < 2) {
            return false;
        }
        Iterator<String> it = sensitiveWords.iterator();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        Logger.d(TAG, "check sensitive word start: " + dateFormat.format(new Date()));
        while (it.hasNext()) {
            String sw = it.next();
            // Plain case-sensitive substring match; the first word found ends the scan.
            if (text.contains(sw)) {
                Logger.d(TAG, "sensitive word found, check end: " + dateFormat.format(new Date()));
                return true;
            }
        }
        Logger.d(TAG, "no sensitive word found, check end: " + dateFormat.format(new Date()));
        return false;
    }

    public void loadWordsFromFile() {
        // get input file path, init sensitive words file
        if ( Globals.getContext() == null ) {
            Logger.e(TAG, "Context is null");
            return;
        }
        // Same path that updateWords downloads to, so a later load reads the newest file.
        String inputFile = Globals.getContext().getFilesDir().getAbsolutePath() +
                "/sensitive_words/sensitive_words.json";
        try {
            Logger.d(TAG, "init sensitive words with file: " + inputFile);
            parseWordsJson(inputFile);
        } catch (JSONException e) {
            // The error is only logged; callers get no signal that loading failed.
            Logger.i(TAG, "init sensitive words failed with JSONException");
        }
    }

    /**
     * update the sensitive words from the url given in the update json
     * @param updateJson the json object of update
     */
    public boolean updateWords(JSONObject updateJson) {
        if (updateJson == null) {
            return false;
        }
        try {
            int version = updateJson.getInt("version");
            // mVersion stays 0 until a file parses, so any positive remote version triggers a
            // download; an equal or older one counts as success.
            if (version <= mVersion) {
                Logger.d(TAG, "no new version");
                return true;
            }
            String downloadUrl = updateJson.getString("url");
            if (downloadUrl == null || downloadUrl.isEmpty()) {
                Logger.d(TAG, "download url is null or empty");
                return false;
            }

            if ( Globals.getContext() == null ) {
                Logger.e(TAG, "Context is null");
                return false;
            }
            // get output file path, make sure the dir exists
            String outputFile = Globals.getContext().getFilesDir().getAbsolutePath() +
                    "/sensitive_words/sensitive_words.json";
            // The download writes straight over the current file.
            File output = new File(outputFile);
            File outputParent = output.getParentFile();
            // The sensitive_words directory may not exist yet on first update.
            if (!outputParent.exists()) {
                outputParent.mkdirs();
            }

            // downloading file
            if (HttpRequestTask.downloadFile(downloadUrl, outputFile)) {
                // parse the words from new file
                parseWordsJson(outputFile);
            } else {
                Logger.i(TAG, "download sensitive words file failed");
                return false;
            }
        } catch (JSONException e) {
            // Also reached when a downloaded file fails to parse, after it has already replaced
            // the old one.
            Logger.i(TAG, "update sensitive words failed with JSONException");
            return false;
        }

        return true;
    }
}

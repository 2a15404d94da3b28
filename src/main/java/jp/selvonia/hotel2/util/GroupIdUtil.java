/*
 * Keeps a group ID in a hidden file inside a fixed folder at the root of external storage, in
 * TransferDataBuilder's encrypted key=value format. assignGroupId asks the server for an ID
 * through ServerApiUtil and saves the returned value in its callback. fetchGroupId reads and
 * decrypts the file, and deleteGroupId removes it. The folder name is fixed rather than derived
 * from the running app's package, so any code using the same path, file name and key reads the
 * same file.
 */
package jp.selvonia.hotel2.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.selvonia.hotel2.net.HttpResponder;
import jp.selvonia.hotel2.transfer.TransferDataBuilder;

import org.json.JSONObject;

/**
 * groupIdに関するユーティリティ
 */
public class GroupIdUtil {

    /**
     * Exception class for storage access permission denial
     */
    public static class StoragePermissionDeniedException extends Exception {
        public StoragePermissionDeniedException(String detailMessage) {
            super(detailMessage);
        }
    }

    /** 他アプリのパッケージ名格納Map */
    public static final Map<String, String> OTHER_INSTALLING_APPS;
    static {
        // The map is wrapped as unmodifiable after it is filled, so later put calls throw
        // UnsupportedOperationException.
        Map<String, String> appMap = new HashMap<String, String>();
        appMap.put("samurai_app", "jp.selvonia.samurai");
        appMap.put("himawari_app", "jp.selvonia.himawari");
        OTHER_INSTALLING_APPS = Collections.unmodifiableMap(appMap);
    }

    /** groupId保存先ディレクトリパス */
    public static final String STORAGE_DIRECTORY_PATH = "jp.selvonia";
    /** groupId保存ファイル名 */
    public static final String GROUP_ID_FILE_NAME = ".metadata";
    
    /** groupId保存key */
    public static final String GROUP_ID_KEY = "groupId";

    /**
     * ロガー用TAG
     */
    private static final String TAG = GroupIdUtil.class.getSimpleName();

    private GroupIdUtil(){}

    /**
     * groupIdの採番をサーバーに要求し、取得したgroupIdを保存する
     * 
     * @param context
     * @param groupId groupId
     * @param clientIds クライアントIDリスト
     * @param userId ユーザーID
     */
    public static void assignGroupId(
            final Context context,
            final String groupId,
            final List<String> clientIds,
            final String userId) {
        // The request runs through a callback, so this method returns before any ID is saved and
        // reports nothing to its caller. Note that ServerApiUtil takes userId before clientIds,
        // unlike this method.
        ServerApiUtil.assignGroupId(context, groupId, userId, clientIds, new HttpResponder() {
            @Override
            public void onFinish(String results, boolean isMaintenance) {
                // A null response is dropped silently, and during maintenance only a warning is
                // logged, so the stored ID stays unchanged in both cases.
                if (results == null){
                    return;
                }
                if (isMaintenance) {
                    LogUtil.w(TAG, "メンテナンス中");
                }
                else {
                    try {
                        // groupIdを取得
                        JSONObject result = new JSONObject(results);
                        // The "error" key is checked first, so a response that has both error and
                        // groupId is treated as a failure.
                        if (result.has("error")) {
                            LogUtil.e(TAG, "Server error has occurred.");
                        }
                        else if (result.has(GROUP_ID_KEY)) {
                            // 取得した値をファイル保存
                            String groupId = result.getString(GROUP_ID_KEY);
                            if (!saveGroupId(context, groupId)) {
                                LogUtil.e(TAG, "Failed to save Group ID.");
                            }
                        }
                        else {
                            LogUtil.e(TAG, "Group ID does not exist.");
                        }
                    }
                    catch (Exception e) {
                        LogUtil.e(TAG, e.getClass().getName());
                        LogUtil.e(TAG, e.getMessage());
                    }
                }
            }

        });
    }
    /**
     * groupId保存
     */
    public static boolean saveGroupId(Context context, String groupId) {
        LogUtil.d(TAG, "saveGroupId");
        // Returns false without touching the file when groupId is null or external storage is not
        // mounted read/write.
        if (groupId != null && isExternalStorageWritable()) {
            // 必要なパラメータをセットする
            String dataDirPath = Environment.getExternalStorageDirectory() + "/" + STORAGE_DIRECTORY_PATH;
            String dataFileName = GROUP_ID_FILE_NAME;
            TransferDataBuilder tdb = new TransferDataBuilder();
            tdb.append(GROUP_ID_KEY, groupId);
            // 保存データ組み立て
            String data = encodeData(tdb);
            // データ保存
            if (data != null) {
                // encodeData returns null when encryption fails, which skips the write and returns
                // false.
                return saveStorage(data, dataDirPath, dataFileName);
            }
        }
        return false;
    }
    
    /**
     * groupId取得
     * 
     * @throws GroupIdUtil.StoragePermissionDeniedException ストレージアクセス権限拒否
     */
    public static String fetchGroupId() throws StoragePermissionDeniedException {
        LogUtil.d(TAG, "fetchGroupId");
        String groupId = null;

        File extDir = new File(Environment.getExternalStorageDirectory() + "/" + STORAGE_DIRECTORY_PATH);
        // The folder is created before the writability check, so the check does not stop the
        // mkdirs attempt.
        extDir.mkdirs();
        File groupIdFile = new File(extDir.getAbsolutePath() + "/" + GROUP_ID_FILE_NAME);
        BufferedReader br = null;

        // Throws instead of returning null, so callers can tell an unusable storage state apart
        // from a missing ID; a read-only mount also throws.
        if (!isExternalStorageWritable()) {
            throw new StoragePermissionDeniedException("Permission denied (missing WRITE_EXTERNAL_STORAGE permission?)");
        }

        try {
            if (groupIdFile.exists()) {
                TransferDataBuilder tdb = new TransferDataBuilder();
                StringBuilder sb = new StringBuilder();
                // ファイル読み込み
                br = new BufferedReader(new FileReader(groupIdFile));

                String str;
                while ((str = br.readLine()) != null) {
                    sb.append(str);
                    sb.append("\n");
                }
                // Closed here and again in finally; closing a BufferedReader a second time does
                // nothing.
                br.close();
                // データ復号化
                tdb.setEncodeData(new String(sb));
                // groupId取得
                groupId = tdb.getData(GROUP_ID_KEY);
                // null here means the file decrypted but held no groupId record.
                if (groupId == null) {
                    LogUtil.d(TAG, "Group ID is invalid.");
                }
                else {
                    LogUtil.d(TAG, "Group ID = " + groupId);
                }
            }
            else {
                LogUtil.d(TAG, "Group ID not found.");
            }
        }
        catch (Exception e) {
            // Any failure, including one in decryption, is logged and gives null, the same result
            // as a missing file.
            LogUtil.e(TAG, e.getMessage());
        }
        finally {
            try {
                if (br != null) {
                    br.close();
                }
            }
            catch (IOException e) {
                LogUtil.e(TAG, e.getMessage());
            }
        }

        return groupId;
    }

    /**
     * groupId削除
     */
    public static void deleteGroupId() {
        LogUtil.d(TAG, "delete");

        File extDir = new File(Environment.getExternalStorageDirectory() + "/" + STORAGE_DIRECTORY_PATH);
        File groupIdFile = new File(extDir.getAbsolutePath() + "/" + GROUP_ID_FILE_NAME);
        groupIdFile.delete();
        // Removes the folder only if the file was its last entry, since deleting a non-empty
        // directory fails.
        extDir.delete();
    }

    private static boolean saveStorage(String data, String dirPath, String fileName) {
        boolean result = false;
        FileWriter fw = null;
        File targetDir = null;

        try {
            // 出力ファイルを設定する
            targetDir = new File(dirPath);
            targetDir.mkdirs();
            File extOutputFile = new File(targetDir, fileName);

            // ファイルを生成する
            extOutputFile.delete();
            // The stale file is deleted first so that createNewFile returns true; if it returns
            // false, nothing is written and the result stays false.
            if (extOutputFile.createNewFile()) {
                // ファイルにデータを保存する
                fw = new FileWriter(extOutputFile);
                fw.append(data);
                result = true;
            }
        }
        catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        }
        finally {
            try {
                if (fw != null) {
                    fw.close();
                }
            }
            catch (IOException e) {
                LogUtil.e(TAG, e.getMessage());
            }
        }

        return result;
    }

    /**
     * Turns any encryption exception into null so saveGroupId can treat it as a plain failure.
     */
    private static String encodeData(TransferDataBuilder tdb) {
        String data = null;
        try {
            data = tdb.getEncodeDataAll();
        }
        catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        }
        return data;
    }

    /* Checks if external storage is available for read and write */
    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; states such as MEDIA_MOUNTED_READ_ONLY or MEDIA_REMOVED
        // return false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }
}

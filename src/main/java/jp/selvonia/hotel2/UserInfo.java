/*
 * Holds the signed-in account (user id, name and password) in a single eagerly created instance.
 * set changes the fields and writes them at once to the package-named SharedPreferences file, and
 * getFromPref reads them back at startup. putDataAll and setDataAll copy the same three fields to
 * and from a TransferDataBuilder, with setDataAll going through set so that imported values are
 * persisted too.
 */
package jp.selvonia.hotel2;

import android.content.Context;
import android.content.SharedPreferences;

import jp.selvonia.hotel2.transfer.TransferDataBuilder;
import jp.selvonia.hotel2.util.LogUtil;

public final class UserInfo implements AbstractPreference {

    /**
     * Marks an unknown user id: getFromPref returns it when none is stored, and set keeps the
     * current id when given it.
     */
    public static final int NONE = -1;
    private static final String TAG = UserInfo.class.getSimpleName();
    private static final UserInfo instance = new UserInfo();

    // instance-fields
    private int user_id = NONE;
    private String username = "";
    private String password = "";

    // constructor
    private UserInfo() {}

    // static-method
    public static UserInfo getInstance() {
        return instance;
    }

    // instance-method
    public int getUserId() {
        LogUtil.d(TAG, "getUserId() -> user_id=" + this.user_id);
        return this.user_id;
    }

    public String getUserName() {
        LogUtil.d(TAG, "getUserName() -> username=" + this.username);
        return this.username;
    }

    public String getPassword() {
        LogUtil.d(TAG, "getPassword()");
        return this.password;
    }

    public void set(Context context, int user_id, String username, String password) {
        LogUtil.d(TAG, "set");
        // Passing NONE changes only name and password. The id in memory and the one stored stay as
        // they were.
        if (user_id != NONE) {
            this.user_id = user_id;
        }
        this.username = username;
        this.password = password;
        LogUtil.d(TAG, "user_id=" + this.user_id);
        LogUtil.d(TAG, "username=" + this.username);
        this.setToPref(context);
    }

    private void setToPref(Context context) {
        LogUtil.d(TAG, "setToPref");
        SharedPreferences sp = context.getSharedPreferences(
                context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (user_id != NONE) {
            editor.putInt("user_id", user_id);
        }
        editor.putString("username", this.username);
        editor.putString("password", this.password);
        // commit writes synchronously, so the values are on disk when set returns.
        editor.commit();
    }

    public boolean getFromPref(Context context) {
        LogUtil.d(TAG, "getFromPref");
        SharedPreferences sp = context.getSharedPreferences(
                context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        // Fields are overwritten before they are checked, so a failed load still resets the
        // in-memory values to NONE and "".
        this.user_id = sp.getInt("user_id", NONE);
        this.username = sp.getString("username", "");
        this.password = sp.getString("password", "");
        // Success needs a non-empty username and password; the user id is not checked.
        if ("".equals(this.username)) {
            LogUtil.w(TAG, "no username");
        } else if ("".equals(this.password)) {
            LogUtil.w(TAG, "no password");
        } else {
            LogUtil.d(TAG, "user_id=" + this.user_id);
            LogUtil.d(TAG, "username=" + this.username);
            return true;
        }
        return false;
    }

    @Override
    public void putDataAll(TransferDataBuilder tdb) {
        // With no id this writes "-1", which setDataAll parses back to NONE, keeping the
        // receiver's existing id.
        tdb.append("user_id", Integer.toString(this.user_id));
        tdb.append("username", this.username);
        tdb.append("password", this.password);
    }

    @Override
    public void setDataAll(Context context, TransferDataBuilder tdb) {
        String user_id = tdb.getData("user_id");
        String username = tdb.getData("username");
        String password = tdb.getData("password");
        // If any of the three keys is missing, the import is skipped and nothing changes.
        if (user_id == null || username == null || password == null) return;
        // parseInt throws NumberFormatException for a non-numeric id, before any field has been
        // changed.
        this.set(context, Integer.parseInt(user_id), username, password);
    }

}

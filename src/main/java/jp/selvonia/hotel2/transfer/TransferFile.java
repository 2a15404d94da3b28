/*
 * A singleton that moves app state through a file named transfer.txt in a package-named folder on
 * external storage. saveTransferData has the access-token, user and movie singletons write their
 * pairs into a TransferDataBuilder, adds a GCM-registration flag from preferences, encrypts the
 * result and rewrites the file. The loadTransferData overloads read and decrypt the file, check
 * that the required keys are present, and then hand the builder back so each object stores its
 * values. delete removes the file and then the folder.
 */
package jp.selvonia.hotel2.transfer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import jp.selvonia.hotel2.AbstractPreference;
import jp.selvonia.hotel2.AccessTokenSingleton;
import jp.selvonia.hotel2.UserInfo;
import jp.selvonia.hotel2.movie.MovieInfo;
import jp.selvonia.hotel2.util.LogUtil;

/**
 * データ転送のために、ストレージにデータの保存・取得するクラス.
 */
public final class TransferFile
{
    private final static TransferFile instance = new TransferFile();
    private TransferFile()
    {
    }
    public static TransferFile getInstance()
    {
        return instance;
    }

    /** ストレージにデータ保存 */
	public boolean saveTransferData(Context context)
    {
    	boolean result = false;
		TransferDataBuilder tdb = new TransferDataBuilder();

		// 保存データ組み立て
		AccessTokenSingleton.getInstance().putDataAll( tdb );
		UserInfo.getInstance().putDataAll( tdb );
		MovieInfo.getInstance().putDataAll( tdb );
		// Reads the flag from shared preferences named after the package, defaulting to false, and
		// stores it as "true" or "false".
		setBooleanToBuilder( context, tdb, KEY_REGIST_GCM, false );

		// データ暗号化
		String str;
		try {
			str = tdb.getEncodeDataAll();
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage());
			// If encryption fails, nothing is written and any existing file is left as it was.
			return result;
		}

		// ストレージ保存
		result = setToStorage( context, str );

        return result;
    }

	private static final String TAG = TransferFile.class.getSimpleName();

	private final static String KEY_REGIST_GCM = "register_gcm";

	private void setBooleanToBuilder( Context context, TransferDataBuilder tdb, String key, boolean defValue )
	{
		SharedPreferences sp = context.getSharedPreferences( context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE );
		boolean val = sp.getBoolean(key, defValue);
		tdb.append( key, Boolean.toString(val) );
	}

	private boolean setToStorage( Context context, String data )
	{
		boolean result = false;

		LogUtil.d( TAG, "setToStorage" );

		File extDir = new File( Environment.getExternalStorageDirectory() + "/" + context.getPackageName() );
		// The result of mkdirs is ignored; if the folder is missing, the failure shows up as an
		// IOException from createNewFile and the method returns false.
		extDir.mkdirs();

		File targetFile = new File( extDir.getAbsolutePath() + "/" + TRANSFER_FILE_TXT );
		try
		{
			// The old file is deleted first so that createNewFile returns true; if it still
			// returns false, nothing is written and false is returned.
			targetFile.delete();
			if( targetFile.createNewFile() ) {
				FileWriter fw = new FileWriter( targetFile );
				try {
					fw.append( data );
				} finally {
					fw.close();
				}
				result = true;
			}
		}
		catch( IOException e )
		{
			LogUtil.e( TAG, e.getMessage() );
		}

		return result;
	}

	/** ストレージにデータが保存されているかどうか */
	public boolean isExistTransferData(Context context)
    {
		// True only means a readable regular file exists. Its content is not decrypted here, so
		// loadTransferData can still fail afterwards.
		return getFromStorage( context ) != null;
    }

	/** ストレージにデータ取得 */
    public boolean loadTransferData(Context context)
    {
    	boolean result = false;

    	String str = getFromStorage( context );
    	if( str == null ) return result;

		// データ復号化
		TransferDataBuilder tdb = new TransferDataBuilder();
		try {
			tdb.setEncodeData( str );
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage());
			return result;
		}

		String token_type = tdb.getData( "token_type" );
		String access_token = tdb.getData( "access_token" );
		String expires_in = tdb.getData( "expires_in" );
		String refresh_token = tdb.getData( "refresh_token" );
		// All four token keys must be present, though empty values count. If any is missing, false
		// is returned before any setDataAll call, so no preference is changed.
		if( token_type == null || access_token == null || expires_in == null || refresh_token == null ) {
			return result;
		}

		// プリファレンスに保存
		AccessTokenSingleton.getInstance().setDataAll( context, tdb );
		UserInfo.getInstance().setDataAll( context, tdb );
		MovieInfo.getInstance().setDataAll( context, tdb );
		// If the file has no flag, it is restored as false.
		setBooleanFromBuilder( context, tdb, KEY_REGIST_GCM, false );

		result = true;

       	return result;
    }

    /** ストレージにデータ取得 */
    public boolean loadTransferData(Context context, AbstractPreference info)
    {
		boolean result = false;

		// This overload fills only the given preference object, and it requires username and
		// password instead of the token keys.
		String str = getFromStorage( context );
		if( str == null ) return result;

		// データ復号化
		TransferDataBuilder tdb = new TransferDataBuilder();
		try {
			tdb.setEncodeData( str );
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage());
			return result;
		}

		String username = tdb.getData( "username" );
		String password = tdb.getData( "password" );
		if( username == null || password == null ) {
			return result;
		}

		// プリファレンスに保存
		info.setDataAll(context, tdb);

		result = true;

		return result;
	}

	private void setBooleanFromBuilder( Context context, TransferDataBuilder tdb, String key, boolean defValue )
	{
		String val = tdb.getData( key );
		boolean tmpVal = defValue;
		if( val != null ) tmpVal = Boolean.parseBoolean(val);
		SharedPreferences sp = context.getSharedPreferences( context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE );
		// commit writes synchronously, so the flag is persisted before the load returns true.
		sp.edit().putBoolean( key, tmpVal ).commit();
	}

	private String getFromStorage( Context context )
	{
		String result = null;

		LogUtil.d( TAG, "setToStorage" );

		StringBuilder sb = new StringBuilder();

		File extDir = new File( Environment.getExternalStorageDirectory() + "/" + context.getPackageName() );
		extDir.mkdirs();

		File targetFile = new File( extDir.getAbsolutePath() + "/" + TRANSFER_FILE_TXT );
		try
		{
			// A missing file yields null. Otherwise every line read is re-joined with a trailing
			// "\n", and that text is what setEncodeData decodes.
			if( !targetFile.isFile() ) return result;
			// ファイル読み込み
			BufferedReader br = new BufferedReader(new FileReader(targetFile));

			try {
				String str;
				while ((str = br.readLine()) != null ) {
					sb.append(str);
					sb.append("\n");
				}
			} finally {
				br.close();
			}
		}
		catch( IOException e )
		{
			LogUtil.e( TAG, e.getMessage() );
			return result;
		}
		result = new String( sb );

		return result;
	}

	public void delete( Context context)
    {
        LogUtil.d( TAG, "delete" );

		File extDir = new File( Environment.getExternalStorageDirectory() + "/" + context.getPackageName() );
		File targetFile = new File( extDir.getAbsolutePath() + "/" + TRANSFER_FILE_TXT );
		// The file goes first because deleting a directory succeeds only when it is empty; any
		// other content keeps the folder.
		targetFile.delete();
		extDir.delete();
    }

    private static final String TRANSFER_FILE_TXT = "transfer.txt";
}

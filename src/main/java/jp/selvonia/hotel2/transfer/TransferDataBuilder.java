/*
 * Collects newline-separated key=value records in a StringBuilder and converts the whole text to
 * and from URL-safe, unpadded Base64 of Blowfish ciphertext made with a built-in key. Callers
 * either append pairs and then read the plain or encrypted text, or load text with setData or
 * setEncodeData and then look values up with getData. Both loading methods replace the buffer
 * rather than add to it.
 */
package jp.selvonia.hotel2.transfer;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * データ転送用の「キー=値」形式のデータを組み立て、暗号化・復号化するクラス.
 */
public class TransferDataBuilder
{
    StringBuilder mData = null;

    public TransferDataBuilder()
    {
        mData = new StringBuilder();
    }

	public String getDataAll()
	{
		return new String( mData );
	}

	/**
	 * Encrypts the whole buffer at once, so the result round-trips only through setEncodeData with
	 * the same key and algorithm.
	 */
	public String getEncodeDataAll() throws Exception
	{
		String str = new String( mData );
		return encrypt( CRYPTO_KEY, str );
	}

	// 暗号化
	private String encrypt(final String key, final String text) throws Exception {
		// 暗号化キーの設定
		final SecretKeySpec sks = new SecretKeySpec(key.getBytes(), CRYPT_ALGORITHM);
		// 暗号を行うCipherのインスタンスを生成
		final Cipher cipher = Cipher.getInstance(CRYPT_ALGORITHM);
		// Cipherを暗号モードで初期化
		cipher.init(Cipher.ENCRYPT_MODE, sks);
		// cipher.doFinal()が暗号処理後の内容を持つバイト配列を返す。
		return Base64.encodeToString(cipher.doFinal(text.getBytes()), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}

	// 復号化
	private String decrypt(final String key, final String text) throws Exception {
		// Base64文字列 -> byte[] にデコードする。
		final byte[] encryptData = Base64.decode(text, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
		// 暗号用鍵
		final SecretKeySpec sks = new SecretKeySpec(key.getBytes(), CRYPT_ALGORITHM);
		// Cipherのインスタンスを生成
		final Cipher cipher = Cipher.getInstance(CRYPT_ALGORITHM);
		// Cipherを復号モードで初期化
		cipher.init(Cipher.DECRYPT_MODE, sks);
		// byte[] -> 文字列に変換して返す。
		return new String(cipher.doFinal(encryptData));
	}

	public void setData( String data )
	{
	    mData = new StringBuilder( data );
	}

	public void setEncodeData( String data ) throws Exception
	{
		mData = new StringBuilder( decrypt( CRYPTO_KEY, data ) );
	}

	/**
	 * Nothing is escaped, so a value containing a newline becomes two records, while an '=' inside
	 * a value survives: append("a","b=c") stores "a=b=c\n" and getData("a") returns "b=c".
	 */
	public void append(String key, String value) {
		mData.append(key);
		mData.append("=");
		mData.append(value);
		mData.append("\n");
	}

	/**
	 * Scans lines in order and returns the first match, so with duplicate keys the earliest wins.
	 * Lines without '=' are skipped, "k=" yields an empty string, and an absent key yields null.
	 */
	public String getData( String key )
	{
		String str = new String( mData );
		String[] lines = str.split("\n");
		for (int i=0;i<lines.length;i++) {
			String[] kv = lines[i].split( "=", 2 );
			if ( kv.length > 1 && kv[0].equals(key) ) {
				return kv[1];
			}
		}
		return null;
	}

	/**
	 * No mode or padding is named, so the provider's defaults for this algorithm apply in both
	 * encrypt and decrypt.
	 */
	private static final String CRYPT_ALGORITHM = "Blowfish";
	/**
	 * Turned into key bytes with the platform default charset via getBytes().
	 */
	private static final String CRYPTO_KEY = "TRANSFER_CRYPTO_KEY";
	private static final boolean CRYPTO_OFF = false;
}

/*
 * Reads the last 8 KiB of a ZIP file, or the whole file if it is smaller, and scans that tail
 * backward for the signature in MAGIC_ENDSIG. The two public methods follow the same path: read
 * the tail, then scan. From the match, readComment returns the comment and endSignatureIndex
 * returns the file offset. IOException is rethrown as IORuntimeException, and the stream is closed
 * in finally.
 */
package fensator.commons.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fensator.commons.exception.IORuntimeException;

/**
 * ZIPファイル操作のためのユーティリティです。
 */
public final class ZipUtils {

	private ZipUtils() {
	}

	/**
	 * ZIPファイルフォーマットの終端シグネチャを保持します。
	 */
	public static final byte[] MAGIC_ENDSIG = { 80, 75, 5, 6 };

	/**
	 * ZIPファイルのコメントを読み取ります。
	 * @param zipFilePath ZIPファイルのパス
	 * @return コメント、コメントがないときは{@code null}
	 * @throws IORuntimeException ファイル操作に失敗したとき
	 */
	public static String readComment(String zipFilePath) {
		String comment = null;
		FileInputStream inputStream = null;
		try {
			File zipFile = new File(zipFilePath);
			int fileLength = (int) zipFile.length();
			// The buffer holds min(fileLength, 8192) bytes, and skipping fileLength minus that
			// size lines up the read with the file's end; for a 20000-byte file it skips 11808 and
			// reads the last 8192 bytes.
			byte[] buffer = new byte[Math.min(fileLength, 8 * 1024)];
			inputStream = new FileInputStream(zipFile);
			inputStream.skip(fileLength - buffer.length);
			{
				int bufferLength = inputStream.read(buffer);
				// An empty file gives a zero-length buffer, whose read returns 0, so comment stays
				// null.
				if (bufferLength > 0) {
					comment = readComment(buffer, bufferLength);
				}
			}
		} catch (IOException e) {
			throw new IORuntimeException(e);
		} finally {
			CloseableUtils.close(inputStream);
		}
		return comment;
	}

	private static String readComment(byte[] buffer, int len) {
		String comment = null;
		int buffLen = Math.min(buffer.length, len);
		int endSig = endSignatureIndex(buffer, buffLen);
		if (endSig >= 0) {
			// comment length is an unsigned little-endian 16-bit value
			int commentLen = (buffer[endSig + 20] & 0xFF) + (buffer[endSig + 21] & 0xFF) * 256;
			// realLen is the number of bytes actually present after the 22-byte fixed record, so a
			// declared length that runs past the read data is cut down; with buffLen 100 and
			// endSig 78, realLen is 0 and the comment is empty.
			int realLen = buffLen - endSig - 22;
			// The bytes are decoded with the platform default charset.
			comment = new String(buffer, endSig + 22, Math.min(commentLen, realLen));
		}
		return comment;
	}

	/**
	 * ZIPファイルの終端を示すシグネチャの位置を取得します。
	 * @param filePath ZIPファイルのパス
	 * @return シグネチャの位置（ファイルの先頭から何バイトか）、ない場合は-1
	 * @throws IORuntimeException ファイル操作に失敗したとき
	 */
	public static int endSignatureIndex(String filePath) {
		FileInputStream inputStream = null;
		try {
			File targetFile = new File(filePath);
			int fileLength = (int) targetFile.length();
			byte[] buffer = new byte[Math.min(fileLength, 8 * 1024)];
			inputStream = new FileInputStream(targetFile);
			{
				int position = fileLength - buffer.length;
				inputStream.skip(position);
				int bufferLength = inputStream.read(buffer);
				if (bufferLength < 1) {
					return -1;
				}
				final int i = endSignatureIndex(buffer, bufferLength);
				// Adding the skipped count turns the buffer index into a file offset; with
				// position 11808 and index 8170 the result is 19978.
				return i >= 0 ? i + position : -1;
			}
		} catch (IOException e) {
			throw new IORuntimeException(e);
		} finally {
			CloseableUtils.close(inputStream);
		}
	}

	private static int endSignatureIndex(byte[] byteBuff, int len) {
		// The scan starts 22 bytes before len (the end record's size), e.g. 78 for len 100, so the
		// caller's reads at i+20 and i+21 stay inside the buffer.
		int i = len - MAGIC_ENDSIG.length - 18;
		// Because the scan moves backward, the match nearest the end of the data wins.
		while (i >= 0) {
			int j = 0;
			while (j < MAGIC_ENDSIG.length && byteBuff[i + j] == MAGIC_ENDSIG[j]) {
				j++;
			}
			if (j == MAGIC_ENDSIG.length) {
				return i;
			}
			i--;
		}
		return -1;
	}

}

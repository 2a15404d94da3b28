/*
 * Unchecked exception that carries an IOException as its cause, letting I/O failures cross methods
 * that declare no checked exceptions.
 */
package fensator.commons.exception;

import java.io.IOException;

/**
 * {@code IOException}を包む非チェック例外です。
 */
public class IORuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param cause 元の{@code IOException}
	 */
	public IORuntimeException(IOException cause) {
		super(cause);
	}

}

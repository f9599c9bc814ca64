package com.jalvadex.core.exception;

/**
 * Stand-in for the maker's core exception (not served by any registry): an unchecked exception.
 */
public class JalvaDexException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JalvaDexException(String message) {
		super(message);
	}

	public JalvaDexException(String message, Throwable cause) {
		super(message, cause);
	}
}

/*
 * A checked exception carrying a numeric code, a type name, a message, optional extra text and an
 * optional wrapped exception. The AppsErrorCode constructors fill these from code(), name() and
 * message(). The int constructor takes arbitrary values. Only the Exception constructor sets the
 * wrapped exception.
 */
package net.daum.apps.android.exception;

public class DaumAppsException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	private int errorCode;
	private String errorType;
	private String errorMessage;
	private String additionalMessage;	
	private Exception originalException;
	
	/**
	 * Uses the values as given, and additionalMessage and originalException stay null.
	 */
	public DaumAppsException(int errorCode, String errorType, String errorMessage) {
		super(errorMessage);
		this.errorCode = errorCode;
		this.errorType = errorType;
		this.errorMessage = errorMessage;
	}
	
	public DaumAppsException(AppsErrorCode errorCode) {
		super(errorCode.message());
		this.errorCode = errorCode.code();
		this.errorType = errorCode.name();
		// For NOT_LOGIN this gives 10001, "NOT_LOGIN" and "not login".
		this.errorMessage = errorCode.message();
	}
	
	public DaumAppsException(AppsErrorCode errorCode, String additional) {
		super(errorCode.message());
		this.errorCode = errorCode.code();
		this.errorType = errorCode.name();
		this.errorMessage = errorCode.message();
		// The extra text is kept apart from getMessage, which returns only the code's message.
		this.additionalMessage = additional;
	}
	
	/**
	 * e is kept in originalException, which getCause returns.
	 */
	public DaumAppsException(AppsErrorCode errorCode, Exception e) {
		super(errorCode.message());
		this.errorCode = errorCode.code();
		this.errorType = errorCode.name();
		this.errorMessage = errorCode.message();
		this.originalException = e;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	
	public String getErrorType() {
		return errorType;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}

	public String getAdditionalMessage() {
		return additionalMessage;
	}
	
	public Exception getOriginalException() {
		return originalException;
	}

	/**
	 * Returns originalException, or null when there is none.
	 */
	@Override
	public Throwable getCause() {
		return originalException;
	}
}

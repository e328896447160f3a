/*
 * Lists error constants, each with a numeric code and a message. DaumAppsException copies code(),
 * name() and message() from the constant it is given, and DebugLogger logs those values. The codes
 * fall into HTTP status values, 1001, the 10000 and 20000 groups, and 2006.
 */
package net.daum.apps.android.exception;

public enum AppsErrorCode {

	// HTTP response code
	OK(200, "OK"),
	INVALID_PARAMETER(400, "Invalid Parameter"),
	FORBIDDEN(403, "Forbidden Error"),
	NOT_FOUND(404, "Resource not found"),
	SERVICE_UNAVAILABLE(503, "Service Unavailable."),
	
	INVALID_CATEGORY(1001, "invalid category"),	

	// 10000: Daum Game Internal Error
	INTERNAL_ERROR(10000, "Internal Error"),
	NOT_LOGIN(10001, "not login"),
	DIALOG_CLOSE(10002, "dialog close"),

	// 20000: DaumGameAPI Internal Errorcode
	NO_INTERNET_PERMISSION_ERROR(20001, "Android no internet permission error"),
	INTERNET_CONNECTION_ERROR(20002, "Internet connection error"),
	STATIC_RESOURCE_ERROR(20003, "Static Resource Not Available Error"),
	NULL_CONTEXT(20004, "Application context error"),
	MULTIPART_REQUEST_ERROR(20005, "Multipart Request failed."),
	
	//2000 : Others
	APP_NOT_FOUND_ERROR(2006, "Activity Not Found Exception");

	/**
	 * Both fields are set once by the constructor, and no setters exist, so each constant's values
	 * are fixed.
	 */
	private int code;
	private String message;

	AppsErrorCode(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int code() {
		return this.code;
	}

	public String message() {
		return this.message;
	}
}

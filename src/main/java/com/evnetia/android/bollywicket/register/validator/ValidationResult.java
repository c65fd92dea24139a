/*
 * Carries the outcome of one Validator call: an integer code from the constants below and, on
 * failure, a localized message. A new instance starts as success with a null message, and
 * validators overwrite both fields when a check fails.
 */
package com.evnetia.android.bollywicket.register.validator;

public class ValidationResult {
	
	public static final int VALIDATION_RESULT_SUCCESS					= 0;
	public static final int VALIDATION_RESULT_INVALID_FULLNAME			= 1;
	public static final int VALIDATION_RESULT_INVALID_USERNAME			= 2;
	public static final int VALIDATION_RESULT_INVALID_PASSWORD			= 3;
	public static final int VALIDATION_RESULT_PASSWORD_DO_NOT_MATCH		= 4;
	public static final int VALIDATION_RESULT_INVALID_EMAIL				= 5;
	public static final int VALIDATION_RESULT_INVALID_PHONE_NUMBER		= 6;
	public static final int VALIDATION_RESULT_INVALID_STREET			= 7;
	public static final int VALIDATION_RESULT_INVALID_CITY				= 8;
	public static final int VALIDATION_RESULT_INVALID_STATE				= 9;
	public static final int VALIDATION_RESULT_INVALID_ZIP				= 10;
	public static final int VALIDATION_RESULT_INVALID_COUNTRY			= 11;
	public static final int VALIDATION_RESULT_INVALID_CREDITCARD_NUMBER	= 12;
	
	/**
	 * Callers compare this with the constants; zero means success.
	 */
	public int errCode;
	public String errMessage;
	
	public ValidationResult() {
		errCode = VALIDATION_RESULT_SUCCESS;
	}
}

/*
 * Checks the registration fields under the given layout in a fixed order: full name, user name,
 * password, confirmation, email, phone, street, city, state and zip. The first field that fails
 * sets the error code and localized message and returns at once. So at most one error is reported
 * per call, and fields after it are not read. If every check passes, the result keeps its default
 * success code and a null message.
 */
package com.evnetia.android.bollywicket.register.validator;

import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evnetia.android.bollywicket.R;

import java.util.regex.Pattern;

public class PersonalDetailsValidator implements Validator {

	@Override
	public ValidationResult validate(Context context, LinearLayout parentView) {
		// One result object serves every exit; its code starts as success.
		ValidationResult valRes = new ValidationResult();
		
		// Do validation for full name provided by user
		EditText textBox = (EditText)parentView.findViewById(R.id.edit_fullname);
		String fieldVal = textBox.getText().toString();
		
		if(fieldVal == null || fieldVal.equals("")) {
			valRes.errCode = ValidationResult.VALIDATION_RESULT_INVALID_FULLNAME;
			valRes.errMessage = context.getString(R.string.err_msg_invalid_full_name);
			return valRes;
		}
		
		// Do validation for user name provided by user
		textBox = (EditText)parentView.findViewById(R.id.edit_username);
		fieldVal = textBox.getText().toString();
		
		if(fieldVal == null || fieldVal.equals("")) {
			valRes.errCode = ValidationResult.VALIDATION_RESULT_INVALID_USERNAME;
			valRes.errMessage = context.getString(R.string.err_msg_invalid_user_name);
			return valRes;
		}
		
		// Do validation for password provided by user
		boolean speChFound, digitFound;
		textBox = (EditText)parentView.findViewById(R.id.edit_passwd);
		fieldVal = textBox.getText().toString();
		
		// A password passes only if it has at least 6 characters, at least one digit and nothing
		// outside ASCII letters and digits; "abc123" passes, while "abcdef" (no digit) and
		// "abc12!" (the '!') fail.
		Pattern specialCharPattern = Pattern.compile("[^a-zA-Z0-9]");  
		speChFound = specialCharPattern.matcher(fieldVal).find();
		
		Pattern digitPattern = Pattern.compile("[0-9]");  
		digitFound = digitPattern.matcher(fieldVal).find();
		
		if(fieldVal == null || fieldVal.length() < 6 || speChFound || !digitFound) {
			valRes.errCode = ValidationResult.VALIDATION_RESULT_INVALID_PASSWORD;
			valRes.errMessage = context.getString(R.string.err_msg_invalid_password);
			return valRes;
		}
		
		// Do validation for confirm password provided by user
		String tempStr = fieldVal;
		textBox = (EditText)parentView.findViewById(R.id.edit_cnfpasswd);
		fieldVal = textBox.getText().toString();
		
		if(fieldVal == null || !fieldVal.equals(tempStr)) {
			valRes.errCode = ValidationResult.VALIDATION_RESULT_PASSWORD_DO_NOT_MATCH;
			valRes.errMessage = context.getString(R.string.err_msg_password_do_not_match);
			return valRes;
		}
		
		
		// Do validation for email provided by user
		textBox = (EditText)parentView.findViewById(R.id.edit_email);
		fieldVal = textBox.getText().toString();
		
		if(fieldVal == null || fieldVal.equals("") || !fieldVal.contains("@") || !fieldVal.contains(".")) {
			valRes.errCode = ValidationResult.VALIDATION_RESULT_INVALID_EMAIL;
			valRes.errMessage = context.getString(R.string.err_msg_invalid_email);
			return valRes;
		}
		
		// Do validation for phone number provided by user
		textBox = (EditText)parentView.findViewById(R.id.edit_phone);
		fieldVal = textBox.getText().toString();
		
		if(fieldVal == null || fieldVal.equals("")) {
			valRes.errCode = ValidationResult.VALIDATION_RESULT_INVALID_PHONE_NUMBER;
			valRes.errMessage = context.getString(R.string.err_msg_invalid_phone_number);
			return valRes;
		}
		
		// Do validation for street number provided by user
		textBox = (EditText)parentView.findViewById(R.id.edit_street);
		fieldVal = textBox.getText().toString();
		
		if(fieldVal == null || fieldVal.equals("")) {
			valRes.errCode = ValidationResult.VALIDATION_RESULT_INVALID_STREET;
			valRes.errMessage = context.getString(R.string.err_msg_invalid_street);
			return valRes;
		}
		
		// Do validation for city name provided by user
		textBox = (EditText)parentView.findViewById(R.id.edit_city);
		fieldVal = textBox.getText().toString();
		
		if(fieldVal == null || fieldVal.equals("")) {
			valRes.errCode = ValidationResult.VALIDATION_RESULT_INVALID_CITY;
			valRes.errMessage = context.getString(R.string.err_msg_invalid_city);
			return valRes;
		}
		
		// Do validation for state name provided by user
		textBox = (EditText)parentView.findViewById(R.id.edit_state);
		fieldVal = textBox.getText().toString();
		
		if(fieldVal == null || fieldVal.equals("")) {
			valRes.errCode = ValidationResult.VALIDATION_RESULT_INVALID_STATE;
			valRes.errMessage = context.getString(R.string.err_msg_invalid_state);
			return valRes;
		}
		
		// Do validation for zip number provided by user
		textBox = (EditText)parentView.findViewById(R.id.edit_zip);
		fieldVal = textBox.getText().toString();
		
		if(fieldVal == null || fieldVal.equals("")) {
			valRes.errCode = ValidationResult.VALIDATION_RESULT_INVALID_ZIP;
			valRes.errMessage = context.getString(R.string.err_msg_invalid_zip);
			return valRes;
		}

		// form validation successful
		return valRes;
	}

}

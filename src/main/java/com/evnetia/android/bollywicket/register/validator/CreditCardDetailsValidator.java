/*
 * Checks only the card-number field under the given layout. The returned result keeps its success
 * code unless that field is empty, in which case it carries the card-number error code and the
 * localized message.
 */
package com.evnetia.android.bollywicket.register.validator;

import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evnetia.android.bollywicket.R;

public class CreditCardDetailsValidator implements Validator {
	
	@Override
	public ValidationResult validate(Context context, LinearLayout parentView) {
		ValidationResult valRes = new ValidationResult();
		
		EditText textBox = (EditText)parentView.findViewById(R.id.edit_cardnumber);
		String fieldVal = textBox.getText().toString();
		
		if(fieldVal == null || fieldVal.equals("")) {
			valRes.errCode = ValidationResult.VALIDATION_RESULT_INVALID_CREDITCARD_NUMBER;
			valRes.errMessage = context.getString(R.string.err_msg_invalid_card_number);
		}
		
		return valRes;
	}

}

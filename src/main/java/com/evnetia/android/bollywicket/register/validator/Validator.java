/*
 * Contract for checking a form laid out under a LinearLayout and reporting a ValidationResult.
 */
package com.evnetia.android.bollywicket.register.validator;

import android.content.Context;
import android.widget.LinearLayout;

public interface Validator {
	public abstract ValidationResult validate(Context context, LinearLayout parentView);
}

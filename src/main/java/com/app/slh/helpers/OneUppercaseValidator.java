package com.app.slh.helpers;

import android.widget.EditText;

import com.andreabaccega.formedittextvalidator.Validator;

// Valid when the text holds at least one uppercase letter.
public class OneUppercaseValidator extends Validator {

	public OneUppercaseValidator(String errorMessage) {
		super(errorMessage);
	}

	@Override
	public boolean isValid(EditText et) {
		String text = et.getText().toString();
		for (int i = 0; i < text.length(); i++) {
			if (Character.isUpperCase(text.charAt(i))) {
				return true;
			}
		}
		return false;
	}
}

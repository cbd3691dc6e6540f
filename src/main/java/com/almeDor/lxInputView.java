/*
 * EditText set up in its constructor as a bare single-line field with no background or padding, so
 * the enclosing row supplies the look. setType maps the local InputType enum onto the platform
 * input-type flags that choose the keyboard.
 */
package com.almeDor;

import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import androidx.annotation.NonNull;

/**
 * The edit field of lxIptView and lxIptWindows: one line, no background of its own, with the
 * keyboard and masking of its InputType.
 */
public class lxInputView extends EditText
{
	public enum InputType { EMAIL, PASW, NUMBER, PHONE, TEXT }

	public lxInputView(@NonNull Context context) {
		super(context);
		setSingleLine(true);
		setBackground(null);
		setPadding(0, 0, 0, 0);
	}

	public void setType(InputType type)
	{
		switch (type) {
			case EMAIL:  setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); break;
			case PASW:   setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD); break;
			case NUMBER: setInputType(android.text.InputType.TYPE_CLASS_NUMBER); break;
			case PHONE:  setInputType(android.text.InputType.TYPE_CLASS_PHONE); break;
			// TEXT, and any value not listed above, falls back to plain text.
			default:     setInputType(android.text.InputType.TYPE_CLASS_TEXT); break;
		}
		// setInputType alone keeps the last transformation; the password type masks its text.
		setTransformationMethod(type == InputType.PASW ? PasswordTransformationMethod.getInstance() : null);
	}

	/** The typed text as a String ("" when empty). */
	public String getString()
	{
		return getText().toString();
	}
}

/*
 * Switches one EditText between masked and plain display whenever a compound button changes state;
 * the field is fixed at construction.
 */
package cc.raldebex.raldebex.listener;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CompoundButton;
import android.widget.EditText;

/** Checked shows the password as text, unchecked hides it; the cursor stays at the end. */
public class PwdCheckListener implements CompoundButton.OnCheckedChangeListener {
    private final EditText editText;

    public PwdCheckListener(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        editText.setTransformationMethod(isChecked ? HideReturnsTransformationMethod.getInstance()
                : PasswordTransformationMethod.getInstance());
        // Changing the transformation method can move the selection, so the cursor is put back
        // after the last character.
        editText.setSelection(editText.getText().length());
    }
}

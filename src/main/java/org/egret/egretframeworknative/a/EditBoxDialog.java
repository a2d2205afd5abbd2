/*
 * A dialog built in code: one EditText set up from the engine's arguments and an OK button,
 * stacked vertically. Both the IME action and OK end in finishInput, which closes the dialog and
 * sends the text to native code.
 */
package org.egret.egretframeworknative.a;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The edit box dialog that the engine shows for text input. When the user finishes (the IME action
 * or OK) it closes and hands the text to the engine.
 */
public class EditBoxDialog extends Dialog {

    private final EditText editText;

    /**
     * inputMode, inputFlag and returnType are Android's InputType and EditorInfo IME action values.
     * A maxLength of 0 or less sets no limit.
     */
    public EditBoxDialog(Context context, String title, String text, int inputMode, int inputFlag, int returnType, int maxLength) {
        super(context);
        setTitle(title);

        editText = new EditText(context);
        // Mode and flags are ORed into one input type; for example, TYPE_CLASS_TEXT (1) with
        // TYPE_TEXT_VARIATION_PASSWORD (0x80) gives 0x81, a password field.
        editText.setInputType(inputMode | inputFlag);
        editText.setImeOptions(returnType);
        if (maxLength > 0) {
            // The filter replaces any filters already on the field, and caps both typed and pasted
            // text.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        // Set after the filter, so a starting text longer than maxLength is cut to it.
        editText.setText(text);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any action id finishes the input, and returning true keeps the IME from running
                // its own default for that action.
                finishInput();
                return true;
            }
        });

        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishInput();
            }
        });

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(editText);
        layout.addView(ok);
        setContentView(layout);
    }

    private void finishInput() {
        dismiss();
        nativeOnTextInputFinished(editText.getText().toString());
    }

    private static native void nativeOnTextInputFinished(String text);
}

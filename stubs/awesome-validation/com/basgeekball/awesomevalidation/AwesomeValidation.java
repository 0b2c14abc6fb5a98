// Stand-in for AwesomeValidation (com.basgeekball:awesome-validation), which no registry here serves:
// only the members the app calls. Each rule must match the field's whole text; a failing field gets
// the rule's message as its error.
package com.basgeekball.awesomevalidation;

import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class AwesomeValidation {
    private interface Rule {
        boolean passes();
    }

    private final List<EditText> fields = new ArrayList<>();
    private final List<Rule> rules = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();

    /**
     * The style is never read: failing fields always get setError, which is also what the
     * library's BASIC style does.
     */
    public AwesomeValidation(ValidationStyle style) {
    }

    public void addValidation(EditText field, String regex, String message) {
        addValidation(field, Pattern.compile(regex), message);
    }

    public void addValidation(final EditText field, final Pattern pattern, String message) {
        add(field, () -> pattern.matcher(field.getText().toString()).matches(), message);
    }

    /**
     * The confirmation field must hold the same text as the original.
     */
    public void addValidation(final EditText confirmation, final EditText original, String message) {
        add(confirmation, () -> confirmation.getText().toString().equals(original.getText().toString()), message);
    }

    private void add(EditText field, Rule rule, String message) {
        fields.add(field);
        rules.add(rule);
        messages.add(message);
    }

    public boolean validate() {
        boolean valid = true;
        for (int i = 0; i < rules.size(); i++) {
            if (rules.get(i).passes()) {
                fields.get(i).setError(null);
            } else {
                fields.get(i).setError(messages.get(i));
                valid = false;
            }
        }
        return valid;
    }
}

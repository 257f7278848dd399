package input;

import app.model.trip.ConsentOptions;
import app.model.trip.ValidationResult;

/**
 * Options of a text field (type 0): its placeholder, its keyboard type ("text", "url", "email",
 * "number", "decimal", "phone") and its checks.
 */
public class TextOptions extends ConsentOptions {

    public boolean isRequired;
    public String noValueError;
    public String invalidValueError;
    public String placeholder;
    public String keyboardType;
    public String validationRegexAndroid;

    /**
     * An empty text fails only when required. A non-empty text must match validationRegexAndroid
     * when there is one.
     */
    @Override
    public ValidationResult validate(Object value) {
        String text = value != null ? value.toString() : "";
        if (text.isEmpty()) {
            return this.isRequired ? new ValidationResult(this.noValueError, false) : new ValidationResult();
        }
        if (this.validationRegexAndroid != null && !this.validationRegexAndroid.isEmpty() && !text.matches(this.validationRegexAndroid)) {
            return new ValidationResult(this.invalidValueError, false);
        }
        return new ValidationResult();
    }
}

package select;

import java.util.ArrayList;

import app.model.options.SelectOption;
import app.model.trip.ConsentOptions;
import app.model.trip.ValidationResult;

/**
 * Options of a spinner field (type 3). The value validated is the label shown on the button.
 */
public final class SpinnerDetails extends ConsentOptions {

    public boolean isRequired;
    public String noValueError;
    public String defaultSelectedValue;
    public ArrayList<SelectOption> options;

    @Override
    public final ValidationResult validate(Object value) {
        // Only a required spinner with nothing chosen fails.
        return this.isRequired && (value == null || value.toString().isEmpty()) ? new ValidationResult(this.noValueError, false) : new ValidationResult();
    }
}

package input;

import app.model.trip.ValidationResult;

/**
 * Options of a numeric field (type 1): the text checks plus the bounds min and max, each null when
 * not given.
 */
public final class NumericOptions extends TextOptions {

    public Double min;
    public Double max;

    /**
     * After the text checks, a non-empty value must be a number within the bounds.
     */
    @Override
    public final ValidationResult validate(Object value) {
        ValidationResult result = super.validate(value);
        if (!result.thick || value == null || value.toString().isEmpty()) return result;

        double number;
        try {
            number = Double.parseDouble(value.toString());
        } catch (NumberFormatException e) {
            return new ValidationResult(this.invalidValueError, false);
        }
        if ((this.min != null && number < this.min) || (this.max != null && number > this.max)) {
            return new ValidationResult(this.invalidValueError, false);
        }
        return result;
    }
}

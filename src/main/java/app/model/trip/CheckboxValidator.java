/*
 * Checkbox options that fail validation, with invalidValueError, only when the field is required
 * and the Boolean value is false.
 */
package app.model.trip;

public final class CheckboxValidator extends ConsentOptions {

    public boolean isRequired;
    public boolean isCheckedByDefault;
    public String buttonTitle;
    public String invalidValueError;

    @Override
    public final ValidationResult validate(Object value) {
        return !(Boolean) value && this.isRequired ? new ValidationResult(this.invalidValueError, false) : new ValidationResult();
    }

}

/*
 * Outcome of a validation: the no-argument form sets thick true and leaves value null.
 */
package app.model.trip;

public final class ValidationResult {

    public Object value;
    public boolean thick;


    public ValidationResult() {
        this.thick = true;
    }

    public ValidationResult(Object text, boolean thick) {
        this.thick = thick;
        this.value = text;
    }

}

package app.model.options;

/**
 * One item of a spinner field: the label shown, the value sent, its order, and whether it is
 * disabled or hidden in the selection dialog.
 */
public final class SelectOption {

    public String label;
    public String value;
    public int order;
    public boolean isDisabled;
    public boolean isHidden;
}

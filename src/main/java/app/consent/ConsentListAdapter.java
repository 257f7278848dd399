package app.consent;

/**
 * Layout settings shared by the consent views of one list.
 */
public final class ConsentListAdapter {
    public int padding;
}

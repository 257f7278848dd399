package app.selection;

/**
 * State a screen keeps about a selection in progress.
 */
public class TradePlateState {

    /**
     * Guards a submit or a selection against a second tap while the first one is running.
     */
    public static final class EnquirySubmitState extends TradePlateState {
        public boolean submitting;
    }
}

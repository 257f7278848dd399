package app.tasks;

/**
 * A piece of work that a dialog's button or list item starts.
 */
public abstract class AsyncTask {

    public abstract void execute();
}

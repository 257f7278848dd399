package app.callbacks;

import android.view.View;

public final class NoOpClickListener2 implements View.OnClickListener
{
    public NoOpClickListener2() {}

    @Override
    public void onClick(final View widget) {
    }
}

package com.talranex.presenter;

/**
 * Base of the presenters that MVPBaseActivity creates. The presenters get their view in their own
 * constructor and keep it themselves (UcamPresenter's weakly held mView), so the base holds no
 * state; it ties a presenter to the view interface V it serves.
 */
public abstract class BasePresenter<V> {
    /** Asks the presenter to refresh its view; the presenters that keep nothing to refresh leave it empty. */
    public void update() {
    }
}

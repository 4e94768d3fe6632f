package com.talranex.control;

import android.os.Bundle;

import com.talranex.presenter.BasePresenter;

/**
 * Base of the screens that work through a presenter: onCreate builds mPresenter with
 * createPresenter(), after the base activity is set up. Network changes reach OnNetWorkChange as
 * in NetWorkActivity.
 */
public abstract class MVPBaseActivity<V, T extends BasePresenter<V>> extends NetWorkActivity {
    protected T mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = createPresenter();
    }

    protected abstract T createPresenter();
}

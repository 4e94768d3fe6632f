package com.talranex.control;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.talranex.app.ETGlobal;
import com.talranex.kopawifieduforao.command.NetWorkStateReceiver;
import com.talranex.presenter.BasePresenter;

/**
 * Base of the screens that work through a presenter: onCreate builds mPresenter with
 * createPresenter(), after the base activity is set up. setBroadcastReceiver starts listening to
 * network changes, which reach OnNetWorkChange (false when no Wi-Fi or Ethernet network is left,
 * true when one is up), until cancelBroadcastReceiver.
 */
public abstract class MVPBaseActivity<V, T extends BasePresenter<V>> extends BaseActivity {
    protected T mPresenter;
    private NetWorkStateReceiver netWorkStateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = createPresenter();
    }

    protected abstract T createPresenter();

    protected void setBroadcastReceiver() {
        if (netWorkStateReceiver != null) {
            return;
        }
        netWorkStateReceiver = new NetWorkStateReceiver();
        netWorkStateReceiver.setListener(new NetWorkStateReceiver.NetWorkStateListener() {
            @Override
            public void wifiIsLose() {
                OnNetWorkChange(false);
            }

            @Override
            public void ipIsChange() {
                OnNetWorkChange(true);
            }
        });
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        ETGlobal.register(this, netWorkStateReceiver, filter);
    }

    protected void cancelBroadcastReceiver() {
        if (netWorkStateReceiver != null) {
            unregisterReceiver(netWorkStateReceiver);
            netWorkStateReceiver = null;
        }
    }

    void OnNetWorkChange(Boolean isOnLine) {
    }
}

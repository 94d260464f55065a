/*
 * Shows the phone's Wi-Fi name, connection state and IP address, then listens for UDP messages and
 * lists, per device mac, the largest heartbeat gap held in UdpMap. onCreate initializes the shared
 * CoreUdpUtil and empties the static map, and initUdp binds the receive port on the loopback
 * address and registers a read listener. Each message goes to RcUdpUtil.deCodeMsg, and on a host
 * heartbeat the whole list text is rebuilt on the UI thread. The listener is kept in readListener
 * so onDestroy removes that same instance.
 */
package bletest.ruicher.com;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.TextView;

import bletest.ruicher.com.Retention.InjectView;
import bletest.ruicher.com.bean.UdpDeviceBean;
import bletest.ruicher.com.util.RcUdpUtil;
import bletest.ruicher.com.util.UdpMsgListener;
import bletest.ruicher.com.util.WifiUtils;

import com.ixrelix.core.net.CoreBaseListener;
import com.ixrelix.core.net.udp.CoreUdpReadListener;
import com.ixrelix.core.net.udp.CoreUdpUtil;
import com.ixrelix.core.utils.LogUtils;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LANActivity extends BaseActivity {

    /**
     * MAX时间间隔的设备. Concurrent, since RcUdpUtil records each heartbeat on a thread of its own
     * while the list reads it on the UI thread.
     */
    public static Map<String, UdpDeviceBean> UdpMap = new ConcurrentHashMap<>();
    public static StringBuffer buffer = new StringBuffer();
    // 接收demo用的udp端口
    public static int UDP_RECEIVE_PORT = 60007;
    public static int UDP_SEND_PORT = 60006;
    @InjectView(R.id.lan_wifi_name)
    private TextView wifiName;
    @InjectView(R.id.lan_udp_msg)
    private TextView udpMsgText;
    private CoreUdpReadListener readListener;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The layout is set before super.onCreate because wifiName and udpMsgText are only
        // assigned through @InjectView, which needs the view ids present.
        setContentView(R.layout.activity_lan);
        super.onCreate(savedInstanceState);
        String info = "";
        info = info+"当前wifi："+ WifiUtils.getCurWifiSSID() + "\n";
        info = info+"连接状态："+(WifiUtils.isWifiConnected()?"已":"未")+"连接" + "\n";
        info = info+"IP地址："+WifiUtils.getIpAddressString() + "\n";
        wifiName.setText(info);
        CoreUdpUtil.getInstance(this).init();
        // UdpMap is static and outlives earlier instances of this screen, so it is emptied before
        // listening starts.
        UdpMap.clear();
        initUdp();
    }

    @Override
    protected void onDestroy() {
        // The UDP util outlives this screen, so its listener goes with the screen.
        CoreUdpUtil.removeReadListener(readListener);
        super.onDestroy();
    }

    private void initUdp() {
        //监听
        CoreUdpUtil.connect(new InetSocketAddress("127.0.0.1", UDP_RECEIVE_PORT), new CoreBaseListener() {
            @Override
            public void onComplete(String context) {
                LogUtils.e("BaseActivity", context + "UDP监听成功端口：" + UDP_RECEIVE_PORT);
            }

            @Override
            public void onError(String err) {
                LogUtils.e("BaseActivity", err + "UDP监听失败端口：" + UDP_RECEIVE_PORT);
            }
        });

        CoreUdpUtil.addReadListener(readListener = new CoreUdpReadListener() {
            @Override
            public void readMsg(Object msg, InetSocketAddress address) {
                RcUdpUtil.deCodeMsg(msg, address, new UdpMsgListener() {

                    @Override
                    public void deviceHostHeartMsg() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The text is rebuilt from the full map on each heartbeat, one
                                // line per mac; an empty map clears the view.
                                String str = "";
                                for (String key : UdpMap.keySet()) {
                                    str = str + "mac= " + key + " 最大间隔= " + UdpMap.get(key).getMaxTime();
                                    str = str + "\n";
                                }
                                udpMsgText.setText(str);
                            }
                        });
                    }
                });
            }
        });
    }
}

package com.ixrelix.core.net.tcp;

/**
 * 收到一个完整的 TCP 数据包时在主线程回调，msg 为整包 byte[]（含4字节长度头）
 */
public interface CoreTcpReadListener {

    void readMsg(Object msg);
}

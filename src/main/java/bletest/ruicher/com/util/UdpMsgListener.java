/*
 * Callback base for the UDP parser with empty default bodies, so a subclass overrides only the
 * events it needs.
 */
package bletest.ruicher.com.util;

public abstract class UdpMsgListener {

    public void deviceHostHeartMsg(){}

    public void deviceOpenHeartMsg(String message){}

    public void needBindingMsg(){}

    public void receiveLearningStatus(String mac,boolean instatus){}

    public void LearningContext(String mac,byte[] data){}

}

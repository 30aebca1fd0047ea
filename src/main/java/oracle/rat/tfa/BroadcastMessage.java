package oracle.rat.tfa;

import oracle.rat.tfa.util.RemoteUtil;

/**
 * A one-way message, such as "&lt;host&gt;:setmaster:&lt;node&gt;", for the other TFA hosts.
 */
public class BroadcastMessage {
  private String message;

  public BroadcastMessage(String message) {
    this.message = message;
  }

  public void broadcast() {
    RemoteUtil.sendRequest(message);
  }
}

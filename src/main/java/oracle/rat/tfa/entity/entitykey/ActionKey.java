/*
 * Composite Berkeley DB key whose fields compare in KeyField order: action name, requesting host,
 * requesting client, then request time.
 */
package oracle.rat.tfa.entity.entitykey;

import com.sleepycat.persist.model.KeyField;
import com.sleepycat.persist.model.Persistent;

import java.util.Date;

/**
 * Key of an Action: the action, who asked for it and when, so repeated requests stay distinct.
 */
@Persistent
public class ActionKey
{
  @KeyField(1)
  private String actionName;

  @KeyField(2)
  private String actionRequestHost;

  @KeyField(3)
  private String actionRequestClient;

  @KeyField(4)
  private Date   actionRequestTime;

  public ActionKey()
  {
  }

  /**
   * The request time is read from the clock here, so keys built for the same action, host and
   * client differ unless they are made within the same millisecond.
   */
  public ActionKey( String actionName, String actionRequestHost, String actionRequestClient )
  {
    this.actionName = actionName;
    this.actionRequestHost = actionRequestHost;
    this.actionRequestClient = actionRequestClient;
    this.actionRequestTime = new Date();
  }

  public String getActionName()
  {
    return actionName;
  }

  public String getActionRequestHost()
  {
    return actionRequestHost;
  }

  public String getActionRequestClient()
  {
    return actionRequestClient;
  }

  public Date getActionRequestTime()
  {
    return actionRequestTime;
  }
}

/*
 * Stores actions that users request in a Berkeley DB Java Edition entity store, and reports on
 * them. Each Action is keyed by an ActionKey built from the action name, the requesting host and
 * the requesting client. It also holds a status string that serves as a secondary key, a
 * completion flag and time, request arguments, and a list of metadata maps. Instance setters
 * change state only in memory, and store() writes the entity. Most static methods open a
 * transaction, scan the whole primary index with a read-uncommitted cursor and filter the results,
 * then close the cursor and commit, aborting in finally if the commit was not reached. Private
 * helpers split status strings of the form "FAILED-reason" into a display status and a failure
 * reason.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityIndex;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.rat.tfa.db.DataAccessor.ActionDA;
import oracle.rat.tfa.entity.entitykey.ActionKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Database entity to store details of any action that is requested by the user.
 * Each action consists of the ACTION_NAME and its status.
 * 
 */
@Entity(version = 2)
public class Action
{
  /**
   * Composite primary key, and the source of the name, host, client and request time getters. The
   * no-arg constructor leaves it null; the persistence layer uses that constructor when it loads
   * stored entities.
   */
  @PrimaryKey
  ActionKey key;

  /**
   * MANY_TO_ONE lets many actions share one status value; setActionsInterrupted looks up "RUNNING"
   * entries through this index. Values seen in this class are "REQUESTED", "RUNNING", "COMPLETE"
   * and "FAILED-" followed by a reason.
   */
  @SecondaryKey(relate = Relationship.MANY_TO_ONE)
  private String   actionStatus;

  /**
   * Null until setActionComplete(), setActionFailed or the setter fills it; printAll then shows a
   * single space in the completion column.
   */
  private Date     actionCompleteTime;

  private Boolean  actionComplete;

  /**
   * Free-form argument text; getComments trims it for display and getCollectionStatus searches it
   * for a substring.
   */
  private String   actionRequestArgs;
  
  /**
   * Raw list; getRunningAutoCollections and getIncompleteActions iterate it as Maps and read the
   * "collectionType" and "collectionId" keys.
   */
  private List     metadata;
  
  public Action() {
  }

  /**
   * A new action starts as not complete with status "REQUESTED"; the completion time stays null.
   */
  public Action( String actionName, String actionRequestHost, String actionRequestClient, String actionRequestArgs )
  {
    key = new ActionKey( actionName, actionRequestHost, actionRequestClient );
    actionComplete = false;
    actionStatus = "REQUESTED";
    this.actionRequestArgs = actionRequestArgs;
  }

  public String getActionName()
  {
    return key.getActionName();
  }

  public String getActionRequestHost()
  {
    return key.getActionRequestHost();
  }

  public String getActionRequestClient()
  {
    return key.getActionRequestClient();
  }

  public Date getActionRequestTime()
  {
    return key.getActionRequestTime();
  }

  public void setActionCompleteTime( Date actionCompleteTime )
  {
    this.actionCompleteTime = actionCompleteTime;
  }

  public Date getActionCompleteTime()
  {
    return actionCompleteTime;
  }

  /**
   * Changes only the flag; status and completion time stay as they are, unlike the no-arg
   * setActionComplete.
   */
  public void setActionComplete( Boolean actionComplete )
  {
    this.actionComplete = actionComplete;
  }

  /**
   * The status becomes "FAILED-" plus the reason. getReasonForFailure returns the whole reason,
   * including any '-' it contains.
   */
  public void setActionFailed( String reason )
  {
    this.actionComplete = true;
    this.actionCompleteTime = new Date();
    this.actionStatus = "FAILED-" + reason;
  }

  /**
   * Marks success by setting the flag, the current time and "COMPLETE" together, so printAll gets
   * a filled completion column.
   */
  public void setActionComplete()
  {
    this.actionComplete = true;
    this.actionCompleteTime = new Date();
    this.actionStatus = "COMPLETE";
  }

  public Boolean getActionComplete()
  {
    return actionComplete;
  }

  /**
   * Changes only the status, so getIncompleteActions' rewrite to "FAILED-INTERRUPTED" leaves the
   * flag and completion time as they were.
   */
  public void setActionStatus( String actionStatus )
  {
    this.actionStatus = actionStatus;
  }

  public String getActionStatus()
  {
    return actionStatus;
  }

  /**
   * Saves this entity through ActionDA's primary index. A lock conflict is printed and the
   * transaction aborted without retry. Any DatabaseException from beginning the transaction, the
   * put or the commit is printed with its stack trace and also leads to an abort. No exception
   * reaches the caller. Being an instance-synchronized method, it serializes calls only on the
   * same Action object.
   */
  public synchronized void store()
  {
    Transaction txn = null;
    try
    {
      // txn stays null if beginTransaction throws, which is why both abort paths check for null.
      txn = DbManager.getInstance().getEnvironment().beginTransaction( null, null );
      ActionDA da = new ActionDA();
      try
      {
        da.pIdx.put( this );
        txn.commit();
      }
      catch( LockConflictException lce )
      {
        Output.print( "################# " + lce.getMessage() + " : caught Lock conflict" );
        try
        {
          if( txn != null )
            txn.abort();
        }
        catch( DatabaseException de2 )
        {
          Output.print( "txn abort failed: " + de2.toString() );
        }
      }
    }
    catch( DatabaseException de )
    {
      Output.print( "Initial Transaction Try failed: " + de.toString() );
      de.printStackTrace();
      try
      {
        if( txn != null )
          txn.abort();
      }
      catch( DatabaseException de3 )
      {
        Output.print( "txn abort failed: " + de3.toString() );
      }
    }
  }
  
  /**
   * Writes one '!'-separated line per matching action, newest request first. aFilterCvs has the
   * form "statuses[:age]": statuses may be empty, one status or a comma list, and age is a count
   * followed by h or d. For example, "COMPLETE,FAILED:2d" gives includeFilter "COMPLETE,FAILED"
   * and a 172800-second window. With no status filter, REQUESTED and RUNNING actions always show,
   * and others show only if requested within the window. As a static synchronized method it locks
   * the Action class.
   */
  public synchronized static void printAll(PrintWriter writer, String aFilterCvs) throws DatabaseException
  {
    String includeFilter = null;
    String filter = null;
    if( aFilterCvs != null ){
      // Only the first two ':' fields are used. "RUNNING" alone leaves filter null, so the status
      // branches below skip the age check.
      String[] temp = aFilterCvs.split( ":" );
      includeFilter = temp[0].trim();
      if( temp.length > 1){
        filter = temp[1].trim();
      }
    }
    
    // Default window of 3600 seconds. It also applies when includeFilter is null or empty, even
    // without an age part.
    long diffInSecs = 1*60*60; //1 hour
    if( filter != null ) {
      String timeInUnits = null;
      // Any other suffix keeps the one-hour default. The number is the text before the first 'h',
      // so "12h" gives 12*60*60 = 43200 seconds; a non-numeric prefix makes new Integer throw
      // NumberFormatException, which leaves printAll.
      if( filter.endsWith("h")){
        timeInUnits = filter.substring( 0, filter.indexOf("h") );
        if( timeInUnits != null ) {
          int timeInHours = new Integer( timeInUnits );
          diffInSecs = timeInHours*60*60;
          Output.printTrace( "timeInHours "+timeInHours+" diffInSecs "+diffInSecs, 3 );
        }      
      }
      else if( filter.endsWith("d")){
        timeInUnits = filter.substring( 0, filter.indexOf("d") );
        if( timeInUnits != null ) {
          int timeInDays = new Integer( timeInUnits );
          // Days convert the same way: "2d" gives 2*24*60*60 = 172800 seconds.
          diffInSecs = timeInDays*24*60*60;
          Output.printTrace( "timeInDays "+timeInDays+" diffInSecs "+diffInSecs, 3 );
        }      
      }
    }
    
    List<Action> activityList = new ArrayList<Action>();
    Action action = null;
    // Pattern for request and completion times: month abbreviation, day, 24-hour time and zone
    // name, in the JVM default locale and time zone.
    SimpleDateFormat sdf = new SimpleDateFormat( "MMM dd HH:mm:ss zzz" );
 
    Output.printTrace( "status: " + includeFilter + " difference in seconds: " + diffInSecs, 3 );
    Transaction txn = null;
    try
    {
      txn = DbManager.getInstance().getEnvironment().beginTransaction( null, null );

      //  Cursor reads uncommitted data
      CursorConfig cc = new CursorConfig();
      // Read-uncommitted lets the scan see entities that other transactions have not yet
      // committed, instead of waiting on their write locks.
      cc.setReadUncommitted( true );
      EntityCursor<Action> actionEC = DbManager.getInstance().getEntityStore()
          .getPrimaryIndex( ActionKey.class, Action.class )
          .entities( txn, cc );

      try
      {
        Iterator<Action> eciIter = actionEC.iterator();
        while( eciIter.hasNext() )
        {
          action = eciIter.next();
          // Collapses "FAILED-DISK-FULL" to "FAILED" before matching but keeps
          // "FAILED-INTERRUPTED" whole, so a filter must name FAILED-INTERRUPTED to pick
          // interrupted actions.
          String actionStatus = getActionStatus( action.getActionStatus() );
          if( includeFilter == null || includeFilter.equals( "" ) ) {
            // Age in whole seconds since the request, truncated by integer division. An action
            // requested 90 minutes ago has diff 5400, so it drops out of the default 3600-second
            // window unless it is REQUESTED or RUNNING.
            long diff = action.getActionRequestTime().getTime();
            diff = ( Calendar.getInstance().getTimeInMillis() - diff ) / 1000;
            if( actionStatus.equalsIgnoreCase( "RUNNING" ) || actionStatus.equalsIgnoreCase( "REQUESTED" ) ) {
              activityList.add( action );
              
            } else {
              if( diff <= diffInSecs ) {
                activityList.add( action );      
              }
            }
          } else if( includeFilter.contains( "," ) ) {
            // Each listed status is trimmed and compared ignoring case; a status repeated in the
            // list adds the action once per repeat.
            String[] status = includeFilter.split( "," );
            for( String stat : status ) {
              if( stat.trim().equalsIgnoreCase( actionStatus ) ) {
                if( filter == null ) {
                  activityList.add( action );
                } else {
                  long diff = action.getActionRequestTime().getTime();
                  diff = ( Calendar.getInstance().getTimeInMillis() - diff )/1000;
                  if( diff <= diffInSecs ) {
                    activityList.add( action );
                  }
                }
              }
            }
          } else {
            includeFilter = includeFilter.trim();
            if( actionStatus.equalsIgnoreCase( includeFilter ) ) {
              if( filter == null ) {
                activityList.add( action );
              } else {
                long diff = action.getActionRequestTime().getTime();
                diff = ( Calendar.getInstance().getTimeInMillis() - diff )/1000;
                if( diff <= diffInSecs ) {
                  activityList.add( action );
                }
              }
            }
          }
        }
      
        // JE does not allow committing a transaction while its cursors are open, so the cursor is
        // closed first. Setting it to null stops finally from closing it again.
        actionEC.close();
        actionEC = null;

        // Clearing txn after the commit keeps finally from aborting a committed transaction.
        txn.commit();
        txn = null;
      }
      catch( Exception e ){
        // A failure during the scan is printed, and the actions gathered so far are still sorted
        // and written.
        Output.print( "Action : Exception in printAll : " + e.getMessage() );
      }
      finally {
        if (actionEC != null )
          actionEC.close();
        if (txn != null) {
          txn.abort();
          txn = null;
        }
      }
    }
    catch( DatabaseException e )
    {
      Output.print( e.toString() );
    }
    
    // Sorts by request time, descending. Collections.sort is stable, so equal times keep their
    // scan order.
    Collections.sort(activityList, new Comparator<Action>() {
      @Override
      public int compare(final Action object1, final Action object2) {
        return object2.getActionRequestTime().compareTo(object1.getActionRequestTime());
      }
    });

    // Every line shows this machine's host name, not the actionRequestHost stored in the key.
    String hostName = new Host().getHostname().trim();
    for( Action acn : activityList ) {
      if( acn.getActionName().equalsIgnoreCase( "donebuildingremotezip" ) 
          || (acn.getActionName().equalsIgnoreCase( "runinventory" ) 
                && (acn.getActionRequestClient().equals( "AddDirectoryThread" ) || acn.getActionRequestClient().equals( "RediscoveryThread" ))
              ) ) 
        continue; //Hide remote zip completions and runinventory actions scheduled by background threads
      String actionName = getActionName( acn.getActionName() );
      String status = getActionStatus( acn.getActionStatus() );
      String comments = getComments( acn.getActionRequestArgs() );
      // getReasonForFailure is used only for plain "FAILED" statuses. For "FAILED-DISK-FULL" it
      // keeps "DISK-FULL", everything after the first dash. Interrupted actions keep
      // their argument comments.
      if( status.equalsIgnoreCase( "FAILED" ) ) {
        comments = getReasonForFailure( acn.getActionStatus() );
      }
      // Run inventory rows whose comments read "Duplicate run" are dropped. The text can come from
      // trimmed request args, or from the reason of a status such as "FAILED-Duplicate run".
      if( comments.equals( "Duplicate run" ) && actionName.equalsIgnoreCase( "Run inventory" ) ) {
        continue;
      }
      // Lines without a completion time print a single space there, so every line keeps seven
      // '!'-separated fields.
      if( acn.getActionCompleteTime() != null ) {
        writer.println( actionName + "!" +  hostName + "!" + acn.getActionRequestClient() + "!" + sdf.format( acn.getActionRequestTime() ) + "!" + sdf.format( acn.getActionCompleteTime() ) + "!" + status + "!" + comments );
      } else {
        writer.println( actionName + "!" +  hostName + "!" + acn.getActionRequestClient() + "!" + sdf.format( acn.getActionRequestTime() ) + "!"+" "+"!" + status + "!" + comments );
      }
    }
  }
  
  /**
   * Writes name!host!status!comments for each startdiagcollection action whose request args
   * contain aParamValue. Errors are printed and not rethrown, so the writer may receive a partial
   * list.
   */
  public synchronized static void getCollectionStatus(PrintWriter aWriter, String aParamValue) {
    Action action = null;
    Transaction txn = null;
    try {
  
      txn = DbManager.getInstance().getEnvironment().beginTransaction( null, null );
  
      //  Cursor reads uncommitted data
      CursorConfig cc = new CursorConfig();
      cc.setReadUncommitted( true );
      EntityCursor<Action> actionEC = DbManager.getInstance().getEntityStore()
          .getPrimaryIndex( ActionKey.class, Action.class )
          .entities( txn, cc );
      // Looked up once per call and repeated on every output line.
      String hostName = new Host().getHostname().trim();
      try {
      Iterator<Action> eciIter = actionEC.iterator();
      while( eciIter.hasNext() ) {
        action = eciIter.next();
        String actionName = getActionName( action.getActionName() );
        String status = getActionStatus( action.getActionStatus() );
        String comments = getComments( action.getActionRequestArgs() );
        Output.printTrace( "Action Name : "+action.getActionName()+", Args : "+action.getActionRequestArgs()+", Status : "+action.getActionStatus(), 3 );
        // An exact, case-sensitive name check, unlike the case-insensitive mapping in
        // getActionName.
        if( action.getActionName().equals( "startdiagcollection" ) ) {
          // A match may start anywhere in the arguments. Actions with null arguments are skipped.
          if( action.getActionRequestArgs() != null && action.getActionRequestArgs().indexOf( aParamValue ) >= 0 ) {        //match the requested value in the action args
            aWriter.println( actionName + "!" +  hostName + "!" + status + "!" + comments );
          }
        }
      }
      
      actionEC.close();
      actionEC = null;
      
      txn.commit();
      txn = null;
      
      } catch(Exception ex) {
        Output.print( "Exception in getCollectionStatus in DB Cursor : " + ex.getMessage() );
      }
      finally {
        if( actionEC != null )
          actionEC.close();
        if( txn != null ) {
          txn.abort();
          txn = null;
        }
      }
    }
    catch( Exception e ) {
      Output.print( "Exception in getCollectionStatus : " + e.getMessage() );
      e.printStackTrace();
    }
  }

  /**
   * Writes name!host!status!comments for each RUNNING action whose display name contains "Collect
   * traces". After getActionName this covers startdiagcollection and ziptracesfordates ("Collect
   * traces & zip"), and any unmapped name that contains that text.
   */
  public synchronized static void getOngoingCollections(PrintWriter writer) throws DatabaseException
  {
    Action action = null;
    Transaction txn = null;
    try
    {
      txn = DbManager.getInstance().getEnvironment().beginTransaction( null, null );

      //  Cursor reads uncommitted data
      CursorConfig cc = new CursorConfig();
      cc.setReadUncommitted( true );
      EntityCursor<Action> actionEC = DbManager.getInstance().getEntityStore()
          .getPrimaryIndex( ActionKey.class, Action.class )
          .entities( txn, cc );
      String hostName = new Host().getHostname().trim();

      try
      {
        Iterator<Action> eciIter = actionEC.iterator();
        while( eciIter.hasNext() )
        {
          action = eciIter.next();
          String actionName = getActionName( action.getActionName() );
          String status = getActionStatus( action.getActionStatus() );
          String comments = getComments( action.getActionRequestArgs() );
  
          if( actionName.contains( "Collect traces" ) && status.equalsIgnoreCase( "RUNNING" ) )
          {
            writer.println( actionName + "!" +  hostName + "!" + status + "!" + comments );
          }
        }
      
        actionEC.close();
        actionEC = null;
          
        txn.commit();
        txn = null;
      
      }
      catch( Exception ex )
      {
        Output.print( "Action : Exception in getOngoingCollections : " + ex.getMessage() );
      }
      finally
      {
        if( actionEC != null )
          actionEC.close();
        if( txn != null ) {
          txn.abort();
          txn = null;
        }
      }
    }
    catch( DatabaseException e )
    {
      Output.print( e.toString() );
    }
  }

/**
 * Returns the collectionId of each RUNNING "Collect traces" action that has a metadata map with
 * collectionType "auto" and a non-null collectionId. The break stops at the first such map, so
 * each action adds at most one id. Scan failures are printed, and the ids found before the failure
 * are still returned.
 */
public synchronized static List<String> getRunningAutoCollections() throws DatabaseException
    {
      Action action = null;
      Transaction txn = null;
      List<String> collIds = new ArrayList<String>();
      try
      {
        txn = DbManager.getInstance().getEnvironment().beginTransaction( null, null );
    
        //  Cursor reads uncommitted data
        CursorConfig cc = new CursorConfig();
        cc.setReadUncommitted( true );
        EntityCursor<Action> actionEC = DbManager.getInstance().getEntityStore()
            .getPrimaryIndex( ActionKey.class, Action.class )
            .entities( txn, cc );
    
        try
        {
          Iterator<Action> eciIter = actionEC.iterator();
          while( eciIter.hasNext() )
          {
            action = eciIter.next();
            String actionName = getActionName( action.getActionName() );
            String status = getActionStatus( action.getActionStatus() );
    
            if( actionName.contains( "Collect traces" ) && status.equalsIgnoreCase( "RUNNING" ) )
            {
              List<Map> meta = action.getMetadata();
              Output.printTrace( "Collect traces metadata : "+meta, 3 );
              if( meta != null )
              {
                for( Map map : meta )
                {
                  if( map != null && map.containsKey( "collectionType" ) && map.get("collectionType").equals( "auto" )
                      && map.get("collectionId") != null)
                  {
                    // The value is cast to String, so a qualifying map must hold its collectionId
                    // as a String.
                    collIds.add( (String)map.get("collectionId") );
                    Output.printTrace( "collectionId: "+(String)map.get("collectionId"), 3 );
                    break;
                  }
                }
              }
            }
          }
          
          actionEC.close();
          actionEC = null;
            
          txn.commit();
          txn = null;
        
        }
        catch( Exception ex )
        {
          Output.print( "Action : Exception in getRunningAutoCollections : " + ex.getMessage() );
        }
        finally
        {
          if( actionEC != null )
            actionEC.close();
          if( txn != null ) {
            txn.abort();
            txn = null;
          }
        }
      }
      catch( DatabaseException e )
      {
        Output.print( e.toString() );
      }
      
      return collIds;
    }

  public String getActionRequestArgs()
  {
    return actionRequestArgs;
  }

  public ActionKey getKey()
  {
    return key;
  }

  public void setMetadata( List obj )
  {
    this.metadata = obj;
  }

  public List getMetadata()
  {
    return metadata;
  }

  /**
   * Maps internal names, ignoring case, to display labels; unknown names pass through unchanged.
   * Callers rely on the labels, for example the "Collect traces" substring test.
   */
  private static String getActionName( String actionName )
  {
    String actionNameFM = "";
    if( actionName.equalsIgnoreCase( "runinventory" ) ) {
      actionNameFM = "Run inventory";
    } else if( actionName.equalsIgnoreCase( "ziptracesfordates" ) ) {
      actionNameFM = "Collect traces & zip";
    } else if( actionName.equalsIgnoreCase( "startrtscan" ) ) {
      actionNameFM = "Run Real Time scan";
    } else if( actionName.equalsIgnoreCase( "runodscan" ) ) {
      actionNameFM = "Run On Demand scan";
    } else if( actionName.equalsIgnoreCase( "changerepositorydir" ) ) {
      actionNameFM = "Change repository path";
    } else if( actionName.equalsIgnoreCase( "changerepositorysize" ) ) {
      actionNameFM = "Change repository size";
    } else if( actionName.equalsIgnoreCase( "startdiagcollection" ) ) {
      actionNameFM = "Collect traces";
    } else if( actionName.equalsIgnoreCase( "processcollection" ) ) {
      actionNameFM = "Process Collection";
    } else if( actionName.equalsIgnoreCase( "readtfactldbutlschedule" ) ) {
      actionNameFM = "Read tfactldbutlschedule.xml file";
    } else {
      actionNameFM = actionName;
    }

    return actionNameFM;
  }

  /**
   * Keeps the text before the first '-' of any dashed status except FAILED-INTERRUPTED, which is
   * matched ignoring case. "FAILED-DISK-FULL" becomes "FAILED", while "FAILED-INTERRUPTED" and
   * "COMPLETE" stay whole.
   */
  private static String getActionStatus( String status )
  {
    String statusFM = "";
    if( status.contains( "-" ) && !status.equalsIgnoreCase( "FAILED-INTERRUPTED" ) ) {
      statusFM = status.split( "-" )[0];
    } else {
      statusFM = status;
    }

    return statusFM;
  }

  /**
   * Null args become an empty string, and the bare flag "-c" becomes "Requested in all nodes";
   * anything else is only trimmed.
   */
  private static String getComments( String comments )
  {
    if( comments == null )
      return "";
    comments = comments.trim();
    if( comments.equals( "-c" ) )
      comments = "Requested in all nodes";

    return comments;
  }

  /**
   * Returns everything after the first '-', or "" if there is no dash. "FAILED-" also gives "",
   * because split drops trailing empty strings and leaves a single piece.
   */
  private static String getReasonForFailure( String status )
  {
    String errorDesc = "";
    if( status.contains( "-" ) ) {
      String[] temp = status.split( "-" );
      if( temp.length > 1 ) {
        errorDesc = status.substring( status.indexOf( "-" ) + 1 );
      }
    }
    return errorDesc;
  }

  public void setActionRequestArgs( String actionRequestArgs )
  {
    this.actionRequestArgs = actionRequestArgs;
  }
  
  /**
   * Looks for startdiagcollection or zipTracesForDates actions requested less than four hours ago.
   * An action that is still RUNNING and has a metadata map whose collectionType is absent or not
   * "manual" gets status FAILED-INTERRUPTED and is stored. Errors are logged and not rethrown.
   */
  public static List<Action> getIncompleteActions() {
    List<Action> activityList = new ArrayList<Action>();
    Action action = null;

    TFACLogger.logger.info( "Getting IncompleteActions" );
    
    Transaction txn = null;
    try
    {
      txn = DbManager.getInstance().getEnvironment().beginTransaction( null, null );

      //  Cursor reads uncommitted data
      CursorConfig cc = new CursorConfig();
      cc.setReadUncommitted( true );
      EntityCursor<Action> actionEC = DbManager.getInstance().getEntityStore()
          .getPrimaryIndex( ActionKey.class, Action.class )
          .entities( txn, cc );

      long currTime = Calendar.getInstance().getTimeInMillis();
      // Four hours in seconds, 14400; an action requested five hours ago has diffInSec 18000 and
      // is left alone.
      int threshold = 4*3600; //4hr
      try
      {
        Iterator<Action> eciIter = actionEC.iterator();
        while( eciIter.hasNext() )
        {
          action = eciIter.next();
          long time = action.getKey().getActionRequestTime().getTime();
          long diffInSec = ( (currTime - time)/1000 );
          TFACLogger.logger.info( "Action Request Time : "+String.valueOf( time )+" diffInSec : "+String.valueOf( diffInSec ) );
          if( diffInSec < threshold && (action.getActionName().equalsIgnoreCase( "startdiagcollection" ) 
              || action.getActionName().equalsIgnoreCase( "zipTracesForDates" ) ) ) {
            List<Map> meta = action.getMetadata();
            if( meta != null ) {
              for( Map map : meta ) {
                // A map without collectionType counts as not manual. status is read again for each
                // map, so after the first rewrite later maps see FAILED-INTERRUPTED, and store
                // runs only once per action.
                if( map != null && (!map.containsKey( "collectionType" ) || (map.containsKey( "collectionType" ) && !map.get("collectionType").equals( "manual" )))) {
                  String status = action.getActionStatus();
                  if( status.equals( "RUNNING" ) ) {
                    TFACLogger.logger.info( "Setting FAILED-INTERRUPTED : Action RUNNING : "+action.getActionName() );
                    TFACLogger.logger.info( "Action getActionRequestArgs : "+action.getActionRequestArgs() );
                    action.setActionStatus( "FAILED-INTERRUPTED" );
                    // store() does not use this scan's transaction and runs while the cursor is
                    // still open.
                    action.store();
                  }
                  if( status.equals( "FAILED-INTERRUPTED" ) ) {
                    TFACLogger.logger.info( "Action FAILED-INTERRUPTED : "+action.getActionName() );
                    TFACLogger.logger.info( "Action getActionRequestArgs : "+action.getActionRequestArgs() );
                  }
                }
              }
            }
          }
        }
      
        actionEC.close();
        actionEC = null;

        txn.commit();
        txn = null;
      }
      catch( Exception e ){
        TFACLogger.logger.error( "Action : Exception in getIncompleteActions : " + e.getMessage() );
      }
      finally {
        if (actionEC != null )
          actionEC.close();
        if (txn != null) {
          txn.abort();
          txn = null;
        }
      }
    }
    catch( DatabaseException e )
    {
      TFACLogger.logger.error( e.toString() );
    }

    return activityList;
  }
  
  /**
   * Returns actions whose full status equals inputStatus, ignoring case, and whose name equals
   * actionNamePattern ignoring case, or starts with it case-sensitively when isPrefix is true. For
   * example, ("zip", "COMPLETE", true) matches "zipTracesForDates" but not "ZipTracesForDates",
   * and "FAILED" never matches "FAILED-INTERRUPTED".
   */
  public static List<Action> getAction(String actionNamePattern, String inputStatus, boolean isPrefix) {
    List<Action> requestedActions = new ArrayList<Action> ();
    CursorConfig cc = new CursorConfig();
    cc.setReadUncommitted( true );
    PrimaryIndex<ActionKey, Action> pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex( ActionKey.class, Action.class );
    // Opened outside the try, so a failure to begin the transaction or open the cursor goes to the
    // caller instead of being printed.
    Transaction txn = DbManager.getInstance().getEnvironment().beginTransaction( null, null );
    EntityCursor<Action> c = pIdx.entities( txn, cc );
    try {
      Output.printTrace( "Requested action "+actionNamePattern + " of status "+inputStatus, 3 );
      Iterator<Action> eciIter = c.iterator();
      while( eciIter.hasNext() ) {
        Action action = eciIter.next();
        Output.printTrace( "Action found in DB: " + action.getActionName() + ":" + action.getActionStatus() , 4 );
        if( !isPrefix && action.getActionName().equalsIgnoreCase( actionNamePattern ) ) {
          if( action.getActionStatus().equalsIgnoreCase( inputStatus ) )
            requestedActions.add( action );
        } else if( isPrefix && action.getActionName().startsWith( actionNamePattern ) ) {
          if( action.getActionStatus().equalsIgnoreCase( inputStatus ) )
            requestedActions.add( action );
        }
      }

      c.close();
      c = null;

      txn.commit();
      txn = null;
    
    } catch( Exception e ){
      Output.print( "Action : Exception in getAction : " + e.getMessage() );
    }
    finally {
      if (c != null )
        c.close();
      if (txn != null) {
        txn.abort();
        txn = null;
      }
    }
    Output.printTrace( "No of requested actions found in DB = "+requestedActions.size(), 3 );
    return requestedActions;
  }

  /**
   * Marks each action indexed under status RUNNING as failed with reason INTERRUPTED, setting the
   * complete flag, completion time and "FAILED-INTERRUPTED" status, and stores it. Each changed
   * action's name is printed.
   */
  public static void setActionsInterrupted()
  {
    Transaction txn = null;
    EntityCursor<Action> cursor = null;

    //Get a transaction 
    txn = DbManager.getInstance().getEnvironment().beginTransaction( null, null );
    
    CursorConfig cc = new CursorConfig();
    cc.setReadUncommitted( true );

    //Get running actions
    ActionDA actionsDA = new ActionDA();
    // subIndex limits the cursor to entities whose actionStatus is exactly "RUNNING", matched
    // case-sensitively as a key.
    EntityIndex<String,Action> runActionsSIdx = actionsDA.sIdx.subIndex( "RUNNING" );
    
    try{
      cursor = runActionsSIdx.entities( txn, cc );
      // The for-each uses the cursor's iterator; each entity is loaded, changed and saved through
      // store() one at a time.
      for( Action action: cursor ) {
        Output.print( "Action: " + action.getActionName() );
        action.setActionFailed( "INTERRUPTED" );
        action.store();
      }
    
      cursor.close();
      cursor = null;

      txn.commit();
      txn = null;
    } catch( Exception e ) {
      Output.print( "Exception in setting action status before shutdown. " + e.getMessage() );
    } finally {
      if( cursor != null ) {
        cursor.close();
      }
      if( txn != null ) {
        txn.abort();
        txn = null;
      }
    }
  }
  
}

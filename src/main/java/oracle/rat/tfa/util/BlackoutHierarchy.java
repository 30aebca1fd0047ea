package oracle.rat.tfa.util;

import java.util.HashMap;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.blackoutrules.BlackoutDatabaseRule;
import oracle.rat.tfa.blackoutrules.BlackoutGenericRule;
import oracle.rat.tfa.blackoutrules.BlackoutListenerRule;
import oracle.rat.tfa.blackoutrules.BlackoutPDBRule;
import oracle.rat.tfa.handlers.SrvmHelper;

/**
 * Shared single instance that walks the blackout type graph downward from HOST, looking for a
 * blackout that covers a record's type.
 */
public class BlackoutHierarchy
{
  private String root;
  private Graph<String> graph;
  private static BlackoutHierarchy instance = null;
  private HashMap<String, Boolean> visited;
  private HashMap<String, Blackout.BlackoutInformation> blackoutCache;

  /**
   * Lazily created; synchronized so concurrent first calls build only one instance.
   */
  public static synchronized BlackoutHierarchy getInstance()
  {
    if (instance == null)
    {
      instance = new BlackoutHierarchy();
    }
    
    return instance;
  }
  
  private BlackoutHierarchy()
  {
    TFACLogger.handlerlogger.debug("BlackoutHierarchy: Creating new instance BlackoutHierarchy.");
    
    //The current root is the host.
    this.root = "HOST";
    
    //When Global.blackoutHierarchy is null, an error has occurred while reading the configuration file
    if (Global.blackoutHierarchy == null)
    {
      TFACLogger.handlerlogger.error("Error while reading tfactlblackouthierarchy.xml file.");
      this.graph = new Graph<String>();
    }
    else
    {
      this.graph = Global.blackoutHierarchy;
    }
  }
  
  /**
   * Finds if there is a cascade blackout for a Record of type type.
   * If there is a blackout rule for a Target of the same type
   * the Blackout information will be returned.
   * 
   * If there is no blackout for the current type, it will traverse that 
   * type's children using a DFS until if finds a match.
   * 
   * Returns null if there are no blackout rule matches for the record's type
   * Target(s) in the record.
   * 
   * @param type
   * @param recordInfo 
   * @return
   */
  public synchronized Blackout.BlackoutInformation findCascadeBlackout(String type, HashMap<String, String> recordInfo)
  {
    TFACLogger.handlerlogger.debug("BlackoutHierarchy: Finding an availability blackout for Type: "+type+" Info: "+recordInfo.toString());
    
    String targetType = type.toUpperCase();
    
    // A fresh map for each search, so types visited in an earlier search are not skipped.
    this.visited = new HashMap<>();
    return findCascadeBlackout(this.root, targetType, null, recordInfo);
  }
  
  /**
   * Depth-first walk from visitingType toward destinationType. A blackout found on an ancestor is
   * carried down unchanged, so it cascades to every type below it. The walk ends at the
   * destination, or after the first child branch that yields a result.
   */
  private Blackout.BlackoutInformation findCascadeBlackout(String visitingType, String destinationType, 
    Blackout.BlackoutInformation information, HashMap<String, String> recordInfo)
  {
    TFACLogger.handlerlogger.debug("BlackoutHierarchy: Destination Type: "+destinationType+" Visiting Type: "+visitingType);
    
    //mark filter type as visited
    this.visited.put(visitingType, true);
    
    // Look up only while nothing has matched, so the match nearest the root wins.
    if (information == null)
    {
      information = findBlackout(visitingType, destinationType, recordInfo);
    }
    
    // Stop at the destination even when nothing matched. Its children are never searched.
    if (destinationType.equals(visitingType))
    {
      return information;
    }
    
    if (this.graph.getChildren(visitingType) != null)
    {
      for(String child : this.graph.getChildren(visitingType))
      {
        // A child already reached through another parent is not walked twice. Once a match exists,
        // the remaining siblings are skipped.
        if(!this.visited.containsKey(child) && (information == null))
        {
          //select all children accepted by isAChild.
          if(this.graph.isAChild(child, destinationType))
          { 
            information = findCascadeBlackout(child, destinationType, information, recordInfo); 
          } 
        }
      }
    }
    return information;
  }

  /**
   * Finds if there is a cascade blackout for a Record of type type.
   * If there is a blackout rule for a Target of the same type
   * the Blackout information will be returned.
   * 
   * If there is no blackout for the current type, it will traverse that 
   * type's children using a DFS until if finds a match.
   * 
   * Returns null if there are no blackout rule matches for the record's type
   * Target(s) in the record.
   * 
   * @param type
   * @param recordInfo 
   * @return
   */
  public synchronized Blackout.BlackoutInformation findCascadeBlackoutByEvent(String type, HashMap<String, String> recordInfo)
  {
    TFACLogger.handlerlogger.debug("BlackoutHierarchy: Finding an event blackout for Type: "+type+" Info: "+recordInfo.toString());
    
    String targetType = type.toUpperCase();
    
    visited = new HashMap<>();
    return findCascadeBlackoutByEvent(this.root, targetType, null, recordInfo);
  }
  
  /**
   * Same walk as findCascadeBlackout, but it uses event rules instead of availability rules.
   */
  private Blackout.BlackoutInformation findCascadeBlackoutByEvent(String visitingType, String destinationType, 
    Blackout.BlackoutInformation information, HashMap<String, String> recordInfo)
  {
    TFACLogger.handlerlogger.debug("BlackoutHierarchy: Destination Type: "+destinationType+" Visiting Type: "+visitingType);
    
    //mark filter type as visited
    visited.put(visitingType, true);
    
    if (information == null)
    {
      information = findBlackoutByEvent(visitingType, destinationType, recordInfo);
    }
    
    if (destinationType.equals(visitingType))
    {
      return information;
    }
    
    if (this.graph.getChildren(visitingType) != null)
    {
      for(String child : this.graph.getChildren(visitingType))
      {
        if(!this.visited.containsKey(child) && (information == null))
        {
          //select all children accepted by isAChild.
          if(this.graph.isAChild(child, destinationType))
          { 
            information = findCascadeBlackoutByEvent(child, destinationType, information, recordInfo); 
          } 
        }
      }
    }
    return information;
  }
  
  /**
   * Only HOST, CRS, ASM and DATABASE have event rules. Any other type gives null, so the walk
   * continues to its children.
   */
  private Blackout.BlackoutInformation findBlackoutByEvent(String parentType, String targetType, 
    HashMap<String, String> recordInfo)
  {
    TFACLogger.handlerlogger.debug("BlackoutHierarchy: ParentType: "+parentType+" TargetType "+targetType+" recordInfo: "+recordInfo.toString());
    
    Blackout.BlackoutInformation information = null;

    //Search for blackouts
    switch (parentType)
    {
      // A HOST event blackout covers every target and every content on that host.
      case "HOST":
        information = BlackoutGenericRule.getBlackoutByEventFor(
          parentType,
          "ALL",
          "ALL",
          recordInfo.get("hostname"));
      break;        
      
      //Blackout rule is generic for asm and crs
      case "CRS":
      case "ASM":
        information = BlackoutGenericRule.getBlackoutByEventFor(
          parentType,
          "ALL",
          recordInfo.get("content"),
          recordInfo.get("hostname"));
      break;
  
      case "DATABASE":
        information = BlackoutGenericRule.getBlackoutByEventFor(
          parentType,
          recordInfo.get("database"),
          recordInfo.get("content"),
          recordInfo.get("hostname"));
      break;
    }
    
    return information;
  }

  private Blackout.BlackoutInformation findBlackout(String parentType, String targetType, 
    HashMap<String, String> recordInfo)
  {
    TFACLogger.handlerlogger.debug("BlackoutHierarchy: ParentType: "+parentType+" TargetType "+targetType+" recordInfo: "+recordInfo.toString());
    
    Blackout.BlackoutInformation information = null;

    // Tablespace and backup keys use db_unique_name when it is present and not empty, otherwise
    // db_name. If both are missing, the concatenations below render "null".
    String dbName="";
    if(parentType.equals("DB_TABLESPACE") || parentType.equals("DBBACKUP") || parentType.equals("PDB_TABLESPACE")) {
       if(recordInfo.get("db_unique_name")!=null && !(recordInfo.get("db_unique_name").equals(""))) {
         dbName = recordInfo.get("db_unique_name");
       } else {
         dbName = recordInfo.get("db_name");
       }
    }
    
    //Search for blackouts
    switch (parentType)
    {
      // These types never carry their own blackout. They give null so the walk goes on.
      case "OS":
      case "OSDISK":
      case "OSCPU":
      case "OSMEM":
      case "APX":
      case "IOS":
      break;

      //Blackout rule is generic for host and asm
      case "HOST":
      case "ASM":
        information = BlackoutGenericRule.getBlackoutFor(
          parentType,
          "all",
          recordInfo.get("hostname"));
      break;
      case "CRS":
        information = BlackoutGenericRule.getBlackoutFor(
          parentType,
          "all",
          recordInfo.get("hostname"));
        // Falls back to the CRS blackout recorded by SrvmHelper when no CRS rule matched.
        if (information == null && SrvmHelper.isCrsBlackout)
        {
          information = SrvmHelper.crsBlackoutInfo;
          String reason = "Target Type " + information.getTargetType() + " : Target " 
              + information.getTarget() + " - " + information.getReason();
          TFACLogger.handlerlogger.debug("BlackoutHierarchy findBlackout "+targetType+" crsmon "+reason);
        }
      break;
      case "LISTENER":
        information = BlackoutListenerRule.executeRule(parentType, targetType,
          recordInfo);
      break;
      case "DATABASE":
        information = BlackoutDatabaseRule.executeRule(parentType, targetType,
          recordInfo);
      break;
      case "ASMDG":
        information = BlackoutGenericRule.getBlackoutFor(
          parentType,
          recordInfo.get("name"),
          recordInfo.get("hostname"));
      break;
      case "SERVICE":
        information = BlackoutGenericRule.getBlackoutFor(
          parentType,
          recordInfo.get("name"),
          recordInfo.get("hostname"));
      break;
      case "PDB":
        information = BlackoutPDBRule.executeRule(parentType, targetType,
          recordInfo);
      break;
      case "DB_TABLESPACE":
        information = BlackoutGenericRule.getBlackoutFor(
          parentType,
          recordInfo.get("tablespace")+"_CDBNAME_"+dbName,
          recordInfo.get("hostname"));
      break;
      case "DBBACKUP":
        information = BlackoutGenericRule.getBlackoutFor(
          parentType,
          dbName,
          recordInfo.get("hostname"));
      break;
      case "PDB_TABLESPACE":
        information = BlackoutGenericRule.getBlackoutFor(
          parentType,
          recordInfo.get("tablespace")+"_CDBNAME_"+dbName+"_PDBNAME_"+recordInfo.get("pdb_name"),
          recordInfo.get("hostname"));
      break;
    }
    
    return information;
  }
  
  /**
   * Must run before the cache methods; blackoutCache is null until then. Calling it again discards
   * every cached entry.
   */
  public void inizitalizeBlackoutHierarchy()
  {
    blackoutCache = new HashMap<>();
    BlackoutListenerRule.initializeListeners();
  }
  
  public Boolean blackoutCacheContains(String parentType, String targetType, String apiName)
  {
    // Key example: ("DATABASE", "PDB", "x") gives "DATABASE_PDB_x".
    String key = parentType+"_"+targetType+"_"+apiName;
    
    if (blackoutCache.containsKey(key))
      return true;
    else
      return false;
  }
  
  public Blackout.BlackoutInformation blackoutCacheGetBlackout(
    String parentType, String targetType, String apiName)
  {
    String key = parentType+"_"+targetType+"_"+apiName;
    
    return blackoutCache.get(key);
  }
  
  public void blackoutCacheAddBlackout(
    String parentType, 
    String targetType,
    String apiName, 
    Blackout.BlackoutInformation information)
  {
    String key = parentType+"_"+targetType+"_"+apiName;
    
    // A null information can be stored. blackoutCacheContains then reports true while
    // blackoutCacheGetBlackout returns null, which records a "no blackout" result.
    blackoutCache.put(key, information);
  }
}

/*
 * Detects an unplanned reboot shortly after startup and records it. run first asks getSystemUptime
 * for the minutes since boot and goes on only when that count is known and at most 10. It takes
 * the newest boot line from /var/log/messages and the newest SYSTEM_SHUTDOWN record from the audit
 * log, and turns each into a Date through getDate. The messages branch of getDate reads times in
 * the zone from getTimeZone, mapped by resolveTimeZone. When no shutdown record is found, or the
 * two times are more than 30 minutes apart, the boot is stored as a SYS_REBOOT critical event
 * through addCriticalEvent if zips are allowed, and it is also indexed as a JSON event record.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.EventMapDA;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.entitykey.EventMapKey;
import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Each start makes a single check: run returns after one pass, and any exception it meets is
 * logged at info level and not rethrown.
 */
public class TFABootMonitor extends Thread {


	public void run() {
	

		
		long last_updated = 0;
		long m_updated = 0;
		Date m_updated_date =null;
		String auditLogLine = "";
		TFACLogger.logger.info("TFABootMonitor Started");
		
		try {
		
			// -1 means the uptime output held no bare minute count, and that case takes the same
			// branch as a long uptime.
			long uptime = getSystemUptime();
			
			// only look for a reboot when the node has been up for at most 10 minutes
			if(uptime != -1 && uptime<=10){

			//Getting TimeZone
			String timeZone = getTimeZone();
			
			//Last Boot time
			String command = "/bin/grep \"BOOT_IMAGE=\\|bootfrom\" /var/log/messages | tail -1";
			// The grep alternation matches lines holding either BOOT_IMAGE= or bootfrom, and tail
			// -1 keeps only the last one, so at most one line, the most recent boot entry, is
			// read.
			Process p = Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c", command });
			BufferedReader read = new BufferedReader(new InputStreamReader(p.getInputStream()));;
			String line = null;
	
			while ((line = read.readLine()) != null) {
				
				TFACLogger.logger.debug("Shutdown Log:"+line); 
				
				// The time, its Date and the raw line are kept together, so the critical event and
				// the index record describe the same entry.
				Date date = getDate(line,"messages",timeZone);
				if (date!=null) {
					m_updated = date.getTime();
					m_updated_date = date;
					auditLogLine=line;
					break;
				}
			} 
			
			read.close();
			p.destroy();
			
			// m_updated is still 0 when grep printed nothing or the line had no time getDate could
			// parse.
			if(m_updated == 0) {
				TFACLogger.logger.info("No System Restarts detected");
				return;
			}
			TFACLogger.logger.info("Last Boot time:"+m_updated_date);
	
			
			//Last SHutdown time
			line = null;
			String command1 = "/bin/grep SYSTEM_SHUTDOWN /var/log/audit/audit.log | tail -1";
			Process p1 = Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c", command1 });
			
			BufferedReader read1 = new BufferedReader(new InputStreamReader(p1.getInputStream()));
			
	
			while ((line = read1.readLine()) != null) {
	
				TFACLogger.logger.debug("Audit Log:"+line);
				Date date = getDate(line,"audit",timeZone);
				
				if (date!=null) {
					last_updated = date.getTime() ;
					break;
				} 	
					
			}
			
			
			read1.close();
			p1.destroy();
			
			TFACLogger.logger.debug("Scheduled Shutdown timestamp diff:"+Math.abs(last_updated - m_updated));
			// Whole minutes between shutdown and boot, truncated, so 89,999 ms gives 1; when no
			// shutdown was found last_updated is still 0 and this value is not used, because the
			// next test checks for 0 first.
			long difference = TimeUnit.MINUTES.convert(Math.abs(last_updated - m_updated), TimeUnit.MILLISECONDS);
			TFACLogger.logger.info("difference between audit and messages:"+difference);
			
			// A boot within 30 minutes of the last recorded shutdown counts as a planned restart
			// and is ignored: shutdown at 02:00 and boot at 02:12 gives 12 and nothing is
			// recorded, while boot at 02:45 gives 45 and is recorded, as is any boot with no
			// shutdown record.
			if(last_updated==0 || difference>30) {
				TFACLogger.logger.info("Proceeding for Collection:"+ Global.isAllowZips());
				if(Global.isAllowZips()) {
					addCriticalEvent(m_updated_date,auditLogLine);
				}
			  //Indexing the reboot event
				Host host = new Host();
				String hostname = host.getHostname().trim();
				SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddHHmmssSSS");
				// Backslashes are doubled before quotes are escaped; in the reverse order the
				// backslash just put in front of each quote would be doubled as well, breaking the
				// JSON string.
				String escapedLine = auditLogLine.replace("\\", "\\\\").replace("\"", "\\\"");
				// The timestamp goes in unquoted as a 17-digit yyyyMMddHHmmssSSS number, and
				// content carries the boot line from /var/log/messages.
				String searchData = "{\"data_type\": \"event\",\"hostname\": \"" + hostname + "\",\"timestamp\": " + formatter.format(m_updated_date) + ",\"event_id\": \"SYSREBOOT\",\"name\": \"SYS_REBOOT\",\"content\": \"" + escapedLine +"\",\"source\": \"messages\",\"source_path\": \"/var/log/messages\",\"source_type\": \"\",\"component\": \"OS\",\"database\": \"\",\"instance\": \"\",\"alertlevel\": 1}";
				TFACLogger.logger.debug("Indexing the record :"+searchData);
				IndexGlobals.dataIndexer.indexRecord(searchData);
				IndexGlobals.dataIndexer.commit();
				
			}
			return;
		} else {
			TFACLogger.logger.info("Node is not rebooted");
			return;
		}	
	
		} catch(Exception e) {
			TFACLogger.logger.info("Exception in catch:"+e.getMessage());
		}
			
	}
	
	/**
	 * Looks the event up by boot time, SYS_REBOOT, the boot line and BOOT_IMAGE; a new entity is
	 * stored with notify off, one already present is stored again with notify on, and in both
	 * cases it is added to the global critical events.
	 */
	private void addCriticalEvent(Date timeStamp, String searchString) {
		EventMapKey ekey = new EventMapKey(timeStamp, "SYS_REBOOT", searchString, "BOOT_IMAGE");
		EventMapEntity eventEntity = new EventMapDA().pIdx.get(ekey);
		if (eventEntity == null) {
			List<String> categories = new ArrayList<String>();
			categories.add("os");
			EventMapEntity eventMapEntity = new EventMapEntity(timeStamp, searchString, "BOOT_IMAGE", 3600000L, 0, "SYS_REBOOT", categories);
			TFACLogger.logger.debug("SearchString BOOT_IMAGE");
			TFACLogger.logger.info("Adding critical event to criticalEvents at : " + eventMapEntity.getTimestamp() + ":"+ searchString);
			TFACLogger.logger.debug("Storing eventMapEntity");
			eventMapEntity.setNotify(false);
			eventMapEntity.setClusterwide(false);
			eventMapEntity.store();
			Global.addToCriticalEvents(eventMapEntity);
		} else {
			TFACLogger.logger.debug("eventMapEntity already exists in BDB");
			TFACLogger.logger.debug("SearchString BOOT_IMAGE");
			TFACLogger.logger.info("Adding critical event to criticalEvents at : " + eventEntity.getTimestamp() + ":" + searchString);
			eventEntity.setNotify(true);
			eventEntity.setClusterwide(false);
			eventEntity.store();
			Global.addToCriticalEvents(eventEntity);
		}

	}
	

			
	/**
	 * Returns null when the line matches none of the patterns for its source or when source is
	 * neither messages nor audit; a ParseException from a matched line propagates to run.
	 */
	public Date getDate(String string,String source,String timeZone) throws ParseException,IOException {
		 
		 Date date =null;
		 if(source.equals("messages")) {
		 
		 	// A syslog line carries month, day and time but no year, so the current year is
		 	// supplied; for "Mar 5 10:22:01 host kernel: ..." the groups give Mar, 5, 10, 22 and
		 	// 01.
		 	Pattern pattern2 = Pattern.compile("(\\D+)\\s(\\d+)\\s(\\d+):(\\d+):(\\d+).*");
		 	Matcher matcher2 = pattern2.matcher(string); 
		 	int yearInt = Calendar.getInstance().get(Calendar.YEAR);
			if(matcher2.find()) {
				String month = matcher2.group(1);
			    String day = matcher2.group(2);
			    String hour = matcher2.group(3);
			    String min = matcher2.group(4);
			    String sec = matcher2.group(5);
				SimpleDateFormat std = new SimpleDateFormat("MMM dd yyyy HH:mm:ss");
				// The parsed text is read as local time in the zone named by the date command, not
				// in the JVM default unless resolveTimeZone falls back to it.
				std.setTimeZone(resolveTimeZone(timeZone));
				date = std.parse(month+" "+day+" "+yearInt+" "+hour+":"+min+":"+sec);
				
			}
			
		 } else  if(source.equals("audit")) {
		 
		 // Captures the digits after the last "audit" and one non-digit, as in
		 // msg=audit(1700000000.123:45), which gives 1700000000 epoch seconds.
		 Pattern pattern = Pattern.compile(".*audit\\D(\\d+)..*");
		 Matcher matcher = pattern.matcher(string);
		 String strAuditDate = null;
		 if (matcher.find()) {
			String timeStamp = matcher.group(1);
			String dateStr = HandlersUtil.getCommandLocation("date");
			// The system date command turns the epoch seconds into local time text; a validation
			// failure is logged and leaves strAuditDate null, so the method returns null.
			try (BufferedReader date_br = new BufferedReader(new InputStreamReader(ExecUtil.execute(dateStr,"-d"+"@"+timeStamp ).getInputStream()))) {
			    strAuditDate = date_br.readLine();
			} catch (TFAValidationException e) {
				TFACLogger.logger.error("TFAValidationException in getDate : " + e.getMessage(), e);
			}
			
			if (strAuditDate != null) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy"); 				
				date = dateFormat.parse(strAuditDate);
			}
			} else{
				// Tried only when the epoch-seconds pattern finds no match, for records holding an
				// MM/dd/yyyy HH:mm:ss time after "audit".
				Pattern pattern1 = Pattern.compile(".*audit\\D((\\d+/\\d+/\\d+)\\s(\\d+):(\\d+):(\\d+)).*");
				Matcher matcher1 = pattern1.matcher(string);  
			if (matcher1.find()) {
				String timeStamp = matcher1.group(1);
				SimpleDateFormat std = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
				std.setTimeZone(resolveTimeZone(timeZone));
				date = std.parse(timeStamp);
			}
		}
	
		}
			TFACLogger.logger.debug("Log Date:"+date);
		  	return date;
		  
	}
	
	/**
	 * Returns the first line printed by date +%Z, a zone abbreviation such as UTC, or null when
	 * the command prints nothing.
	 */
	public String getTimeZone() throws Exception{
		
		String timeZone;
		Process p_tz = ExecUtil.execute(HandlersUtil.getCommandLocation("date"),"+%Z");
		try (BufferedReader dateReader = new BufferedReader(new InputStreamReader(p_tz.getInputStream()))) {
		    timeZone = dateReader.readLine();
		}

		if (timeZone != null) {
			return timeZone;
		} else
			return null;
	}
	
	/**
	 * TimeZone.getTimeZone returns GMT for any ID it does not know, so a GMT result for an input
	 * other than "GMT" means the abbreviation was not recognised and the JVM default zone is used;
	 * "UTC" stays UTC, while an unknown abbreviation becomes the default zone.
	 */
	private static TimeZone resolveTimeZone(String id) {
		TimeZone tz = TimeZone.getTimeZone(id);
		if ("GMT".equals(tz.getID()) && !"GMT".equals(id)) {
			return TimeZone.getDefault();
		}
		return tz;
	}
	
	public long getSystemUptime() throws Exception {
		long uptime_min=-1;
		
		
		Process up = ExecUtil.execute(HandlersUtil.getCommandLocation("uptime"));
		try (BufferedReader uptimeReader = new BufferedReader(new InputStreamReader(up.getInputStream()))) {
		    String line = uptimeReader.readLine();
		    if (line != null) {
				TFACLogger.logger.info("Command output:"+line);
				// Takes the number in front of "min" only when it follows "up", so "up 7 min," gives 7
				// and an uptime with days or hours ("up 3 days, 7 min", "up 1:07") stays -1, as does
				// one that uptime does not print.
				Pattern p = Pattern.compile("\\sup\\s+(\\d+)\\s+min");
				Matcher m = p.matcher(line);
				if (m.find()) {
					uptime_min = Long.parseLong(m.group(1));
					TFACLogger.logger.debug("Uptime minutes part:"+uptime_min);
				}
				
			}
		}
		
		// run treats -1 the same as an uptime above 10 minutes and logs that the node is not
		// rebooted.
		return uptime_min;
	}
	
	

}

/*
 * Runs ActionProcessor on a stored readtfactldbutlschedule action and checks the action's final
 * status and the schedule data left in Global. The store is pointed once at a fresh temp
 * directory. Each test sets Properties.resourcesDir and then calls processUntil, which stores the
 * action, starts the processor thread, polls for the wanted status and stops the thread.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.TFADbUtlSchedule;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.Properties;

/**
 * The readtfactldbutlschedule action that TFADbUtlThread stores and waits for.
 */
class ActionProcessorTest {

	@BeforeAll
	static void store() throws Exception {
		Properties.dbHome = Files.createTempDirectory("tfahome").resolve("db").toFile();
	}

	/**
	 * Polls up to 100 times at 100 ms, about 10 s in all. It returns whatever list it last read,
	 * so a timeout shows up as a failed size assertion rather than a hang.
	 */
	private static List<Action> processUntil(String status) throws Exception {
		new Action("readtfactldbutlschedule", "localhost", "TFADbUtlThread", "").store();
		ActionProcessor processor = new ActionProcessor();
		processor.start();
		List<Action> done = Action.getAction("readtfactldbutlschedule", status, false);
		for (int i = 0; i < 100 && done.isEmpty(); i++) {
			Thread.sleep(100);
			done = Action.getAction("readtfactldbutlschedule", status, false);
		}
		// The thread is stopped and joined before returning, so it has finished before the tests
		// read Global.
		processor.stopThread();
		processor.join();
		return done;
	}

	@Test
	void readingTheCatalogueFillsTheScheduleAndCompletesTheAction() throws Exception {
		// The shipped catalogue, with a cron entry as a user adds one.
		Path resources = Files.createTempDirectory("resources");
		Path ran = resources.resolve("ran");
		String catalogue = Files.readString(Path.of("src/main/resources/tfactldbutlschedule.xml"));
		// The cron entry goes just before the closing root tag. "* * * * *" matches every minute,
		// and its command line creates the ran file.
		Files.writeString(resources.resolve("tfactldbutlschedule.xml"), catalogue.replace("</tfactldbutlschedule>",
				"<cron category=\"user\" expression=\"* * * * *\" command=\"touch\" commandline=\"touch " + ran + "\"/></tfactldbutlschedule>"));
		Properties.resourcesDir = resources.toString();

		// Exactly one action must reach COMPLETE.
		assertEquals(1, processUntil("COMPLETE").size());
		assertTrue(Global.dbUtlProfilesList.get("isa:os").contains("server_cpu"));
		assertEquals("manual", Global.dbUtlProfAllMembersHash.get("telemetry").get("mode"));
		assertEquals(60, Global.dbUtlSchedList.get("1m").getSeconds());
		assertEquals("UNK", Global.dbUtlIncidentTypeList.get("UNK:UNK").getIncComponent());
		assertEquals("isa", Global.dbUtlResTimeCatHash.get("server_disk").getCategoryId());
		TFADbUtlSchedule os = TFADbUtlScheduleManager.getSchedule("profile", "isa", "os");
		assertEquals("1m", os.getTimeCategory());
		// SrvmHelper (crsmon) runs the cluster resource members, whose runner threads read their entries.
		assertEquals("1m", TFADbUtlScheduleManager.getSchedule("command", "isa", "crsmon").getTimeCategory());
		assertTrue(Global.dbUtlProfAllMembersHash.keySet().containsAll(List.of("crs_resource", "asm_instance", "db_instance", "asm_diskgroup")));
		assertEquals("1m", TFADbUtlScheduleManager.getSchedule("command", "isa", "cstate").getTimeCategory());

		// TFADbUtlThread runs a due entry's command line.
		String[] entry = Global.cronList.get(0);
		assertTrue(HandlersUtil.isTriggeringCron(entry[1], new Date()));
		Global.kvBool.put("collection.isa", true);
		TFADbUtlRunnerThread.runCronHandler(entry[3]);
		// The command may finish after runCronHandler returns, so the ran file is polled for up to
		// about 10 s.
		for (int i = 0; i < 100 && !Files.exists(ran); i++) {
			Thread.sleep(100);
		}
		assertTrue(Files.exists(ran));
	}

	@Test
	void aMissingCatalogueFailsTheActionAsTFADbUtlThreadExpects() throws Exception {
		Properties.resourcesDir = Files.createTempDirectory("resources").toString();

		// An empty resources directory holds no catalogue. The status carries the error reason
		// after "FAILED-".
		assertEquals(1, processUntil("FAILED-Error when reading catalog").size());
	}
}

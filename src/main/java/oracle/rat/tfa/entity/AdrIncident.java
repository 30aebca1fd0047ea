/*
 * Prints stored ADR incidents through the shared event-record printer, either recent ones or all
 * of them.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;

import java.io.PrintWriter;

/**
 * An ADR incident reported by a database.
 */
@Entity(version=1)
public class AdrIncident extends EventRecord
{
	public AdrIncident()
	{
	}

	public static void printEvents(PrintWriter out, long sinceSecs)
	{
		print(AdrIncident.class, out, sinceSecs, null);
	}

	public static void printAll(PrintWriter out)
	{
		// A negative cutoff turns the time filter off, so every stored incident is printed.
		print(AdrIncident.class, out, -1, null);
	}
}

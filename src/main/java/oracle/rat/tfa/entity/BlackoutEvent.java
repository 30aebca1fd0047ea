/*
 * Holds one blackout event's time window, reason and collection flag, and tells whether the window
 * has ended.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Persistent;

import java.util.Date;

/**
 * One blacked-out event ("ALL" and "AVAILABILITY" are special) from startDate to endDate, and
 * whether collections still run for it.
 */
@Persistent
public class BlackoutEvent
{
	private String event;
	private Date startDate;
	private Date endDate;
	private String reason;
	private boolean doCollection;

	/**
	 * Used by the persistence layer to rebuild stored instances.
	 */
	protected BlackoutEvent()
	{
	}

	public BlackoutEvent(String event, Date startDate, Date endDate, String reason, boolean doCollection)
	{
		this.event = event;
		this.startDate = startDate;
		this.endDate = endDate;
		this.reason = reason;
		this.doCollection = doCollection;
	}

	public String getEvent()
	{
		return event;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public Date getEndDate()
	{
		return endDate;
	}

	public String getReason()
	{
		return reason;
	}

	public void setReason(String reason)
	{
		this.reason = reason;
	}

	/**
	 * Reports the flag as given at construction; this class has no setter for it.
	 */
	public boolean doCollection()
	{
		return doCollection;
	}

	public boolean isExpired()
	{
		// A null endDate never expires; otherwise the event expires only once the clock is
		// strictly past endDate.
		return endDate != null && new Date().after(endDate);
	}
}

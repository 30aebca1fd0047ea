package oracle.rat.tfa.model;

import java.util.Date;

/**
 * One compliance-check run started by TFA: its process, arguments, start and end, and how it
 * ended.
 */
public class OrachkProcess
{
	private String id;
	private Process process;
	private String args;
	private Date startDate;
	private Date endDate;
	private String status;
	private Integer exitCode;

	public OrachkProcess(String pid, Process p)
	{
		this.id = pid;
		this.process = p;
		this.startDate = new Date();
		this.status = "RUNNING";
		// a run that ended before it was added is never updated by its thread
		if (p != null && !p.isAlive())
			updateFinalStatus(p.exitValue());
	}

	public void setArgs(String args)
	{
		this.args = args;
	}

	public String getArgs()
	{
		return args;
	}

	public Process getProcess()
	{
		return process;
	}

	public String getId()
	{
		return id;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public Date getEndDate()
	{
		return endDate;
	}

	public String getCurrentStatus()
	{
		return process.isAlive() ? "ALIVE" : "NOT ALIVE";
	}

	public String getStatus()
	{
		return status;
	}

	public Integer getExitCode()
	{
		return exitCode;
	}

	public void updateFinalStatus(int exitCode)
	{
		this.exitCode = exitCode;
		this.endDate = new Date();
		this.status = exitCode == 0 ? "COMPLETED" : "FAILED";
	}
}

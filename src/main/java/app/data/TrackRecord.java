/*
 * Mutable record of one session's times, motion values, language, connection mode, timeout, size
 * and retry count. Most fields have setters, but only end time, size and timeout have getters. The
 * constructor stamps both times with the current moment and defaults to language "eng",
 * ConnectionMode.DEFAULT, timeout 1 and zero retries.
 */
package app.data;

import java.util.Date;

import app.model.ConnectionMode;

public class TrackRecord implements Cloneable
{
	private Date startTime;
	private Date endTime;
	private float scale;
	private double speed;
	private double distance;
	/**
	 * Package-private, so other classes in app.data can read it directly.
	 */
	int count;
	private String language;
	private ConnectionMode mode;
	private long timeout;
	private long size;
	private int retryCount;

	public TrackRecord()
	{
		this.startTime = new Date();
		this.endTime = new Date();
		this.language = "eng";
		this.mode = ConnectionMode.DEFAULT;
		this.timeout = 1;
		this.retryCount = 0;
	}

	public Date getEndTime()
	{
		return this.endTime;
	}

	public long getSize()
	{
		return this.size;
	}

	@Override
	public Object clone()
	{
		Object o = null;
		try
		{
			// super.clone copies fields shallowly, so the copy shares the same Date objects and
			// changing one Date changes both records.
			o = super.clone();
		} catch (CloneNotSupportedException e)
		{
			// Clone failure yields null
		}
		return o;
	}

	public long getTimeout()
	{
		return this.timeout;
	}

	public void setEndTime(Date endTime)
	{
		this.endTime = endTime;
	}

	public void setDistance(double distance)
	{
		this.distance = distance;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	public void setMode(ConnectionMode mode)
	{
		this.mode = mode;
	}

	public void setStartTime(Date startTime)
	{
		this.startTime = startTime;

	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public void setTimeout(long timeout)
	{
		this.timeout = timeout;
	}

	public void setScale(float scale)
	{
		this.scale = scale;
	}

	public void setSpeed(double speed)
	{
		this.speed = speed;
	}

}

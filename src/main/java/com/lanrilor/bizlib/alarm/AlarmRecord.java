/*
 * Plain holder for one stored alarm. Only id, name and type have getters; request code, hour,
 * category, action, trigger time and flags can be set but this class never reads them back.
 */
package com.lanrilor.bizlib.alarm;

public class AlarmRecord
{
	private int id;

	private String name;

	private int requestCode;

	private int hour;

	private int type;

	private String category;

	private String action;

	private long triggerTime;
	private int flags;

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setRequestCode(int requestCode)
	{
		this.requestCode = requestCode;
	}

	public void setHour(int hour)
	{
		this.hour = hour;
	}

	/**
	 * AlarmCanceller passes this value as the PendingIntent request code.
	 */
	public void setType(int type)
	{
		this.type = type;
	}

	public void setCategory(String category)
	{
		this.category = category;
	}

	public void setAction(String action)
	{
		this.action = action;
	}

	public void setTriggerTime(long triggerTime)
	{
		this.triggerTime = triggerTime;
	}

	public int getType()
	{
		return type;
	}

	public void setFlags(int flags){
		this.flags = flags;
	}
}

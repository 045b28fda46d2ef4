/*
 * A mutable holder for one queued event, pairing its type string with the JSON object to post, set
 * and read through plain accessors.
 */
package com.valdano.android.aspen;

import org.json.JSONObject;

/**
 * One queued event. eventData is the posted object, holding eventType and eventData.
 */
public class AspenEvent
{
	private String eventType;
	private JSONObject eventData;

	public String getEventType()
	{
		return eventType;
	}

	public void setEventType(String eventType)
	{
		this.eventType = eventType;
	}

	public JSONObject getEventData()
	{
		return eventData;
	}

	public void setEventData(JSONObject eventData)
	{
		this.eventData = eventData;
	}
}

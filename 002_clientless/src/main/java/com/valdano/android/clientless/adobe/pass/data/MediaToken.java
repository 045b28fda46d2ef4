/*
 * Keeps a media token string together with its resource, user, mvpd, requestor and expiry.
 * isExpired checks the expiry against the current clock, and clone copies all six fields.
 * writeToParcel and the private Parcel constructor transfer them in one shared order.
 */
package com.valdano.android.clientless.adobe.pass.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class MediaToken implements Parcelable
{
	public long expiration;
	public String mvpd;
	public String requestor;
	public String resource;
	/**
	 * Stored and parcelled as an opaque string; nothing in this class parses it.
	 */
	public String serializedToken;
	public String userID;
	
	/**
	 * Uses the same strict comparison as the other tokens, so an expiration equal to the current
	 * millisecond still counts as valid.
	 */
	public boolean isExpired()
	{
		Date now = new Date();
		return (this.expiration < now.getTime());
	}
	
	public MediaToken()
	{

	}

	@Override
	public Object clone()
	{
		MediaToken data = new MediaToken();
		data.expiration = this.expiration;
		data.mvpd = this.mvpd;
		data.requestor = this.requestor;
		data.resource = this.resource;
		data.serializedToken = this.serializedToken;
		data.userID = this.userID;
		return data;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Six values go out in this order, and the Parcel constructor reads the same six in the
		// same order. A mismatch would put, for example, the resource into requestor.
		dest.writeLong(this.expiration);
		dest.writeString(this.mvpd);
		dest.writeString(this.requestor);
		dest.writeString(this.resource);
		dest.writeString(this.serializedToken);
		dest.writeString(this.userID);
	}

	public static final Parcelable.Creator<MediaToken> CREATOR = new Parcelable.Creator<MediaToken>()
	{
		@Override
		public MediaToken createFromParcel(Parcel source)
		{
			return new MediaToken(source);
		}

		@Override
		public MediaToken[] newArray(int size)
		{
			return new MediaToken[size];
		}
	};

	private MediaToken(Parcel source)
	{
		this.expiration = source.readLong();
		this.mvpd = source.readString();
		this.requestor = source.readString();
		this.resource = source.readString();
		this.serializedToken = source.readString();
		this.userID = source.readString();
	}


}

/*
 * Holds a registration code, its URL and an expiry, with the same expiry check, clone and Parcel
 * handling as the other token classes.
 */
package com.valdano.android.clientless.adobe.pass.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class RegToken implements Parcelable
{
	public String code;
	public long expiration;
	public String url;
	
	/**
	 * True once the current epoch-millisecond time exceeds expiration. A token built with the
	 * no-arg constructor has expiration 0, so it reads as expired.
	 */
	public boolean isExpired()
	{
		Date now = new Date();
		return (this.expiration < now.getTime());
	}

	public RegToken()
	{

	}
	
	@Override
	public Object clone()
	{
		RegToken data = new RegToken();
		data.code = this.code;
		data.expiration = this.expiration;
		data.url = this.url;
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
		// Unlike the other tokens, the long sits second here, between two strings, and the Parcel
		// constructor must keep it in that position.
		dest.writeString(this.code);
		dest.writeLong(this.expiration);
		dest.writeString(this.url);
	}

	public static final Parcelable.Creator<RegToken> CREATOR = new Parcelable.Creator<RegToken>()
	{
		@Override
		public RegToken createFromParcel(Parcel source)
		{
			return new RegToken(source);
		}

		@Override
		public RegToken[] newArray(int size)
		{
			return new RegToken[size];
		}
	};

	private RegToken(Parcel source)
	{
		this.code = source.readString();
		this.expiration = source.readLong();
		this.url = source.readString();
	}
}

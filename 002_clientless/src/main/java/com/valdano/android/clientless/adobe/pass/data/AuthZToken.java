/*
 * Records an authorization for one resource under a requestor and mvpd, with an expiry time. It
 * uses the same isExpired, clone and Parcel pattern as AuthNToken, with resource in place of
 * userID.
 */
package com.valdano.android.clientless.adobe.pass.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class AuthZToken implements Parcelable
{
	/**
	 * This is compared against Date.getTime, so isExpired only gives a meaningful answer if it
	 * holds epoch milliseconds.
	 */
	public long expiration;
	public String mvpd;
	public String requestor;
	public String resource;

	/**
	 * Returns true once the clock has passed expiration. For example, an expiration 1,000 ms
	 * behind now gives true, and one exactly equal to now gives false.
	 */
	public boolean isExpired()
	{
		Date now = new Date();
		return (this.expiration < now.getTime());
	}
	
	public AuthZToken()
	{

	}

	@Override
	public Object clone()
	{
		AuthZToken data = new AuthZToken();
		data.expiration = this.expiration;
		data.mvpd = this.mvpd;
		data.requestor = this.requestor;
		data.resource = this.resource;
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
		// The Parcel reads below follow this same order, so a new field must be added at the same
		// position in both places.
		dest.writeLong(this.expiration);
		dest.writeString(this.mvpd);
		dest.writeString(this.requestor);
		dest.writeString(this.resource);
	}

	public static final Parcelable.Creator<AuthZToken> CREATOR = new Parcelable.Creator<AuthZToken>()
	{
		@Override
		public AuthZToken createFromParcel(Parcel source)
		{
			return new AuthZToken(source);
		}

		@Override
		public AuthZToken[] newArray(int size)
		{
			return new AuthZToken[size];
		}
	};

	private AuthZToken(Parcel source)
	{
		this.expiration = source.readLong();
		this.mvpd = source.readString();
		this.requestor = source.readString();
		this.resource = source.readString();
	}

}

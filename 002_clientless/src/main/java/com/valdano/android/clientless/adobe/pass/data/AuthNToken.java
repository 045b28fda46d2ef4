/*
 * Carries an authentication token's user, mvpd, requestor and expiry, and reports whether that
 * expiry has passed. clone copies the four fields, and the Parcel methods move them in a fixed
 * order.
 */
package com.valdano.android.clientless.adobe.pass.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class AuthNToken implements Parcelable
{
	/**
	 * Milliseconds since the epoch, the same scale as the Date.getTime value that isExpired
	 * compares against.
	 */
	public long expiration;
	public String mvpd;
	public String requestor;
	public String userID;

	/**
	 * The test is strictly less than: with expiration 5000 it returns false when now is 5000 and
	 * true when now is 5001. A token left at the default 0 reads as expired.
	 */
	public boolean isExpired()
	{
		Date now = new Date();
		return (this.expiration < now.getTime());
	}
	
	public AuthNToken()
	{
	}

	@Override
	public Object clone()
	{
		AuthNToken data = new AuthNToken();
		data.expiration = this.expiration;
		data.mvpd = this.mvpd;
		data.requestor = this.requestor;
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
		// The write order must match the Parcel constructor: expiration first, then mvpd,
		// requestor and userID.
		dest.writeLong(this.expiration);
		dest.writeString(this.mvpd);
		dest.writeString(this.requestor);
		dest.writeString(this.userID);
	}

	public static final Parcelable.Creator<AuthNToken> CREATOR = new Parcelable.Creator<AuthNToken>()
	{
		@Override
		public AuthNToken createFromParcel(Parcel source)
		{
			return new AuthNToken(source);
		}

		@Override
		public AuthNToken[] newArray(int size)
		{
			return new AuthNToken[size];
		}
	};

	private AuthNToken(Parcel source)
	{
		this.expiration = source.readLong();
		this.mvpd = source.readString();
		this.requestor = source.readString();
		this.userID = source.readString();
	}
}

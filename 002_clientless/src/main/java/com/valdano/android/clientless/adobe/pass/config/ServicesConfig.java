/*
 * Holds the relative paths of the remote services. Each path starts with a default that
 * ServicesConfigDecoder may override one at a time. clone makes a separate copy of all five paths,
 * and writeToParcel and the private Parcel constructor carry them in one fixed order.
 */
package com.valdano.android.clientless.adobe.pass.config;

import android.os.Parcel;
import android.os.Parcelable;

public class ServicesConfig implements Parcelable
{
	public String checkAuthZ = "/api/v1/authorize";
	public String getAuthNToken = "/api/v1/tokens/authn";
	public String getMediaToken = "/api/v1/tokens/media";
	/**
	 * Carries a literal ${REQUESTOR_ID} placeholder, which nothing in this class substitutes.
	 */
	public String getRegToken = "/reggie/v1/${REQUESTOR_ID}/regcode";
	public String logout = "/api/v1/logout";
	
	public ServicesConfig()
	{
		
	}
	
	@Override
	public Object clone()
	{
		ServicesConfig data = new ServicesConfig();
		data.checkAuthZ = this.checkAuthZ;
		data.getAuthNToken = this.getAuthNToken;
		data.getMediaToken = this.getMediaToken;
		data.getRegToken = this.getRegToken;
		data.logout = this.logout;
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
		// The reads in the Parcel constructor must follow this exact order, because a Parcel keeps
		// values by position only.
		dest.writeString(this.checkAuthZ);
		dest.writeString(this.getAuthNToken);
		dest.writeString(this.getMediaToken);
		dest.writeString(this.getRegToken);
		dest.writeString(this.logout);
	}
	
	public static final Parcelable.Creator<ServicesConfig> CREATOR = new Parcelable.Creator<ServicesConfig>()
	{
		@Override
		public ServicesConfig createFromParcel(Parcel source)
		{
			return new ServicesConfig(source);
		}
		
		@Override
		public ServicesConfig[] newArray(int size)
		{
			return new ServicesConfig[size];
		}
	};
	
	/**
	 * The field initialisers run first, then each default is overwritten by the parcel's value,
	 * which may be null.
	 */
	private ServicesConfig(Parcel source)
	{
		this.checkAuthZ = source.readString();
		this.getAuthNToken = source.readString();
		this.getMediaToken = source.readString();
		this.getRegToken = source.readString();
		this.logout = source.readString();
	}

}

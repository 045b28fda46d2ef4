/*
 * Holds the settings a client needs to reach the authentication server: device and app identity,
 * keys, endpoint URLs, a registration lifespan, a poll interval and a nested ServicesConfig of
 * service paths. The no-arg constructor sets a default server and a default ServicesConfig. clone
 * copies every field into a new instance. writeToParcel and the private Parcel constructor move
 * the same fields across a Parcel in one fixed order, and CREATOR is the entry point Android uses
 * to rebuild an instance.
 */
package com.valdano.android.clientless.adobe.pass.config;

import android.os.Parcel;
import android.os.Parcelable;

public class AdobePassConfig implements Parcelable
{
	public String appID;
	public String appVersion;
	public String deviceID;
	public String deviceType;
	public String osID;
	public String propertyName;
	
	public String deviceUser;
	public String preauthResources;
	public String privateKey;
	public String providerOSSelector;
	public String providerDeviceSelector;
	public String providersURL;
	public String publicKey;
	/**
	 * Stored as a plain long; nothing in this class fixes its unit.
	 */
	public long registrationLifespan;
	public String registrationURL;
	public String requestor;
	public String server;
	public ServicesConfig services;
	/**
	 * AdobePassConfigDecoder fills this with optLong, so a missing key leaves 0.
	 */
	public long authNPollInterval;
	public String mvpdConfigUrl, tokenServiceUrl;
	
	public AdobePassConfig()
	{
		// This default stays unless the decoder finds a non-empty "server" value.
		this.server = "https://api.auth.adobe.com";
		this.services = new ServicesConfig();
	}
	
	@Override
	public Object clone()
	{
		AdobePassConfig data = new AdobePassConfig();
		data.appID = this.appID;
		data.appVersion = this.appVersion;
		data.deviceID = this.deviceID;
		data.deviceType = this.deviceType;
		data.osID = this.osID;
		data.propertyName = this.propertyName;
		data.deviceUser = this.deviceUser;
		data.preauthResources = this.preauthResources;
		data.privateKey = this.privateKey;
		data.providerDeviceSelector = this.providerDeviceSelector;
		data.providerOSSelector = this.providerOSSelector;
		data.providersURL = this.providersURL;
		data.publicKey = this.publicKey;
		data.registrationLifespan = this.registrationLifespan;
		data.registrationURL = this.registrationURL;
		data.requestor = this.requestor;
		data.server = this.server;
		// The copy shares the same ServicesConfig object rather than a clone of it, so changing a
		// path through the copy also changes the original.
		data.services = this.services;
		data.authNPollInterval = this.authNPollInterval;
		data.mvpdConfigUrl = this.mvpdConfigUrl;
		data.tokenServiceUrl = this.tokenServiceUrl;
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
		// The writes here must match the reads in the private Parcel constructor field by field. A
		// Parcel stores no names, so swapping two strings would silently swap their values, and
		// moving a long among the strings would misalign every later read.
		dest.writeString(this.appID);
		dest.writeString(this.appVersion);
		dest.writeString(this.deviceID);
		dest.writeString(this.deviceType);
		dest.writeString(this.osID);
		dest.writeString(this.propertyName);
		dest.writeString(this.deviceUser);
		dest.writeString(this.preauthResources);
		dest.writeString(this.privateKey);
		dest.writeString(this.providerDeviceSelector);
		dest.writeString(this.providerOSSelector);
		dest.writeString(this.providersURL);
		dest.writeString(this.publicKey);
		dest.writeLong(this.registrationLifespan);
		dest.writeString(this.registrationURL);
		dest.writeString(this.requestor);
		dest.writeString(this.server);
		// The nested object is written through ServicesConfig.writeToParcel and read back below
		// with readParcelable.
		dest.writeParcelable(this.services, flags);
		dest.writeLong(this.authNPollInterval);
		dest.writeString(this.mvpdConfigUrl);
		dest.writeString(this.tokenServiceUrl);
	}
	
	public static final Parcelable.Creator<AdobePassConfig> CREATOR = new Parcelable.Creator<AdobePassConfig>()
	{
		@Override
		public AdobePassConfig createFromParcel(Parcel source)
		{
			return new AdobePassConfig(source);
		}
		
		@Override
		public AdobePassConfig[] newArray(int size)
		{
			return new AdobePassConfig[size];
		}
	};
	
	/**
	 * This constructor does not call the public one, so server and services get only what the
	 * parcel held and no defaults.
	 */
	private AdobePassConfig(Parcel source)
	{
		this.appID = source.readString();
		this.appVersion = source.readString();
		this.deviceID = source.readString();
		this.deviceType = source.readString();
		this.osID = source.readString();
		this.propertyName = source.readString();
		this.deviceUser = source.readString();
		this.preauthResources = source.readString();
		this.privateKey = source.readString();
		this.providerDeviceSelector = source.readString();
		this.providerOSSelector = source.readString();
		this.providersURL = source.readString();
		this.publicKey = source.readString();
		this.registrationLifespan = source.readLong();
		this.registrationURL = source.readString();
		this.requestor = source.readString();
		this.server = source.readString();
		// Passing ServicesConfig's class loader lets readParcelable find ServicesConfig.CREATOR
		// for the nested object.
		this.services = source.readParcelable(ServicesConfig.class.getClassLoader());
		this.authNPollInterval = source.readLong();
		this.mvpdConfigUrl = source.readString();
		this.tokenServiceUrl = source.readString();
	}
	
}

/*
 * Holds a token value with its issue time and lifespan, and passes it between Android components
 * as a Parcelable. writeToParcel and the private Parcel constructor must keep one field order: ID,
 * issueDate, lifeSpan, value.
 */
package com.valdano.android.clientless.security;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Token implements Parcelable
{
    public String ID;
    public long issueDate;
    public long lifeSpan;
    public String value;
    
    public Token()
    {}
    
    public boolean isExpired()
    {
        Date now = new Date();
        
        // Both fields are compared against milliseconds from Date. The token expires only when now
        // is strictly past issueDate plus lifeSpan, so at exactly the end it still counts as
        // valid.
        return (now.getTime() > (this.issueDate + this.lifeSpan));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flag)
    {
        out.writeString(this.ID);
        out.writeLong(this.issueDate);
        out.writeLong(this.lifeSpan);
        out.writeString(this.value);
    }
    
    public static final Parcelable.Creator<Token> CREATOR = new Parcelable.Creator<Token>()
    {
        public Token createFromParcel(Parcel in)
        {
            return new Token(in);
        }

        public Token[] newArray(int size)
        {
        	return new Token[size];
        }
    };

	private Token(Parcel in)
	{
        this.ID        = in.readString();
        this.issueDate = in.readLong();
        this.lifeSpan  = in.readLong();
        this.value     = in.readString();
	}

    
    /**
     * Copies each field into a new Token; the two String fields refer to the same immutable
     * objects.
     */
    public Token clone ()
    {
        Token data = new Token();
    
        data.ID         = this.ID;
        data.issueDate  = this.issueDate;
        data.lifeSpan   = this.lifeSpan;
        data.value      = this.value;
        
        return data;
    }
}

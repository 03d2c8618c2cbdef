/*
 * Carries one address across Android component boundaries as a Parcelable. writeToParcel writes
 * five strings in a fixed order, and CREATOR reads them back in that same order into a fresh
 * instance.
 */
package com.landavia.mobile.user.models;

import android.os.Parcel;
import android.os.Parcelable;

public class AddressModel implements Parcelable {
	private String addressID;
	private String userName;
	private String userAddress;
	private String zipcode;
	private String mobile;
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the read order in createFromParcel; swapping two lines
		// would silently put values into the wrong fields.
		dest.writeString(addressID);
		dest.writeString(userName);
		dest.writeString(userAddress);
		dest.writeString(zipcode);
		dest.writeString(mobile);
	}
	@SuppressWarnings("hiding")
	public static final Creator<AddressModel> CREATOR = new Creator<AddressModel>() {
		public AddressModel createFromParcel(Parcel source) {
			AddressModel address = new AddressModel();
			address.addressID = source.readString();
			address.userName = source.readString();
			address.userAddress = source.readString();
			address.zipcode = source.readString();
			address.mobile = source.readString();
			return address;
		}
		public AddressModel[] newArray(int size) {
			return new AddressModel[size];
		}
	};

}

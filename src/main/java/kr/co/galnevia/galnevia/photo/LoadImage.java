/*
 * Holds one image row from the server: two codes, three image paths and the image's order number.
 * It is Parcelable so it can travel in an Intent or Bundle. writeToParcel and the private Parcel
 * constructor must use the same field order, five strings then the int, or the fields are read
 * back shifted.
 */
package kr.co.galnevia.galnevia.photo;

import android.os.Parcel;
import android.os.Parcelable;

public class LoadImage    implements Parcelable {

	public String BAFDCode = null;
	public String BAFCode = null;
	public String Thum = null;
	public String Resize = null;
	public String Original = null;
	public int OrdNum = 0;

	public LoadImage() {
		
	}
	
	// 모델 생성자
	private LoadImage(Parcel parcel) {

		BAFDCode = parcel.readString();
		BAFCode = parcel.readString();
		Thum = parcel.readString();
		Resize = parcel.readString();
		Original = parcel.readString();
		OrdNum = parcel.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(BAFDCode);
		dest.writeString(BAFCode);
		dest.writeString(Thum);
		dest.writeString(Resize);
		dest.writeString(Original);
		dest.writeInt(OrdNum);
	}

	// Parcelable implementation
	public static final Creator<LoadImage> CREATOR = new Creator<LoadImage>() {
		public LoadImage createFromParcel(Parcel in) {
			return new LoadImage(in);
		}

		public LoadImage[] newArray(int size) {
			return new LoadImage[size];
		}
	};
}

/*
 * Holds a name plus a map camera's target, zoom, bearing and tilt. The values are copied out of a
 * CameraPosition when the object is built and can be changed through setters. The object can also
 * travel as a Parcelable: writeToParcel and the Parcel constructor handle the five fields in one
 * fixed order, and CREATOR hands that constructor to Android's unparcelling code.
 */
package jp.gr.java_conf.siranet.sunshine;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class ItemData implements Serializable, Parcelable {

  /**
   * Android finds this static field by name when rebuilding instances; newArray only allocates, so
   * each slot starts null.
   */
  public static final Parcelable.Creator<ItemData> CREATOR = new Parcelable.Creator() {
    @Override
    public ItemData createFromParcel(Parcel in) {
      return new ItemData(in);
    }

    @Override
    public ItemData[] newArray(int size) {
      return new ItemData[size];
    }
  };
  private String   mName;
  private LatLng   mLatLng;
  private float    mZoom;
  private float    mBearing;
  private float    mTilt;

  /**
   * Takes the four camera values one by one, so later setter calls change only this object and not
   * the CameraPosition.
   */
  public ItemData(String name, CameraPosition position) {
    mName = name;
    mLatLng = position.target;
    mZoom = position.zoom;
    mBearing = position.bearing;
    mTilt = position.tilt;
  }

  public float getBearing() {
    return mBearing;
  }

  public LatLng getLatLng() {
    return mLatLng;
  }

  public String getName() {
    return mName;
  }

  public float getTilt() {
    return mTilt;
  }

  public float getZoom() {
    return mZoom;
  }

  public void setBearing(float value) {
    mBearing = value;
  }

  public void setLatLng(LatLng value) {
    mLatLng = value;
  }

  public void setName(String value) {
    mName = value;
  }

  public void setTilt(float value) {
    mTilt = value;
  }

  public void setZoom(float value) {
    mZoom = value;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(mName);
    out.writeParcelable(mLatLng, flags);
    out.writeFloat(mZoom);
    out.writeFloat(mBearing);
    out.writeFloat(mTilt);
  }

  protected ItemData(Parcel inParcel) {
    mName = inParcel.readString();
    // LatLng's own class loader is passed so its Parcelable creator can be found.
    mLatLng = inParcel.readParcelable(LatLng.class.getClassLoader());
    mZoom = inParcel.readFloat();
    mBearing = inParcel.readFloat();
    mTilt = inParcel.readFloat();
  }
}

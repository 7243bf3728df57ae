/*
 * Holds one row of the DepthMap table and carries it between Android components as a Parcelable.
 * The DAO builds instances with the no-argument constructor and setters when reading rows, and
 * reads the getters when binding insert and update statements. writeToParcel and the Parcel
 * constructor must handle the eight fields in the same order and with the same types, or values
 * shift into the wrong fields.
 */
package ru.telvevan.androidclient.maps.repository.depthmap;

import android.os.Parcel;
import android.os.Parcelable;

import ru.telvevan.androidclient.maps.repository.dto.Session;

/**
 * Clazz of table depthMap
 *
 */
public class DepthMap implements Parcelable {

  /**
   * Zero means the map is not yet stored: the insert statement turns 0 into NULL so the database
   * assigns the id.
   */
  private long id;
  private String sessionId;
  private String name;
  private String date;
  /**
   * Null marks a root map. A non-null value makes this map a child of the map whose sessionId it
   * equals, which the root, child and delete-by-session queries rely on.
   */
  private String parentSessionId;
  private float correctionValue;
  private String fileName;
  private int paletteId;

  public DepthMap() {
  }

  /**
   * Reads the fields in the exact order writeToParcel wrote them.
   */
  protected DepthMap(Parcel in) {
    id = in.readLong();
    sessionId = in.readString();
    name = in.readString();
    date = in.readString();
    parentSessionId = in.readString();
    correctionValue = in.readFloat();
    fileName = in.readString();
    paletteId = in.readInt();
  }

  /**
   * Leaves id and correctionValue at 0, so inserting the result creates a new row rather than
   * replacing one.
   */
  public DepthMap(String sessionId, String name, String date, String fileName,
      String parentSessionId, int paletteId) {
    this.sessionId = sessionId;
    this.name = name;
    this.date = date;
    this.fileName = fileName;
    this.parentSessionId = parentSessionId;
    this.paletteId = paletteId;
  }

  /**
   * The Session id is copied. A non-zero id makes insert replace the existing row with that id.
   * The points are stored separately by insertFromInfo.
   */
  public DepthMap(Session info) {
    this.id = info.getId();
    this.sessionId = info.getSessionId();
    this.name = info.getName();
    this.date = info.getDate();
    this.fileName = info.getFileName();
    this.parentSessionId = info.getParentSessionId();
    this.correctionValue = info.getCorrectionValue();
    this.paletteId = info.getPaletteId();
  }

  /**
   * Required by Parcelable; Android uses it to rebuild single instances and arrays from a Parcel.
   */
  public static final Creator<DepthMap> CREATOR = new Creator<DepthMap>() {
    @Override
    public DepthMap createFromParcel(Parcel in) {
      return new DepthMap(in);
    }

    @Override
    public DepthMap[] newArray(int size) {
      return new DepthMap[size];
    }
  };

  public float getCorrectionValue() {
    return correctionValue;
  }

  public String getDate() {
    return date;
  }

  public String getFileName() {
    return fileName;
  }

  public long getId() {
    return id;
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so no content flags are reported.
    return 0;
  }

  public String getName() {
    return name;
  }

  public int getPaletteId() {
    return paletteId;
  }

  public String getParentSessionId() {
    return parentSessionId;
  }

  public String getSessionId() {
    return sessionId;
  }

  public void setCorrectionValue(float correctionValue) {
    this.correctionValue = correctionValue;
  }

  public void setDate(String date) {
    this.date = date;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public void setId(long id) {
    this.id = id;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setPaletteId(int paletteId) {
    this.paletteId = paletteId;
  }

  public void setParentSessionId(String parentSessionId) {
    this.parentSessionId = parentSessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  @Override
  public String toString() {
    return "DepthMap{" +
        "id=" + id +
        ", sessionId='" + sessionId + '\'' +
        ", name='" + name + '\'' +
        ", date='" + date + '\'' +
        ", parentSessionId='" + parentSessionId + '\'' +
        ", correctionValue=" + correctionValue +
        ", fileName='" + fileName + '\'' +
        ", paletteId=" + paletteId +
        '}';
  }

  /**
   * The write order here fixes the read order in DepthMap(Parcel); the flags argument is not used.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(id);
    dest.writeString(sessionId);
    dest.writeString(name);
    dest.writeString(date);
    dest.writeString(parentSessionId);
    dest.writeFloat(correctionValue);
    dest.writeString(fileName);
    dest.writeInt(paletteId);
  }
}

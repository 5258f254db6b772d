/*
 * A Parcelable record for one file or folder: path, name, type, size, modified date and a mutable
 * selected flag. Instances are built from a File on disk, from explicit values, or from a Parcel
 * written by writeToParcel. The Parcel route is how they travel in intent extras. Equality and
 * hashing use the path alone, so two instances for the same path match in sets and lookups even
 * when their other fields differ.
 */
package jp.co.beltelio.mcopy.document;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import app.util.FileHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TalrovelDocument implements Parcelable {
    public final String path;
    public final String name;
    public final String type;
    public final Date   date;
    public final long   size;
    public boolean selected;

    /**
     * The read order must match writeToParcel exactly: path, name, type, size, date in
     * milliseconds, then selected as a byte. Changing the order on either side shifts every later
     * field.
     */
    public TalrovelDocument(Parcel in) {
        path = in.readString();
        name = in.readString();
        type = in.readString();
        size = in.readLong();
        date = new Date(in.readLong());
        selected = in.readByte() == 1;
    }

    public TalrovelDocument(File file) {
        this.path = file.getPath();
        this.name = file.getName();

        // A directory gets type "folder" and size 0, which is what isFolder tests. A file takes
        // its extension as its type and its length as its size. selected keeps its default of
        // false.
        if (file.isDirectory()) {
            this.type = "folder";
            this.size = 0;
        } else {
            this.type = FileHelper.getExtension(name);
            this.size = file.length();
        }
        this.date = new Date(file.lastModified());
    }

    /**
     * date is in epoch milliseconds. Unlike the File constructor, this one starts with selected
     * set to true.
     */
    public TalrovelDocument(String path, String name, String type, long date, long bytes) {
        this.path = path;
        this.name = name;
        this.type = type;
        this.size = bytes;
        this.date = new Date(date);
        selected = true;
    }

    public String formatDate(String format) {
        return DateFormat.format(format, date).toString();
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean delete() {
        return new File(path).delete();
    }

    public final String getDatePattern() {
        // A SimpleDateFormat built with no arguments uses the default locale's pattern. A new
        // instance is made on each call, so the pattern follows the current locale.
        final SimpleDateFormat dateFormat = new SimpleDateFormat();
        return dateFormat.toPattern();
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || TalrovelDocument.class != obj.getClass()) {
            return false;
        }
        TalrovelDocument that = (TalrovelDocument) obj;
        return this.path.equals(that.path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    public long getSize() {
        return size;
    }

    public String getDisplayPath() {
        // A folder shows its own path, while a file shows its parent path.
        return isFolder() ? path : FileHelper.getParentPath(path, false);
    }

    public Date getDate() {
        return date;
    }

    public String getFormattedDate() {
        return DateFormat.format(getDatePattern(), date).toString();
    }

    public boolean isFolder() {
        return "folder".equals(type);
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public String toString() {
        return path + " : " + name + " : " + type + " : " + size;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeLong(size);
        dest.writeLong(date.getTime());
        dest.writeByte(selected ? (byte) 1 : (byte) 0);
    }

    public static final Creator<TalrovelDocument> CREATOR = new Creator<TalrovelDocument>() {
        @Override
        public TalrovelDocument createFromParcel(Parcel in) {
            // A read failure is printed and swallowed, and null is returned. Lists or arrays
            // rebuilt from a parcel can therefore contain null entries.
            try {
                return new TalrovelDocument(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public TalrovelDocument[] newArray(int size) {
            return new TalrovelDocument[size];
        }
    };
}

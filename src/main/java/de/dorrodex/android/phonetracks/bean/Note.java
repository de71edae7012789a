/*
 * Maps a row of the note table: a primary key id, the phone number the note belongs to, its text
 * and a timestamp. Each field is bound to a named column by codeslap annotations. Equality and
 * hashing cover all four fields.
 */
package de.dorrodex.android.phonetracks.bean;

import com.codeslap.persistence.Column;
import com.codeslap.persistence.PrimaryKey;
import com.codeslap.persistence.Table;

@Table("note")
public class Note {
    /**
     * A new Note has id 0 until the id is set or assigned.
     */
    @PrimaryKey
    private long id;
    @Column("phone_number")
    private String phoneNumber;
    @Column("note")
    private String note;
    @Column("timestamp")
    private long timestamp;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Note note1 = (Note) o;

        // The id is part of equality, so two notes with the same number, text and time but
        // different ids are unequal.
        if (id != note1.id) return false;
        if (timestamp != note1.timestamp) return false;
        if (note != null ? !note.equals(note1.note) : note1.note != null) return false;
        if (phoneNumber != null ? !phoneNumber.equals(note1.phoneNumber) : note1.phoneNumber != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same fold as Friend: each long's high and low halves are XORed, and each null
        // string adds 0.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (phoneNumber != null ? phoneNumber.hashCode() : 0);
        result = 31 * result + (note != null ? note.hashCode() : 0);
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "Note{" +
                "id=" + id +
                ", text='" + phoneNumber + '\'' +
                ", note='" + note + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }
}

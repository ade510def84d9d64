/*
 * Holds a tag's id, cloud ID, name, last-edit date and deleted marker; every field except the id
 * has a setter. The deleted marker defaults to -1, unlike the 0 default used in Song and
 * SetlistItem.
 */
package com.app.slh.model;

import java.util.Date;

public class Tag {
    long _id = -1;
    long _cloudID = -1;
    String _name = "";
    Date _lastEdit;
    long _deleted = -1;

    /**
     * Leaves id, cloud ID and deleted at -1, name empty and lastEdit null.
     */
    public Tag() {

    }

    /**
     * Null for any Long argument throws NullPointerException on unboxing.
     */
    public Tag(Long id, String name, Long cloudID, Date lastEdit, Long deleted) {
        this._id = id;
        this._name = name;
        this._lastEdit = lastEdit;
        this._cloudID = cloudID;
        this._deleted = deleted;
    }

    public Long getID(){
        return this._id;
    }

    public Long getCloudID() {
        return this._cloudID;
    }

    public void setCloudID(long cloudID) { this._cloudID = cloudID; }

    public String getName() { return this._name; };
    public void setName(String name){this._name = name;}

    public Date getLastEdit() { return this._lastEdit; };
    public void setLastEdit(Date lastEdit) { this._lastEdit = lastEdit; }

    public long getDeleted() {
        return this._deleted;
    }

    public void setDeleted(long deleted) {
        this._deleted = deleted;
    }
}

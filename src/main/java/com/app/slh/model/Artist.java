/*
 * Holds an artist's id, name, cloud ID and last-edit date, set by the constructor and read through
 * getters, with no setters; passing null for id or cloudID throws NullPointerException on
 * unboxing.
 */
package com.app.slh.model;

import java.util.Date;

public class Artist {
    long id;
    String name;
    long cloudID = -1;
    Date lastEdit;

    public Artist(Long id, String name, Long cloudID, Date lastEdit) {
        this.id = id;
        this.name = name;
        this.lastEdit = lastEdit;
        this.cloudID = cloudID;
    }

    public Long getID(){
        return this.id;
    }
    public Long getCloudID() {
        return this.cloudID;
    }

    public String getName() { return this.name; };

    public Date getLastEdit() { return lastEdit; };
}

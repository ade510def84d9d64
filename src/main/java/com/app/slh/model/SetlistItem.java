/*
 * Holds one setlist: its name, creation and edit dates, public flag, creator, gig location and
 * date, cloud ID, and deprecated and deleted markers. The full constructor sets everything except
 * the two markers. Those start at 0 and are set through their own setters.
 */
package com.app.slh.model;

import com.app.slh.helpers.DateConverter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SetlistItem {
    long id;
    String name;
    Date created;
    int makePublic;
    String createdByUserName;
    Date lastEdit;
    long cloudID = -1;
    long deprecated = 0;
    long _deleted = 0;
    String gigLocation;
    Date gigDate;

    /**
     * Null id or cloudID throws NullPointerException when unboxed into the long fields.
     */
    public SetlistItem(Long id, String name, Date created, int makePublic, String createdByUserName, Date lastEdit, String gigLocation, Date gigDate, Long cloudID) {
        this.id = id;
        this.name = name;
        this.created = created;
        this.makePublic = makePublic;
        this.createdByUserName = createdByUserName;
        this.lastEdit = lastEdit;
        this.gigLocation = gigLocation;
        this.gigDate = gigDate;
        this.cloudID = cloudID;
    }

    public long getID() {
        return this.id;
    }

    public long getCloudID() {
        return  this.cloudID;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getCreated() {
        return this.created;
    }

    public int getMakePublic() {
        return this.makePublic;
    }

    public String getCreatedByUserName() {
        return this.createdByUserName;
    }

    public Date getLastEdit() {
        return this.lastEdit;
    }

    public String getGigLocation(){ return this.gigLocation;}
    public Date getGigDate() {return this.gigDate;}

    public void setDeprecated(long dep) {
        this.deprecated = dep;
    }

    public Long getDeprecated() {
        return this.deprecated;
    }

    public void setDeleted(long delete) {
        this._deleted = delete;
    }

    public Long getDeleted() { return this._deleted; }

    /**
     * Shortcut for a new setlist: created and lastEdit come from DateConverter.getCurrentUTCDate()
     * and gigDate from the system clock. makePublic is 0, creator and location are empty, and
     * cloud ID is -1.
     */
    public SetlistItem(Long id, String name) {
        this(id, name, DateConverter.getCurrentUTCDate(), 0, "", DateConverter.getCurrentUTCDate(), "",
                new Date(System.currentTimeMillis()), new Long(-1));
    }

    @Override
    public String toString()
    {
        // Prefixes the name with the creation date as dd/MM/yy in parentheses, formatted in the
        // default time zone.
        return "("+new SimpleDateFormat("dd/MM/yy").format(created)+") "+name;
    }
}

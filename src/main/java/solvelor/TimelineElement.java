/*
 * Stores a start time and an optional end time for an entity, and reads each back inside a
 * transaction after fetch() has loaded the persistent fields. The Date accessors and toString
 * build on those two getters, so every call opens its own wrapped read.
 */
package solvelor;

import com.objy.db.app.ooObj;

import java.util.Date;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

/**
 * An entity that spans a time interval. The end time may be null.
 */
public abstract class TimelineElement extends EntityBase {

    private DateTime startTime;
    private DateTime endTime;

    protected TimelineElement(ooObj scope, User owner, DateTime start, DateTime end) {
        super(scope, owner);
        this.startTime = start;
        this.endTime = end;
    }

    public DateTime getStartTime() {
        return transactionWrapped(new Callable<DateTime>() {
            @Override
            public DateTime call() {
                // fetch() runs before the field is read so that the persisted value is the one
                // returned.
                fetch();
                return startTime;
            }
        });
    }

    public DateTime getEndTime() {
        return transactionWrapped(new Callable<DateTime>() {
            @Override
            public DateTime call() {
                fetch();
                return endTime;
            }
        });
    }

    public Date getStartTimestamp() {
        return toDate(getStartTime());
    }

    public Date getEndTimestamp() {
        return toDate(getEndTime());
    }

    private static Date toDate(DateTime time) {
        // Null passes straight through, so an element with no end gives a null end timestamp.
        return time == null ? null : time.toDate();
    }

    @Override
    public String toString() {
        DateTime start = getStartTime();
        DateTime end = getEndTime();
        // A missing start prints as an empty value, while a missing end leaves the End line out
        // entirely.
        String s = super.toString() + "Start: " + (start == null ? "" : Solvelor.formatDate(start)) + "\n";
        if (end != null) {
            s += "End: " + Solvelor.formatDate(end) + "\n";
        }
        return s;
    }
}

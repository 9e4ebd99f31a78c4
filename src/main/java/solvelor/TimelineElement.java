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
        return getStartTime() == null ? null : getStartTime().toDate();
    }

    public Date getEndTimestamp() {
        return getEndTime() == null ? null : getEndTime().toDate();
    }

    @Override
    public ValidationResult validate() {
        ValidationResult result = super.validate();
        if (getStartTime() == null) {
            result.put("StartTime", null);
        }
        return result;
    }

    @Override
    public String toString() {
        String s = super.toString() + "Start: " + (getStartTime() == null ? "" : Solvelor.formatDate(getStartTime())) + "\n";
        if (getEndTime() != null) {
            s += "End: " + Solvelor.formatDate(getEndTime()) + "\n";
        }
        return s;
    }
}

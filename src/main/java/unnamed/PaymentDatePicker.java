package unnamed;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;

/**
 * The date range the transaction lists ask for, shared by the payment screens. It starts as the
 * last three months up to the end of today.
 */
public final class PaymentDatePicker {
    private static PaymentDatePicker instance;

    private Date startDate;
    private Date endDate;

    private PaymentDatePicker() {
        Calendar end = Calendar.getInstance();
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        end.set(Calendar.MILLISECOND, 999);
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MONTH, -3);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        this.startDate = start.getTime();
        this.endDate = end.getTime();
    }

    public static synchronized PaymentDatePicker getInstance(Context context) {
        if (instance == null) {
            instance = new PaymentDatePicker();
        }
        return instance;
    }

    public synchronized Date getStartDate() {
        return startDate;
    }

    public synchronized void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public synchronized Date getEndDate() {
        return endDate;
    }

    public synchronized void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}

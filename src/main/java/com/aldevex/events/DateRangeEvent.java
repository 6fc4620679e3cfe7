/*
 * Pairs a start and an end Date given to the constructor; there are no setters, so only the
 * getters read them back.
 */
package com.aldevex.events;

import java.util.Date;

public class DateRangeEvent
{

    private Date startDate;
    private Date endDate;

    public DateRangeEvent(Date startDate, Date endDate)
    {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate()
    {
        return startDate;
    }

    public Date getEndDate()
    {
        return endDate;
    }
}

/*
 * Tells subscribers to apply or clear commute times, with a flag saying whether the map should
 * move.
 */
package com.aldevex.events;

import com.aldevex.commute.models.CommuteTime;

public class CommuteTimeEvent
{
    public enum State
    {
        Apply,
        Clear
    }

    private State state;
    private boolean moveMap;
    private CommuteTime[] commuteTimes;

    /**
     * commuteTimes stays null with this constructor; the varargs one called with no times gives an
     * empty array instead.
     */
    public CommuteTimeEvent(State state, boolean moveMap)
    {
        this.state = state;
        this.moveMap = moveMap;
    }

    public CommuteTimeEvent(State state, boolean moveMap, CommuteTime... commuteTimes)
    {
        this.state = state;
        this.moveMap = moveMap;
        this.commuteTimes = commuteTimes;
    }

    public State getState()
    {
        return state;
    }

    public boolean shouldMoveMap()
    {
        return moveMap;
    }

    public CommuteTime[] getCommuteTimes()
    {
        return commuteTimes;
    }
}

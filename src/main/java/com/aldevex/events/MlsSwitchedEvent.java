package com.aldevex.events;

public class MlsSwitchedEvent
{
    private int previousMlsCode = -1;
    private boolean fromList;

    /**
     * The MLS changed; previousMlsCode is the code in use before the switch.
     */
    public MlsSwitchedEvent(int previousMlsCode)
    {
        this.previousMlsCode = previousMlsCode;
    }

    /**
     * Posted from the results list's header.
     */
    public MlsSwitchedEvent(boolean fromList)
    {
        this.fromList = fromList;
    }
}

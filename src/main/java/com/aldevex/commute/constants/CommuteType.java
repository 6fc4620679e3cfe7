package com.aldevex.commute.constants;

/**
 * How a commute is travelled. Driving areas come from INRIX, the others from Walk Score, which
 * takes the mode by name.
 */
public enum CommuteType {
    Drive("drive"),
    Transit("transit"),
    Walk("walk");

    private final String mode;

    CommuteType(String mode) {
        this.mode = mode;
    }

    public String getMode() {
        return mode;
    }

    public static boolean isInrixType(CommuteType type) {
        return type == Drive;
    }

    public static boolean isWalkScoreType(CommuteType type) {
        return type == Transit || type == Walk;
    }

}

/*
 * Int codes 0 to 3 for an idle state and three result colors.
 */
package fi.weldania.mopsi.controllers;

/**
 * Represents results color status
 */
class ResultsListStatus {

    public final static int IDLE = 0;
    public final static int GREEN = 1;
    public final static int YELLOW = 2;
    public final static int RED = 3;
}

package com.renmelia.cotweet.api;

import java.util.Date;

public class Util {


    /**
     * Converts a Date to milliseconds since the epoch
     */

    public static long convertToJSDate(Date date) {
        // A null date throws NullPointerException.
        return date.getTime();
    }

}

/*
 * Integer error codes grouped by hundreds: 41xx, 42xx, 43xx and 44xx, with each group opening on a
 * code ending in 00 and naming specific cases after it.
 */
package com.draroria.sdk;

class RemonErrorCode_v2 {
    //error code
    public final static int NO_STATUS_COMMON = 4100;
    public final static int NO_STATUS_CONFIG = 4101;
    public final static int NO_STATUS_MEDIA_CAPTURE = 4102;

    public final static int INIT_COMMON = 4200;
    public final static int INIT_NETWORK = 4201;
    public final static int INIT_ICE = 4202;

    public final static int COMPLETE_COMMON = 4300;
    public final static int COMPLETE_NETWORK = 4301;
    public final static int COMPLETE_INVALID_ORDER = 4302;

    public final static int CLOSE_COMMON = 4400;
    public final static int CLOSE_RELEASE = 4401;
    public final static int CLOSE_NON_TARGET = 4402;

}

package com.draroria.sdk;

/***
 * @name RemonErrorCode
 * @description
 *
 * The enum class to indicate error code
 *
 */
public enum  RemonErrorCode {
    unknown,
    initError,
    wsError,
    connectError,
    iceError,
    mediaError,
    /**
     * Used for null arguments, overlong keys and overlong channel ids.
     */
    invalidParameterError,
    networkChange
};

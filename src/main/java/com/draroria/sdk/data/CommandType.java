/*
 * Enumerates six command kinds; the constants carry no data or behaviour.
 */
package com.draroria.sdk.data;

public enum CommandType {
    INIT,
    CREATE_CHANNEL,
    CONNECT_CHANNEL,
    DISCONNECT,
    USER_COMMAND,
    SEARCH_CHANNEL;
}

package com.draroria.sdk.data;

/**
 * One call or broadcast room as the REST room and call lists return it.
 */
public class Room {
    private String id;
    private String serviceId;
    private String status;

    public Room(String id, String serviceId, String status) {
        this.id = id;
        this.serviceId = serviceId;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    /**
     * The server's status text, e.g. "WAIT" with one peer or "FULL" with two.
     */
    public String getStatus() {
        return status;
    }
}

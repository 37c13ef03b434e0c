/*
 * An event whose state holds one of the constants below; the other fields carry that order's data,
 * such as address, port and object id for socket info, or a limit value.
 */
package com.app.urbanhello.events;

/**
 * Orders for the baby-monitor service.
 */
public class BabyServiceEvent {
    public static final int BABY_EVENT_SEND_IDS = 1;
    public static final int BABY_EVENT_OPEN_CONNECTION = 2;
    public static final int BABY_EVENT_SOCKET_INFO = 3;
    public static final int BABY_EVENT_TIME_OUT = 4;
    public static final int BABY_START_TALKING = 5;
    public static final int BABY_STOP_TALKING = 6;
    public static final int BABY_START_LISTENING = 7;
    /**
     * Sent through the two-argument constructor, with the limit in limiteValue.
     */
    public static final int BABY_LIMITE_VALUE = 8;
    public static final int BABY_NEED_RESTART = 9;
    /**
     * One of the constants above; it decides which of the other fields matter.
     */
    int state;
    int limiteValue;
    String ip;
    /**
     * Boxed, so it stays null until setPort is called.
     */
    Integer port;
    String objId;
    /**
     * Boxed, so it stays null until setOnlyTalking is called.
     */
    Boolean onlyTalking;

    public BabyServiceEvent(int state) {
        this.state = state;
    }

    public BabyServiceEvent(int state, int limiteValue) {
        this.state = state;
        this.limiteValue = limiteValue;
    }

    public int getState() { return state; }
    public void setState(int state) { this.state = state; }

    public int getLimiteValue() { return limiteValue; }

    public String getIp() { return ip; }
    public void setIp(String ip) { this.ip = ip; }

    public Integer getPort() { return port; }
    public void setPort(Integer port) { this.port = port; }

    public String getObjId() { return objId; }
    public void setObjId(String objId) { this.objId = objId; }

    public Boolean getOnlyTalking() { return onlyTalking; }
    public void setOnlyTalking(Boolean onlyTalking) { this.onlyTalking = onlyTalking; }
}

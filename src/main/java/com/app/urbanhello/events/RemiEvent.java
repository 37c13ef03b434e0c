/*
 * A mutable event whose state tells subscribers which of its fields is filled.
 */
package com.app.urbanhello.events;

import com.app.urbanhello.models.Face;
import com.app.urbanhello.models.Remi;

import java.util.ArrayList;
import java.util.List;

/**
 * Device news: state 4 a device picked (remi), 5 faces loaded (faceList), or the user's devices
 * (remiList, remi null).
 */
public class RemiEvent {
    public static final int REMI_SELECTED = 4;
    public static final int FACES_LOADED = 5;
    /**
     * Stays -1 unless setState is called.
     */
    int state = -1;
    Remi remi;
    /**
     * Starts as an empty list, so readers get null only if setFaceList passes null.
     */
    List<Face> faceList = new ArrayList<>();
    /**
     * Null unless setRemiList is called.
     */
    List<Remi> remiList;

    public RemiEvent() {
    }

    public int getState() { return state; }
    public void setState(int state) { this.state = state; }

    public Remi getRemi() { return remi; }
    public void setRemi(Remi remi) { this.remi = remi; }

    public List<Face> getFaceList() { return faceList; }
    public void setFaceList(List<Face> faceList) { this.faceList = faceList; }

    public List<Remi> getRemiList() { return remiList; }
    public void setRemiList(List<Remi> remiList) { this.remiList = remiList; }
}

/*
 * Adapts two different Parse types into one list row: each constructor fixes the type code and
 * copies the name and path, and the selected and picker flags hold per-row UI state.
 */
package com.app.urbanhello.models;

/**
 * One row of the music lists: a user Music (type 11) or a built-in Sounds (type 10).
 */
public class MusicModel {

    /**
     * 11 for a Music, 10 for a Sounds; the no-arg constructor leaves it at 0 and the other fields
     * at null.
     */
    private int type;
    private Music music;
    private Sounds sound;
    private String name;
    private String path;
    private boolean selected;
    private boolean inPickerMode;

    public MusicModel() {
    }

    public MusicModel(Music music) {
        this.type = 11;
        this.music = music;
        // Name and path are copied here, so later edits to the Music do not reach this row until
        // it is rebuilt.
        this.name = music.getName();
        this.path = music.getPath();
    }

    public MusicModel(Sounds sound) {
        this.type = 10;
        this.sound = sound;
        this.name = sound.getName();
        // Only type 1 maps to the wake-up folder; every other type, including 0, goes to the
        // sleeping folder.
        this.path = sound.getType() == 1 ? "../.WakeUpSounds" : "../.SleepingSounds";
    }

    public int getType() { return type; }
    public Music getMusic() { return music; }
    public Sounds getSound() { return sound; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }

    /** Display text: the name without ".mp3". */
    public String getTitle() { return name == null ? null : name.replace(".mp3", ""); }

    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }

    public boolean isInPickerMode() { return inPickerMode; }
    public void setInPickerMode(boolean inPickerMode) { this.inPickerMode = inPickerMode; }
}

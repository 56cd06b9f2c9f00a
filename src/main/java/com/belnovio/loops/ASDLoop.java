/*
 * Holds one loop's values as a plain mutable object: a name, start and end positions, and stretch,
 * pitch and mix settings, plus the id and path given to it when stored. No setter checks its
 * input, so start may exceed end and any value, a null name included, is kept as given.
 */
package com.belnovio.loops;

/**
 * One saved loop of a file: a row of the loops table. A loop built with the name constructor has
 * no id or path until it is stored.
 */
public class ASDLoop {

    /**
     * Zero until setId is called, after either constructor, because a long field defaults to 0.
     */
    private long id;
    /**
     * Null until setPath is called, since neither constructor sets it.
     */
    private String path;
    private String name;
    private double start;
    private double end;
    private double stretch;
    private double pitch;
    private double mix;

    /**
     * Leaves every field at its default (0, 0.0 or null) so the setters can fill it in.
     */
    public ASDLoop() {
    }

    public ASDLoop(String name, double start, double end, double stretch, double pitch, double mix) {
        this.name = name;
        this.start = start;
        this.end = end;
        this.stretch = stretch;
        this.pitch = pitch;
        this.mix = mix;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getStart() {
        return start;
    }

    public void setStart(double start) {
        this.start = start;
    }

    public double getEnd() {
        return end;
    }

    public void setEnd(double end) {
        this.end = end;
    }

    public double getStretch() {
        return stretch;
    }

    public void setStretch(double stretch) {
        this.stretch = stretch;
    }

    public double getPitch() {
        return pitch;
    }

    public void setPitch(double pitch) {
        this.pitch = pitch;
    }

    public double getMix() {
        return mix;
    }

    public void setMix(double mix) {
        this.mix = mix;
    }
}

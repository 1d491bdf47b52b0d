package com.draroria.sdk.stat;

/**
 * A health level, 1 for the best to 5 for the worst, with the value it rates. The default one, for
 * a value no band holds, has level 0 and value 0.
 */
public class RatingValue {
    private int level = 0;
    private float value = 0;

    public RatingValue() {
    }

    public RatingValue(int level, float value) {
        this.level = level;
        this.value = value;
    }

    public int getLevel() {
        return level;
    }

    /**
     * The value truncated to an int.
     */
    public int getValue() {
        return (int) value;
    }
}

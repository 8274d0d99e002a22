/*
 * Immutable value holding a docked flag and a car flag. equals and hashCode look only at these two
 * flags, so two instances built from the same pair are interchangeable as map keys or set members.
 */
package com.talvario.sdk.tuple;

public class DockedStateTuple extends Tuple {
    private final boolean isDocked;
    private final boolean isCar;

    public DockedStateTuple(final boolean isDocked, final boolean isCar) {
        this.isDocked = isDocked;
        this.isCar = isCar;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        final DockedStateTuple that = (DockedStateTuple) o;

        if (isDocked != that.isDocked)
            return false;
        return isCar == that.isCar;
    }

    @Override
    public int hashCode() {
        // Folds the flags as 0 or 1 into 31*docked+car, giving the four combinations the distinct
        // codes 0, 1, 31 and 32.
        int result = (isDocked ? 1 : 0);
        result = 31 * result + (isCar ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DockedStateTuple{" + "isDocked=" + isDocked + ", isCar=" + isCar + '}';
    }
}

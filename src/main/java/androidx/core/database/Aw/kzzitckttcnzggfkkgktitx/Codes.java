/*
 * Declares three fixed int constants in a final, field-only holder class.
 */
package androidx.core.database.Aw.kzzitckttcnzggfkkgktitx;

public final class Codes {
    public static final int CODE_A = -1918053351;
    public static final int CODE_B = 948813349;
    public static final int CODE_C = -1762825505;
}

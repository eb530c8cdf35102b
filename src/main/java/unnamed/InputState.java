package unnamed;

/**
 * The keys seen since the last tick. The canvas's key events fill it and each tick clears it,
 * except selectPressed, which stays true while the select key is held.
 */
public final class InputState {

    // Fields

    public boolean up, down, left, right, fire, select;
    // any key went down since the last tick
    public boolean pressed;
    public boolean selectPressed, startPressed, bonusPressed;
}

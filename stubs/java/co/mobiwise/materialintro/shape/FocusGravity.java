/*
 * Stand-in for MaterialIntroView (co.mobiwise.materialintro, served only on JitPack): a small
 * working replacement with only the members MainActivity calls. It dims the screen except a
 * circle over the focused view, shows the info text next to it, is dismissed by a touch, then
 * tells the listener; each usage id is shown once, remembered in SharedPreferences.
 */
package co.mobiwise.materialintro.shape;

/** Which part of the target the circle is centred on. */
public enum FocusGravity {
    LEFT, CENTER, RIGHT
}

package unnamed;

/**
 * The shared game state and the drawing helpers of every screen.
 */
public final class PlayScreen {
    // ---- menus and saved games

    // ---- vehicle stage

    // ---- walking level

    // ---- puzzles
}

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Creates and starts a media player for one sound on its own thread.
 */
final class PlayerStarter implements Runnable {

    private final int index;

    PlayerStarter(int idx) {
        this.index = idx;
    }

    @Override
    public final void run() {
        try {
            Player player;
            // Published before start, so it is set even if start throws.
            Game.musicPlayer = player = Manager.createPlayer(
                    Game.soundStreams[this.index],
                    Game.soundTypes[this.index]);
            player.start();
        } catch (Exception e) {
        }
        // Runs whether or not creating or starting the player succeeded.
        Game.clearStarterRunning();
    }
}

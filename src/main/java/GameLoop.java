/**
 * Calls GfxUtil.timerTick about once a second until GfxUtil.timerActive turns false.
 */
final class GameLoop implements Runnable {
    public final void run() {
        while (GfxUtil.timerActive) {
            GfxUtil.timerTick();
            try { Thread.sleep(1000L); } catch (Exception e) {}
        }
    }
}

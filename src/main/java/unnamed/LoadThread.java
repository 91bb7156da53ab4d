package unnamed;

/**
 * Runs the directory load for the owning browser on this thread, passing the load mode given at
 * construction.
 */
final class LoadThread extends Thread {
   /** The browser to load for. */
   private final FileBrowser owner;

   /** The load mode passed to the browser. */
   private final byte kind;


   // ---------------------------------------------------------------------------


   LoadThread(FileBrowser owner, byte kind) {
      this.owner = owner;
      this.kind = kind;
   }


   // ---------------------------------------------------------------------------


   public final void run() {
      FileBrowser.loadDirectory(owner, kind);
   }
}

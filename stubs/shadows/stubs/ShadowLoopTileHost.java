/*
 * Stand-in for System UI's Quick Settings host where Robolectric's TileService lacks it: the tile
 * it binds, startActivityAndCollapse (the PendingIntent form of API 34+ sends the intent), and
 * the keyguard, where unlockAndRun runs its action only once the device is unlocked.
 */
package stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowService;

@Implements(TileService.class)
public class ShadowLoopTileHost extends ShadowService {
  @RealObject private TileService realObject;
  private Tile tile;
  private boolean locked;
  private Runnable afterUnlock;

  @Implementation
  protected Tile getQsTile() {
    if (tile == null) tile = Shadow.newInstanceOf(Tile.class);
    return tile;
  }

  @Implementation
  protected boolean isLocked() {
    return locked;
  }

  @Implementation
  protected void unlockAndRun(Runnable action) {
    if (locked) {
      afterUnlock = action;
    } else if (action != null) {
      action.run();
    }
  }

  @Implementation
  protected void startActivityAndCollapse(Intent intent) {
    realObject.startActivity(intent);
  }

  @Implementation(minSdk = 34)
  protected void startActivityAndCollapse(PendingIntent pendingIntent) {
    try {
      pendingIntent.send();
    } catch (PendingIntent.CanceledException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The user locks the device, or unlocks it (false) and a waiting action runs. */
  public void setLocked(boolean locked) {
    this.locked = locked;
    Runnable action = afterUnlock;
    if (!locked && action != null) {
      afterUnlock = null;
      action.run();
    }
  }
}

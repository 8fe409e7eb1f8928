package stubs;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the display: Robolectric leaves SurfaceView's holder without a surface, so this
 * holder gives it a valid one, and shows or hides it by calling the callbacks as the system does
 * when the window shows or goes away.
 */
@Implements(SurfaceView.class)
public class Display extends ShadowSurfaceView {
    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public Holder getFakeSurfaceHolder() {
        return holder;
    }

    public static class Holder extends FakeSurfaceHolder {
        private Surface surface;

        @Override
        public synchronized Surface getSurface() {
            if (surface == null) surface = new Surface(new SurfaceTexture(0));
            return surface;
        }

        /**
         * Calls surfaceCreated and then surfaceChanged on one callback before moving to the next.
         * Android's SurfaceView calls surfaceCreated on every callback before any surfaceChanged.
         */
        public void show(int width, int height) {
            for (Callback callback : getCallbacks()) {
                callback.surfaceCreated(this);
                callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
            }
        }

        public void hide() {
            for (Callback callback : getCallbacks()) callback.surfaceDestroyed(this);
        }
    }
}

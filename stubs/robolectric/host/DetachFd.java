package host;

import android.os.ParcelFileDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Fills a gap of the host, not of the app: on a desktop JVM Robolectric's ParcelFileDescriptor
 * cannot detach its descriptor (the framework asks java.io.FileDescriptor for an owner id it does
 * not have). Detaching hands over the real descriptor number and keeps the file open for the life
 * of the process, as it stays on Android.
 */
@Implements(ParcelFileDescriptor.class)
public class DetachFd extends ShadowParcelFileDescriptor {
    private static final List<ParcelFileDescriptor> DETACHED = new ArrayList<>();

    @RealObject private ParcelFileDescriptor real;

    @Implementation
    protected int detachFd() {
        synchronized (DETACHED) {
            DETACHED.add(real);
        }
        return getFd();
    }
}

/*
 * Robolectric shadows for the VPN path. VpnService.Builder.establish() and
 * ParcelFileDescriptor.fromSocket() each return the read end of a new pipe in place of a tun or
 * socket descriptor, and detachFd() returns that descriptor's number. Test classes turn them on
 * through @Config(shadows = ...).
 */
package com.talleren.fastlemon.android_fastlemon;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.IOException;
import java.net.Socket;

/** The device parts Robolectric lacks: the tun that establish() opens and a socket's fd. */
public class DeviceShadows {
    @Implements(VpnService.Builder.class)
    public static class TunBuilder {
        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            return ParcelFileDescriptor.createPipe()[0];
        }
    }

    @Implements(ParcelFileDescriptor.class)
    public static class SocketFd extends ShadowParcelFileDescriptor {
        @Implementation
        protected static ParcelFileDescriptor fromSocket(Socket socket) throws IOException {
            // The socket argument is ignored, so every call makes a new pipe that has nothing to
            // do with it.
            return ParcelFileDescriptor.createPipe()[0];
        }

        @Implementation
        protected int detachFd() {
            return getFd();
        }
    }
}

/*
 * Chooses which connection spec in an ordered list to apply to a TLS socket. Each call resumes
 * where the previous one stopped, so repeated calls step through the list. After a match it
 * records whether a later spec would also fit, then narrows the socket's enabled cipher suites and
 * protocols to the spec. When isFallback is set, it also adds TLS_FALLBACK_SCSV.
 */
package app.net;

import android.support.v4.media.a_2;

import java.io.IOException;
import java.net.UnknownServiceException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;

import p4.h_2;
import p4.j_2;
import q4.c_2;

public final class ConnectionSpecSelector {
    public final List<j_2> connectionSpecs;
    public boolean isFallback;
    public boolean isFallbackPossible;
    /**
     * Index where the next spec search begins; advanced past each accepted spec.
     */
    public int nextModeIndex = 0;

    public ConnectionSpecSelector(List<j_2> connectionSpecs) {
        this.connectionSpecs = connectionSpecs;
    }

    /**
     * Example: with specs [A, B, C], nextModeIndex 0, A rejecting the socket and B accepting, B is
     * used and nextModeIndex becomes 2; a following call tries only C.
     */
    public final j_2 configureSecureSocket(SSLSocket socket) throws IOException {
        j_2 spec;
        int start = this.nextModeIndex;
        int size = this.connectionSpecs.size();
        int index = start;
        while (true) {
            if (index >= size) {
                spec = null;
                break;
            }
            spec = this.connectionSpecs.get(index);
            if (spec.a(socket)) {
                this.nextModeIndex = index + 1;
                break;
            }
            index++;
        }
        // No remaining spec accepts the socket, so the call fails with the fallback flag, spec
        // list and socket protocols in the message.
        if (spec == null) {
            throw new UnknownServiceException(a_2.w("Unable to find acceptable protocols. isFallback=")
                    .append(this.isFallback)
                    .append(", modes=")
                    .append(this.connectionSpecs)
                    .append(", supported protocols=")
                    .append(Arrays.toString(socket.getEnabledProtocols()))
                    .toString());
        }
        // isFallbackPossible is true only if some spec after the chosen one also accepts this
        // socket.
        int next = this.nextModeIndex;
        int size2 = this.connectionSpecs.size();
        while (true) {
            if (next >= size2) {
                this.isFallbackPossible = false;
                break;
            }
            if (this.connectionSpecs.get(next).a(socket)) {
                this.isFallbackPossible = true;
                break;
            }
            next++;
        }
        boolean fallback = this.isFallback;
        String[] specCipherSuites = spec.c;
        // A spec with null suites or protocols leaves the socket's enabled ones as they are;
        // otherwise they are combined with the spec's list through c_2.p.
        String[] cipherSuites = specCipherSuites != null ? c_2.p(h_2.b, socket.getEnabledCipherSuites(), specCipherSuites) : socket.getEnabledCipherSuites();
        String[] specProtocols = spec.d;
        String[] protocols = specProtocols != null ? c_2.p(c_2.o, socket.getEnabledProtocols(), specProtocols) : socket.getEnabledProtocols();
        String[] supportedCipherSuites = socket.getSupportedCipherSuites();
        byte[] bytes = c_2.a;
        int length = supportedCipherSuites.length;
        int fallbackIndex = 0;
        while (true) {
            if (fallbackIndex >= length) {
                fallbackIndex = -1;
                break;
            } else if (h_2.b.compare(supportedCipherSuites[fallbackIndex], "TLS_FALLBACK_SCSV") == 0) {
                break;
            } else {
                fallbackIndex++;
            }
        }
        // The fallback suite is appended after the other suites, only when isFallback is set and
        // the socket supports it.
        if (fallback && fallbackIndex != -1) {
            String fallbackSuite = supportedCipherSuites[fallbackIndex];
            String[] extended = new String[cipherSuites.length + 1];
            System.arraycopy(cipherSuites, 0, extended, 0, cipherSuites.length);
            extended[extended.length - 1] = fallbackSuite;
            cipherSuites = extended;
        }
        j_2.a_2 builder = new j_2.a_2(spec);
        builder.a(cipherSuites);
        builder.c(protocols);
        j_2 socketSpec = new j_2(builder);
        String[] enabledProtocols = socketSpec.d;
        if (enabledProtocols != null) {
            socket.setEnabledProtocols(enabledProtocols);
        }
        String[] enabledCipherSuites = socketSpec.c;
        if (enabledCipherSuites != null) {
            socket.setEnabledCipherSuites(enabledCipherSuites);
        }
        // The spec from the list is returned, not the narrowed one built for the socket.
        return spec;
    }
}

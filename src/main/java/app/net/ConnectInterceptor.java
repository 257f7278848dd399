/*
 * Interceptor step that casts the incoming chain to t4.f_2 and obtains a codec from the chain's
 * connection source. It then hands the request on through the chain's b method, together with that
 * source, the codec and the source's b result.
 */
package app.net;

import java.io.IOException;

import p4.a0_2;
import p4.f0_2;
import p4.u_2;
import p4.x_2;
import app.net.d_2;
import app.net.f_2;

public final class ConnectInterceptor implements u_2 {
    public final x_2 client;

    public ConnectInterceptor(x_2 client) {
        this.client = client;
    }

    @Override
    public final f0_2 intercept(u_2.a_2 chain) throws IOException {
        t4.f_2 realChain = (t4.f_2) chain;
        a0_2 request = realChain.f;
        f_2 connectionSource = realChain.b;
        // Any method other than GET, compared case-sensitively, sets the flag passed to the
        // source.
        boolean nonGetRequest = !request.b.equals("GET");
        x_2 client = this.client;
        t4.c_2 codec;
        try {
            codec = connectionSource.e(realChain.i, realChain.j, realChain.k, client.C, client.y, nonGetRequest).h(client, realChain, connectionSource);
            synchronized (connectionSource.d) {
                connectionSource.n = codec;
            }
        } catch (IOException e) {
            // An IOException while obtaining the codec is rethrown wrapped in d_2.
            throw new d_2(e);
        }
        return realChain.b(request, connectionSource, codec, connectionSource.b());
    }
}

/*
 * Checks the album art cache against a local HTTP server on a free port that counts requests per
 * path. Paths under /cover get a 1024x512 PNG, paths under /missing get a 404 with a text body,
 * and any other path gets a 200 with text that is not an image. Each test fetches artwork by URL
 * through the cache's suspend call and checks three things: the bitmap is halved to 512x256, a
 * repeat fetch returns the same object without a second request, and failed fetches give null and
 * go back to the server every time.
 */
package com.velrilix.jellytau.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Artwork from a small HTTP server on 127.0.0.1, decoded by real (native) graphics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumArtCacheTest {
    private HttpServer server;
    /**
     * Keyed by request path. The handler runs on the server's thread while the test reads on its
     * own, so the map and counters are concurrent types.
     */
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    @Before
    public void serve() throws Exception {
        // Only the size matters: a fresh TYPE_INT_RGB image is all zero pixels.
        BufferedImage image = new BufferedImage(1024, 512, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            byte[] body = path.startsWith("/cover") ? png.toByteArray() : "not an image".getBytes();
            // The body length is sent as a fixed content length, and it must go before the body is
            // written.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Bitmap artwork(String path) throws Exception {
        AlbumArtCache cache = AlbumArtCache.Companion.getInstance(RuntimeEnvironment.getApplication());
        // getArtwork is a Kotlin suspend function, so Java passes the continuation as its last
        // argument. runBlocking blocks until it completes, and its Object result is cast back to
        // Bitmap.
        return (Bitmap) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> cache.getArtwork(url(path), (Continuation<? super Bitmap>) continuation));
    }

    @Test
    public void artworkIsScaledAndCachedByUrl() throws Exception {
        Bitmap first = artwork("/cover/1");
        assertEquals(512, first.getWidth());
        assertEquals(256, first.getHeight());
        // The same instance, not an equal copy, shows the second call was served from the cache.
        assertSame(first, artwork("/cover/1"));
        assertEquals(1, hits.get("/cover/1").get());
    }

    @Test
    public void failedDownloadsGiveNullAndCacheNothing() throws Exception {
        assertNull(artwork("/missing/1"));
        assertNull(artwork("/missing/1"));
        // Two requests for two calls: a null result is not cached.
        assertEquals(2, hits.get("/missing/1").get());
        // A 200 response whose body cannot be decoded also gives null and is fetched again.
        assertNull(artwork("/garbage/1"));
        assertNull(artwork("/garbage/1"));
        assertEquals(2, hits.get("/garbage/1").get());
    }
}

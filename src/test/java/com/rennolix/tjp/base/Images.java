/*
 * Builds test images and serves them: solid red PNGs of a given size or PNG bytes from any bitmap,
 * temp files written into a directory, and a loopback HTTP server with a URL builder for its
 * paths.
 */
package com.rennolix.tjp.base;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** Test images: a plain PNG, and a loopback HTTP server that stands in for the image server. */
final class Images {
    static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return png(bitmap);
    }

    static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The quality value is ignored for PNG, which is lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static File file(File dir, byte[] bytes) throws IOException {
        // A new, uniquely named file on each call, so tests can write several images into one
        // directory.
        File file = File.createTempFile("img", ".png", dir);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** Serves body at every path but /none.png, which answers 404. Stop it when done. */
    static HttpServer serve(byte[] body) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = !exchange.getRequestURI().getPath().equals("/none.png");
            // Length -1 sends the 404 with no body; a 200 declares the exact body length.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}

/*
 * Serves dictionary content over an Android local socket and provides the matching client call.
 * Every message is a 4-byte big-endian length followed by that many bytes, and strings are encoded
 * as UTF-8 by the read and write helpers. start() binds the server socket and runs a thread that
 * reads one URL per connection. The thread resolves that URL through MdxUrl against the dictionary
 * given to setDict() and writes back either the data or nothing. requestAssetFileDescriptor()
 * connects under the same socket name, sends a URL and returns the socket itself as a descriptor
 * from which the reply payload can be read.
 */
package cn.calvenex;

import android.content.res.AssetFileDescriptor;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import cn.calvenex.mdx.MdxDictBase;
import cn.calvenex.mdx.MdxEngine;
import cn.calvenex.mdx.MdxUrl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

class LocalDictServer {

    /**
     * Used both to bind in start() and to connect in requestAssetFileDescriptor(), so the client
     * and the server meet only under this one name.
     */
    private String socketName;

    /**
     * While this is null the server still accepts and reads requests but sends no reply, so
     * clients get null.
     */
    private MdxDictBase dict;
    
    private Thread serverThread;
    private LocalServerSocket serverSocket;

    LocalDictServer()
    {
        socketName = "MdxProviderServer";

        dict = null;
    }

    /**
     * Decodes big-endian, with b[0] as the most significant byte: {0, 0, 1, 2} gives 258 and four
     * 0xFF bytes give -1. b needs at least four elements.
     */
    static int bytesToInt(byte[] b) {
        return   b[3] & 0xFF |
                (b[2] & 0xFF) << 8 |
                (b[1] & 0xFF) << 16 |
                (b[0] & 0xFF) << 24;
    }

    /**
     * Inverse of bytesToInt: 258 becomes {0, 0, 1, 2}.
     */
    static byte[] intToBytes(int v) {

        return new byte[] {
                (byte) (v >>> 24),
                (byte) (v >>> 16),
                (byte) (v >>> 8),
                (byte) v};
    }

    /**
     * Returns null for a negative length, a failed header read or a stream that ends early. A
     * length of 0 yields an empty array.
     */
    static byte[] readBytes(InputStream in) {
        try {
            Integer len = readInt(in);
            if (len != null && len >= 0) {
                byte[] buffer = new byte[8192];
                // Capacity is capped at 8192, so a large claimed length is not allocated up front.
                ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(len, buffer.length));
                int remaining = len;
                while (remaining > 0) {
                    // Reads at most the remaining count, so bytes of a following message are not
                    // consumed. A length of 20000 is read as 8192, 8192 and 3616.
                    int bytesRead = in.read(buffer, 0, Math.min(buffer.length, remaining));
                    if (bytesRead > 0) {
                        data.write(buffer, 0, bytesRead);
                        remaining -= bytesRead;
                    }
                    else {
                        return null;
                    }
                }
                return data.toByteArray();
            }
        }
        catch (IOException ignored) {
        }
        return null;
    }

    static Integer readInt(InputStream in) {
        byte[] tmp = new byte[4];
        try {
            // Returns null only when an IOException is thrown, the end of the stream included.
            new DataInputStream(in).readFully(tmp);
            return bytesToInt(tmp);
        } catch (IOException ignored) {
        }
        return null;
    }

    /**
     * Null whenever readBytes() returns null.
     */
    static String readString(InputStream in) {
        try {
            byte[] data = readBytes(in);
            if (data != null) {
                return new String(data, "utf-8");
            }
        } catch (UnsupportedEncodingException ignored) {
        }
        return null;
    }

    /**
     * Nothing is flushed here; the caller flushes once the whole message is written.
     */
    static boolean writeBytes(OutputStream stream, byte[] data) {
        try {
            writeInt(stream, data.length);
            stream.write(data);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    static boolean writeInt(OutputStream stream, int n) {
        try {
            stream.write(intToBytes(n));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static boolean writeString(OutputStream stream, String text) {
        try {
            return writeBytes(stream, text.getBytes("utf-8"));
        } catch (UnsupportedEncodingException ignored) {
            return false;
        }
    }

    void closeQuietly(Closeable closeable) {
        if(closeable != null)
        {
            try {
                closeable.close();
            }
            catch (IOException ignored) {
            }
        }
    }

    /**
     * Sends url as one framed string and waits for the 4-byte reply header. Returns a descriptor
     * over the still-open connection, positioned at the payload. Returns null when connecting
     * fails, when the server closes without replying, or on any exception.
     */
    AssetFileDescriptor requestAssetFileDescriptor(String url) {
        LocalSocket client = null;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;

        try {
            client = new LocalSocket();
            client.connect(new LocalSocketAddress(socketName));
            if (client.isConnected()) {
                in = new BufferedInputStream(client.getInputStream());
                out = new BufferedOutputStream(client.getOutputStream());
                writeString(out, url);
                out.flush();

                // Read unbuffered, so the payload stays in the socket for the descriptor.
                Integer replyLength = readInt(client.getInputStream());
                AssetFileDescriptor fd = null;
                if (replyLength != null) {
                    // dup() gives the descriptor a life of its own, so closing the client below
                    // does not close it. The length is unknown, read from offset 0.
                    fd = new AssetFileDescriptor(
                            ParcelFileDescriptor.dup(client.getFileDescriptor()),
                            0, AssetFileDescriptor.UNKNOWN_LENGTH);
                }

                // These closes release only this method's handles, while the duplicated descriptor
                // keeps the connection open for the caller.
                in.close();
                out.close();
                client.close();

                return fd;
            }
        } catch (Exception ignored) {
        }
        closeQuietly(in);
        closeQuietly(out);
        // An unconnected socket holds a descriptor too.
        if (client != null)
        {
            try {
                client.close();
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    void setDict(MdxDictBase dict) {
        this.dict = dict;
    }

    /**
     * On a first call, if binding fails the exception is printed and serverThread stays null, so
     * stop() does nothing.
     */
    void start() {
        try {
            serverSocket = new LocalServerSocket(socketName);
            serverThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The flag is checked only between connections, while accept() blocks until a
                    // client connects.
                    while (!serverThread.isInterrupted())
                    {
                        LocalSocket socket = null;
                        try {
                            // Each connection carries exactly one request. The socket is closed
                            // after one reply, after no reply, or after a failure.
                            socket = serverSocket.accept();
                            BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
                            BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());

                            String cmd = readString(in);
                            if ((cmd != null) && (cmd.length() != 0) && (dict != null)) {
                                Log.d("LocalServer", "Got cmd: " + cmd);
                                // The load mode is read for each request, so a settings change
                                // applies without restarting the server.
                                boolean useIframe = MdxEngine.getSettings().getContentLoadMode().compareToIgnoreCase("iframe") == 0;
                                MdxUrl.LoadUrlDataResult result = new MdxUrl.LoadUrlDataResult();

                                // A reply is written only when loadUrl returns 0 and the data is
                                // non-empty. Otherwise the socket closes with no bytes sent, which
                                // the client sees as a missing header.
                                if ((MdxUrl.loadUrl(cmd, dict, null, useIframe, false, result) == 0)
                                        && (result.data.length > 0)) {
                                    writeBytes(out, result.data);
                                }

                                out.flush();
                            }
                            out.close();
                            socket.close();
                        }
                        catch (Exception ignore)
                        {
                            // An exception ends only the current connection, and the loop then
                            // accepts the next one.
                            closeQuietly(socket);
                        }
                    }
                }
            });
            serverThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the server socket as well as interrupting the thread, because the loop checks the
     * interrupt flag only after accept() returns.
     */
    public void stop()
    {
        if(serverThread != null)
        {
            serverThread.interrupt();
            try {
                serverSocket.close();
            }
            catch (Exception ignored) {
            }
        }
    }
}

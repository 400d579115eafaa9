/*
 * Relays an origin-server response to a proxy client socket on its own thread. The thread's run
 * method calls relayData, which takes the start offset from the connection's Range request
 * property and the end from the response's Content-Range or content length. It then writes a
 * generated response header to the socket and copies the body in 40 KB chunks. Copying stops at
 * end of stream, after setRunning(false), or once this thread is no longer
 * ProxyServer.serverThread. Any exception makes the MediaService context go idle, and closing of
 * the stream and socket is then attempted.
 */
package com.selnotec.xiquku.proxy.utils;

import android.content.Context;

import com.selnotec.xiquku.serv.MediaService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * 直接与源服务器数据交换的http代理
 */
public class HttpRelayThread extends Thread {
    private Context context;
    /**
     * client socket that receives the relayed data
     */
    private Socket socket = null;
    private boolean running = true;
    private BufferedInputStream inputStream = null;
    private HttpURLConnection connection;
    // download start position
    private int rangeStart;

    /**
     * Clearing the flag ends the copy loop before its next read, so the socket is closed without
     * reading to the end.
     */
    public void setRunning(boolean status) {
        running = status;
    }

    public HttpRelayThread(Context context,HttpURLConnection connection, Socket socket) {
        this.connection = connection;
        this.socket = socket;
        this.context=context;
    }

    /**
     * 数据交换
     */
    private void relayData(HttpURLConnection connection,
                           Socket httpClientSocket) {
        if (connection == null) {
            return;
        }
        try {
            rangeStart = parseRangeStart(connection);
            int rangeEnd = getRangeEnd();
            // 获取文件总大小
            int totalContentSize = rangeEnd;
            // The header takes an inclusive last byte, so one is subtracted; for "bytes
            // 100-199/1000" the end is 200, giving last byte 199 and total 200.
            writeResponseHeader(rangeStart, rangeEnd - 1, totalContentSize,
                    null);
            inputStream = new BufferedInputStream(connection.getInputStream());

            // relay data directly
            byte[] buf = new byte[1024 * 40];
            int len = -1;
            // Only the thread stored in ProxyServer.serverThread keeps copying, so another relay
            // taking its place stops this one.
            while (running && Thread.currentThread() == ProxyServer.serverThread) {
                len = inputStream.read(buf, 0, buf.length);
                if (len != -1) {
                    httpClientSocket.getOutputStream().write(buf, 0, len);
                } else {
                    break;
                }
            }
            httpClientSocket.getOutputStream().flush();

        } catch (SocketException e) {
            ((MediaService) context).onIdle();
        } catch (SocketTimeoutException e2) {
            ((MediaService) context).onIdle();
        } catch (Exception e3) {
            ((MediaService) context).onIdle();
        } finally {
            // release resource
            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
                // Closing the socket ends the client's response, because the header sends no
                // further data after this body.
                if (httpClientSocket != null) {
                    if (httpClientSocket.getOutputStream() != null) {
                        httpClientSocket.getOutputStream().close();
                    }
                    httpClientSocket.close();
                }
            } catch (Exception e2) {
                // do not need handle
            }
        }
    }

    /**
     * 获取内容总大小
     */
    private int getRangeEnd() {
        // Content-Range is read from the response, so this runs only after the connection has its
        // response headers.
        String contentRange = connection.getHeaderField("Content-Range");
        int rangeEnd = 0;
        if (contentRange != null) {
            int startIndex = contentRange.indexOf("-");
            int endindex = contentRange.indexOf("/");
            String rangeSec = contentRange
                    .substring(startIndex + 1, endindex);
            // The value between "-" and "/" is the inclusive last byte, so one is added to get an
            // exclusive end; "bytes 0-499/500" yields 500.
            rangeEnd = Integer.valueOf(rangeSec) + 1;
        } else {
            // With no Content-Range header this is the full length, and it can be -1 when unknown.
            rangeEnd = connection.getContentLength();
        }
        return rangeEnd;
    }

    /**
     * 设置回应头
     *
     * @param rangeStart   从第多少bytes开始下载
     * @param rangeEnd     最后第多少bytes
     * @param contentTotal bytes总数
     * @param rangeContent 回应的数据
     */
    private void writeResponseHeader(int rangeStart, int rangeEnd,
                                     int contentTotal, byte[] rangeContent) throws IOException {
        // Writes to the socket field, which run passes as the same socket relayData copies to, so
        // the header always comes before the body.
        byte[] headerBytes = ResponseHeaderUtils.buildResponseHeader(rangeStart, rangeEnd, contentTotal).toString().getBytes();
        socket.getOutputStream().write(headerBytes, 0, headerBytes.length);
        if (rangeContent != null && rangeContent.length > 0) {
            socket.getOutputStream().write(rangeContent, 0, rangeContent.length);
        }
    }

    private int parseRangeStart(HttpURLConnection httpUrlConnection) {
        // Reads the Range header that was set on the outgoing request; "bytes=100-" gives 100, and
        // with no header the relay starts at 0.
        String range = httpUrlConnection.getRequestProperty("Range");
        int startPos = 0;
        if (range != null) {
            int startIndex = range.indexOf("bytes=");
            int endIndex = range.indexOf("-");
            startPos = Integer.valueOf(range.substring(startIndex
                    + "bytes=".length(), endIndex));
        }
        return startPos;
    }

    @Override
    public void run() {
        try {
            // A null connection makes relayData return at once, so nothing is written and the
            // socket stays open.
            relayData(connection, socket);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

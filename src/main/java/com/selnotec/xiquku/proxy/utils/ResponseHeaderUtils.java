package com.selnotec.xiquku.proxy.utils;

import com.selnotec.xiquku.tool.AppConstants;

/**
 * Builds the header block the relay sends back to the local client ahead of the relayed bytes.
 */
public class ResponseHeaderUtils {

    /**
     * 206 reply for bytes rangeStart..rangeEnd (inclusive) of contentTotal bytes; with an unknown
     * length (rangeEnd below rangeStart) a plain 200 reply without length.
     */
    public static String buildResponseHeader(int rangeStart, int rangeEnd, int contentTotal) {
        StringBuilder header = new StringBuilder();
        // A negative or unknown end is signalled by rangeEnd being below rangeStart, and gives a
        // reply with no length or range.
        if (rangeEnd < rangeStart) {
            header.append("HTTP/1.1 200 OK").append(AppConstants.LINE_BREAK);
            header.append("Connection: close").append(AppConstants.HEADER_END);
            return header.toString();
        }
        header.append("HTTP/1.1 206 Partial Content").append(AppConstants.LINE_BREAK);
        header.append("Accept-Ranges: bytes").append(AppConstants.LINE_BREAK);
        // Content-Range carries start-end/total for the bytes that follow.
        header.append("Content-Range: ").append(AppConstants.BYTES_SPACE).append(rangeStart).append("-")
                .append(rangeEnd).append("/").append(contentTotal).append(AppConstants.LINE_BREAK);
        // Both ends are inclusive, so bytes 100..199 give a Content-Length of 100.
        header.append("Content-Length: ").append(rangeEnd - rangeStart + 1).append(AppConstants.LINE_BREAK);
        header.append("Connection: close").append(AppConstants.HEADER_END);
        return header.toString();
    }
}

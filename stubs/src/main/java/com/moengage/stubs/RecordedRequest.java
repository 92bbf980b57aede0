// Part of the stand-in for the vendor's backend (replaced for local runs and tests).
package com.moengage.stubs;

import java.util.Map;

/**
 * One request the stub server answered.
 *
 * @param headers   the first value of each header; lookup is case-insensitive
 * @param body      the decoded JSON body (gunzipped, decrypted), null when there was none
 * @param gzipped   the body came with Content-Encoding: gzip
 * @param encrypted the body came encrypted (MOE-PAYLOAD-ENC-ALGO: V2)
 * @param response  the plain answer text (before encryption)
 */
public record RecordedRequest(
        String method,
        String path,
        String appId,
        Map<String, String> headers,
        Map<String, Object> body,
        boolean gzipped,
        boolean encrypted,
        int status,
        String response) {

    public String header(String name) {
        return headers.get(name);
    }

    @Override
    public String toString() {
        return method + " " + path + " -> " + status + (gzipped ? " [gzip]" : "")
                + (encrypted ? " [encrypted]" : "") + "\n  body: " + Json.write(body)
                + "\n  answer: " + response;
    }
}

// Stand-in for the IMA ads SDK's ad error.
package com.google.ads.interactivemedia.v3.api;

public class AdError extends Exception {
    /**
     * Message only; IMA's AdError also carries an error type and code.
     */
    AdError(String message) {
        super(message);
    }
}

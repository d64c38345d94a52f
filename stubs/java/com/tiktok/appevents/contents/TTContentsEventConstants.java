// Stand-in for the TikTok Business SDK's TTContentsEventConstants: currency codes.
package com.tiktok.appevents.contents;

public class TTContentsEventConstants {
    private TTContentsEventConstants() {
    }

    /** ISO 4217 currency codes. */
    public enum Currency {
        AUD, BRL, CAD, CNY, EUR, GBP, HKD, IDR, INR, JPY, KRW, MYR, PHP, SGD, THB, TWD, USD, VND
    }
}

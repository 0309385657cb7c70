package com.brilabex.ppg;

public final class R {
    private R() {}

}

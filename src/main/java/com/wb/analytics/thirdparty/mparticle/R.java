package com.wb.analytics.thirdparty.mparticle;

public final class R {
    private R() {}
}

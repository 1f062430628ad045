package com.wb.analytics.thirdparty.onetrust;

public final class R {
    private R() {}
}
